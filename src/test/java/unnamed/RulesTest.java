/*
 * Exercises the game engine's rules directly under the emulator runner, against the one shared
 * engine that engine() returns. level() brings the engine to state 2 once and then reloads and
 * rebuilds a chosen level. put() takes a walker slot from the engine's lemmings array, places it
 * in play and sets its position, facing and sequence, and update() steps it with updateLemmings
 * alone. Because of this, no release timing or input handling runs between a test's checks. Files
 * written with suiteFile are restored or deleted in finally blocks, so later tests see the shipped
 * data again.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The rules the jobs rest on, with the game's loop idle (state 2) while the test calls the engine. */
@RunWith(EmulatorRunner.class)
public class RulesTest {
    /**
     * The main menu and two frames run only when the engine is not already in state 2; later calls
     * just reload. Both the static levelIndex and the instance levelNumber are set before the
     * load, build and graphics steps.
     */
    static GameEngine level(int index) {
        if (engine().state != 2) {
            mainMenu();
            engine().enterState(2);
            frames(2);
        }
        GameEngine.levelIndex = index;
        engine().levelNumber = index;
        engine().loadProgressLevel();
        engine().buildLevel();
        engine().initLevelGraphics();
        return engine();
    }

    /**
     * Reuses whatever walker sits in that slot instead of releasing a new one, and raises
     * activeCount by hand; putting the same index twice counts it twice.
     */
    static Animator put(int index, int x, int y, int sequence, int facing) {
        Animator walker = engine().lemmings[index];
        walker.inPlay = true;
        walker.posX = x;
        walker.posY = y;
        walker.direction = facing;
        walker.setSequence(sequence);
        engine().activeCount++;
        return walker;
    }

    static void update(int times) {
        for (int i = 0; i < times; i++)
            engine().updateLemmings();
    }

    /** Writes a file into the suite's class folder for one test; null deletes it. */
    static void suiteFile(String name, byte[] data) throws Exception {
        // The file goes beside the suite's JAD, under "classes" followed by the name, so names
        // must begin with a slash, as in "/setting.txt". If the suite.jad property is unset,
        // getProperty gives null and new File throws a NullPointerException.
        File file = new File(new File(System.getProperty("suite.jad")).getParentFile(), "classes" + name);
        if (data == null) {
            file.delete();
            return;
        }
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
    }

    /**
     * Runs after every test, even one that failed midway, so the level is always left through
     * state 3 with nextState already set to 0.
     */
    @After
    public void backToTheMenu() {
        engine().nextState = 0;
        engine().enterState(3);
    }

    @Test
    public void terrainIsWhatTheLevelDrewAndSteelAndSpecialRegionsCannotBeDug() {
        // On level 1 the ground is solid at y 150 but open at y 143 and at y 160, which is why the
        // other tests put walkers at y 143.
        GameEngine engine = level(1);
        assertTrue(engine.isSolid(100, 150));
        assertFalse(engine.isSolid(100, 143));
        assertFalse("outside the map", engine.isSolid(-1, 150));
        assertFalse(engine.isSolid(100, 160));
        assertFalse("column 0 of the mask", engine.terrain.isOpaqueAt(0, 150));
        // The point 385,130 is solid, yet canDig refuses it, while 325,130 on the same level can
        // be dug.
        assertTrue(engine.isSolid(385, 130));
        assertFalse("steel", engine.canDig(385, 130, 1));
        assertTrue(engine.canDig(325, 130, 1));
        // The local engine stays valid here because level() returns the same shared engine().
        level(11);
        // The answer depends on the third argument: level 11 refuses 1 and 2 at 325,130 but allows
        // 0, while level 24 refuses 0 and allows 1 at 310,150.
        assertFalse(engine.isChangeable(325, 130, 1));
        assertFalse(engine.isChangeable(325, 130, 2));
        assertTrue(engine.isChangeable(325, 130, 0));
        level(24);
        assertFalse(engine.isChangeable(310, 150, 0));
        assertTrue(engine.isChangeable(310, 150, 1));
    }

