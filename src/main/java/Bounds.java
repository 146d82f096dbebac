// One particle of a skill effect
public final class Bounds {

    /**
     * Position, animation frame and start delay of the particle; x and y start at zero like the
     * other ints.
     */
    int left = 0;
    int frame = 0;
    int x;
    int y;
    int delay = 0;
    boolean finished = false;

    public Bounds() {
        
    }
}
