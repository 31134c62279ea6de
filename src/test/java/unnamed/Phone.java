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

    public static void waitState(int state) {
        for (int i = 0; i < 3000 && engine().state != state; i++)
            frames(1);
        if (engine().state != state)
            fail("state " + engine().state + ", expected " + state);
    }

    /** Leaves the start with Deutsch chosen on the language screen, or goes back to the main menu. */
    public static void mainMenu() {
        if (engine().state < 3 || engine().state == 6) {
            waitState(6);
            press(DOWN, 3);
            press(FIRE);
        }
        waitState(3);
        engine().nextState = 0;
        GameEngine.menuSelection = 0;
        frames(2);
    }
}
