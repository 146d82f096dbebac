/**
 * Finds items by id in the static items array, which all callers share, using a linear scan.
 * getNameById and getValueById first construct a LookupHelper and then read a field of the
 * matching Item.
 */
public final class ItemRegistry {
    boolean isClaimed = false;
    int itemNum = -1;
    static Item[] items = null;
    boolean isActive = false;

    public ItemRegistry(GameScreen wd, int itemNum) {
        this.itemNum = itemNum;
        this.isClaimed = false;
        this.isActive = false;
    }

    static String getNameById(int id, GameScreen wd) {
        new LookupHelper(wd);
        Item curItem = findById(id);
        return curItem.name;
    }

    static int getValueById(int id, GameScreen wd) {
        new LookupHelper(wd);
        Item curItem = findById(id);
        return curItem.value;
    }

    static int[] getAllIds() {
        int[] ids =  new int[items.length];
        for (int i = 0; i < items.length; i++) {
            ids[i] = items[i].id;
        }
        return ids;
    }


    /**
     * Returns the first Item whose byte id equals id, or null if none matches. Byte ids
     * sign-extend, so an id stored as (byte)200 matches -56, not 200.
     */
    static Item findById(int id) {
        for (int i = 0; i < items.length; i++) {
            if (items[i].id == id) {
                return items[i];
            }
        }
        return null;
    }
}
