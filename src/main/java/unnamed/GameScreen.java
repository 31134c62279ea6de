/*
 * Runs the game's frame loop on a full-screen canvas and acts as a static drawing, input and
 * resource layer for the engine. run paces frames at frameRate. For each frame it snapshots keys
 * with updateKeys, calls engine.render, then calls render, which publishes the shared Graphics and
 * calls engine.update before flushing. Key and pointer callbacks write raw slots of keyStates, and
 * updateKeys turns those into the previous, older and newly-pressed arrays. Drawing helpers map
 * world to screen coordinates through scrollX, scrollY and the camera offsets, and centerCamera
 * clamps the scroll to the bounds set by setClipRect.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

public final class GameScreen extends GameCanvas implements Runnable {

    /**
     * Set by hideNotify and read there; while it stays true, later hideNotify calls skip suspend.
     */
    public static boolean hidden;
    public static GameEngine engine;
    public static boolean frameDone;
    /**
     * Target frames per second; run waits more than 1000 / frameRate ms between frames, which is
     * 71 ms at 14.
     */
    public static int frameRate = 14;
    public static Graphics graphics;
    public static int screenWidth;
    public static int screenHeight;
    public static int cameraOffsetX = 0;
    public static int cameraOffsetY = 0;
    /**
     * Right edge of the scroll range, an absolute x rather than a width; centerCamera keeps
     * scrollX at most clipRight - viewWidth.
     */
    public static int clipRight = 528;
    public static int clipLeft = 0;
    public static int viewWidth = 0;
    public static int viewHeight = 0;
    public static int clipBottom = 0;
    public static int clipTop = 0;
    public static int scrollX = 0;
    public static int scrollY = 0;
    /**
     * Running sum of width * height of the images loaded by loadImage, lowered again by freeImage.
     */
    public static int imageMemory = 0;
    /**
     * Raw key state per slot, 1 held and 0 not, written by the key and pointer callbacks; slot
     * numbers come from mapKeyCode, and slot 29 is the pointer.
     */
    public static int[] keyStates = new int[30];
    /**
     * Slot values from the frame before previousKeys; updateKeys compares the two arrays to find
     * fresh presses.
     */
    public static int[] olderKeys = new int[30];
    public static int[] previousKeys = new int[30];
    /**
     * Holds 1 in a slot only on the frame its combined value goes from zero to nonzero.
     */
    public static int[] newlyPressed = new int[30];
    private Thread thread = null;
    public boolean stopped;
    public int frameCount;
    public static boolean suspended;
    /**
     * Refreshed whenever run finds the canvas shown; run uses it to notice more than 5 seconds
     * without being shown.
     */
    public long lastActiveTime = System.currentTimeMillis();
    public boolean idleWarned;
    /**
     * Makes the first render call draw the logo and nothing else.
     */
    private boolean showLogo = true;

    public GameScreen(Display display, EngineEntry midlet) {
        // false keeps key events delivered to keyPressed and keyReleased instead of suppressing
        // them in favour of game key polling.
        super(false);
        setFullScreenMode(true);
        // The engine sits in a static field so the static helpers and the loop share it.
        engine = new GameEngine(EngineEntry.unlockScreen);
        screenWidth = getWidth();
        screenHeight = getHeight();
        new GameSettings(screenWidth, screenHeight);
        // This first call only draws the logo and clears showLogo, so the engine is not asked to
        // update before the loop starts.
        render(getGraphics());
    }

    /**
     * Only the screen size changes here; viewWidth and viewHeight follow it on the next
     * resetCamera.
     */
    public final void sizeChanged(int width, int height) {
        screenWidth = width;
        screenHeight = height;
    }

    public final void startThread() {
        this.thread = new Thread(this);
        this.thread.start();
    }

    public final void stopThread() {
        this.thread = null;
    }

    public final synchronized void showNotify() {
        if (suspended) {
            resume();
        }
    }

    public final synchronized void hideNotify() {
        // Suspends only on the first hide. Clearing keys stops a key held at the moment of hiding
        // from staying down, since its release may not arrive.
        if (!hidden) {
            suspend();
        }
        clearKeys();
        hidden = true;
    }

    public static final void resume() {
        suspended = false;
    }

    public static final void suspend() {
        suspended = true;
    }

    /**
     * Loops until stopped is set. Each pass of the outer loop re-enters full-screen mode and runs
     * the inner loop until frameDone is set. When the loop ends, normally or through an uncaught
     * Throwable, the midlet is destroyed.
     */
    public final void run() {
        long lastFrame = 0L;
        Graphics g = getGraphics();
        if (EngineEntry.mode == 1) {
            System.gc();
        }
        try {
            while (!this.stopped) {

                setFullScreenMode(true);
                GameScreen.frameDone = false;
                this.lastActiveTime = System.currentTimeMillis();

                while (!GameScreen.frameDone) {
                    long now = System.currentTimeMillis();
                    // While the canvas is hidden, lastActiveTime is not refreshed. After 5000 ms
                    // this clears keys, and in engine state 5 when not paused it also calls
                    // SoundPlayer.resume. idleWarned blocks repeats until the canvas is shown
                    // again.
                    if ((System.currentTimeMillis() - this.lastActiveTime > 5000L) && (!this.idleWarned)) {
                        int state = engine.state;
                        if ((state == 5) && (!GameEngine.paused)) {
                            SoundPlayer.resume();
                        }
                        clearKeys();
                        this.idleWarned = true;
                    }

                    // Calls engine.endTrial only when all of these hold: state 5, not paused,
                    // gameMode below 1, levelIndex 4 or more, and over 35000 ms since
                    // GameEngine.startTime.
                    if ((engine.state == 5) && (!GameEngine.paused)
                            && (EngineEntry.gameMode < 1)
                            && (GameEngine.levelIndex >= 4)
                            && (now - GameEngine.startTime > 35000L)) {
                        System.out.println("show commander-");
                        engine.endTrial();
                    }

                    if (isShown()) {
                        this.idleWarned = false;
                        this.lastActiveTime = System.currentTimeMillis();

                        // Integer division makes the gap 1000 / 14 = 71, so a frame runs only once
                        // at least 72 ms have passed, just under 14 frames per second. Any
                        // Throwable from a frame is dropped and the loop goes on. lastFrame is set
                        // after updateKeys, so a throw there retries on the next pass.
                        if (now - lastFrame > 1000 / frameRate) {
                            try {
                                updateKeys();
                                lastFrame = now;
                                engine.render();
                                render(g);
                                this.frameCount += 1;
                            } catch (Throwable e) {
                            }

                        }
                    }

                    try {
                        // Yields between passes because the inner loop otherwise spins without
                        // sleeping.
                        Thread.yield();
                    } catch (Exception localException) {
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        EngineEntry.instance.notifyDestroyed();
    }

    /**
     * The first call draws the logo centred and returns at once. Later calls hand the Graphics to
     * the engine, let it draw, and then flush the off-screen buffer to the display. An Exception
     * is printed and that frame is not flushed.
     */
    public final void render(Graphics graph) {
        if (this.showLogo) {
            try {
                // A missing logo image is ignored; the flag is still cleared, so the logo is tried
                // only once.
                graph.drawImage(Image.createImage("/176/samsung.png"),
                        getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
            } catch (Exception localException) {
            }
            this.showLogo = false;
            return;
        }
        try {
            // The shared Graphics must be set before engine.update, because the engine draws
            // through the static helpers.
            graphics = graph;
            engine.update();
            flushGraphics();
        } catch (Exception e1) {
            System.out.println(
                    new StringBuffer().append("render error:").append(
                    e1).toString());
        }

    }

    /**
     * Makes the view cover the whole screen with no offset. Call it after a size change so
     * centerCamera clamps against the new size.
     */
    public static final void resetCamera() {
        viewWidth = screenWidth;
        viewHeight = screenHeight;
        cameraOffsetX = 0;
        cameraOffsetY = 0;
    }

    /**
     * w and h are stored as the right and bottom edges, not as sizes. centerCamera clamps scrollX
     * to clipLeft..clipRight - viewWidth and scrollY to clipTop..clipBottom - viewHeight - hudY.
     */
    public static final void setClipRect(int x0, int y0, int w, int h) {
        clipLeft = x0;
        clipTop = y0;
        clipRight = w;
        clipBottom = h;
    }

    /**
     * The translation adds to the shared Graphics origin and stays in place until reversed.
     */
    public static final void translateGraphics(int x, int y) {
        graphics.translate(x, y);
    }

    /**
     * x is the world point to centre horizontally, while y becomes the top of the view directly.
     * The upper limit is applied before the lower one, so if the range is empty the lower bound
     * wins. Example: viewWidth 176, clipLeft 0, clipRight 528 and x 500 give 500 - 88 = 412, which
     * is clamped to 352.
     */
    public static final void centerCamera(int x, int y, int flags) {
        scrollX = (x - (viewWidth >> 1));
        scrollY = y;
        if (scrollX > clipRight - viewWidth) {
            scrollX = clipRight - viewWidth;
        }
        if (scrollX < clipLeft) {
            scrollX = clipLeft;
        }
        int i = clipBottom - viewHeight - engine.hudY;
        if (scrollY > i) {
            scrollY = i;
        }
        if (scrollY < clipTop) {
            scrollY = clipTop;
        }
    }

    /**
     * The ".png" suffix is appended here. The method returns null if the image cannot be created.
     * The pixel count is added to imageMemory, and freeImage subtracts the same product.
     */
    public static final FrameImage loadImage(String name) {
        FrameImage localFrameImage = new FrameImage();
        try {
            localFrameImage.image = Image.createImage(name + ".png");
        } catch (Exception localException) {
            return null;
        }
        localFrameImage.width = localFrameImage.image.getWidth();
        localFrameImage.height = localFrameImage.image.getHeight();
        imageMemory += localFrameImage.width * localFrameImage.height;
        return localFrameImage;
    }

    /**
     * Returns a mutable blank image, the kind fillSpriteRect and blitSprite can draw into. Its
     * pixels are not added to imageMemory, and null comes back if creation fails.
     */
    public static final FrameImage createImage(int w, int h) {
        FrameImage localFrameImage = new FrameImage();
        try {
            localFrameImage.image = Image.createImage(w, h);
        } catch (Exception localException) {
            return null;
        }
        localFrameImage.width = localFrameImage.image.getWidth();
        localFrameImage.height = localFrameImage.image.getHeight();
        return localFrameImage;
    }

    /**
     * Subtracts the same width * height that loadImage added and drops the image reference; a null
     * frame is ignored.
     */
    public static final void freeImage(FrameImage frame) {
        if (frame != null) {
            imageMemory -= frame.width * frame.height;
            frame.image = null;
        }
    }

    /**
     * Maps world to screen coordinates: x 400 with scrollX 352 and cameraOffsetX 0 draws at 48.
     */
    public static final void drawSprite(FrameImage image, int x, int y) {
        drawSpriteAbsolute(image, x + cameraOffsetX - scrollX, y + cameraOffsetY - scrollY);
    }

    public static final void drawSpriteRegion(FrameImage image, int x, int y, int clipWidth, int clipHeight, int clipX, int clipY, int flipFlags) {
        drawSpriteRegionFlipped(image, x + cameraOffsetX - scrollX, y + cameraOffsetY - scrollY, clipWidth, clipHeight, clipX, clipY, flipFlags);
    }

    /**
     * Restores the previous font afterwards but leaves the colour set; style is the anchor passed
     * to drawString.
     */
    public static final void drawText(String text, int x, int y, int style, int color, Font font) {
        Font localFont = graphics.getFont();
        graphics.setFont(font);
        graphics.setColor(color);
        graphics.drawString(text, x, y, style);
        graphics.setFont(localFont);
    }

    /**
     * Coordinates are screen positions; a null frame or a null image draws nothing.
     */
    public static final void drawSpriteRegionFlipped(FrameImage image, int x, int y, int clipWidth, int clipHeight, int clipX, int clipY, int flipFlags) {
        int transform = 0;
        if (image == null) {
            return;
        }
        if (image.image == null) {
            return;
        }
        // Bit 0 selects TRANS_MIRROR. Bit 1 adds TRANS_MIRROR_ROT180 (a vertical flip). With both
        // bits set the value is TRANS_ROT180, a 180 degree rotation.
        if ((flipFlags & 0x1) == 1) {
            transform = Sprite.TRANS_MIRROR;
        }
        if ((flipFlags & 0x2) == 2) {
            transform |= Sprite.TRANS_MIRROR_ROT180;
        }
        // drawRegion flips the region within its own clipWidth by clipHeight box, anchored top
        // left at x, y.
        graphics.drawRegion(image.image, clipX, clipY, clipWidth, clipHeight, transform, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static final void drawSpriteAbsolute(FrameImage image, int x, int y) {
        if (image == null) {
            return;
        }
        if (image.image == null) {
            return;
        }
        // Draws the whole image with no transform at screen position x, y.
        graphics.drawRegion(image.image, 0, 0, image.width, image.height, 0, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static final void fillScreenRect(int x, int y, int width, int height, int color) {
        // The clip is reset to the full screen first so earlier clips do not cut the rectangle;
        // that full-screen clip remains afterwards.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(color);
        graphics.fillRect(x, y, width, height);
    }

    public static final void drawScreenRect(int x, int y, int width, int height, int color) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(color);
        graphics.drawRect(x, y, width, height);
    }

    /**
     * Draws into the image itself through its own Graphics, so image must be mutable, as
     * createImage(w, h) gives; Image.getGraphics throws IllegalStateException for an immutable
     * image. x and y are pixel positions within the image.
     */
    public static final void fillSpriteRect(FrameImage image, int x, int y, int width, int height, int color) {
        if (image == null) {
            return;
        }
        if (image.image == null) {
            return;
        }
        Graphics localGraphics = image.image.getGraphics();
        localGraphics.setClip(0, 0, image.width, image.height);
        localGraphics.clipRect(0, 0, image.width, image.height);
        localGraphics.setColor(color);
        localGraphics.fillRect(x, y, width, height);
    }

    /**
     * flip 0 copies the region straight across and 1 copies it flipped vertically. Any other
     * value draws nothing. dest must hold a mutable image.
     */
    public static final void blitSprite(FrameImage source, FrameImage dest, int clipX, int clipY, int clipWidth, int clipHeight, int destX, int destY, int flip) {
        Graphics localGraphics = dest.image.getGraphics();
        if (flip == 0) {
            localGraphics.drawRegion(source.image, clipX, clipY, clipWidth, clipHeight, 0, destX, destY, Graphics.TOP | Graphics.LEFT);
        } else if (flip == 1) {
            if (flip != 0) {
                // copy row by row with the source rows in reverse order (vertical flip)
                for (int i = 0; i < clipHeight; i++) {
                    localGraphics.setClip(destX, destY + i, clipWidth, 1);
                    localGraphics.clipRect(destX, destY + i, clipWidth, 1);
                    // Destination row i shows source row clipY + clipHeight - 1 - i. Example:
                    // clipY 0 and clipHeight 3 put source row 2 at destY, row 1 at destY + 1 and
                    // row 0 at destY + 2.
                    localGraphics.drawImage(source.image, destX - clipX, destY + i - (clipY + clipHeight - i - 1), Graphics.TOP | Graphics.LEFT);
                }
            } else {
                localGraphics.setClip(destX, destY, clipWidth, clipHeight);
                localGraphics.clipRect(destX, destY, clipWidth, clipHeight);
                localGraphics.drawImage(source.image, destX - clipX, destY - clipY, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Call once per frame before the engine reads input. olderKeys takes last frame's values and
     * previousKeys takes the current raw keyStates, each with the combined slots recomputed.
     * newlyPressed then marks slots that are set now but were clear before.
     */
    public static final void updateKeys() {
        for (int i = 0; i < 30; i++) {
            olderKeys[i] = previousKeys[i];
        }
        // combined slots: directions also mapped to the digit keys, plus fire/softkey groups
        olderKeys[19] = (previousKeys[0] | previousKeys[5]);
        olderKeys[20] = (previousKeys[1] | previousKeys[11]);
        olderKeys[21] = (previousKeys[2] | previousKeys[7]);
        olderKeys[22] = (previousKeys[3] | previousKeys[9]);
        olderKeys[23] = (previousKeys[8] | previousKeys[18] | previousKeys[16]);
        olderKeys[18] = (previousKeys[8] | previousKeys[18]);
        olderKeys[25] = previousKeys[11];
        olderKeys[26] = previousKeys[14];
        olderKeys[24] = previousKeys[13];
        olderKeys[27] = previousKeys[4];
        olderKeys[28] = previousKeys[6];
        for (int i = 0; i < 30; i++) {
            previousKeys[i] = keyStates[i];
        }
        // Slot 18 is overwritten with FIRE or the 5 key, so readers of previousKeys[18] see either
        // one; slot 23 also includes the left soft key slot 16.
        previousKeys[19] = (keyStates[0] | keyStates[5]);
        previousKeys[20] = (keyStates[1] | keyStates[11]);
        previousKeys[21] = (keyStates[2] | keyStates[7]);
        previousKeys[22] = (keyStates[3] | keyStates[9]);
        previousKeys[23] = (keyStates[8] | keyStates[18] | keyStates[16]);
        previousKeys[18] = (keyStates[8] | keyStates[18]);
        previousKeys[25] = keyStates[11];
        previousKeys[26] = keyStates[14];
        previousKeys[24] = keyStates[13];
        previousKeys[27] = keyStates[4];
        previousKeys[28] = keyStates[6];
        for (int i = 0; i < 30; i++) {
            if ((previousKeys[i] != 0) && (olderKeys[i] == 0)) {
                newlyPressed[i] = 1;
            } else {
                newlyPressed[i] = 0;
            }
        }
        // Soft key slots 16 and 17 are cleared in keyStates as soon as a press is seen, so they
        // read as held for one frame even if the key stays down.
        if (newlyPressed[17] == 1) {
            keyStates[17] = 0;
        }
        if (newlyPressed[16] == 1) {
            keyStates[16] = 0;
        }
    }

    /**
     * Zeros slots 0 to 23; slots 24 to 29, including pointer slot 29, keep their value.
     */
    public static final void clearKeys() {
        keyStates[0] = 0;
        keyStates[1] = 0;
        keyStates[2] = 0;
        keyStates[3] = 0;
        keyStates[18] = 0;
        keyStates[16] = 0;
        keyStates[17] = 0;
        keyStates[4] = 0;
        keyStates[5] = 0;
        keyStates[6] = 0;
        keyStates[7] = 0;
        keyStates[8] = 0;
        keyStates[9] = 0;
        keyStates[10] = 0;
        keyStates[11] = 0;
        keyStates[12] = 0;
        keyStates[13] = 0;
        keyStates[14] = 0;
        keyStates[15] = 0;
        keyStates[19] = 0;
        keyStates[20] = 0;
        keyStates[21] = 0;
        keyStates[22] = 0;
        keyStates[23] = 0;
    }

    public final synchronized void keyPressed(int keyCode) {
        int i = mapKeyCode(keyCode);
        if (i != -1) {
            keyStates[i] = 1;
        }
    }

    /**
     * Digit, star and pound keys and the raw codes -7 and -6 are checked before game actions. A
     * key that is both a digit and a game action therefore fills the digit slot, and updateKeys
     * merges the two in its combined slots. Codes with no mapping, and codes getGameAction rejects
     * by throwing, give -1.
     */
    public final int mapKeyCode(int keyCode) {
        try {
            switch (keyCode) {
                case -7:
                    return 17;
                case -6:
                    return 16;
                case KEY_NUM0:
                    return 13;
                case KEY_NUM1:
                    return 4;
                case KEY_NUM2:
                    return 5;
                case KEY_NUM3:
                    return 6;
                case KEY_NUM4:
                    return 7;
                case KEY_NUM5:
                    return 8;
                case KEY_NUM6:
                    return 9;
                case KEY_NUM7:
                    return 10;
                case KEY_NUM8:
                    return 11;
                case KEY_NUM9:
                    return 12;
                case KEY_POUND:
                    return 15;
                case KEY_STAR:
                    return 14;
            }
            int i = getGameAction(keyCode);
            switch (i) {
                case DOWN:
                    return 1;
                case UP:
                    return 0;
                case LEFT:
                    return 2;
                case RIGHT:
                    return 3;
                case FIRE:
                    return 18;
            }
            return -1;
        } catch (Exception localException) {
        }
        return -1;
    }

    public final synchronized void keyReleased(int keyCode) {
        int keyIndex = mapKeyCode(keyCode);
        if (keyIndex != -1) {
            keyStates[keyIndex] = 0;
        }
    }

    /**
     * The cursor is stored 2 pixels above the touch point.
     */
    public final void pointerPressed(int x, int y) {
        engine.cursorX = x;
        engine.cursorY = (y - 2);
        keyStates[29] = 1;
    }

    /**
     * Releasing the pointer also clears the FIRE slot 18.
     */
    public final void pointerReleased(int x, int y) {
        keyStates[29] = 0;
        keyStates[18] = 0;
    }

    public final void pointerDragged(int x, int y) {
    }

    /**
     * Reads the resource in 512-byte chunks through the Object class's resource lookup. Any
     * failure returns null, including a missing resource, where getResourceAsStream gives null.
     */
    public static final byte[] readResourceBytes(String path) {
        byte[] arrayOfByte = new byte[512];
        int i = 0;
        try {
            InputStream localInputStream = new Object().getClass().getResourceAsStream(path);
            ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
            while ((i = localInputStream.read(arrayOfByte)) != -1) {
                localByteArrayOutputStream.write(arrayOfByte, 0, i);
            }
            localByteArrayOutputStream.close();
            localInputStream.close();
            return localByteArrayOutputStream.toByteArray();
        } catch (Throwable localThrowable) {
        }
        return null;
    }

    /**
     * Fills array with big-endian 16-bit values and returns its length. On any failure, such as a
     * resource shorter than the array, it returns 0 but keeps the values already read. Example: a
     * resource of 3 shorts read into an array of 5 fills slots 0 to 2 and returns 0.
     */
    public static final int readResourceShorts(String path, short[] array) {
        try {
            InputStream localInputStream = new Object().getClass().getResourceAsStream(path);
            DataInputStream localDataInputStream = new DataInputStream(localInputStream);
            for (int i = 0; i < array.length; i++) {
                array[i] = localDataInputStream.readShort();
            }
            localDataInputStream.close();
            localInputStream.close();
            return array.length;
        } catch (Exception localException) {
        }
        return 0;
    }
}
