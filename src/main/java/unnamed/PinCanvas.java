/*
 * Full-screen canvas that shows a word-wrapped caption in a gradient header, a centred box holding
 * up to six keypad digits, and a soft-key bar along the bottom. The constructor sizes the layout
 * from the real screen when one is reported, wraps the caption with wordWrap and triggers a first
 * paint from a new thread. keyPressed edits the public inputText and passes confirm and back keys
 * to the UnlockScreen listener, which can read that text. paint draws the header, input area and
 * footer from top to bottom using the fields fixed by the constructor.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class PinCanvas extends Canvas implements Runnable {
    private UnlockScreen listener = null;
    /**
     * Digit keys are ignored once inputText has this many characters.
     */
    private int maxDigits = 6;
    /**
     * The colour fields are packed 0xRRGGBB ints; drawGradient splits them back into channels.
     */
    private int footerColor = 2523584;
    private int headerColor = 9934743;
    private Font inputFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    private int textColor = 792608;
    private Font textFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
    private int inputTextColor = 0;
    private int inputBorderColor = 0;
    private int inputBackgroundColor = 15068916;
    /**
     * Defaults that stay in effect when the canvas reports a width of zero at construction.
     */
    private int width = 240;
    private int height = 320;
    private int textWidth = this.width;
    private int inputX = 50;
    private int inputWidth = this.width - (this.inputX * 2);
    /**
     * The coloured band under the header is one sixth of the caption font's height.
     */
    private int bandHeight = this.textFont.getHeight() / 6;
    private int lineSpacing = this.textFont.getHeight() + (this.textFont.getHeight() / 3);
    private int padding = 2;
    private String[] textLines = null;
    public String inputText = "";
    private int inputHeight = this.inputFont.getHeight();
    private String softKey1 = "";
    private String softKey2 = "";

    public PinCanvas() {
    }

    public PinCanvas(String caption, String initialValue, UnlockScreen listener) {
        this.listener = listener;
        // Switched on before the size is read, so getWidth and getHeight below cover the whole
        // screen.
        setFullScreenMode(true);
        this.inputText = initialValue;
        int w = getWidth();
        int h = getHeight();
        if (w > 0) {
            this.width = w;
            this.height = h;
            // The input box is as wide as nine 'A' characters and is centred through inputX.
            this.inputWidth = this.inputFont.stringWidth("AAAAAAAAA");
            this.inputHeight = this.inputFont.getHeight();
            this.textWidth = this.width;
            this.lineSpacing = this.textFont.getHeight() + (this.textFont.getHeight() / 3);
            this.inputX = (this.width - this.inputWidth) / 2;
        }
        // wordWrap treats '%' in the caption as a forced line break.
        String resultString = caption.trim();
        this.textLines = wordWrap(resultString, this.textWidth, this.textFont);
        // wordWrap returns null when it fails, so the whole caption is then drawn as one line.
        if (this.textLines == null) {
            this.textLines = new String[1];
            this.textLines[0] = resultString;
        }
        new Thread(this).start();
    }

    public final void setFooter(String softkey1, String softkey2) {
        this.softKey1 = softkey1;
        this.softKey2 = softkey2;
    }

    @Override // java.lang.Runnable
    public final void run() {
        repaint();
    }

    public final void keyPressed(int keyCode) {
        if (this.inputText == null) {
            this.inputText = "";
        }
        // KEY_NUM0 to KEY_NUM9 are consecutive codes, so the difference is the digit itself;
        // KEY_NUM7 appends "7".
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            if (this.inputText.length() < this.maxDigits) {
                this.inputText = new StringBuffer().append(this.inputText).append(keyCode - KEY_NUM0).append("").toString();
            }
        } else if (keyCode == -8) {
            if (this.inputText.length() > 0) {
                this.inputText = this.inputText.substring(0, this.inputText.length() - 1);
            }
        } else if (keyCode == -6) {
            this.listener.verifyPin();
        } else if (keyCode == -7) {
            this.listener.returnToGame();
        }
        repaint();
        // serviceRepaints makes the paint finish before this method returns, so the changed digits
        // show at once.
        serviceRepaints();
    }

    public final void paint(Graphics g) {
        int y1 = 0;
        g.setFont(this.textFont);
        g.setColor(this.textColor);
        if (this.textLines != null) {
            // Header height is lineSpacing/6 plus one font height per line; with an 18-pixel font
            // and 2 lines, lineSpacing is 24, giving 4 + 36 = 40.
            int headheight = (this.lineSpacing / 6) + (this.textFont.getHeight() * this.textLines.length);
            drawGradient(g, this.headerColor, 0, 0, this.textWidth, headheight);
            drawGradient(g, this.footerColor, 0, headheight, this.textWidth, this.bandHeight);
            g.setColor(5522757);
            // Two dark lines mark the bottom edge of the header.
            g.drawLine(0, headheight - 2, this.textWidth, headheight - 2);
            g.drawLine(0, headheight - 1, this.textWidth, headheight - 1);
            y1 = headheight + this.bandHeight;
            g.setColor(this.textColor);
            for (int loopi = 0; loopi < this.textLines.length; loopi++) {
                // Each caption line is centred on width/2, starting lineSpacing/10 below the top
                // and one font height below the previous line.
                g.drawString(this.textLines[loopi], this.width / 2, (this.lineSpacing / 10) + (this.textFont.getHeight() * loopi), Graphics.TOP | Graphics.HCENTER);
            }
        }
        g.setColor(this.inputBackgroundColor);
        // Clears everything below the header and band, so old digits don't remain.
        g.fillRect(0, y1, this.width, this.height - y1);
        // The input box sits one third of the screen height below y1 plus padding. The x2 argument
        // is the box's right edge, not its width.
        drawGradient(g, this.headerColor, this.inputX, y1 + this.padding + (this.height / 3), this.inputX + this.inputWidth, this.inputHeight);
        g.setColor(this.inputBorderColor);
        g.drawRect(this.inputX, y1 + this.padding + (this.height / 3), this.inputWidth, this.inputHeight);
        g.setFont(this.inputFont);
        g.setColor(this.inputTextColor);
        if (this.inputText != null) {
            g.drawString(this.inputText, this.width / 2, y1 + this.padding + (this.height / 3), Graphics.TOP | Graphics.HCENTER);
        }
        // The footer bar is the font height plus 4 pixels tall and uses the live canvas size
        // rather than the stored width and height.
        int menuHeight = this.textFont.getHeight();
        g.setFont(this.textFont);
        g.setColor(2523584);
        g.fillRect(0, getHeight() - (menuHeight + 4), getWidth(), menuHeight + 4);
        g.setColor(16777215);
        g.drawString(this.softKey1, 2, getHeight() - (menuHeight + 2), Graphics.TOP | Graphics.LEFT);
        g.drawString(this.softKey2, getWidth() - 2, getHeight() - (menuHeight + 2), Graphics.TOP | Graphics.RIGHT);
    }

    // draws horizontal lines bottom-up, brightening each channel by 3 per line
    private void drawGradient(Graphics g, int colors, int x1, int y, int x2, int heights) {
        // Division and modulo split the packed colour into 0-255 channels. The loop draws
        // heights+1 lines, from y+heights up to y, so the top line is brightest: for heights 10,
        // the top line is 33 brighter per channel, capped at 255.
        int red = colors / 65536 % 256;
        int green = colors / 256 % 256;
        int blue = colors % 256;
        for (int i = heights; i >= 0; i--) {
            red += 3;
            green += 3;
            blue += 3;
            if (red > 255) {
                red = 255;
            }
            if (green > 255) {
                green = 255;
            }
            if (blue > 255) {
                blue = 255;
            }
            g.setColor(red, green, blue);
            g.drawLine(x1, y + i, x2, y + i);
        }
    }

    /**
     * Breaks text into lines no wider than pv minus 14 pixels, with '%' as a forced break, and
     * returns the trimmed lines. It returns null on any exception, for example when more than 60
     * lines fill the word array.
     */
    public static final String[] wordWrap(String cd, int pv, Font font) {
        Font drawFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        if (font != null) {
            drawFont = font;
        }
        try {
            String gone = "";
            String[] word = new String[60];
            int wordc = 0;
            for (int cd2 = 0; cd2 < cd.length(); cd2++) {
                boolean breaker = false;
                String letter = cd.substring(cd2, cd2 + 1);
                if (letter.equals("%")) {
                    word[wordc] = gone;
                    gone = "";
                    wordc++;
                    breaker = true;
                } else {
                    gone = new StringBuffer().append(gone).append(letter).toString();
                }
                if (!breaker) {
                    int wordwidth = drawFont.stringWidth(gone);
                    // A line closes when its pixel width passes the limit or when the last
                    // character has been read.
                    if (wordwidth > pv - 14 || cd2 == cd.length() - 1) {
                        // inside a word: step back to the last space
                        if (!letter.equals("?") && !letter.equals("!") && !letter.equals(".") && !letter.equals(" ") && cd2 < cd.length() - 1 && !cd.substring(cd2 + 1, cd2 + 2).equals(" ")) {
                            // Removes characters from the end of the line and moves cd2 back one
                            // per character until a space is removed. For cd "ab cde" ending at
                            // 'd', gone "ab cd" becomes "ab" and cd2 is left on the space, so the
                            // outer loop resumes at 'c'.
                            for (int loopc = gone.length() - 1; loopc >= 0; loopc--) {
                                cd2--;
                                String mid = gone.substring(loopc, loopc + 1);
                                gone = gone.substring(0, loopc);
                                if (mid.equals(" ")) {
                                    cd2++;
                                    loopc = 0;
                                }
                            }
                        }
                        word[wordc] = gone;
                        gone = "";
                        wordc++;
                    }
                }
            }
            // Only the wordc filled slots are copied; trim removes the spaces kept at the line
            // breaks.
            String[] arr = new String[wordc];
            for (int loopi = 0; loopi < wordc; loopi++) {
                arr[loopi] = word[loopi].trim();
            }
            return arr;
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("parse string err:").append(ex).toString());
            return null;
        }
    }
}
