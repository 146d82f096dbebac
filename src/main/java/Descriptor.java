// Unit template descriptor
public final class Descriptor {

    String name;
    byte imageId, flagCode;
    int[] baseStats = null;
    /**
     * baseStats and loot start null until filled.
     */
    int[][] loot = null;

    public Descriptor() {
     
    }
}
