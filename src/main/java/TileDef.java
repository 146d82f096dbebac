/**
 * One tile of the map: its id, the tileset it comes from, its source rectangle in the tileset
 * image, and its flips (flipH horizontal, flipV vertical).
 */
public final class TileDef
{
    /**
     * Fields are package-private and set directly; as shorts, coordinates and sizes stay within
     * -32768..32767.
     */
    short id;
    byte tilesetId;
    short x;
    short y;
    short width;
    short height;
    byte flipH;
    byte flipV;
}
