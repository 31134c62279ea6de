package unnamed;

// Animation state of a single sprite: position, current frame sequence
// (an index into AppConfig.frameSequences), current frame and counters.
public final class Animator {
    public int posX;
    public int posY;
    public int direction;
    public boolean inPlay;
    public boolean climber;
    public boolean floater;
    public int frame;
    public int counter;
    public int sequence;

    public int timer;

    public int index;
    public int fuse;
    public boolean paused;
    public int slideX;

    /**
     * climber and frame are not set here, so they start as false and 0. fuse starts at -1,
     * which means no countdown.
     */
    public Animator(int index, int posX, int posY) {
        this.paused = false;
        this.index = index;
        this.posX = posX;
        this.posY = posY;
        this.inPlay = false;
        this.direction = 1;
        this.sequence = 0;
        this.fuse = -1;
        this.floater = false;
        this.counter = 0;
        this.timer = 0;
    }

    public final void moveX(int dx) {
        this.posX += dx;
    }

    public final void moveY(int dy) {
        this.posY += dy;
    }

    // switches to another sequence and restarts it from its first frame
    public final void setSequence(int sequence) {
        this.sequence = sequence;
        // sequence must be assigned first, because setFrame checks against the length of the new
        // sequence.
        this.setFrame(0);
        this.counter = 0;
    }

    public final boolean isLastFrame() {
        // For a sequence with no frames, frame stays 0 and this is never true.
        return this.frame == AppConfig.frameSequences[this.sequence].length - 1;
    }

    // wraps back to the first frame when past the end of the sequence
    public final void setFrame(int frame) {
        this.frame = frame;
        // For example, with four frames, nextFrame from frame 3 gives 4, which wraps to 0.
        if (this.frame >= AppConfig.frameSequences[this.sequence].length)
            this.frame = 0;
    }

    public final void nextFrame() {
        this.setFrame(this.frame + 1);
    }

    public final void setDirection(int direction) {
        this.direction = direction;
    }

    public final void addDirection(int amount) {
        this.direction += amount;
    }

    public final void addCounter(int amount) {
        this.counter += amount;
    }

    public final void advanceTimer(int amount) {
        this.timer += amount;
    }
}
