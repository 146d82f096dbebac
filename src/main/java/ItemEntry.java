/**
 * A shop or listing entry: an id with the item descriptions shown under it.
 */
public final class ItemEntry {
	public short id;   //商品ID?
	ItemInfo[] items;  //物品说明
}
