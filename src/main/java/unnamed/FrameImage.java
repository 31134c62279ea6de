package unnamed;

import javax.microedition.lcdui.Image;

// An image together with its width and height.
public final class FrameImage {
    public Image image;
    public int width;
    public int height;
}
