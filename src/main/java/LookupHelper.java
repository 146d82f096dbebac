/**
 * Holds no state, and its constructor ignores the GameScreen it is given.
 */
public final class LookupHelper {
    public LookupHelper(GameScreen wd) {
    }
}
