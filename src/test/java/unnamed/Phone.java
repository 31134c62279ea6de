package unnamed;

import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;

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

    /** Waits until the phone shows another screen than the given one (the phone switches later). */
    public static Displayable next(Displayable from) {
        long deadline = System.currentTimeMillis() + 20000;
        while (shown() == from) {
            if (System.currentTimeMillis() > deadline)
                fail("still on " + from.getTitle());
            Thread.yield();
        }
        return shown();
    }

    public static void waitShown(Displayable screen) {
        long deadline = System.currentTimeMillis() + 20000;
        while (shown() != screen) {
            if (System.currentTimeMillis() > deadline)
                fail("not shown: " + screen + ", shown " + shown());
            Thread.yield();
        }
    }

    static Object hidden(Object target, Class type, String name) throws Exception {
        try {
            Method method = type.getDeclaredMethod(name, new Class[0]);
            method.setAccessible(true);
            return method.invoke(target, new Object[0]);
        } catch (NoSuchMethodException e) {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        }
    }

    /** Chooses a command of the shown screen by its label, as the phone's soft keys do, and waits for the next screen. */
    public static void choose(String label) throws Exception {
        Displayable screen = shown();
        Vector commands = (Vector) hidden(screen, Displayable.class, "getCommands");
        for (int i = 0; i < commands.size(); i++) {
            Command command = (Command) commands.elementAt(i);
            if (command.getLabel().equals(label)) {
                ((CommandListener) hidden(screen, Displayable.class, "getCommandListener")).commandAction(command, screen);
                settle(screen);
                return;
            }
        }
        for (int i = 0; screen instanceof Form && i < ((Form) screen).size(); i++) {
            Item item = ((Form) screen).get(i);
            Command command = (Command) hidden(item, Item.class, "defaultCommand");
            if (command != null && command.getLabel().equals(label)) {
                ((ItemCommandListener) hidden(item, Item.class, "commandListener")).commandAction(command, item);
                settle(screen);
                return;
            }
        }
        fail("no " + label + " on " + screen.getTitle());
    }

    /** Picks an entry of the shown list. */
    public static void select(int index) throws Exception {
        List list = (List) shown();
        list.setSelectedIndex(index, true);
        ((CommandListener) hidden(list, Displayable.class, "getCommandListener")).commandAction(List.SELECT_COMMAND, list);
        settle(list);
    }

    /** Gives the phone a moment to switch away from the screen a command was chosen on. */
    private static void settle(Displayable from) {
        long deadline = System.currentTimeMillis() + 2000;
        while (shown() == from && System.currentTimeMillis() < deadline)
            Thread.yield();
    }

    /** Waits for frames of the game's loop, which runs while its canvas is shown. */
    public static void frames(int count) {
        int end = screen().frameCount + count;
        long deadline = System.currentTimeMillis() + 20000;
        while (screen().frameCount < end && screen().isShown()) {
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
        for (int i = 0; i < 3000 && !(walker.inPlay && walker.sequence == 1); i++)
            frames(1);
        if (walker.sequence != 1)
            fail("walker " + index + " does not walk");
        return walker;
    }

    /** Leaves the start with Deutsch chosen on the language screen, or goes back to the main menu. */
    public static void mainMenu() {
        waitShown(screen());
        if (engine().state < 3 || engine().state == 6) {
            waitState(6);
            press(UP, 5);
            press(DOWN, 3);
            press(FIRE);
        }
        waitState(3);
        // the level info and the outcome put their texts back only when left by a key
        if (engine().nextState == 1 || engine().nextState == 2) {
            GameEngine.menuSelection = 1;
            press(FIRE);
        }
        engine().nextState = 0;
        GameEngine.menuSelection = 0;
        frames(2);
    }
}
