/**
 * The full-screen scene now playing, if any. While one is set the battle leaves its backdrop
 * undrawn, so the scene has the screen to itself.
 */
public final class Cutscene {

    /**
     * The scene now playing; null when none is.
     */
    static Object current = null;
}
