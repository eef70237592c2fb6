import javax.microedition.lcdui.Graphics;

public class Tooltip extends Frame {
	private TextRenderer font = null;
	private StringBuffer text = null;
	private long shownAt;
	private long duration;
	private int textWidth;
	private int drawX;
	private int drawY;

	/**
	 * width and height go to Frame as the clip area its sprite sheet restores after each tile;
	 * layout then sets the frame's own width and height.
	 */
	public Tooltip(TextRenderer font, StringBuffer text, long duration, int centerX, int centerY, int width, int height) {
		super(0,width,height);
		// Allocated before setText, which appends into it. setText copies the caller's text, so
		// the caller may reuse its buffer.
		this.text = new StringBuffer(10);
		
		setText(text, font, centerX, centerY);
		setStartTime(duration);
	}
	
	public boolean isExpired() {
		boolean expired = false;
		
		if(System.currentTimeMillis() - this.shownAt > duration) {
			expired = true;
		}
		
		return expired;
	}
	
    /**
     * Example: textWidth 50, line height 10 and tileSize 8 give 58 + 16 = 74, rounded down to 72
     * wide, and 18 + 16 = 34, rounded down to 32 high, with left = centerX - 36.
     */
    public void layout(int centerX, int centerY) {
    	int padding = 8;
    	
		// Adjust the width and height of the text area based on the padding
		width = (textWidth + padding);
		height = (font.getLineHeight() + padding);
        
        width += (tileSize <<1);
        height += (tileSize <<1);
        
        // Make sure the frame lines up evenly on a tile boundary
        width = (width / tileSize) * tileSize;
        height = (height / tileSize) * tileSize;
        
		// Make sure the frame is centered
    	left = centerX - (width >> 1);
    	top = centerY - (height >> 1);
    	
    	drawX = centerX;
    	// Text is drawn from its top edge, so moving up half a line centres it vertically on
    	// centerY.
    	drawY = centerY - (font.getLineHeight() >> 1);
        
        // Flag the tooltip as needing redrawn
        dirty = true;
    }
    
    public void setStartTime(long duration) {
		this.shownAt = System.currentTimeMillis();
		this.duration = duration;
    }
    
	public void setText(StringBuffer text, TextRenderer font, int centerX, int centerY) {
		// Copy the text to the local text buffer
		this.text.setLength(0);
		this.text.append(text);
		// font must be set before measuring and layout, which both read it.
		this.font = font;
		this.textWidth = font.measure(this.text);
		
		// Recalculate the text rectangle
		layout(centerX,centerY);
	}
	
	// Method: drawTooltip
    // Draw the frame and the centered text of the tooltip when it needs redrawing
	public void drawTooltip(Graphics g) {
		if (dirty) {
			// Draw the frame around the dialog
			draw(g);
			
			// Draw the text lines
			font.drawAligned(g,text,drawX,drawY,TextRenderer.ALIGN_CENTER);
			
			// We've now finished updating the tooltip
			dirty = false;
		}
	}
	

}
