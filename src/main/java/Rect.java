/**
 * A box given by its top-left corner and its size, relative to an animation's draw point: the body
 * box or the hit box of one frame.
 */
public final class Rect
{
    int x;
    int y;
    int width;
    int height;

    /**
     * Nothing is checked, so negative or zero sizes are stored as given.
     */
    public Rect(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
