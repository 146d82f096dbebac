// Named animation binding
public final class Binding {

    /**
     * Pairs a string key with an animation; both start null.
     */
    String key;
    Animation target;

    public Binding() {
      
    }
}
