import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Each tile is one int: bits 0-7 are its x in the sheet, bits 8-15 its y and bits 16-23 its width,
 * and all tiles share tileHeight. For example, 0x0A1020 is 10 wide at x 32, y 16.
 */
public class SpriteSheet {
    private Image sheet = null;
    private int tileHeight, tileCount;
    private int clipWidth, clipHeight;

    // Used for optimizing the draw call
    private int currentTile, offsetX, offsetY, tileWidth;
    private int[] tiles;

    //=========================================================================
    // Methods
    //=========================================================================
    public void load(int resourceID, int imageWidth, int imageHeight) {
        try {
            DataInputStream dis = GameCanvas.openResource(resourceID,this);

            readFrom(dis,imageWidth,imageHeight);

            dis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stream order is the image resource name, tileCount, tileHeight, then tileCount packed ints.
     * imageWidth and imageHeight are used only as the clip restored after each draw.
     */
    public void readFrom(DataInputStream dis, int imageWidth, int imageHeight) {
        this.clipWidth = imageWidth;
        this.clipHeight = imageHeight;

        try {
            StringBuffer strBuf = new StringBuffer(15);

            // Load the sheet.
            GameCanvas.readString(dis,strBuf);
            this.sheet = Image.createImage(strBuf.toString());

            // Read in the number of tiles and their height
            this.tileCount = dis.readInt();
            this.tileHeight = dis.readInt();

            // Now read in each tile
            tiles = new int[tileCount];
            for(int index=0; index<tileCount; index++) {
                this.tiles[index] = dis.readInt();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

	// Method: getAdvance
	// Determine how much of an advance should be made for the character at
	// the given index
	public int getAdvance(int index) {
		// Out-of-range indexes give 0, so unknown tiles take no space.
		int advance=0;

		// Make sure the index is within the range
		if (index >= 0 && index < this.tileCount) {
			// Extract the advance by shifting to the 16th bit and masking off the
			// other bits
			advance = (this.tiles[index] >> 16) & 0xff;
		}

		return advance;
	}

    // Method: getTileHeight
    // Returns how many pixels high each tile is in this sprite sheet
    public int getTileHeight() {
        return tileHeight;
    }
	
	// Method: draw()
	// Draws a tile at the given (x,y) location
	public void drawTile(Graphics g, int index, int x, int y) {
		// Make sure the index value is within the range
		if (index >= 0 && index < this.tileCount) {
			// Extract the three important properties from the int at the
			// indexed location
			this.currentTile = this.tiles[index];
            offsetX = this.currentTile & 0xff;
            offsetY = (this.currentTile >> 8) & 0xff;
            tileWidth = (this.currentTile >> 16) & 0xff;

			// Draw the tile
            g.setClip(x,y,tileWidth,tileHeight);
            // The whole sheet is drawn shifted by the tile's offset, and the clip lets only the
            // tile's rectangle reach the screen.
            g.drawImage(this.sheet,x - offsetX,y - offsetY,Graphics.TOP|Graphics.LEFT);
            // Resets to the full clip area, discarding any clip the caller had set.
            g.setClip(0,0,this.clipWidth,this.clipHeight);
		}
	}
	
	// Method: release()
	// Make sure to free the memory allocated to this class
	public void release() {
		// tileCount is kept, so drawTile and getAdvance must not be called after release.
		this.tiles = null;
		this.sheet = null;
		System.gc();
	}
}
