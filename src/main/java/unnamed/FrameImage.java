package unnamed;

import javax.microedition.lcdui.Image;

// An image together with two drawing offsets.
public final class FrameImage {
    public Image image;
    public int offsetX;
    public int offsetY;
}
