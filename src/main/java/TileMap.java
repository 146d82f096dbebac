import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

//class chứa tất cả thông tin của bản đồ bao gồm chiều dài
//rộng, chiều dài rộng 1 ô, danh sách các vật thể, danh sách các tile , danh sách
//các tile set ,mỗi ô trên bản đồ, thao tác vẽ,load dữ liệu từ file,..
public final class TileMap {
	static String[] tileNames = null;
	// tileset names
	static byte[][] tileData = null;
	// per-tile values, one table per tileset name
	public int mapWidth, mapHeight;
	// map size
	public static int tileWidth = 16, tileHeight = 16;
	// one tile size
	public int columns, rows;
	// total tiles
	private IconInfo[] tilesets;
	private TileDef[] tiles; // ThongTinTiles

	public MapRecord[][] objects;
	// vattheo
	public ItemEntry[] triggers;

	private IconInfo currentSet = null;
	public short[][][] layers;
	// maptiles

	final int tileAt(int tileID) {
		if (tileID == 0)
			return 0x00; // null tile ?

		// tilemap doesn't exist ?
		if (tileNames == null)
			return 0x00;

		// find tile info
		TileDef currentTile = findTile(tileID);
		if (currentTile == null)
			return 0x00; // tile not in the tile list

		// find tileset
		IconInfo currentSet = this.findTileset(currentTile.tilesetId);

		// find tilemap && image index of tileset
		byte[] tileMap;
		int tilesetIndex = -1;
		for (int i = 0; i < tileNames.length; i++) {
			// Names match when either contains the other, so the first partial match in tileNames
			// wins.
			if (currentSet.name.indexOf(tileNames[i]) != -1
					|| tileNames[i].indexOf(currentSet.name) != -1) {
				tilesetIndex = i;
				break;
			}
		}
		if (tilesetIndex == -1)
			return 0x00; // image not found
		// get tilemap
		tileMap = tileData[tilesetIndex];

		// get image & index in image
		if (currentSet.icon == null) {
			// Loads the tileset image on first use and keeps it cached in the IconInfo.
			currentSet.icon = GfxUtil.loadImage(currentSet.icon, currentSet.name);
		}

		// get number of columns tiles
		int totalCol = currentSet.icon.getWidth() / tileWidth;

		// get column
		int col = currentTile.x / tileWidth;
		// get row
		int row = currentTile.y / tileHeight;

		// get tile index
		return tileMap[row * totalCol + col];
	}

	/**
	 * Drops cached tileset images so they reload lazily on the next draw.
	 */
	final void releaseImages() {

		if (this.tilesets != null) {
			for (int i = 0; i < this.tilesets.length; i++) {
				this.tilesets[i].icon = null;
			}
		}
	}

	/**
	 * Releases all map data; the map must be loaded again before paint or tileAt.
	 */
	final void unload() {
		if (this.tilesets != null) {
			for (int i = 0; i < this.tilesets.length; i++) {
				this.tilesets[i].icon = null;
			}
			this.tilesets = null;
		}

		this.tiles = null;
		this.layers = null;
		this.triggers = null;
		this.objects = null;
	}

	/**
	 * Linear search; returns null when no tileset has the id.
	 */
	final IconInfo findTileset(int tilesetID) {
		for (int i = 0; i < this.tilesets.length; i++) {
			if (this.tilesets[i].id == tilesetID) {
				return this.tilesets[i];
			}
		}
		return null;
	}

	final TileDef findTile(int tileID) {
		for (int i = 0; i < this.tiles.length; i++) {
			if (this.tiles[i].id == tileID) {
				return this.tiles[i];
			}
		}
		return null;
	}

	/**
	 * Draws one map cell at screen (posX, posY); numTileX and numTileY index the cell, not a tile
	 * count.
	 */
	public final void paint(Graphics g, int posX, int posY, int numTileX,
			int numTileY) {
		short tileID;
		TileDef currentTile;
		byte mirrorIndex;

		// Vẽ màu đen cho những vùng không có Map
		for (int i = 0; i < layers.length; i++) {
			// An empty base layer cell is filled black, restoring the previous color afterwards.
			if (i == 0 && layers[i][numTileX][numTileY] == 0) {
				int tc = g.getColor();
				g.setColor(0x000000);
				g.fillRect(posX, posY, tileWidth, tileHeight);
				g.setColor(tc);
			}

			// vẽ tile lên image map
			tileID = layers[i][numTileX][numTileY];
			if (tileID == 0)
				continue;
			currentTile = findTile(tileID);
			if (currentTile == null) {
				continue;
			}
			currentSet = this.findTileset(currentTile.tilesetId);

			// get flags
			mirrorIndex = GfxUtil.bitsToIndex(currentTile.flipH, currentTile.flipV);

			if (currentSet.icon == null) {
				currentSet.icon = GfxUtil.loadImage(currentSet.icon, currentSet.name);
			}

			GfxUtil.drawRegionClipped(g, currentSet.icon,
					currentTile.x,
					currentTile.y,
					currentTile.width,
					currentTile.height,
					mirrorIndex,
					posX,
					posY, 0);
		}
	}

