/**
 * Holds a title, a text and two short codes, strings starting empty.
 */
public final class NameEntry {

    String title = "";
    String text = "";
    short code, extra;

    public NameEntry() {
      
    }
}
