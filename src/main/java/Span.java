/**
 * Plain holder of a start, a length, a values array and a count.
 */
public final class Span {

    int start, length;
    int values[];
    int count;

    public Span() {
      
    }
}
