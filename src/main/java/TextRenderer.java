import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Bitmap font drawn from a sprite sheet, where charset[i] is the character shown by tile i.
 * Characters missing from charset are skipped when drawing and add no width.
 */
public class TextRenderer {
    //=========================================================================
    // Constants
    //=========================================================================

    // Alignment modes for drawAligned
    public static final int ALIGN_LEFT = 0;
    public static final int ALIGN_CENTER = 1;

    // Pixels between characters and between lines
    private final int charSpacing = 1;
    private final int lineSpacing = 3;

    //=========================================================================
    // Instance variables
    //=========================================================================
    private SpriteSheet glyphs = null;
    private char[] charset = null;
    private int lineHeight;
    private boolean highlight;
    private int highlightColor;

    //=========================================================================
    // Methods
    //=========================================================================


    public TextRenderer(int resourceID, boolean highlight, int imageWidth, int imageHeight) {
        // Load the image for this font
        load(resourceID,imageWidth,imageHeight);

        // Initialize the highlight
        this.highlight = highlight;
        // White by default. The highlight fill is drawn only when the renderer was created with
        // highlight on.
        this.highlightColor = 0xffffff;
    }

    /**
     * The resource holds the sprite sheet data first and the character string after it, so the two
     * reads must stay in this order. The line height is the sheet's tile height.
     */
    public void load(int resourceID, int imageWidth, int imageHeight) {
        try {
            // Load the image for this font
            DataInputStream dis = GameCanvas.openResource(resourceID,this);


            // Allocate a string buffer for the characters used in this
            // sprite sheet
            StringBuffer charBuf = new StringBuffer(15);

            this.glyphs = new SpriteSheet();
            this.glyphs.readFrom(dis,imageWidth,imageHeight);
            lineHeight = glyphs.getTileHeight();

            // Read in the characters for this text sheet
            GameCanvas.readString(dis,charBuf);
            this.charset = new char[charBuf.length()];
            charBuf.getChars(0,charBuf.length(),this.charset,0);

            // Finished reading the text sheet
            dis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // Method: measure
    // Figure out how many pixels wide this string will display with this font
    public int measure(StringBuffer text) {
        // Only the first line counts, because width stops at the first newline. Each character
        // adds its advance plus charSpacing, so the result includes a trailing pixel: advances 5
        // and 6 give 5 + 1 + 6 + 1 = 13.
        int index, charIndex;
        int width = 0;

        // Parse through each character in the string to determine how wide it is
        for(index=0; index<text.length(); index++) {
            // See if the next charater is a newline, in which case we're done
            char next = text.charAt(index);
            if (next == '\n') {
                // Done with this line
                break;
            }

            // Find the tile index of the next charactger
            for(charIndex=0; charIndex<this.charset.length; charIndex++) {
                if (next == this.charset[charIndex]) {
                    // Increase the width of the line by the width of this character
                    width += this.glyphs.getAdvance(charIndex) + this.charSpacing;
                }
            }
        }

        // total the width of this string for this font
        return width;
    }

    // Method: nextChar
    // Find the next character in the font, or '/' if the character isn't in it
    public char nextChar(char ch) {
        char nextCh='/';
        int index;

        // There is no early exit, so if ch occurs more than once in charset, its last occurrence
        // decides.
        for(index=0; index < this.charset.length; index++) {
            // See if the character has been found
            if (ch == this.charset[index]) {
                // If this is the last letter, wrap around to the start of the
                // character set, otherwise grab the next one.
                if (index < this.charset.length - 1) {
                    nextCh = this.charset[index+1];
                }
                else {
                    nextCh = this.charset[0];
                }
            }
        }

        return nextCh;
    }

    // Method: prevChar
    // Find the previous character in the font, or '/' if the character isn't in it
    public char prevChar(char ch) {
        char prevCh='/';
        int index;

        // There is no early exit, so if ch occurs more than once in charset, its last occurrence
        // decides.
        for(index=0; index < this.charset.length; index++) {
            // See if the character has been found
            if (ch == this.charset[index]) {
                // If this is the first letter, wrap around to the end of the
                // character set, otherwise grab the previous one.
                if (index > 0) {
                    prevCh = this.charset[index-1];
                }
                else {
                    prevCh = this.charset[this.charset.length - 1];
                }
            }
        }

        return prevCh;
    }


    // Method: getLineHeight
    // Determine how many pixels high a line of text will be
    public int getLineHeight() {
        return this.lineHeight;
    }

    // Method: setHighlightColor
    // Set the color used to highlight this text
    public void setHighlightColor(int color) {
        this.highlightColor = color;
    }

    // Method: draw
    // Draw a string of text at a given position
    public void draw(Graphics g, StringBuffer text, int x, int y) {
        drawAligned(g,text,x,y,TextRenderer.ALIGN_LEFT);
    }

    // Method: drawAligned
    // Draw a string of text aligned in a particular alignment from the given position
    public void drawAligned(Graphics g, StringBuffer text, int x, int y, int alignmentMode) {
        // After a newline, xPos returns to x in every mode, and each line is lineHeight +
        // lineSpacing pixels below the previous one.
        int charIndex;
        int textIndex;
        int xPos = 0;
        int yPos = y;


        // Determine the initial X position based on this alignment mode
        switch(alignmentMode) {
            case TextRenderer.ALIGN_LEFT:
                xPos = x;
                break;
            case TextRenderer.ALIGN_CENTER:
                // The text starts half the first line's width left of x, so a 40-pixel line at x =
                // 64 starts at 44.
                xPos = x - (measure(text) >> 1);
                break;
            default:
                // Unknown modes draw from the screen's left edge and ignore x.
                xPos = 0;
                break;
        }

        // Walk through the text to attempt to draw every character
        for(textIndex=0; textIndex<text.length(); textIndex++) {
            int tileIndex = 0;          // Keeps track of tile index
            int tileOffset = 0;         // Keeps track of tile offset

            // See if the next charater is a newline, in which case we're done
            char next = text.charAt(textIndex);
            if (next == '\n') {
                // Done with this line, move down a line
                yPos += this.lineHeight + lineSpacing;
                xPos = x;
                continue;
            }

            // Find the tile index of the next charactger
            boolean found = false;  //< have we found the character yet
            // The search stops at the first match, so a character listed twice always uses its
            // first tile.
            for(charIndex=0; charIndex < this.charset.length && !found; charIndex++) {
                if (next == this.charset[charIndex]) {
                    // The current character was found in the tile set.
                    found = true;

                    // Draw the character and move the x position over
                    tileIndex = charIndex;
                    tileOffset = this.glyphs.getAdvance(tileIndex);

                    // Draw the highlight if need be
                    if (highlight) {
                        // This leaves g's colour set to the highlight colour. The fill covers the
                        // glyph advance but not the spacing pixel after it.
                        g.setColor(this.highlightColor);
                        g.fillRect(xPos,yPos,tileOffset,this.lineHeight);
                    }

                    // Draw the character
                    this.glyphs.drawTile(g,tileIndex,xPos,yPos);
                    xPos += tileOffset + this.charSpacing;
                }
            }
        }
    }


    // Method: release()
    // Make sure to free the memory allocated to this class
    public void release() {
        // After release, charset is null, so measure, the drawing methods, nextChar and prevChar
        // must not be called again.
        if (glyphs != null) {
            glyphs.release();
            glyphs = null;
        }

        charset = null;

        System.gc();
    }

}