    @Test
    public void diggersBashersMinersAndBombersCutTheTerrainButNotSteel() {
        GameEngine engine = level(1);
        Animator digger = put(0, 100, 143, 3, 1);
        update(7);
        // After 7 steps, y 145 under the digger is open and the digger sits at y 146, three pixels
        // below where it was put.
        assertFalse(engine.isSolid(100, 145));
        assertEquals(146, digger.posY);
        Animator basher = put(1, 318, 143, 4, 1);
        update(15);
        // The basher starts at x 318 and after 15 steps stands at 321, with 322,140 cleared ahead
        // of it.
        assertFalse(engine.isSolid(322, 140));
        assertEquals(321, basher.posX);
        Animator miner = put(2, 60, 143, 7, 1);
        update(11);
        // The check fails only if both 101,144 and 61,144 are still solid, so either one being cut
        // passes.
        assertFalse(engine.isSolid(101, 144) && engine.isSolid(61, 144));
        assertEquals(61, miner.posX);
        Animator bomber = put(3, 200, 143, 1, 1);
        // A fuse of 1 makes the bomber go off within the 9 steps that follow.
        bomber.fuse = 1;
        update(9);
        assertFalse(bomber.inPlay);
        assertFalse(engine.isSolid(bomber.posX, 144));
        // A walker put in the same sequence as the digger, but on the steel at 385,127, is back in
        // sequence 1 after 7 steps and the steel below is intact.
        Animator onSteel = put(4, 385, 127, 3, 1);
        update(7);
        assertEquals(1, onSteel.sequence);
        assertTrue(engine.isSolid(385, 128));
        // On level 11 the same bash at 318,143 is refused, matching the isChangeable answers for
        // types 1 and 2 near 325,130 in the first test.
        level(11);
        Animator refused = put(0, 318, 143, 4, 1);
        update(15);
        assertEquals(1, refused.sequence);
        assertTrue(engine.isSolid(322, 140));
    }

    @Test
    public void buildersLayStepsBlockersTurnWalkersClimbersScaleWalls() {
        GameEngine engine = level(1);
        Animator builder = put(0, 100, 143, 10, 1);
        update(15);
        // After 15 steps, points 101 and 106 at y 143 are solid and the builder stands two pixels
        // higher, at y 141.
        assertTrue(engine.isSolid(101, 143) && engine.isSolid(106, 143));
        assertEquals(141, builder.posY);
        Animator blocker = put(1, 200, 143, 5, 1);
        // The walker starts 20 pixels left of the blocker, facing right (1); after 30 steps it
        // faces 0 and stays more than 5 pixels short of the blocker.
        Animator walker = put(2, 180, 143, 1, 1);
        update(30);
        assertEquals(0, walker.direction);
        assertTrue(walker.posX < blocker.posX - 5);
        Animator climber = put(3, 310, 143, 1, 1);
        climber.climber = true;
        update(60);
        // With the climber flag set, the walker put at x 310 ends above y 105 and at or past x 320
        // within 60 steps.
        assertTrue(climber.posY < 105 && climber.posX >= 320);
    }

    @Test
    public void longFallsKillUnlessTheWalkerFloats() {
        level(1);
        // Both walkers start at y 20 in sequence 0. Only the one with the floater flag survives
        // the 200 steps, and it ends in sequence 1, the sequence the walking tests use.
        Animator faller = put(0, 100, 20, 0, 1);
        Animator floater = put(1, 60, 20, 0, 1);
        floater.floater = true;
        update(200);
        assertFalse(faller.inPlay);
        assertTrue(floater.inPlay);
        assertEquals(1, floater.sequence);
    }

    @Test
    public void hazardsAndObjectsTakeWalkers() {
        level(2);
        Animator drowned = put(0, 148, 143, 1, 1);
        update(20);
        assertFalse("water", drowned.inPlay);
        level(4);
        Animator trapped = put(0, 150, 143, 1, 1);
        // The second walker trails the first by 10 pixels. The spot takes the first walker, yet
        // the second passes beyond x 160 while the trap is still in use.
        Animator next = put(1, 140, 143, 1, 1);
        update(24);
        assertFalse("spikes", trapped.inPlay);
        assertTrue("the trap is busy while it moves", next.inPlay && next.posX > 160);
        level(6);
        // Object 0's timer reads -1 right after the load. Once a walker has stood at 150 for 12
        // steps, a single tickTimers call brings it to 1.
        assertEquals("hidden until sprung", -1, engine().objectTimer[0]);
        put(0, 150, 143, 1, 1);
        update(12);
        engine().tickTimers();
        assertEquals(1, engine().objectTimer[0]);
        level(7);
        Animator caught = put(0, 148, 143, 1, 1);
        update(30);
        assertFalse("hazard box", caught.inPlay);
    }

