/*
 * Plays levels 1 and 4 through keys, pointer and direct field changes, and checks release, skills,
 * pause, nuke, timeout, the trial limit and outcomes. startLevel walks the menus into state 5; the
 * @After step ends any running level through the outcome state and resets progress.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EmulatorRunner.class)
public class PlayTest {
    @After
    public void leaveTheLevel() {
        // A purchase or pause screen may hide the canvas; a running level is left by queuing the
        // outcome (2) and entering the menu state.
        if (shown() != screen())
            EngineEntry.instance.resumeMainScreen();
        engine().unlockedLevels = new int[]{1, 1, 1};
        engine().lastWorldLocked = 1;
        engine().worldIndex = 0;
        if (engine().state == 5) {
            engine().nextState = 2;
            engine().enterState(3);
        }
        waitState(3);
    }

    @Test
    public void walkersLeaveTheTrapdoorWalkToTheExitAndEndTheLevel() {
        startLevel(1);
        assertEquals(10, engine().lemmingCount);
        assertNotNull(SoundPlayer.clip);
        walker(0);
        // Up to 3000 frames until the level leaves state 5; all 10 reach the exit, so the percent
        // is 100 and the outcome follows.
        for (int i = 0; i < 3000 && engine().state == 5; i++)
            frames(1);
        assertEquals(10, engine().savedCount);
        assertEquals(100, engine().savedPercent);
        assertEquals(2, engine().nextState);
        assertNull("the music stops with the level", SoundPlayer.clip);
        assertEquals(TextBank.getText(62, 0), "Perfekt! Alle sind");
        press(FIRE);
        assertEquals("next level", 2, engine().levelNumber);
        assertEquals(1, engine().nextState);
    }

    @Test
    public void aLevelOfOneWalkerEndsOnlyOnceItIsReleasedAndGone() {
        // The shared level table is changed for this test only and restored in finally.
        AppConfig.lemmingCounts[1] = 1;
        try {
            startLevel(1);
            walker(0);
            assertEquals("no end while the walker is out", 0, engine().exitTimer);
            for (int i = 0; i < 3000 && engine().state == 5; i++)
                frames(1);
            assertEquals(100, engine().savedPercent);
        } finally {
            AppConfig.lemmingCounts[1] = 10;
        }
    }

    @Test
    public void pointerAndKeysGiveTheSelectedSkillToTheWalkerUnderTheCursor() {
        startLevel(1);
        Animator first = walker(0);
        press(POUND, 3);
        assertEquals("blocker", 3, engine().selectedSkill);
        // Screen point of the walker: its map position less the scroll, less 7 and the scroll
        // offset, plus 2.
        screen().pointerPressed(first.posX - GameScreen.scrollX, first.posY - GameScreen.scrollY - 7 - engine().scrollOffset + 2);
        frames(2);
        screen().pointerReleased(0, 0);
        // Sequence 5 is the block animation, and the slot drops from the 5 uses of the level table
        // to 4.
        assertEquals(5, first.sequence);
        assertEquals(4, engine().skillCounts[3]);
        Animator second = walker(1);
        int x = second.posX;
        frames(30);
        assertTrue("turned by the blocker", second.posX < x + 30 && second.direction == 0);
        press(STAR);
        assertEquals("bomber", 2, engine().selectedSkill);
        int cursor = engine().cursorX;
        press(LEFT);
        assertTrue(engine().cursorX < cursor);
        // The key cursor uses the same screen coordinates; fire gives the bomber to the walker
        // under it.
        engine().cursorX = second.posX - GameScreen.scrollX;
        engine().cursorY = second.posY - GameScreen.scrollY - 7 - engine().scrollOffset;
        press(FIRE);
        assertTrue("countdown", second.fuse > 0);
    }

    @Test
    public void pauseKeyFreezesThenOpensThePauseMenu() {
        startLevel(1);
        // The first right soft press freezes the clock; the second asks for the pause menu, whose
        // first entry resumes play on fire.
        press(RIGHT_SOFT);
        assertTrue(GameEngine.paused);
        int time = engine().timeLeft;
        frames(10);
        assertEquals(time, engine().timeLeft);
        press(RIGHT_SOFT);
        assertTrue(engine().pauseRequested);
        frames(12);
        press(FIRE);
        assertFalse(GameEngine.paused);
        frames(5);
        assertTrue(engine().timeLeft < time);
    }

    @Test
    public void hidingThePhoneOpensThePauseMenuWhoseSecondEntryEndsTheLevel() {
        startLevel(1);
        // Hiding the MIDlet raises the pause-menu request too; its second entry ends the level
        // with the outcome queued.
        EngineEntry.instance.pauseApp();
        frames(2);
        assertTrue(engine().pauseRequested);
        EngineEntry.instance.startApp();
        press(DOWN);
        press(FIRE);
        assertEquals(3, engine().state);
        assertEquals(2, engine().nextState);
    }

    @Test
    public void nukeArmsEveryWalkerAndTheLevelEndsWhenAllAreGone() {
        startLevel(1);
        // Waiting for walker 1 makes sure two are out; the nuke arms them within three frames and
        // stops further releases.
        walker(1);
        press(LEFT_SOFT);
        assertEquals(2, engine().nukeState);
        int released = engine().nextLemmingIndex;
        frames(3);
        assertTrue(engine().lemmings[0].fuse > 0 && engine().lemmings[1].fuse > 0);
        for (int i = 0; i < 3000 && engine().state == 5; i++)
            frames(1);
        assertEquals(2, engine().nextState);
        assertEquals("no more releases", released, engine().nextLemmingIndex);
    }

    @Test
    public void timeRunningOutEndsTheLevel() {
        startLevel(1);
        // The clock covers 181 seconds at the frame rate: with frameRate 100, time left plus
        // frames counted is 18099.
        assertEquals(GameScreen.frameRate * 181 - 1, engine().timeLeft + engine().frameCounter);
        // Two frames of time left run out within five frames, setting timeUp before the level
        // ends.
        engine().timeLeft = 2;
        frames(5);
        assertEquals(1, engine().timeUp);
        for (int i = 0; i < 3000 && engine().state == 5; i++)
            frames(1);
        assertEquals(2, engine().nextState);
    }

    @Test
    public void trialStopsPlayAfterThirtyFiveSecondsFromLevelFourOn() {
        startLevel(4);
        assertEquals(4, GameEngine.levelIndex);
        // Moving the start back 36 seconds passes the 35-second trial limit; the purchase prompt
        // then replaces the canvas and level 1 stays the only open one.
        GameEngine.startTime -= 36000;
        while (shown() == screen())
            Thread.yield();
        assertEquals(3, engine().state);
        assertEquals(0, engine().nextState);
        assertEquals(UnlockScreen.class.cast(EngineEntry.unlockScreen).purchasePrompt[0], shown().getTitle());
        EngineEntry.instance.resumeMainScreen();
        assertEquals(1, engine().unlockedLevels[0]);
    }

    /**
     * Fakes a finished level from the menu: world is (level - 1) / 10, so levels 9 and 10 are
     * world 0, and nextState 2 shows the outcome.
     */
    static void outcome(int level, int percent) {
        waitState(3);
        engine().levelNumber = level;
        engine().worldIndex = (level - 1) / 10;
        engine().savedPercent = percent;
        engine().timeUp = 0;
        engine().nextState = 2;
        frames(3);
    }

    @Test
    public void outcomeShowsTheResultRetriesAndUnlocksTheNextLevel() {
        mainMenu();
        outcome(3, 20);
        assertEquals("Nur 20% gerettet.", TextBank.getText(65, 0));
        press(FIRE);
        assertEquals("retry", 3, engine().levelNumber);
        assertEquals("Nur % gerettet.", TextBank.getText(65, 0));
        outcome(3, 0);
        assertEquals(TextBank.getText(10, 0), TextBank.getTextForMode(10, 0, -1));
        press(RIGHT_SOFT);
        assertEquals(0, engine().nextState);
        EngineEntry.instance.setGameMode(1);
        EngineEntry.instance.resumeMainScreen();
        try {
            // World 1 has 9 levels open, world 2 all 10; 60% beats the 50 required at level 9, so
            // level 10 opens, and two finished worlds open the third.
            engine().unlockedLevels = new int[]{9, 10, 1};
            outcome(9, 60);
            assertEquals("Du hast 60% gerettet.", TextBank.getText(63, 0));
            press(FIRE);
            assertEquals(10, engine().unlockedLevels[0]);
            assertEquals("worlds 1 and 2 done open world 3", 0, engine().lastWorldLocked);
            assertEquals(10, engine().levelNumber);
            outcome(10, 100);
            assertEquals(1, engine().menuItemCount);
            press(FIRE);
            assertEquals(0, engine().nextState);
            // the next start reloads the saved progress
            engine().unlockedLevels = new int[]{1, 1, 1};
            engine().enterState(1);
            // mainMenu passes through the start states, so level 10 and the open third world come
            // back from the record.
            mainMenu();
            assertEquals(10, engine().levelNumber);
            assertEquals(10, engine().unlockedLevels[1]);
            assertEquals(0, engine().lastWorldLocked);
        } finally {
            EngineEntry.instance.setGameMode(-1);
            EngineEntry.instance.resumeMainScreen();
        }
        engine().saveProgress();
        assertEquals("the trial keeps every world at level 1", 1, engine().unlockedLevels[1]);
    }
}
