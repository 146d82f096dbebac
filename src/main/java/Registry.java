// Global registry of animation records
public final class Registry {

    static Record[] entries;

    public Registry(GameScreen parent) {
    }

    /**
     * Linear search by id; null when absent.
     */
    static Record findEntry(int sid) {
        for (int a = 0; a < entries.length; a++) {
            if (entries[a].id == sid) {
                return entries[a];
            }

        }
        return null;
    }

    // loads the record's primary animation on first use
    static Animation getOrCreateCache(int id) {
        Descriptor pro = BattleUnit.templates[id];
        Record avatar = findEntry(pro.imageId);
        if (avatar.primary == null) {
            avatar.primary = new Animation(avatar.path);
        }
        return avatar.primary;
    }

}
