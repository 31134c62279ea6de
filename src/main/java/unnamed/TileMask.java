/*
 * Keeps one mask image in static fields shared by all instances and treats each pixel as set (any
 * nonzero RGB) or clear (black). isOpaqueAt reads a pixel, while drawSpriteAt and the span fills
 * write into the mask. setMask must therefore run first, and the mask must be a mutable image.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class TileMask {

    public static FrameImage maskSprite;
    public static Image maskImage;
    public static int[] pixelBuffer;
    public static int maskWidth;
    public static int maskHeight;

    public final void setMask(FrameImage mask, int tileset) {
        maskImage = mask.image;
        maskSprite = mask;
        maskWidth = maskImage.getWidth();
        maskHeight = maskImage.getHeight();
        pixelBuffer = new int[2];
    }

    /**
     * Points on row 0, on column 0 or outside the image count as clear; alpha is ignored and only
     * the RGB bits are tested.
     */
    public final boolean isOpaqueAt(int x, int y) {
        if ((x <= 0) || (x >= maskWidth)
                || (y <= 0) || (y >= maskHeight)) {
            return false;
        }
        maskImage.getRGB(pixelBuffer, 0, maskWidth, x, y, 1, 1);
        if ((pixelBuffer[0] & 0xFFFFFF) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Copies the whole sprite into the mask unflipped, with its top left at x, y.
     */
    public final void drawSpriteAt(FrameImage image, int x, int y) {
        GameScreen.blitSprite(image, maskSprite, 0, 0, image.width, image.height, x, y, 0);
    }

    public final void fillSpan(int x, int y, int width, boolean erase) {
        // erase writes black (0) and otherwise white (-1). isOpaqueAt reads these as not set and
        // set.
        GameScreen.fillSpriteRect(maskSprite, x, y, width, 1, (erase) ? 0 : -1);
    }

    /**
     * Each row is filled starting at x, across all width columns when every column is changeable.
     */
    public final void fillMaskedRegion(int x, int y, int width, int height, boolean erase) {
        for (int row = y; row < y + height; row++) {
            int spanWidth = 0;
            for (int col = x; col < x + width; col++) {
                // The span includes the first column that cannot change. Example: x 10, width 5 and
                // column 12 unchangeable give spanWidth 3.
                spanWidth++;
                if (!GameEngine.instance.isChangeable(col, row, 0)) {
                    break;
                }
            }
            fillSpan(x, row, spanWidth, erase);
        }
    }
}
