package unnamed;

// Tuning of the game for the shipped art set: font metrics, map size, lemming geometry, the
// sprite sequences, the objects and the tables of the 28 levels (indexed by level index 1-28;
// entry 0 is unused). loadDefaults() gives the size-dependent fields their values.
public final class AppConfig {
    public static String defaultLanguage = "\u0420\u0443\u0441\u0441\u043a\u0438\u0439";
    public static String secondLanguage = defaultLanguage;
    public static String languageName;

    // font metrics (loadFonts)
    public static int glyphWidth;
    public static int charWidth;
    public static int charHeight;
    public static int altGlyphHeight;
    public static int referenceWidth;
    public static int lineHeight;
    public static int rowHeight;
    public static int arrowWidth;
    public static int arrowHeight;
    public static int arrowSrcX;
    public static int arrowSrcY;

    // layout and lemming geometry (loadDefaults)
    public static int menuTopY;
    public static int optionsOffset;
    public static int mapWidth;
    public static int mapHeight;
    public static int scalePercent;
    public static int speedNumerator;
    public static int speedDenominator;
    public static int climbHeight;
    public static int fallHeight;
    public static int fallLimit;
    public static int digDownX;
    public static int digDownWidth;
    public static int digDownHeight;
    public static int bashRightX;
    public static int bashRightY;
    public static int bashLeftX;
    public static int bashLeftY;
    public static int bashWidth;
    public static int bashHeight;
    public static int digRightX;
    public static int digRightY;
    public static int digLeftX;
    public static int digLeftY;
    public static int digWidth;
    public static int digHeight;
    public static int buildWidth;
    public static int buildSteps;
    public static int buildStepHeight;

    // Lemming sequences 0-14: fall, walk, exit, dig down, bash, block, explode, mine, float,
    // splat, build, climb, hazard, shrug, die in an object. Their frames lie one after another in
    // the 136 frames of the sprite atlas.
    private static final int[] sequenceLengths = {4, 8, 8, 8, 16, 8, 8, 12, 8, 8, 16, 8, 8, 8, 8};
    public static final int[][] frameSequences = new int[sequenceLengths.length][];

    static {
        int frame = 0;
        for (int i = 0; i < sequenceLengths.length; i++) {
            frameSequences[i] = new int[sequenceLengths[i]];
            for (int j = 0; j < sequenceLengths[i]; j++)
                frameSequences[i][j] = frame++;
        }
    }

    // objects: level record type 65 + index; trigger 1 acts on the whole box, 0 at its centre
    public static final String[] objectNames = {"water", "flames", "spikes", "crusher", "snare"};
    public static final int[] objectWidths = {32, 16, 16, 24, 16};
    public static final int[] objectHeights = {16, 24, 16, 16, 16};
    public static final int[] objectFrames = {4, 4, 8, 8, 8};
    public static final int[] objectTrigger = {1, 1, 0, 0, 0};

    // tileset, brush, width, height of the terrain pieces that cannot be dug (unused rows: 0)
    public static final int[][] blockTable = {
        {1, 3, 16, 16}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0},
        {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}};
    // x, y, width, height of the places of level index 11 and 24 that cannot be dug or built on
    public static final int[][] solidRegions = {{320, 104, 16, 40}, {224, 144, 32, 16}, {0, 144, 32, 16}, {496, 144, 32, 16}};
    public static final int[][] slopeRegions = {{300, 144, 64, 16}};

    // level number to level index
    public static final int[] levelMap = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20,
        21, 22, 23, 24, 25, 26, 27, 28};
    public static final int[][] spawnPositions = new int[29][];
    public static final int[][] exitPositions = new int[29][];
    public static final int[] lemmingCounts = {0, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10,
        15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 20, 20, 20, 20, 20, 20, 20, 20};
    public static final int[] releaseRates = {0, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50,
        60, 60, 60, 60, 60, 60, 60, 60, 60, 60, 70, 70, 70, 70, 70, 70, 70, 70};
    public static final int[] requiredPercents = {0, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50,
        60, 60, 60, 60, 60, 60, 60, 60, 60, 60, 70, 70, 70, 70, 70, 70, 70, 70};
    // uses of each skill slot, by level index - 1
    public static final int[][] levelSkills = new int[28][];

    static {
        for (int i = 1; i < 29; i++) {
            spawnPositions[i] = new int[]{40, 110};
            exitPositions[i] = new int[]{240, 143};
            levelSkills[i - 1] = new int[]{5, 5, 5, 5, 5, 5, 5, 5};
        }
    }

    public static void loadDefaults() {
        loadFonts();
        menuTopY = lineHeight;
        optionsOffset = -2 * lineHeight;
        mapWidth = 528;
        mapHeight = 160;
        scalePercent = 100;
        speedNumerator = 1;
        speedDenominator = 1;
        climbHeight = 5;
        fallHeight = 16;
        fallLimit = 48;
        digDownX = -4;
        digDownWidth = 9;
        digDownHeight = 3;
        bashRightX = 0;
        bashRightY = -9;
        bashLeftX = -8;
        bashLeftY = -9;
        bashWidth = 8;
        bashHeight = 10;
        digRightX = 0;
        digRightY = -8;
        digLeftX = -3;
        digLeftY = -8;
        digWidth = 4;
        digHeight = 9;
        buildWidth = 6;
        buildSteps = 4;
        buildStepHeight = 2;
    }

    public static void loadFonts() {
        glyphWidth = 8;
        charWidth = 8;
        charHeight = 10;
        altGlyphHeight = 10;
        referenceWidth = charWidth;
        lineHeight = charHeight + 4;
        rowHeight = lineHeight;
        arrowWidth = 16;
        arrowHeight = altGlyphHeight;
        arrowSrcX = 0;
        // the two arrows lie under the 8 rows of glyphs of font2
        arrowSrcY = 8 * altGlyphHeight;
    }
}
