/**
 * One tile of the map: its id, the tileset it comes from, its source rectangle in the tileset
 * image, and its flips (flagA horizontal, flagB vertical).
 */
public final class TileDef
{
    short id;
    byte tilesetId;
    short x;
    short y;
    short width;
    short height;
    byte flagA;
    byte flagB;
}