    @Test
    public void walkersAreReleasedAtTheReleaseRateAndCountWhenTheyExit() {
        GameEngine engine = level(1);
        // Sixty updateGame frames release two walkers at the level's own rate.
        for (int i = 0; i < 60; i++)
            engine.updateGame();
        assertEquals("frames 27 and 54", 2, engine.nextLemmingIndex);
        // With spawnRate at 99, six more frames raise nextLemmingIndex from 2 to 5, releasing
        // three walkers.
        engine.spawnRate = 99;
        for (int i = 0; i < 6; i++)
            engine.updateGame();
        assertEquals(5, engine.nextLemmingIndex);
        Animator walker = engine.lemmings[0];
        // Slot 0 is moved to 239,143 in sequence 1. Within 9 walker steps it leaves play and
        // savedCount becomes 1; savedPercent is checked only after one more updateGame.
        walker.posX = 239;
        walker.posY = 143;
        walker.setSequence(1);
        update(9);
        assertFalse(walker.inPlay);
        assertEquals(1, engine.savedCount);
        engine.updateGame();
        assertEquals(10, engine.savedPercent);
    }

    @Test
    public void releaseRateSlotsAndTheNukeSlotAnswerTheCursor() {
        GameEngine engine = level(1);
        // Slots sit slotWidth apart from hudX and slotHeight apart from hudY, and adding 5 aims
        // inside a slot. FIRE is held down, never released, so 60 input updates keep acting on the
        // second slot, which raises the rate to 99.
        engine.cursorX = engine.hudX + engine.slotWidth + 5;
        engine.cursorY = engine.hudY + 5;
        screen().keyPressed(FIRE);
        frames(3);
        for (int i = 0; i < 60; i++)
            engine.updatePlayerInput();
        assertEquals(99, engine.spawnRate);
        // Moving to the first slot while FIRE is still held lowers the rate, which stops at 50.
        engine.cursorX = engine.hudX + 5;
        for (int i = 0; i < 60; i++)
            engine.updatePlayerInput();
        assertEquals("not below the level's rate", 50, engine.spawnRate);
        screen().keyReleased(FIRE);
        engine.cursorX = engine.hudX + engine.slotWidth + 5;
        engine.cursorY = engine.hudY + engine.slotHeight + 5;
        press(FIRE);
        engine.updatePlayerInput();
        // Nuke state 1 is forced after a single press on the slot below. One frameRate's worth of
        // input updates plus two brings it back to 0.
        engine.nukeState = 1;
        for (int i = 0; i < GameScreen.frameRate + 2; i++)
            engine.updatePlayerInput();
        assertEquals("a single press on the nuke slot times out", 0, engine.nukeState);
    }

    @Test
    public void trialProgressReloadsEveryWorldAtLevelOne() {
        GameEngine engine = engine();
        // Progress is saved with game mode 1 and the values 5, 6, 7, then loaded in mode -1 into
        // zeroed values. The load yields 1 for world 2 and sets languageIndex to 3.
        EngineEntry.instance.setGameMode(1);
        engine.unlockedLevels = new int[]{5, 6, 7};
        engine.saveProgress();
        EngineEntry.instance.setGameMode(-1);
        engine.unlockedLevels = new int[]{0, 0, 0};
        engine.loadProgress();
        assertEquals(1, engine.unlockedLevels[2]);
        assertEquals(3, GameEngine.languageIndex);
    }

    @Test
    public void textTablesWrapToTheScreenAndFillTheFirstPlaceholder() {
        mainMenu();
        TextBank.loadGameLanguage(engine().language);
        String[] lines = TextBank.wordWrap("Guide the walkers from the trapdoor\nto the exit\n", 12);
        assertEquals("Guide the ", lines[0]);
        assertEquals("walkers ", lines[1]);
        assertEquals("trapdoor", lines[3]);
        assertEquals("to the exit", lines[4]);
        assertEquals("a last word that does not fit", "walkers", TextBank.wordWrap("Guide the walkers", 12)[1]);
        // The number goes in front of the first % of the first entry that has one; the later %
        // stays. With no % in any entry, the result is null.
        String[] filled = TextBank.fillPlaceholder(new String[]{"none", "a %, b %"}, 7);
        assertEquals("a 7%, b %", filled[1]);
        assertNull(TextBank.fillPlaceholder(new String[]{"none"}, 7));
        assertEquals(80, TextBank.texts.length);
        assertEquals("Zeit:", TextBank.getGameText(0, 0));
    }

