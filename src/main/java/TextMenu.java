import javax.microedition.lcdui.Graphics;

/**
 * Vertical menu with a header, centred in a viewWidth by viewHeight area. Each item is repainted
 * only when its itemDirty flag is set; Frame's dirty covers only the frame.
 */
public class TextMenu extends Frame {
    //=========================================================================
    //============================= Constants =================================
    //=========================================================================
	private final int step = 1; // Leading between items
	private final int extraLeading = 0; // Extra leading added to each line
    private final int unselectedColor = 0x8000;
    private final int selectedColor = 0xc0;
    private final int headerColor = 0xff0000;
    private final int disabledColor = 0x808080;

    //=========================================================================
	//============================= Instance data =============================
	//=========================================================================
	private int headerWidth;
    private int headerX,headerY;
	private int viewWidth, viewHeight;
	private int[] itemX, itemY;
	private int[] itemWidth;
	private boolean[] enabled;
	private boolean[] itemDirty;
	private int selected;
	private TextRenderer font = null;
    private StringBuffer header = null;
	private StringBuffer[] items = null;
	
	//=========================================================================
	//============================= Methods ===================================
	//=========================================================================
	public TextMenu(TextRenderer font, int numItems, int width, int height) {
		// width and height serve both as the clip area the sprite sheet restores and as the area
		// the menu is centred in.
		super(0,width,height);

		// Initialize the instance variables
		this.viewWidth = width;
		this.viewHeight = height;
		this.font = font;
        this.header = null;
		this.items = null;
		
		// Allocate the text buffers and per-item arrays of the menu
		try {
            this.header = new StringBuffer();
			this.items = new StringBuffer[numItems];
			
			for(int index=0; index<numItems; index++) {
				this.items[index] = new StringBuffer();
			}
			
			this.itemWidth = new int[this.items.length];
			this.itemX = new int[this.items.length];
			this.itemY = new int[this.items.length];
			// Every item starts disabled until setItem or setEnabled enables it.
			this.enabled = new boolean[this.items.length];
			this.itemDirty = new boolean[this.items.length];
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	
		// The first item is selected initially
		this.selected = 0;
		
		// Automatically resize the menu frame based on the height and
		// width needed to display all the text
		layout();
	}
	
    // Method: setHeader
    // Set the title of the menu
    public void setHeader(StringBuffer name) {
        // Buffer the string into an string buffer so we can use it to draw
        this.header.setLength(0);
        this.header.append(name);
    }
	
	// Method: setItem
	// Change the name of an item on the menu
	public void setItem(int index, StringBuffer name, boolean autoLayout) {
		// Buffer the string into an string buffer so we can use it to draw
		this.items[index].setLength(0);
		// With autoLayout false, the new width and position take effect only at the next layout
		// call, so several items can be set before one layout.
		this.items[index].append(name);
		
		// Items are enabled whenever their name is set.
		this.enabled[index] = true;
		
		// Recalculate where all the buttons must be placed
        if (autoLayout) {
            layout();
        }
	}

    // Method: setEnabled
    // Set whether an item may be selected or whether it will be drawn
    // in gray (unable to be selected)
	public void setEnabled(int index, boolean enable) {
		// Change the enabled state
		this.enabled[index] = enable;
		
		// Make sure to redraw this item
		this.itemDirty[index] = true;
	}

    // Method: markDirty
    // This is called when a piece behind one of the menu items is changed as
    // the drawing logic will attempt to optimize what parts of what item are
    // to be redrawn each time.
	public void markDirty() {

		// Mark every menu item as being dirty
		for(int index = 0; index < this.items.length; index++) {
			// This overrides Frame.markDirty so that a full repaint also repaints every item.
			this.itemDirty[index] = true;
		}
				
		// Mark the menu as being dirty
		this.dirty = true;
	}

    // Method: layout
    // This will automatically update all the locations menu items based on the
    // size of the text within each menu item object
    public void layout() {
        // Example with 3 items, line height 10, tileSize 8 and a widest text of 60: height is 4 *
        // 11 + 24 = 68, rounded down to 64, and width is 60 + 32 + 2 = 94, rounded down to 88. top
        // is computed from 68, before rounding.
        int index;
        int pos;
        int maxWidth;

        // Determine how tall the menu will be based on the header and
        // the menu items
        this.height = (this.items.length + 1) * (this.font.getLineHeight() + this.step + extraLeading) + (this.tileSize * 3);

        // Determine where the menu will be centered on the screen
        this.top = ((this.viewHeight - this.height) >> 1);
        // The header sits one tile below the top border, and each item is lineHeight + step +
        // extraLeading below the one before it.
        pos = top + this.tileSize;

        // Determine the positions of the header
        this.headerWidth = this.font.measure(this.header);
        this.headerX = ((this.viewWidth - this.headerWidth) >> 1);
        this.headerY = pos;
        pos += this.font.getLineHeight() + this.step + extraLeading;

        // Determine the width of the menu based on the longest item title
        maxWidth = this.headerWidth;
		for(index = 0; index < this.items.length; index++) {
			// Determine how wide, each menu item is.
			this.itemWidth[index] = this.font.measure(this.items[index]);
			// Each item is centred on its own width, not aligned to the widest item.
			this.itemX[index] = ((viewWidth - this.itemWidth[index]) >> 1);
			this.itemY[index] = pos;
            pos += this.font.getLineHeight() + this.step + extraLeading;

            // Determine how long the menu will be based on the longest menu item
            if (this.itemWidth[index] > maxWidth) {
                maxWidth = this.itemWidth[index];
            }
        }

        // Determine how wide the menu must be based on the greatest item width
        // including the edges around the menu
        this.width = maxWidth + (this.tileSize << 2) + 2;

        // Make sure the menu stays evenly on tiles
        this.width = (this.width / this.tileSize) * this.tileSize;
        this.height = (this.height / this.tileSize) * this.tileSize;

        this.left = ((this.viewWidth - this.width) >> 1);

        // Positions have changed, so every item and the frame must be repainted.
        markDirty();
    }
	
	// Method: selectNext
	// Change the selected item to the next item on the menu that is
    // actually enabled
	public void selectNext() {
        // At least one item must be enabled, or this loop never ends. If only the current item is
        // enabled, the search wraps back to it.
        boolean found = false;

        // Flag this element as needing redrawn
        this.itemDirty[this.selected] = true;

        // Search until we find a menu item that is selectable
		while(!found) {
            // Increment the selected index
            if (this.selected < this.items.length - 1) {
                this.selected++;
            }
            else {
                // Force the selected index to the first menu item
                this.selected = 0;
            }

            // Check and see if this menu item can be selected
            if (this.enabled[this.selected]) {
                found = true;
            }
        }

        // Flag this element as needing redrawn
        this.itemDirty[this.selected] = true;
	}
		
	// Method: selectPrevious
	// Change the selected item to the previous item on the menu that is
    // actually enabled
	public void selectPrevious() {
        // At least one item must be enabled, or this loop never ends.
        boolean found = false;

        // Flag this element as needing redrawn
        this.itemDirty[this.selected] = true;

        // Search until we find a menu item that is selectable
        while(!found) {
            // Decrement the selected index
            if (this.selected > 0) {
                this.selected--;
            }
            else {
                // Force the selected index to the last menu item
                this.selected = this.items.length - 1;
            }

            // Check and see if this menu item can be selected
            if (this.enabled[this.selected]) {
                found = true;
            }
        }

        // Flag this element as needing redrawn
        this.itemDirty[this.selected] = true;
	}
	
	// Method: getSelected
	// Return index of currently selected item on menu.
	public int getSelected() {
		return this.selected;
	}
	
	// Method: drawMenu
	// Draw the menu frame, the header and all of the items onto the screen
	public void drawMenu(Graphics g) {
		int index;
		// The header is drawn on every call; items are drawn only when their itemDirty flag is set.
		int bgClr;
		
		// Draw the menu frame
		draw(g);

        // Draw the menu header
        this.font.setHighlightColor(headerColor);
        this.font.draw(g,this.header,this.headerX,this.headerY);

        // Optimize Drawing: Only redraw the items that have actually changed.  Changes will
        // be noted by calls to markDirty() or by selection changes.

        // Draw the menu items
		for(index = 0; index < this.items.length; index++) {
			// Determine if the item needs to be redrawn
			if (this.itemDirty[index]) {
				// Erase the box surrounding this item
				g.setColor(0xffffff);
				// The extra row below the text covers the underline at itemY + lineHeight, so an
				// item that loses the selection also loses its underline. This holds while
				// extraLeading is 0.
				g.fillRect(this.itemX[index],this.itemY[index],this.itemWidth[index] + 1,this.font.getLineHeight() + 1);
				
				// Set the color based on if this item is selected or not
				if (index != this.selected) {
					bgClr = this.unselectedColor;
				}
				else {
					bgClr = this.selectedColor;
				}

                // Disabled takes precedence over selected.
                if (this.enabled[index] == false) {
                    bgClr = this.disabledColor;
                }

                // Draw the item
				this.font.setHighlightColor(bgClr);
				// These colours show only as the font's highlight fill behind the text, which
				// needs a font created with highlight on.
				this.font.draw(g,this.items[index],this.itemX[index],this.itemY[index]);
				
				// This item won't need to be redrawn in the near future
				this.itemDirty[index] = false;
			}			
		}
		
		// Underline the selected item
		g.setColor(this.selectedColor);
		// Drawn on every call, even when no item was dirty, because repainting the selected item
		// erases its underline.
		g.drawLine(this.itemX[this.selected],this.itemY[this.selected] + this.font.getLineHeight() + this.extraLeading,
					this.itemX[this.selected] + this.itemWidth[this.selected] - 1,
					this.itemY[this.selected] + this.font.getLineHeight() + this.extraLeading);

	}
	
	// Method: release
	// Releases all objects related to this menu
	public void release() {
		// Release the menu and exit item arrays
		if (this.tiles != null) {
			// This overrides Frame.release. Afterwards no menu method may be called, because the
			// item arrays are null.
			this.tiles.release();
			this.tiles = null;
		}
		
		this.itemX = null;
		this.itemY = null;
		this.itemWidth = null;
		this.enabled = null;
		this.itemDirty = null;
		this.header = null;
		this.items = null;
		
		// Garbage collect
		System.gc();
	}

}
