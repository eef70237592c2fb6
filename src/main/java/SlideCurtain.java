import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws the image with a white band over its top rows. The band grows by one row every msPerRow ms
 * until hiddenRows reaches 0 and no image rows remain shown.
 */
public class SlideCurtain {
    //=========================================================================
    //=========================== Instance data ===============================
    //=========================================================================
    private long totalTime;
    private long now;
    private long elapsed;
    private long msPerRow;
    private long lastTick;
    private int x, y;
    private int imageWidth, imageHeight;
    private int clipWidth,clipHeight;
    private int hiddenRows;
    private boolean paused;
    private boolean dirty;

    private Image image;

    //=========================================================================
    //============================= Methods ===================================
    //=========================================================================
    public SlideCurtain(Image image, long totalTime, int x, int y, int clipWidth, int clipHeight) {
        // Copy initialization parameters
        this.image = image;
        this.totalTime = totalTime;
        this.imageWidth = this.image.getWidth();
        this.imageHeight = this.image.getHeight();

        this.x = x;
        this.y = y;
        this.clipWidth = clipWidth;
        this.clipHeight = clipHeight;

        // Initialize the parameters of the curtain
        this.setTotalTime(this.totalTime);

        this.paused = false;
    }

    public void setTotalTime(long time) {
        this.totalTime = time;
        // Integer division: 3000 ms over 150 rows gives 20 ms per row. draw divides by msPerRow,
        // so totalTime must be at least the image height.
        this.msPerRow = this.totalTime / this.imageHeight;

        this.now = 0;
        // Restarts with every image row shown and the clock at the current time.
        this.hiddenRows = this.imageHeight;
        this.lastTick = System.currentTimeMillis();
    }

    public long getTotalTime() {
        return this.totalTime;
    }

    // Method: invalidate
    // Force redraw of the curtain, for example at the beginning of a new slide
    public void invalidate() {
        this.dirty = true;
    }

    // Method: setHiddenRows
    // Set the number of rows that are hidden
    public void setHiddenRows(int hiddenRows) {
        this.hiddenRows = hiddenRows;
    }

    // Method: getHiddenRows
    // Determine how many rows are hidden
    public int getHiddenRows() {
        return this.hiddenRows;
    }

    // Method: getRemainingTime
    // Get the time left on the rows still shown, in units of 1024 ms
    public long getRemainingTime() {
        // Example: 90 rows still shown at 20 ms per row gives 90 * 20 = 1800, shifted right by 10
        // to give 1.
        return ((this.hiddenRows * this.msPerRow) >>> 10);
    }

    public void pause() {
        this.paused = true;
    }

    public void resume() {
        this.paused = false;
        // The clock restarts here so that time spent paused is not counted as elapsed.
        this.lastTick = System.currentTimeMillis();
    }
    public boolean isFinished() {
        return (this.hiddenRows == 0);
	}

    // Method: draw
    // This draws the curtain by updating its state based on the amount of time that
    // has passed and then clipping the curtain based on the number of rows
    // that should be visible
    public void draw(Graphics g) {
        // Update the state of the curtain
        if (this.paused == false && this.isFinished() == false) {
            // See how much time has passed between now and the last time the
            // curtain was drawn
            this.now = System.currentTimeMillis();
            this.elapsed = this.now - this.lastTick;

            // Update the number of pixels based on how much time has elapsed and how
            // quickly rows must be displayed
            if (this.elapsed > this.msPerRow) {
                this.lastTick = this.now;
                // Only whole rows are removed, and lastTick jumps to now, so any remainder is
                // dropped: 50 ms at 20 ms per row removes 2 rows and discards 10 ms.
                this.hiddenRows -= (this.elapsed / this.msPerRow);
                if (this.hiddenRows < 0) {
                    // Clamped so that isFinished, which tests for exactly 0, becomes true.
                    this.hiddenRows = 0;
                }

                // Now that the curtain has moved, the screen needs to be redrawn
                this.dirty = true;
            }
        }

        // Redraw the curtain if it has changed
        if (this.dirty) {
            // Set the clipping to the section of the image that must be visible
            g.setClip(this.x,this.y + this.imageHeight - this.hiddenRows,this.imageWidth,this.hiddenRows);

            // Draw the curtain
            g.drawImage(this.image,this.x,this.y,Graphics.TOP | Graphics.LEFT);

            // Restore the cliping region
            g.setClip(0, 0, this.clipWidth,this.clipHeight);

            // Cover the areas below the clipped region
            g.setColor(0xffffff);
            // Runs after the clip is reset to the full clipWidth by clipHeight area, so it is not
            // confined to the shown band; it whitens the image rows above that band.
            g.fillRect(this.x,this.y,this.imageWidth,this.imageHeight - this.hiddenRows);
        }

    }

}
