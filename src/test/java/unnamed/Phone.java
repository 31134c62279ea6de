package unnamed;

import static org.junit.Assert.fail;

import javax.microedition.lcdui.Displayable;

/** Drives the running game as a player does: keys on the game's canvas, frames of its own loop. */
public final class Phone {
    public static final int UP = '2', DOWN = '8', LEFT = '4', RIGHT = '6', FIRE = '5', STAR = '*', POUND = '#';
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static {
        // the game's own clock, run faster
        GameScreen.frameRate = 100;
    }

    public static GameScreen screen() {
        return EngineEntry.instance.MileCanvas;
    }

    public static GameEngine engine() {
        return GameScreen.engine;
    }

    public static Displayable shown() {
        return EngineEntry.instance.mDisplay.getCurrent();
    }

    public static void frames(int count) {
        int end = screen().frameCount + count;
        long deadline = System.currentTimeMillis() + 20000;
        while (screen().frameCount < end) {
            if (System.currentTimeMillis() > deadline)
                fail("the game loop stopped");
            Thread.yield();
        }
    }

    public static void press(int keyCode) {
        screen().keyPressed(keyCode);
        frames(2);
        screen().keyReleased(keyCode);
        frames(1);
    }

    public static void press(int keyCode, int times) {
        for (int i = 0; i < times; i++)
            press(keyCode);
    }

    /** Waits, also while another screen hides the game's canvas. */
    public static void waitState(int state) {
        long deadline = System.currentTimeMillis() + 20000;
        while (engine().state != state) {
            if (System.currentTimeMillis() > deadline)
                fail("state " + engine().state + ", expected " + state);
            Thread.yield();
        }
    }

    /** Plays level number 1-10 of world 1 from the main menu, with the pound code for the others. */
    public static void startLevel(int number) {
        mainMenu();
        press(FIRE);
        if (number > 1)
            press(POUND, 9);
        press(FIRE);
        press(LEFT, engine().levelNumber - number);
        press(FIRE);
        press(FIRE);
        waitState(5);
    }

    /** Waits until the walker in play comes out of its fall and walks. */
    public static Animator walker(int index) {
        Animator walker = engine().lemmings[index];
        for (int i = 0; i < 3000 && !(walker.flipped && walker.sequence == 1); i++)
            frames(1);
        if (walker.sequence != 1)
            fail("walker " + index + " does not walk");
        return walker;
    }

    /** Leaves the start with Deutsch chosen on the language screen, or goes back to the main menu. */
    public static void mainMenu() {
        if (engine().state < 3 || engine().state == 6) {
            waitState(6);
            press(UP, 5);
            press(DOWN, 3);
            press(FIRE);
        }
        waitState(3);
        engine().nextState = 0;
        GameEngine.menuSelection = 0;
        frames(2);
    }
}
