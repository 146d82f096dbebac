/**
 * A treasure box placed on the map by a script @box block, at pixel (x, y). Opening it gives the
 * items (counts[i] of items[i]; a null slot gives nothing), the money, life, magic and experience.
 * An opened box is recorded in openedBoxes as "*id&" and is not placed again.
 */
public final class Box
{
	int x;
	int y;
	int type;
	Equipment[] items;
	int[] counts;
	int level;
	int id;
	int money;
	int addLife;
	int addMag;
	int addExp;

	Box(GameScreen game, int x, int y, int type, Equipment[] items, int[] counts, int level, int id, int money, int addLife, int addMag, int addExp)
	{
		// game is not stored.
		this.x = x;
		this.y = y;
		this.type = type;
		// items and counts are kept as passed in, not copied; openBox sets the level of a stacking
		// item in items to its count before adding that same object to the bag.
		this.items = items;
		this.counts = counts;
		this.level = level;
		this.id = id;
		this.money = money;
		this.addLife = addLife;
		this.addMag = addMag;
		this.addExp = addExp;
	}
}