    @Test
    public void languageTableTakesTheMenuLabelsFromOneLanguageAndTheRestFromAnother() {
        LanguageTable table = new LanguageTable();
        try {
            // Entry 0 comes from the first language and entry 16 from the second, while entry 28
            // keeps its English text. An unknown name such as "Klingon" gives English.
            table.loadLanguageWithFallback("Deutsch", "Fran\u00e7ais");
            assertEquals("Spiel kaufen", table.getString(0));
            assertEquals("Choisir le pays", table.getString(16));
            assertTrue("untranslated strings stay", table.getString(28).startsWith("You have entered"));
            table.loadLanguage("Klingon");
            assertEquals("Buy full game", table.getString(0));
        } finally {
            // Reloads Deutsch even when an assertion fails, so the table is not left in the other
            // language.
            table.loadLanguage("Deutsch");
        }
    }

    @Test
    public void settingsFileSetsTheFoldersAndItsAbsenceFallsBack() throws Exception {
        // The shipped bytes are kept so the finally block can write them back.
        byte[] shipped = GameScreen.readResourceBytes("/setting.txt");
        try {
            // Values sit between bars, and paths get a leading slash: |other| becomes /other, |g2|
            // becomes /g2, and the last |3| is read as 3.
            suiteFile("/setting.txt", "skipped |2|\n|other|\n|g2|\n|x|\n|f9|\n|s9|\n|3|".getBytes());
            new GameSettings(0, 0);
            assertEquals("/other", GameSettings.generalDir);
            assertEquals("/g2", GameSettings.g0Path);
            assertEquals(3, GameSettings.extraValue);
            suiteFile("/setting.txt", null);
            // mapWidth is zeroed first, so reading 528 afterwards proves the defaults were loaded
            // while the file was absent.
            AppConfig.mapWidth = 0;
            new GameSettings(0, 0);
            assertEquals("/f0", GameSettings.f1Path);
            assertEquals("/g1", GameSettings.g0Path);
            assertEquals("defaults loaded", 528, AppConfig.mapWidth);
        } finally {
            suiteFile("/setting.txt", shipped);
            // Rerunning the constructor restores the static fields from the shipped file; the
            // checks after the finally block confirm this.
            new GameSettings(0, 0);
        }
        assertEquals("/general", GameSettings.generalDir);
        assertEquals(0, GameSettings.extraValue);
    }

    @Test
    public void levelFilesHoldSignedPositionsAndAtMostEightObjectsAndThirtyTwoBoxes() throws Exception {
        // The level data is a two-byte header, with 43 in byte 0 as the record count, followed by
        // 43 records of six bytes each.
        byte[] data = new byte[2 + 6 * 43];
        data[0] = 43;
        data[1] = 1;
        // a slab at x -16, steel at 100,128, 9 objects, 32 hazard boxes
        byte[][] records = new byte[43][];
        // The x value is little-endian and signed in bytes 1 and 2: 0xF0, 0xFF gives -16. The y
        // value is in byte 3.
        records[0] = new byte[]{0, (byte) 0xF0, (byte) 0xFF, (byte) 144, 0, 0};
        records[1] = new byte[]{3, 100, 0, (byte) 128, 0, 0};
        for (int i = 2; i < 11; i++)
            records[i] = new byte[]{(byte) (65 + i % 5), (byte) (10 * i), 0, 50, 0, 1};
        for (int i = 11; i < 43; i++)
            records[i] = new byte[]{64, (byte) i, 0, 60, 0, 0};
        for (int i = 0; i < 43; i++)
            System.arraycopy(records[i], 0, data, 2 + 6 * i, 6);
        // The level is loaded normally first. The file for index 99 exists only while buildLevel
        // reads it, and it is deleted in the finally block.
        GameEngine engine = level(1);
        try {
            suiteFile("/general/99", data);
            GameEngine.levelIndex = 99;
            engine.buildLevel();
        } finally {
            suiteFile("/general/99", null);
        }
        // The slab placed at x -16 covers x 40 but stops before x 50 at y 150.
        assertTrue(engine.isSolid(40, 150));
        assertFalse(engine.isSolid(50, 150));
        assertEquals(1, engine.blockCount);
        assertEquals(100, engine.blockRects[0][0]);
        assertEquals(8, engine.objectCount);
        assertEquals(2, engine.objectType[0]);
        assertEquals(1, engine.objectFlip[0]);
        assertEquals(32, engine.hazardCount);
    }
}
