public class Selection {
	public int symbol;
	public int clearedSymbol;
	public int pixelX;
	public int pixelY;
	public int drawMode;
	public int pathTile;
	public boolean visited;
	public boolean pending;
	
	public Selection() {
		reset();
	}
	
	/**
	 * -1 marks no symbol or draw mode. pending is not changed by reset.
	 */
	public void reset() {
		this.pathTile = 0;
		this.drawMode = -1;
		this.clearedSymbol = -1;
		this.symbol = -1;
		this.pixelY = 0;
		this.pixelX = 0;
		this.visited = false;
	}
}
