import javax.microedition.lcdui.Graphics;

/**
 * A white box with a tiled border. Corners and edges are tileSize squares, so width and height
 * should be whole multiples of tileSize and at least two tiles.
 */
public class Frame {
	private final int colorWhite = 0xffffff;
	
	// Tile indexes of the edges and corners in the sprite sheet
	private final int edgeTop = 0;
	private final int edgeLeft = 1;
	private final int cornerTopLeft = 2;
	private final int cornerTopRight = 3;
	private final int cornerBottomLeft = 4;
	private final int cornerBottomRight = 5;
	
	// Size of the border around the frame
	public final int borderWidth = 4;
		
	// Instance variables
	public SpriteSheet tiles;		// The tiles that make up the frame edges and corners
	public int tileSize;
	public int left,top;
	public int width, height;
	public boolean dirty;
		
	//
	// Constructor:
	//   Frame()
	//
	// Create the frame, loading the tiles it is drawn with.
	//
	public Frame(int imageIndex, int spriteWidth, int spriteHeight) {
		// Load the frame image into a sprite sheet
		this.tiles = new SpriteSheet();
		// spriteWidth and spriteHeight become the clip area the sheet restores after each tile is
		// drawn.
		this.tiles.load(imageIndex,spriteWidth,spriteHeight);
        // tileSize is the width packed into tile 0. A tileSize of 0 would make setBounds divide by
        // zero.
        this.tileSize = tiles.getAdvance(0);
		this.dirty = true;
	}

    public void setBounds(int left, int top, int width, int height) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;

        // Make sure the frame lines up evenly on a tile boundary
        this.width = (this.width / this.tileSize) * this.tileSize;
        // Rounds down, so a width of 50 with tileSize 8 becomes 48.
        this.height = (this.height / this.tileSize) * this.tileSize;

        this.dirty = true;
    }

    // Method: get___
    // Return the size and position of this frame
    public int getLeft() {
        return this.left;
    }

    public int getTop() {
        return this.top;
    }

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }

	// Method: getTileSize
	// Determine how many pixels wide and tall a tile is at the size it will be
	// rendered on the screen
	public int getTileSize() {
		return this.tileSize;
	}

	public void markDirty() {
		this.dirty = true;
	}

	// Method: draw
	// Render this frame to the screen.
	public void draw(Graphics g) {
		// Does nothing until markDirty or setBounds sets dirty. The bottom and right edges reuse
		// the top and left edge tiles.
		if (this.dirty) {
			int pos;

            // Fill the frame with a white area
            g.setColor(colorWhite);
            g.fillRect(this.left, this.top, this.width, this.height);

			// Draw the corners
			this.tiles.drawTile(g,this.cornerTopLeft,this.left,this.top);
			// Right and bottom tiles start one tileSize in from the far edge, so they stay inside
			// width and height.
			this.tiles.drawTile(g,this.cornerTopRight,this.left + this.width - tileSize,this.top);
			this.tiles.drawTile(g,this.cornerBottomLeft,this.left,this.top + this.height - tileSize);
			this.tiles.drawTile(g,this.cornerBottomRight,this.left + this.width - tileSize,this.top + this.height - tileSize);
			
			// Draw the top and bottom edges
			for(pos=this.left + tileSize; pos < this.left + this.width - tileSize; pos += tileSize) {
				this.tiles.drawTile(g,this.edgeTop,pos,this.top);
				this.tiles.drawTile(g,this.edgeTop,pos,this.top + this.height - tileSize);
			}
			
			// Draw the left and right edges
			for(pos=this.top + tileSize; pos<this.top + this.height - tileSize; pos += tileSize) {
				this.tiles.drawTile(g,this.edgeLeft,this.left,pos);
				this.tiles.drawTile(g,this.edgeLeft,this.left + this.width - tileSize,pos);
			}

			// The frame isn't dirty anymore
			this.dirty = false;
		}		
	}
	
	// Method: release
	// Releases all objects related to this frame
	public void release() {
		// Release the resources used by this class
		if (this.tiles != null) {
			// After release, draw must not run with dirty set, because tiles is null.
			this.tiles.release();
			this.tiles = null;
		}
		
		// Garbage collect any newly freed objects
		System.gc();
	}

}