	public final void load(String strFilename) {
		readMap(strFilename);
	}



	/**
	 * File order is header, tilesets, tiles, layers, triggers, objects; each must be read in
	 * sequence.
	 */
	private boolean readMap(String strFilename) {
		DataInputStream dis;
		byte pflag;
		try {
			InputStream in = this.getClass().getResourceAsStream(strFilename);
			dis = new DataInputStream(in);

			// Header
			mapWidth = dis.readInt();
			mapHeight = dis.readInt();
			// Overwrites the shared static tile size, affecting every TileMap.
			tileWidth = dis.readInt();
			tileHeight = dis.readInt();

			// Integer division drops a partial tile at the right or bottom edge.
			columns = mapWidth / tileWidth;
			rows = mapHeight / tileHeight;

			// tilesets
			int count = dis.readInt();
			tilesets = new IconInfo[count];
			for (int i = 0; i < count; i++) {
				byte id = dis.readByte();
				String name = dis.readUTF();

				IconInfo tileset = new IconInfo();
				tileset.id = id;
				tileset.name = name;
				tilesets[i] = tileset;
			}
			count = dis.readInt();

			// tiles
			tiles = new TileDef[count];
			for (int i = 0; i < tiles.length; i++) {
				short tileID = dis.readShort();
				byte tilesetID = dis.readByte();
				short x = dis.readShort();
				short y = dis.readShort();
				short width = dis.readShort();
				short height = dis.readShort();
				byte flagA = dis.readByte();
				byte flagB = dis.readByte();

				TileDef newTile = new TileDef();
				newTile.id = tileID;
				newTile.tilesetId = tilesetID;
				newTile.x = x;
				newTile.y = y;
				newTile.width = width;
				newTile.height = height;
				newTile.flipH = flagA;
				newTile.flipV = flagB;
				tiles[i] = newTile;
			}

			// layers
			count = dis.readInt();
			// Layers are stored column-major, so each column's rows are read before the next
			// column.
			layers = new short[count][columns][rows];
			for (int layer = 0; layer < count; layer++) {
				for (int col = 0; col < columns; col++) {
					for (int row = 0; row < rows; row++) {
						layers[layer][col][row] = dis.readShort();
					}
				}
			}

			// triggers
			pflag = dis.readByte();
			if (pflag == 1) {
				count = dis.readShort();
				if (count > 0) {
					// With count 0 triggers stays at its previous value.
					triggers = new ItemEntry[count];
				}
				for (int i = 0; i < count; i++) {

					triggers[i] = new ItemEntry();
					triggers[i].id = dis.readShort();

					// optional item list
					pflag = dis.readByte();
					if (pflag == 1) {
						short itemCount = dis.readShort();
						if (itemCount > 0)
						{
							triggers[i].items = new ItemInfo[itemCount];
							for (int j = 0; j < itemCount; j++) {
								triggers[i].items[j] = new ItemInfo();
								triggers[i].items[j].description = dis.readUTF();
								triggers[i].items[j].id = dis.readShort();

								readProperty(this.triggers[i].items[j], dis);
							}
						}
					}
				}
			}

			// objects
			pflag = dis.readByte();
			if (pflag == 1) {
				count = dis.readShort();
				objects = new MapRecord[count][];
				for (int i = 0; i < count; i++) {
					short objectCount = dis.readShort();
					objects[i] = new MapRecord[objectCount];
					for (int j = 0; j < objectCount; j++) {
						objects[i][j] = new MapRecord();
						objects[i][j].columns = dis.readShort();
						objects[i][j].rows = dis.readShort();
						objects[i][j].layer = dis.readShort();

						// optional entry list
						pflag = dis.readByte();
						if (pflag == 1) {
							short entryCount = dis.readShort();
							if (entryCount > 0) {
								objects[i][j].entries = new ItemInfo[entryCount];
								for (int k = 0; k < entryCount; k++) {
									objects[i][j].entries[k] = new ItemInfo();
									objects[i][j].entries[k].description = dis.readUTF();

									// Entry ids here are a single byte, while trigger item ids are
									// shorts.
									this.objects[i][j].entries[k].id = dis.readByte();

									readProperty(this.objects[i][j].entries[k], dis);
								}
							}
						}
					}

				}
			}

			dis.close();

		} catch (Exception e) {
			System.out.println(e.toString());
			return false;
		}
		System.gc();
		return true;
	}

	// reads the value whose type is given by the property id
	private static void readProperty(ItemInfo property, DataInputStream dis) throws IOException {
		switch (property.id) {
			case 1:
				// Masking gives 0 to 255 instead of a signed byte.
				property.name = String.valueOf(dis.readByte() & 0xff);
				break;
			case 2:
				property.name = String.valueOf(dis.readShort());
				break;
			case 3:
				property.name = String.valueOf(dis.readInt());
				break;
			case 4:
				property.name = dis.readUTF();
				break;
		}
	}
}
