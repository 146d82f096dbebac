// Rectangular bounds
public final class Bounds {

    /**
     * Plain rectangle holder; right and bottom start at zero like the other ints.
     */
    int left = 0;
    int top = 0;
    int right;
    int bottom;
    int level = 0;
    boolean locked = false;

    public Bounds() {
        
    }
}
