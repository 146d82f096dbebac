/**
 * A text caption placed at a column and row index; bg is not stored.
 */
public final class TextItem extends Timeline
{
	int columnIndex;
	int rowIndex;
	String caption = "";
	
	public TextItem(GameScreen pScreen, int cols, int start, int x, int y, int cx, int cy, int bg, String pText)
	{
		super(pScreen, cols, start, cx, cy, null, 50);
		columnIndex = x;
		rowIndex = y;
		caption = pText;
	}
}
