public class Selection {
	public int selectedIndex;
	public int endIndex;
	public int count;
	public int scrollStep;
	public int startIndex;
	public int offset;
	public boolean active;
	public boolean pending;
	
	public Selection() {
		reset();
	}
	
	/**
	 * -1 marks no selection or range. pending is not changed by reset.
	 */
	public void reset() {
		this.offset = 0;
		this.startIndex = -1;
		this.endIndex = -1;
		this.selectedIndex = -1;
		this.scrollStep = 0;
		this.count = 0;
		this.active = false;
	}
}
