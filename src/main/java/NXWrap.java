/**
 * Debug switch: when showHitBoxes is on, every animation also draws its body box in green and its
 * hit box in red.
 */
public final class NXWrap
{
    /**
     * Off by default; being static, one switch affects every animation.
     */
    static boolean showHitBoxes = false;
}
