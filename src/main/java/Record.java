// Registry entry: id, resource name and cached animations
public final class Record {

    /**
     * primary is created lazily by Registry.getOrCreateCache.
     */
    byte id;
    String path;
    Animation primary, secondary;

    public Record() {
     
    }

}
