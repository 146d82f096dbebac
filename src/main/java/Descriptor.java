// Unit template descriptor
public final class Descriptor {

    String name;
    byte kindCode, flagCode;
    int[] indices = null;
    /**
     * indices and grid start null until filled.
     */
    int[][] grid = null;

    public Descriptor() {
     
    }
}
