/**
 * Plain record of an item's short id, name and description text.
 */
public final class ItemInfo
{
    public short id;
    public String name;
    public String description;
}
