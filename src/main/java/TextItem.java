/**
 * A trigger area of the map: its top-left corner and its size in pixels; kind is not stored.
 */
public final class TextItem extends Timeline
{
	int areaWidth;
	int areaHeight;
	String caption = "";
	
	public TextItem(GameScreen pScreen, int x, int y, int width, int height, int objId, int areaId, int kind, String pText)
	{
		super(pScreen, x, y, objId, areaId, null, 50);
		areaWidth = width;
		areaHeight = height;
		caption = pText;
	}
}
