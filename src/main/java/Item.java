/**
 * Mutable record pairing a byte id with a name and an integer value.
 */
public final class Item {
    byte id;
    String name = "";
    int value;
}
