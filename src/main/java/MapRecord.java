/**
 * Holds a grid's column and row counts, a layer number and ItemInfo entries.
 */
public final class MapRecord
{
    short columns;
    short rows;
    short layer;
    ItemInfo[] entries;
}
