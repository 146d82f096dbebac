/*
 * Fills static definition tables held on other classes, such as GameScreen.animCache,
 * ItemRegistry.items, Equipment.groups, BattleUnit.templates and ItemData.items. Each table is
 * built by a text parser (load...) that reads a resource through GameCanvas.readResourceText, or
 * by a binary reader (read...) that decodes the same fields from a DataInputStream in a fixed
 * order, and most tables have both; world locations come only from the stream and exit links only
 * from text. Text parsers read an "@count" header, then walk the text with a cursor index that
 * each search starts from and each record moves forward. Values end at "|" or at a "\r\n" line
 * end, so fields must appear in the order searched and lines must end in CRLF. Every loader
 * replaces its target arrays outright, so whichever runs last wins. Binary readers catch
 * IOException and print it, which leaves later slots null, while malformed text surfaces as
 * runtime exceptions from substring or the parse methods.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class GameDataLoader {

	/**
	 * Text source for loadMapMan and loadMan; the other text parsers take a GameCanvas argument
	 * instead of using this field.
	 */
	private GameCanvas reader;

	public GameDataLoader(GameCanvas canvas) {
		this.reader = canvas;
	}
	
	final void loadMapMan() {
		int count;
		String raw = reader.readResourceText("/option/mapman.txt");
		// The count line must end in "\r\n": with a bare "\n" the end index is -1 and substring
		// throws. Example: "@count=12\r\n" gives 12.
		int temp = raw.indexOf("@count=", 0);
		int to = raw.indexOf("\r\n", temp);
		int from = raw.indexOf("=",temp);
		int end = from + 1;
		count = Integer.parseInt(raw.substring(end, to));
		// Replaces any earlier table; slots are filled in file order, not by id.
		GameScreen.animCache = new Binding[count];
		
		for (int i = 0; i < GameScreen.animCache.length; i++) {
			String key = "@id=";
			String src = "@src=";
			// The cursor `to` starts at the end of the count line and moves to the end of each
			// @src line, so records are consumed in order and none is read twice.
			int idTemp = raw.indexOf("@mapman", to);
			idTemp = raw.indexOf(key, idTemp);
			int idTo = raw.indexOf("=", idTemp);
			int idEnd = raw.indexOf("|", idTo);
			String id = raw.substring(idTo + 1, idEnd);
			Integer.parseInt(id);
			int srcTemp = raw.indexOf(src, idEnd);
			from = raw.indexOf("=", srcTemp);
			to = raw.indexOf("\r\n",from);
			String str = raw.substring(from + 1, to);
			GameScreen.animCache[i] = new Binding();
			GameScreen.animCache[i].key = str;
		}
	}
	
	/**
	 * Binary form of loadMapMan: one signed byte count followed by that many UTF strings, each
	 * becoming a Binding key. A count byte of 128 or more reads as negative and the allocation
	 * throws NegativeArraySizeException, so at most 127 entries fit. On IOException the array
	 * keeps the entries read so far and later slots stay null.
	 */
	static void readMapMan(DataInputStream in) {
		byte count;
		try {
			count = in.readByte();
			GameScreen.animCache = new Binding[count];
			
			for (byte i = 0; i < count; i++) {
				String str;
				str = in.readUTF();
				GameScreen.animCache[i] = new Binding();
				GameScreen.animCache[i].key = str;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	final void loadMan() {
		int count;
		final String raw = reader.readResourceText("/option/man.txt");
		String catStr = "@count=";
		String idStr = "@id=";
		String manMapIDstr = "@mapManID=";
		String nameStr = "@name=";
		String from = "|";

		int temp = raw.indexOf(catStr, 0);
		int to = raw.indexOf("\r\n", temp);
		int start = raw.indexOf("=", temp);
		int end = start + 1;
		String c = raw.substring(end, to);
		count = Integer.parseInt(c);

		// One extra slot keeps index 0 null so entries sit at 1..count; with a count of 4 the
		// array has length 5 and slots 1 to 4 are filled.
		GameScreen.animDefs = new NameEntry[count + 1];
		for (int i = 1; i < GameScreen.animDefs.length; i++) {
			int idTemp = raw.indexOf("@man|", to);
			idTemp = raw.indexOf(idStr, idTemp);
			int idTo = raw.indexOf("=", idTemp);
			int idFi = raw.indexOf(from, idTo);
			String id = raw.substring(idTo + 1, idFi);
			int n = Integer.parseInt(id);
			int manMapTemp = raw.indexOf(manMapIDstr, idTemp);
			int manMapFrom = raw.indexOf("=", manMapTemp);
			int manMapEnd = raw.indexOf(from, manMapFrom);
			// Parsed as int and narrowed to short when stored, so a value such as 70000 wraps to
			// 4464.
			int x = Integer.parseInt(raw.substring(manMapFrom + 1, manMapEnd));
			String idFileStart = "@headPath=";
			int idFileIndex = raw.indexOf("=", raw.indexOf(idFileStart,
					manMapTemp));
			String idFile = raw.substring(idFileIndex + 1, raw.indexOf(from,
					idFileIndex));
			// The name search starts at the @headPath value, so a "@name=" placed earlier in the
			// record would not be found.
			int nameTemp = raw.indexOf(nameStr, idFileIndex);
			int nameEnd = raw.indexOf("=", nameTemp);
			int nameTo = raw.indexOf("\r\n", nameEnd);
			String name = raw.substring(nameEnd + 1, nameTo);
			to = nameTo;
			GameScreen.animDefs[i] = new NameEntry();
			GameScreen.animDefs[i].text = idFile;
			GameScreen.animDefs[i].title = name;
			GameScreen.animDefs[i].code = (short) n;
			GameScreen.animDefs[i].extra = (short) x;
		}
	}
	
	/**
	 * Binary form of loadMan with the same 1-based layout: a short count, then per record a short
	 * code, a byte extra value, and UTF text and title strings. Slot 0 stays null.
	 */
	static void readMan(DataInputStream in) {
		short count;
		
		try {
			count = in.readShort();
			GameScreen.animDefs = new NameEntry[count + 1];
			
			for (int i = 1; i < count + 1; i++) {
				short n = in.readShort();
				byte manMapID = in.readByte();
				int manMapOnResID = manMapID;
				String idFile = in.readUTF();
				String name = in.readUTF();
				GameScreen.animDefs[i] = new NameEntry();
				GameScreen.animDefs[i].text = idFile;
				GameScreen.animDefs[i].title = name;
				GameScreen.animDefs[i].code = (short) n;
				GameScreen.animDefs[i].extra = (short) manMapOnResID;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	static void loadTasks(GameCanvas canvas) {
		String raw = canvas.readResourceText("/option/task.txt");
		String countStr = "@count";
		int inx = raw.indexOf(countStr, 0);
		inx = raw.indexOf("=", inx);
		int to = raw.indexOf("\r\n", inx);
		String countString = raw.substring(inx + 1, to);
		int count = Integer.parseInt(countString);
		ItemRegistry.items = new Item[count];

		for (int i = 0; i < ItemRegistry.items.length; i++) {
			String idKey = "@id=";
			String idEnd = "|";
			int idCat = raw.indexOf("@task|", to);
			idCat = raw.indexOf(idKey, idCat);
			int idTo = raw.indexOf("=", idCat);
			int idFi = raw.indexOf(idEnd, idTo);
			String id = raw.substring(idTo + 1, idFi);
			int n = Integer.parseInt(id);
			String swKey = "@sw=";
			int swCat = raw.indexOf(swKey, idCat);
			int swTo = raw.indexOf("=", swCat);
			int swFi = raw.indexOf(idEnd, swTo);
			String sw = raw.substring(swTo + 1, swFi);
			int sw1 = Integer.parseInt(sw);
			String nameKey = "@name=";
			// Each key is searched from the previous key's position, so @id, @sw, @name and @intro
			// must appear in that order.
			int nameCat = raw.indexOf(nameKey, swCat);
			int nameTo = raw.indexOf("=", nameCat);
			int nameFi = raw.indexOf(idEnd, nameTo);
			String name = raw.substring(nameTo + 1, nameFi);
			String introKey = "@intro=";
			int introCat = raw.indexOf(introKey, nameCat);
			int introTo = raw.indexOf("=", introCat);
			to = raw.indexOf("\r\n", introTo);
			String intro = raw.substring(introTo + 1, to);
			ItemRegistry.items[i] = new Item();
			// Narrowed to byte: ids above 127 wrap, for example 200 becomes -56.
			ItemRegistry.items[i].id = (byte) n;
			ItemRegistry.items[i].value = sw1;
			ItemRegistry.items[i].name = name;
		}
	}
	
	/**
	 * Binary form of loadTasks holding only names: each Item gets its position as id and a value
	 * of 0, whatever the text form would give. The leading count is a signed byte.
	 */
	static void readTasks(DataInputStream in) {
		byte count;
		
		try {
			count = in.readByte();
			ItemRegistry.items = new Item[count];
			
			for (byte i = 0; i < count; i++) {
				byte n = i;
				String name = in.readUTF();
				ItemRegistry.items[i] = new Item();
				ItemRegistry.items[i].id = n;
				ItemRegistry.items[i].value = 0;
				ItemRegistry.items[i].name = name;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	static void loadItemTypes(GameCanvas canvas) {
		int count;
		String raw = canvas.readResourceText("/option/itemType.txt");
		String countKey = "@count";
		int inx = raw.indexOf(countKey, 0);
		inx = raw.indexOf("=", inx);
		int to = raw.indexOf("\r\n", inx);
		String countString = raw.substring(inx + 1, to);
		count = Integer.parseInt(countString);
		Equipment.groups = new StageData[count];
		// itemBags is sized to match groups so that a group index also addresses its bag.
		GameScreen.itemBags = new Vector[Equipment.groups.length];
		
		for (int i = 0; i < GameScreen.itemBags.length; i++) {
			GameScreen.itemBags[i] = new Vector<Object>();
		}
		String label = "@imgPath";
		// The first "@imgPath" after the count is taken as the header label, so the header line
		// must come before the first group record, which also carries an @imgPath field.
		inx = raw.indexOf("=", raw.indexOf(label, inx));
		to = raw.indexOf("\r\n", inx);
		String labelImgPath = raw.substring(inx + 1, to);
		Equipment.label = labelImgPath;
		String labelImgPrice = "@onePrice";
		inx = raw.indexOf("=", raw.indexOf(labelImgPrice, inx));
		to = raw.indexOf("\r\n", inx);
		String price = raw.substring(inx + 1, to);
		// Parsed with Integer.parseInt, so a non-numeric @onePrice throws NumberFormatException.
		Equipment.index = Integer.parseInt(price);

		for (int i = 0; i < Equipment.groups.length; i++) {
			String idKey = "@id";
			String idStart = "@itemType|";
			String idEnd = "|";
			int idCat = raw.indexOf(idStart, to);
			idCat = raw.indexOf(idKey, idCat);
			int idTo = raw.indexOf("=", idCat);
			int idFi = raw.indexOf(idEnd, idTo);
			String id = raw.substring(idTo + 1, idFi);
			byte n = (byte) Byte.parseByte(id);
			String isUseKey = "@isU=";
			int isUseCat = raw.indexOf(isUseKey, idCat);
			int isUseTo = raw.indexOf("=", isUseCat);
			int isUseFi = raw.indexOf(idEnd, isUseTo);
			String isUse = raw.substring(isUseTo + 1, isUseFi);
			// The flags below accept only the exact words "true" and "false". Any other text keeps
			// the default, which is false for all of them except @isShopShow, which defaults to
			// true.
			boolean isU = false;
			if (isUse.equals("false")) {
				isU = false;
			} else if (isUse.equals("true")) {
				isU = true;
			}
			String isEquipKey = "@isE=";
			int isEquipCat = raw.indexOf(isEquipKey, isUseCat);
			int isEquipTo = raw.indexOf("=", isEquipCat);
			int equipFi = raw.indexOf(idEnd, isEquipTo);
			String isEquip = raw.substring(isEquipTo + 1, equipFi);
			boolean isE = false;
			if (isEquip.equals("false")) {
				isE = false;
			} else if (isEquip.equals("true")) {
				isE = true;
			}
			String isWareKey = "@isW=";
			int isWareCat = raw.indexOf(isWareKey, isEquipCat);
			int isWareTo = raw.indexOf("=", isWareCat);
			int isWareFi = raw.indexOf(idEnd, isWareTo);
			String isWare = raw.substring(isWareTo + 1, isWareFi);
			boolean isW = false;
			if (isWare.equals("false")) {
				isW = false;
			} else if (isWare.equals("true")) {
				isW = true;
			}
			String isDropKey = "@isDrop=";
			int isDropCat = raw.indexOf(isDropKey, isWareCat);
			int isDropTo = raw.indexOf("=", isDropCat);
			int isDropFi = raw.indexOf(idEnd, isDropTo);
			String isDrop = raw.substring(isDropTo + 1, isDropFi);
			boolean isD = false;
			if (isDrop.equals("true")) {
				isD = true;
			}
			String isShopShowKey = "@isShopShow=";
			int isShopShowCat = raw.indexOf(isShopShowKey, isDropCat);
			int isShopShowTo = raw.indexOf("=", isShopShowCat);
			int isShopShowFi = raw.indexOf(idEnd, isShopShowTo);
			String isShopShow = raw.substring(isShopShowTo + 1, isShopShowFi);
			boolean isShow = true;
			if (isShopShow.equals("false")) {
				isShow = false;
			} else if (isShopShow.equals("true")) {
				isShow = true;
			}
			String imgIDKey = "@imgID=";
			int imgIDCat = raw.indexOf(imgIDKey, isShopShowCat);
			int imgIDTo = raw.indexOf("=", imgIDCat);
			int imgIDFi = raw.indexOf(idEnd, imgIDTo);
			String imgId = raw.substring(imgIDTo + 1, imgIDFi);
			// Byte.parseByte accepts only -128..127 and throws NumberFormatException for a larger
			// image id.
			byte imgID = Byte.parseByte(imgId);
			String nameKey = "@name=";
			// The name search starts at the "|" that ends the @imgID value before looking for
			// "@name=".
			int nameCat = raw.indexOf(idEnd, imgIDCat);
			nameCat = raw.indexOf(nameKey, nameCat);
			int nameTo = raw.indexOf("=", nameCat);
			int nameFi = raw.indexOf(idEnd, nameTo);
			String name = raw.substring(nameTo + 1, nameFi);
			String imgPathKey = "@imgPath=";
			int imgPathCat = raw.indexOf(imgPathKey, nameCat);
			int imgPathTo = raw.indexOf("=", imgPathCat);
			int imgPathFi = raw.indexOf(idEnd, imgPathTo);
			String imgPath = raw.substring(imgPathTo + 1, imgPathFi);
			int itemCountKey = imgPathFi;
			int itemCountCat = raw.indexOf("@itemCount", itemCountKey);
			int itemCountTo = raw.indexOf("=", itemCountCat);
			// The end of the @itemCount line becomes the cursor from which the first detail record
			// is searched.
			to = raw.indexOf("\r\n", itemCountTo);
			String itemCount = raw.substring(itemCountTo + 1, to);
			int num1 = Integer.parseInt(itemCount);
			// Flags map as @isE to flagD, @isW to flagE, @isShopShow to flagG and @isU to flagC;
			// readItemTypes assigns them the same way.
			Equipment.groups[i] = new StageData();
			Equipment.groups[i].type = n;
			Equipment.groups[i].flagD = isE;
			Equipment.groups[i].name = name;
			Equipment.groups[i].flagE = isW;
			// The detail array length is the @itemCount value, and the inner loop reads exactly
			// that many "@itemDetail|" records.
			Equipment.groups[i].actions = new ItemRecord[num1];
			Equipment.groups[i].flagG = isShow;
			Equipment.groups[i].flagC = isU;

			for (int j = 0; j < Equipment.groups[i].actions.length; j++) {
				String idKey1 = "@id=";
				String idStart1 = "@itemDetail|";

				int idCat1 = raw.indexOf(idStart1,to);
				idCat1 = raw.indexOf(idKey1, idCat1);
				int idTo1 = raw.indexOf("=", idCat1);
				int idFi1 = raw.indexOf(idEnd, idTo1);
				String id1 = raw.substring(idTo1 + 1, idFi1);
				// Detail ids are shorts; Short.parseShort throws for values outside -32768..32767.
				short n1 = Short.parseShort(id1);
				String showKey = "@isShow=";
				int showCat = raw.indexOf(showKey, idCat1);
				int showTo = raw.indexOf("=", showCat);
				int showFi = raw.indexOf(idEnd, showTo);
				String show1 = raw.substring(showTo + 1, showFi);
				// @isShow defaults to true and changes only for the exact word "false"; @isStone
				// below is true only for the exact word "true".
				boolean show = true;
				if (show1.equals("true")) {
					show = true;
				} else if (show1.equals("false")) {
					show = false;
				}
				String isBrokenKey = "@isStone=";
				int isBrokenCat = raw.indexOf(isBrokenKey, showCat);
				int isBrokenTo = raw.indexOf("=", isBrokenCat);
				int isBrokenFi = raw.indexOf(idEnd, isBrokenTo);
				String isBroken1 = raw.substring(isBrokenTo + 1, isBrokenFi);
				boolean isBroken = false;
				if (isBroken1.equals("true")) {
					isBroken = true;
				} else {
					isBroken = false;
				}
				// the optional fields only count when they follow the stone flag closely
				String usableKey = "|@iscansel=T";
				int usableIndex = raw.indexOf(usableKey, isBrokenFi);
				boolean usable = false;
				// The distance is measured from the "|" ending the @isStone value, and a match 20
				// or more characters away, such as one in a later record, is ignored. Example: in
				// "|@isStone=false|@iscansel=T|@type=2|" the key sits right at that "|", a
				// distance of 0, so sellable is true. Without a match the next search restarts at
				// that "|".
				if (usableIndex != -1 && usableIndex - isBrokenFi < 20) {
					usable = true;
				} else {
					usableIndex = isBrokenFi;
				}
				String kindkey = "|@type=";
				int kindIndex = raw.indexOf(kindkey, usableIndex);
				// kind stays -1 when no @type follows the stone flag within the window.
				byte kind = -1;
				// This window is also measured from the stone flag, not from @iscansel. With both
				// present, "|@iscansel=T" takes 12 characters, so "|@type=" begins 12 characters
				// after the flag and still counts.
				if (kindIndex != -1 && kindIndex - isBrokenFi < 20) {
					String kindKey1 = "=";
					int kindTemp = raw.indexOf(kindKey1, kindIndex);
					String kindStr = raw.substring(kindTemp + 1, raw.indexOf(idEnd, kindTemp));
					kind = Byte.parseByte(kindStr);
				} else {
					kindIndex = usableIndex;
				}
				String duanKey = "|@duanCount=";
				int duanIndex = raw.indexOf(duanKey, kindIndex);
				int duanTo = raw.indexOf("=", duanIndex);
				int duanFi = raw.indexOf(idEnd, duanTo);
				String duanCount = raw.substring(duanTo + 1, duanFi);
				// Stored as forgeLimit; Byte.parseByte limits it to -128..127.
				byte duan = Byte.parseByte(duanCount);
				String arrKey = "@att=";
				int arrCat = raw.indexOf(arrKey, duanIndex);
				int arrTo = raw.indexOf("=", arrCat);
				int arrFi = raw.indexOf(idEnd, arrTo);
				String arr = raw.substring(arrTo + 1, arrFi);
				// Exactly eight comma-separated shorts are taken from @att. Each pass cuts at the
				// next comma, and when none remains the rest of the string is the value. Example:
				// "1,2,3,4,5,6,7,8" fills all eight slots, with the last pass taking "8". Values
				// after the eighth are ignored. With fewer than eight, substring throws once the
				// start passes the end.
				short arrays[] = new short[8];
				int start2 = 0;
				for (int k = 0; k < arrays.length; k++) {
					int end2 = arr.indexOf(",", start2);
					String ay;
					if (end2 == -1) {
						end2 = arr.length();
						ay = arr.substring(start2, arr.length());
					} else {
						ay = arr.substring(start2, end2);
					}
					short d = Short.parseShort(ay);
					arrays[k] = d;
					start2 = end2 + 1;
				}
				String levKey = "|@lev=";
				int levIndex = raw.indexOf(levKey, arrFi);
				int levTo = raw.indexOf("=", levIndex);
				int levFi = raw.indexOf(idEnd, levTo);
				String lev = raw.substring(levTo + 1, levFi);
				String needKey = "@useCount";
				// @useCount is matched without its "=", and the value begins after the next "=".
				int needIndex = raw.indexOf("=", raw.indexOf(needKey, levFi));
				int needFi = raw.indexOf(idEnd, needIndex);
				String need = raw.substring(needIndex + 1, needFi);
				short need1 = Short.parseShort(need);
				String imgIDKey1 = "|@imgID=";
				int imgIDCat1 = raw.indexOf(imgIDKey1, needFi);
				int imgIDTo1 = raw.indexOf("=", imgIDCat1);
				int imgIDFi1 = raw.indexOf(idEnd, imgIDTo1);
				String imgId1 = raw.substring(imgIDTo1 + 1, imgIDFi1);
				byte imgIDKey2 = Byte.parseByte(imgId1);
				String wtKey = "@r=";
				// @r, @g and @b are only located, to move the search past them before @price;
				// their values are not parsed.
				int wtIndex = raw.indexOf(wtKey, imgIDFi1);
				int wtFi = raw.indexOf(idEnd, wtIndex);
				String gtKey = "@g=";
				int gtIndex = raw.indexOf(gtKey, wtFi);
				int gtFi = raw.indexOf(idEnd, gtIndex);
				String btKey = "@b=";
				int btIndex = raw.indexOf(btKey, gtFi);
				int btFi = raw.indexOf(idEnd, btIndex);
				String priceKey = "@price=";
				int priceIndex = raw.indexOf("=", raw.indexOf(priceKey, btFi));
				int priceFi = raw.indexOf(idEnd, priceIndex);
				String price1 = raw.substring(priceIndex + 1, priceFi);
				short pirce = Short.parseShort(price1);
				short swprice = 0;
				String swpriceKey = "@swprice=";
				// @swprice is optional and counts only when it starts right after the "|" ending
				// the price; otherwise exchangePrice stays 0. When it is present, priceIndex moves
				// to its "=", so the name search below begins after it.
				if (raw.substring(priceFi + 1, (priceFi + 1 + swpriceKey.length())).equals(swpriceKey)) {
					String priceIndex1 = "=";
					int priceex = raw.indexOf(swpriceKey, priceFi);
					priceIndex = raw.indexOf(priceIndex1, priceex);
					to = raw.indexOf(idEnd, priceIndex);
					String swprice1 = raw.substring(priceIndex + 1, to);
					swprice = Short.parseShort(swprice1);
				}
				String nameKey1 = "@name=";
				int namekeyIndex = raw.indexOf(nameKey1, priceIndex);
				int nameTo1 = raw.indexOf("=", namekeyIndex);
				int nameFi2 = raw.indexOf(idEnd, nameTo1);
				String name1 = raw.substring(nameTo1 + 1, nameFi2);
				String introKey1 = "@intro=";
				int introKey1Index = raw.indexOf(introKey1, namekeyIndex);
				int introTo1 = raw.indexOf("=", introKey1Index);
				// The end of the intro line is the cursor for the next detail and, after the last
				// detail, for the next group's record.
				to = raw.indexOf("\r\n", introTo1);
				String intro = raw.substring(introTo1 + 1, to);
				// @duanCount becomes forgeLimit, @att statValues, @isStone isBroken, @iscansel
				// sellable, @lev durability, @useCount requiredLevel, @imgID iconIndex and @isShow
				// special.
				Equipment.groups[i].actions[j] = new ItemRecord();
				Equipment.groups[i].actions[j].typeId = (short) n1;
				Equipment.groups[i].actions[j].forgeLimit = (byte) duan;
				Equipment.groups[i].actions[j].statValues = arrays;
				Equipment.groups[i].actions[j].name = name1;
				Equipment.groups[i].actions[j].isBroken = isBroken;
				Equipment.groups[i].actions[j].kind = (byte) kind;
				Equipment.groups[i].actions[j].sellable = usable;
				Equipment.groups[i].actions[j].description = intro;
				// @lev is parsed only here, so a non-numeric value throws after the rest of the
				// detail has been read.
				Equipment.groups[i].actions[j].durability = Short.parseShort(lev);
				Equipment.groups[i].actions[j].requiredLevel = need1;
				Equipment.groups[i].actions[j].price = pirce;
				Equipment.groups[i].actions[j].exchangePrice = swprice;
				Equipment.groups[i].actions[j].iconIndex = (byte) imgIDKey2;
				Equipment.groups[i].actions[j].special = (boolean) show;
			}
		}
	}
	
	/**
	 * Binary item types store no shop price, so Equipment.index is fixed at 10; the image id and
	 * drop flag are read only to keep the stream aligned.
	 */
	static void readItemTypes(DataInputStream in) {
		byte count;
		
		try {
			count = in.readByte();
			Equipment.groups = new StageData[count];
			GameScreen.itemBags = new Vector[Equipment.groups.length];
		
			for (int i = 0; i < GameScreen.itemBags.length; i++) {
				GameScreen.itemBags[i] = new Vector<Object>();
			}
			// The label is a single UTF string before the first group, in the place the text
			// header's @imgPath holds.
			String labelImgPath = in.readUTF();
			Equipment.label = labelImgPath;
			Equipment.index = 10;
			
			for (int i = 0; i < Equipment.groups.length; i++) {
				// Group fields follow in a fixed order: an id byte, five booleans, an image id
				// byte, the UTF name and a byte detail count.
				byte n = in.readByte();
				boolean isUse = in.readBoolean();
				boolean isEquip = in.readBoolean();
				boolean isWare = in.readBoolean();
				boolean isDrop = in.readBoolean();
				boolean isShopShow = in.readBoolean();
				@SuppressWarnings("unused")
				byte imgID = in.readByte();
				String name = in.readUTF();
				byte num = in.readByte();
				int num1 = num;
				Equipment.groups[i] = new StageData();
				Equipment.groups[i].type = n;
				Equipment.groups[i].flagD = isEquip;
				Equipment.groups[i].name = name;
				Equipment.groups[i].flagE = isWare;
				Equipment.groups[i].actions = new ItemRecord[num1];
				Equipment.groups[i].flagG = isShopShow;
				Equipment.groups[i].flagC = isUse;

				// Each detail is read in this order: a short id; three booleans for show, stone
				// and sellable; bytes for kind and forge limit; eight shorts of stats; shorts for
				// level and required level; an icon byte; shorts for price and exchange price;
				// then UTF name and description. Every field is always present in this form, so
				// kind and exchange price come from the stream rather than defaulting to -1 and 0.
				for (int j = 0; j < num1; j++) {
					short n1 = in.readShort();
					boolean show = in.readBoolean();
					boolean isBroken = in.readBoolean();
					boolean usable = in.readBoolean();
					byte kind = in.readByte();
					byte duan = in.readByte();
					short arrays[] = new short[8];
					for (int k = 0; k < arrays.length; k++) {
						short d = in.readShort();
						arrays[k] = d;
					}
					short lev = in.readShort();
					short need = in.readShort();
					byte imgIDKey2 = in.readByte();
					short pirce = in.readShort();
					short swprice = in.readShort();
					String name1 = in.readUTF();
					String intro = in.readUTF();
					
					Equipment.groups[i].actions[j] = new ItemRecord();
					Equipment.groups[i].actions[j].typeId = (short) n1;
					Equipment.groups[i].actions[j].forgeLimit = (byte) duan;
					Equipment.groups[i].actions[j].statValues = arrays;
					Equipment.groups[i].actions[j].name = name1;
					Equipment.groups[i].actions[j].isBroken = isBroken;
					Equipment.groups[i].actions[j].sellable = (boolean) usable;
					Equipment.groups[i].actions[j].kind = (byte) kind;
					Equipment.groups[i].actions[j].description = intro;
					Equipment.groups[i].actions[j].durability = lev;
					Equipment.groups[i].actions[j].requiredLevel = need;
					Equipment.groups[i].actions[j].price = pirce;
					Equipment.groups[i].actions[j].exchangePrice = swprice;
					Equipment.groups[i].actions[j].iconIndex = (byte) imgIDKey2;
					Equipment.groups[i].actions[j].special = (boolean) show;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	static void loadMagicTrees(GameCanvas canvas) {
		String raw = canvas.readResourceText("/option/magictree.txt");
		String countStr = "@count";
		int inx = raw.indexOf(countStr, 0);
		inx = raw.indexOf("=", inx);
		int to = raw.indexOf("\r\n", inx);
		String countString = raw.substring(inx + 1, to);
		int count = Integer.parseInt(countString);
		// Only the outer dimension is fixed here; each row is sized by its own @itemCount.
		GameScreen.equipGrid = new SaveEntry[count][];

		for (int i = 0; i < count; i++) {
			String itemCountKey = "|@itemCount";
			// The key includes its leading "|", so an "@itemCount" not preceded by "|" does not
			// match. inx then moves to the count's "=", and the details are searched from there.
			inx = raw.indexOf(itemCountKey, inx);
			inx = raw.indexOf("=", inx);
			to = raw.indexOf("\r\n", inx);
			String itemCount = raw.substring(inx + 1, to);
			int itemCount1 = Integer.parseInt(itemCount);
			GameScreen.equipGrid[i] = new SaveEntry[itemCount1];
			for (int j = 0; j < itemCount1; j++) {
				SaveEntry entry = new SaveEntry();
				String idKey = "@id=";
				String idStart = "@itemDetail|";
				String idEnd = "|";
				int idCat = raw.indexOf(idStart, inx);
				idCat = raw.indexOf(idKey, idCat);
				int idTo = raw.indexOf("=", idCat);
				int idFi = raw.indexOf(idEnd, idTo);
				String id = raw.substring(idTo + 1, idFi);
				int n = Integer.parseInt(id);
				String imgIDKey = "@imgid=";
				int imgIDCat = raw.indexOf(imgIDKey, idCat);
				int imgIDTo = raw.indexOf("=", imgIDCat);
				int imgIDFi = raw.indexOf(idEnd, imgIDTo);
				String imgId = raw.substring(imgIDTo + 1, imgIDFi);
				entry.score = Integer.parseInt(imgId);
				String maxLevKey = "@maxlev=";
				int maxLevCat = raw.indexOf(maxLevKey, imgIDFi);
				int maxLevTo = raw.indexOf("=", maxLevCat);
				int maxLevFi = raw.indexOf(idEnd, maxLevTo);
				String maxLev = raw.substring(maxLevTo + 1, maxLevFi);
				entry.id = Integer.parseInt(maxLev);
				String addKey = "@addmagic=";
				int addCat = raw.indexOf(addKey, maxLevFi);
				int addTo = raw.indexOf("=", addCat);
				int addFi = raw.indexOf(idEnd, addTo);
				String add = raw.substring(addTo + 1, addFi);
				// The value is parsed as an int and narrowed, so 300 wraps to 44 instead of
				// throwing.
				entry.state = (byte) Integer.parseInt(add);
				String upAddKey = "@levupadd=";
				String upAddSP = ",";
				int upAddCat = raw.indexOf(upAddKey, addFi);
				int upAddTo = raw.indexOf("=", upAddCat);
				// @levupadd holds two values split at the first comma, so "2,5" gives rank 2 and
				// flags 5. The rank goes through Byte.parseByte and throws above 127, while the
				// flags value is narrowed from an int and wraps.
				int upFi = raw.indexOf(upAddSP, upAddTo);
				String upAdd = raw.substring(upAddTo + 1, upFi);
				String update = raw.substring(upFi + 1, raw.indexOf(idEnd, upFi));
				entry.rank = Byte.parseByte(upAdd);
				entry.flags = (byte) Integer.parseInt(update);
				String needKey = "@base=";
				// @base is searched from the comma inside @levupadd, so it must come after that
				// field.
				int needCat = raw.indexOf(needKey, upFi);
				int needTo = raw.indexOf("=", needCat);
				int needFi = raw.indexOf(idEnd, needTo);
				String need = raw.substring(needTo + 1, needFi);
				int need2 = Integer.parseInt(need);
				String nameKey = "@name=";
				int nameCat = raw.indexOf(nameKey, needFi);
				int nameTo = raw.indexOf("=", nameCat);
				int nameFi = raw.indexOf(idEnd, nameTo);
				String name = raw.substring(nameTo + 1, nameFi);
				entry.label = (String) name;
				String introKey = "@intro=";
				int introIndex = raw.indexOf(introKey, nameFi);
				int introTo = raw.indexOf("=", introIndex);
				// The intro line end becomes the cursor for the next detail or for the next
				// group's count.
				inx = raw.indexOf("\r\n", introTo);
				String install = raw.substring(introTo + 1, inx);
				entry.name = (String) install;
				GameScreen.equipGrid[i][j] = entry;
			}
		}
	}
	
	final void loadAchievements(GameCanvas canvas) {
		String raw = canvas.readResourceText("/option/chengjiu.txt");
		String hchAchievements = "@count";
		int countKeyIndex = raw.indexOf(hchAchievements, 0);
		int countTo = raw.indexOf("=", countKeyIndex);
		int countFi = raw.indexOf("\r\n", countTo);
		String count = raw.substring(countTo + 1, countFi);
		int count1 = Integer.parseInt(count);

		GameScreen.chapters = new Profile[count1];
		for (int i = 0; i < count1; i++) {
			Profile chAchievements = new Profile();
			String idKey = "@id=";
			// countTo is the cursor. It is first the "=" of the count line and then the "=" of
			// each record's @intro, so the next "@id=" found lies after the current record's intro
			// key.
			int inx = raw.indexOf(idKey, countTo);
			int idTo = raw.indexOf("=", inx);
			int idFi = raw.indexOf("|", idTo);
			String id = raw.substring(idTo + 1, idFi);
			int n = Integer.parseInt(id);
			String needMoneyKey = "@needmoney=";
			int needMoneyCat = raw.indexOf(needMoneyKey, idTo);
			int needMoneyTo = raw.indexOf("=", needMoneyCat);
			int needMoneyFi = raw.indexOf("|", needMoneyTo);
			String needMoney = raw.substring(needMoneyTo + 1, needMoneyFi);
			int needMoney1 = Integer.parseInt(needMoney);
			String memoryKey = "@isjuqing=";
			int memoryCat = raw.indexOf(memoryKey, needMoneyFi);
			int memoryTo = raw.indexOf("=", memoryCat);
			int memoryFi = raw.indexOf("|", memoryTo);
			String memory = raw.substring(memoryTo + 1, memoryFi);
			String memory1 = memory;
			boolean memory2 = false;
			// Only the exact value "1" sets isSaved; any other text, such as "0" or "true", leaves
			// it false.
			if (memory1.equals("1")) {
				memory2 = true;
			} else {
				memory2 = false;
			}
			String needLevkey = "@needlev=";
			int needLevCat = raw.indexOf(needLevkey, memoryFi);
			int needLevTo = raw.indexOf("=", needLevCat);
			int needLevFi = raw.indexOf("|", needLevTo);
			String needLev = raw.substring(needLevTo + 1, needLevFi);
			int needLev1 = Integer.parseInt(needLev);
			String needGuaiKey = "@needguai=";
			int needGuaiCat = raw.indexOf(needGuaiKey, needLevFi);
			int needGuaiTo = raw.indexOf("=", needGuaiCat);
			int needGuailFi = raw.indexOf("|", needGuaiTo);
			String needGuai = raw.substring(needGuaiTo + 1, needGuailFi);
			int needGuai1 = Integer.parseInt(needGuai);
			String payIdKey = "@payid=";
			int payIdCat = raw.indexOf(payIdKey, needGuailFi);
			int payIdTo = raw.indexOf("=", payIdCat);
			int payIdFi = raw.indexOf("|", payIdTo);
			String payId = raw.substring(payIdTo + 1, payIdFi);
			int payId1 = Integer.parseInt(payId);
			int addItemIndex = 0;
			String imgIDKey = "@imgid=";
			int imgIDCat = raw.indexOf(imgIDKey, payIdFi);
			int imgIDTo = raw.indexOf("=", imgIDCat);
			int imgIDFi = raw.indexOf("|", imgIDTo);
			String imgIDKey1 = raw.substring(imgIDTo + 1, imgIDFi);
			int imgId = Integer.parseInt(imgIDKey1);
			String addItemKey = "@additem=";
			addItemIndex = raw.indexOf(addItemKey, imgIDFi);
			int addItemTo = raw.indexOf("|", addItemIndex);
			int itemIndex = raw.indexOf("=", addItemIndex);
			String item = raw.substring(itemIndex + 1, addItemTo);
			int[][] gold = null;
			// An empty @additem leaves grid null. readAchievements always builds an array,
			// possibly of length zero, so code reading grid may see null from text but never from
			// the binary form.
			if (item != null && !item.equals("")) {
				int gold1 = 0;
				String goldKey = ",";
				String goldKey2 = "";
				String goldkey3 = "&";
				Vector<Object> goldKey4 = new Vector<Object>();
				int goldIndex = item.indexOf(goldKey, gold1);

				// The list is made of "a&b" pairs split at commas, and each pair is split at its
				// first "&". Example: for "12&3,40&1" the loop takes "12&3" as {12,3}, then the
				// final pair "40&1" is taken below, giving {{12,3},{40,1}}. A trailing comma
				// leaves an empty final pair with no "&", which makes substring throw.
				while (goldIndex != -1) {
					String goldKey5 = item.substring(gold1, goldIndex);
					goldKey2 = goldKey5;
					int goldKey6 = goldKey2.indexOf(goldkey3, 0);
					int goldKey7[] = new int[2];
					goldKey7[0] = Integer.parseInt(goldKey2.substring(0, goldKey6));
					goldKey7[1] = Integer.parseInt(goldKey2.substring(goldKey6 + 1, goldKey2.length()));
					goldKey4.addElement(goldKey7);
					gold1 = goldIndex + 1;
					goldIndex = item.indexOf(goldKey, gold1);
				}
				// The loop ends only when no comma remains, so this block adds the final pair.
				if (goldIndex == -1) {
					String goldKey8 = item.substring(gold1, item.length());
					goldKey2 = goldKey8;
					int goldKey9 = goldKey2.indexOf(goldkey3, 0);
					int goldKey10[] = new int[2];
					goldKey10[0] = Integer.parseInt(goldKey2.substring(0, goldKey9));
					goldKey10[1] = Integer.parseInt(goldKey2.substring(goldKey9 + 1, goldKey2.length()));
					goldKey4.addElement(goldKey10);
				}
				int goldKey11 = goldKey4.size();
				if (goldKey11 > 0) {
					gold = new int[goldKey11][2];
					for (int j = 0; j < goldKey11; j++) {
						gold[j] = (int[]) goldKey4.elementAt(j);
					}
				}
			}

			chAchievements.grid = gold;
			String addMoneyKey = "@addmoney=";
			// The search resumes at the @additem key rather than at its end, which still lies
			// before @addmoney.
			int addMoneyCat = raw.indexOf(addMoneyKey, addItemIndex);
			int addMoneyTo = raw.indexOf("=", addMoneyCat);
			int addMoneyFi = raw.indexOf("|", addMoneyTo);
			String addMoney = raw.substring(addMoneyTo + 1, addMoneyFi);
			int addMoney1 = Integer.parseInt(addMoney);
			String addYinKey = "@addyin=";
			int addYinCat = raw.indexOf(addYinKey, addMoneyFi);
			int addYinTo = raw.indexOf("=", addYinCat);
			int addYinFi = raw.indexOf("|", addYinTo);
			String addYin = raw.substring(addYinTo + 1, addYinFi);
			byte addYin1 = (byte) Byte.parseByte(addYin);
			String nameKey = "@name=";
			int nameCat = raw.indexOf(nameKey, addYinFi);
			int nameTo = raw.indexOf("=", nameCat);
			int nameFi = raw.indexOf("|", nameTo);
			String name = raw.substring(nameTo + 1, nameFi);
			String introKey = "@intro=";
			int introCat = raw.indexOf(introKey, nameFi);
			int inx1 = raw.indexOf("=", introCat);
			inx = raw.indexOf("\r\n", inx1);
			String intro = raw.substring(inx1 + 1, inx);
			countTo = inx1;
			chAchievements.level = (int) needMoney1;
			chAchievements.isSaved = (boolean) memory2;
			chAchievements.experience = (int) needLev1;
			chAchievements.gold = (int) needGuai1;
			// The cast wraps @payid values above 127.
			chAchievements.mapId = (byte) payId1;
			chAchievements.rank = (int) imgId;
			chAchievements.stars = (int) addMoney1;
			chAchievements.element = (byte) addYin1;
			chAchievements.nickname = (String) name;
			chAchievements.title = (String) intro;
			GameScreen.chapters[i] = chAchievements;
		}
	}
	
	/**
	 * Binary form of loadAchievements in field order: a short level, a boolean isSaved, shorts
	 * experience and gold, bytes mapId and rank, a byte pair count followed by that many (short,
	 * byte) pairs, a short stars, a byte element, then UTF nickname and title.
	 */
	static void readAchievements(DataInputStream in) {
		byte count;
		
		try {
			count = in.readByte();
			GameScreen.chapters = new Profile[count];
		
			for (int i = 0; i < count; i++) {
				Profile chAchievement = new Profile();
				chAchievement.level = in.readShort();
				chAchievement.isSaved = in.readBoolean();
				chAchievement.experience = in.readShort();
				chAchievement.gold = in.readShort();
				chAchievement.mapId = in.readByte();
				chAchievement.rank = in.readByte();
				// grid is always allocated, with zero rows when the count byte is 0, so a profile
				// from this reader never has a null grid.
				chAchievement.grid = new int[in.readByte()][2];
					
				for (byte j = 0; j < chAchievement.grid.length; j++) {
					chAchievement.grid[j][0] = in.readShort();
					chAchievement.grid[j][1] = in.readByte();
				}
					
				chAchievement.stars = in.readShort();
				chAchievement.element = in.readByte();
				chAchievement.nickname = in.readUTF();
				chAchievement.title = in.readUTF();
				GameScreen.chapters[i] = chAchievement;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	final void loadGame(GameCanvas canvas) {
		String raw = canvas.readResourceText("/option/game.txt");
		String countKey = "@count";
		int inx = raw.indexOf(countKey, 0);
		int to = raw.indexOf("=", inx);
		int to1 = raw.indexOf("\r\n", to);
		String countString = raw.substring(to + 1, to1);
		int count = Integer.parseInt(countString);
		// Rows of five slots are created here, and the slot arrays are assigned per record below.
		GameScreen.eventTable = new short[count][5][];
		
		for (int i = 0; i < count; i++) {
			String needMoneyKey = "@needmoney=";
			String needMoneyEnd = "|";
			// `to` starts at the "=" of the count line and moves to the terminator of the last
			// list field of each record.
			int needMoneyCat = raw.indexOf(needMoneyKey, to);
			int needMoneyTo = raw.indexOf("=", needMoneyCat);
			int needMoneyFi = raw.indexOf(needMoneyEnd, needMoneyTo);
			String needMoneyStr = raw.substring(needMoneyTo + 1, needMoneyFi);
			short needMoney = Short.parseShort(needMoneyStr);
			String addLifeKey = "@addlife=";
			int addLifeCat = raw.indexOf(addLifeKey, needMoneyCat);
			int addLifeTo = raw.indexOf("=", addLifeCat);
			int addLifeFi = raw.indexOf(needMoneyEnd, addLifeTo);
			String addLifeStr = raw.substring(addLifeTo + 1, addLifeFi);
			short addLife = Short.parseShort(addLifeStr);
			short game[] = new short[3];
			game[0] = needMoney;
			game[1] = addLife;
			GameScreen.eventTable[i][0] = game;
			String itemKey = "@additem=";
			String moneyKey = "@addmoney=";
			String expKey = "@addexp=";
			String limitKey = "@limititem=";
			String key[] = { itemKey, moneyKey, expKey, limitKey };
			String moneySP = ",";
			int num = 1;
			// Example: @addlife=5, @additem=7,8, @addmoney=100, an empty @addexp and @limititem=9
			// give 1 + 2 + 1 + 0 = 4, because the loop below leaves @limititem out of the total.
			if (addLife == 0) {
				num = 0;
			}
			for (byte j = 0; j < key.length; j++) {
				// Each key is searched from the previous field's terminator, kept in addLifeFi, so
				// the four list keys must follow in the order of the array.
				int keyIndex = raw.indexOf(key[j], addLifeFi);
				keyIndex = raw.indexOf("=", keyIndex);
				int keyFi = raw.indexOf(needMoneyEnd, keyIndex);
				String keyKey = raw.substring(keyIndex + 1, keyFi);
				addLifeFi = keyFi;
				// Empty default, replaced below only when the value holds at least one number.
				GameScreen.eventTable[i][j + 1] = new short[0];
				if (keyKey != null && !keyKey.equals("")) {
					keyFi = 0;
					int keyTo = 0;
					Vector<Object> keyFi2 = new Vector<Object>();
					int keyTo2 = keyKey.indexOf(moneySP, keyFi);

					// values end at a comma; a last value without one is taken too
					while (keyTo2 != -1) {
						String part = keyKey.substring(keyFi, keyTo2);
						// Values pass Integer.parseInt here and Short.parseShort below, so "40000"
						// is accepted first and then throws NumberFormatException.
						keyFi2.addElement("" + Integer.parseInt(part));
						keyFi = keyTo2 + 1;
						keyTo2 = keyKey.indexOf(moneySP, keyFi);
					}
					// A trailing comma leaves the start at the string end, so "7,8," still yields
					// {7,8} with no empty value.
					if (keyFi < keyKey.length()) {
						keyFi2.addElement("" + Integer.parseInt(keyKey.substring(keyFi)));
					}
					keyTo = keyFi2.size();
					if (keyTo > 0) {
						short act[] = new short[keyTo];
						for (int j1 = 0; j1 < keyTo; j1++) {
							act[j1] = Short.parseShort((String) keyFi2.elementAt(j1));
						}
						GameScreen.eventTable[i][j + 1] = act;
					}
				}
				if (GameScreen.eventTable[i][j + 1] != null && j < key.length - 1) {
					num += GameScreen.eventTable[i][j + 1].length;
				}
			}
			// Written after all four lists so that the total is complete; the slot 0 array was
			// created with three places to hold it.
			GameScreen.eventTable[i][0][2] = ((short) num);
			to = addLifeFi;
		}
	}
	
	/**
	 * Binary form of loadGame: a byte record count, then for each record five arrays, each a byte
	 * length followed by that many shorts. Slot 0 is taken as stored, so its total is not
	 * recomputed and its length is whatever the stream gives rather than the fixed three of the
	 * text form.
	 */
	static void readGame(DataInputStream in) {
		byte count;
		
		try {
			count = in.readByte();
			GameScreen.eventTable = new short[count][5][];
		
			for (int i = 0; i < count; i++) {
				for (byte j = 0; j < 5; j++) {
					byte num1 = in.readByte();
					int num = num1;
					GameScreen.eventTable[i][j] = new short[num];
					for (byte j1 = 0; j1 < num; j1++) {
						GameScreen.eventTable[i][j][j1] = in.readShort();
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Binary form of loadMagicTrees: a byte group count, then per group a byte item count. Each
	 * item has a discarded byte; bytes for score, id, state, rank and flags; a discarded short;
	 * and UTF label and name.
	 */
	static void readMagicTrees(DataInputStream in) {
		byte count;
		
		try {
			count = in.readByte();
			GameScreen.equipGrid = new SaveEntry[count][];
		
			for (int i = 0; i < count; i++) {
				byte itemCount1 = in.readByte();
				int itemCount = itemCount1;
				GameScreen.equipGrid[i] = new SaveEntry[itemCount];
				
				for (int j = 0; j < itemCount; j++) {
					SaveEntry entry = new SaveEntry();
					// Read and dropped to keep the later fields aligned with the stream.
					in.readByte();
					entry.score = in.readByte();
					entry.id = in.readByte();
					entry.state = in.readByte();
					entry.rank = in.readByte();
					entry.flags = in.readByte();
					// This short is dropped for the same reason.
					in.readShort();
					entry.label = in.readUTF();
					entry.name = in.readUTF();
					GameScreen.equipGrid[i][j] = entry;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	static void loadMonsters(GameCanvas canvas) {
		String raw = canvas.readResourceText("/option/monster.txt");
		String countKey = "@count";
		int inx = raw.indexOf(countKey, 0);
		int typeTo = raw.indexOf("=",inx);
		inx = raw.indexOf("\r\n",typeTo);
		String countString = raw.substring(typeTo + 1, inx);
		int count = Integer.parseInt(countString);
		int to = 0;
		BattleUnit.templates = new Descriptor[count];

		for (int i = 0; i < BattleUnit.templates.length; i++) {
			String typeKey = "@type";
			String idKey = "@id";
			String idStart = "@monster";
			String idEnd = "|";
			// inx is the cursor: the end of the count line, then the end of each record's @item
			// line.
			int idCat = raw.indexOf(idStart, inx);
			idCat = raw.indexOf(idKey, idCat);
			int idTo = raw.indexOf("=", idCat);
			int idFi = raw.indexOf(idEnd, idTo);
			String id = raw.substring(idTo + 1, idFi);
			int n = Integer.parseInt(id);
			// @type is only located; its position anchors the search for @name.
			int typeCat = raw.indexOf(typeKey, idCat);
			int typeTo1 = raw.indexOf("=", typeCat);
			int typeFi = raw.indexOf(idEnd, typeTo1);
			String nameKey = "@name";
			int nameCat = raw.indexOf(nameKey, typeFi);
			int nameTo = raw.indexOf("=", nameCat);
			int nameFi = raw.indexOf(idEnd, nameTo);
			String name = raw.substring(nameTo + 1, nameFi);
			String useKey = "@useWID";
			int useCat = raw.indexOf(useKey, nameFi);
			int useTo = raw.indexOf("=", useCat);
			int useFi = raw.indexOf(idEnd, useTo);
			String use = raw.substring(useTo + 1, useFi);
			int num2 = Integer.parseInt(use);
			String monsterImgIDKey = "@monsterimgID=";
			int monsterImgIDCat = raw.indexOf(monsterImgIDKey, useFi);
			int monsterImgIDTo = raw.indexOf("=", monsterImgIDCat);
			int monsterImgIDFi = raw.indexOf(idEnd, monsterImgIDTo);
			String monsterImgID = raw.substring(monsterImgIDTo + 1, monsterImgIDFi);
			// Narrowed to byte when stored, so image ids above 127 wrap.
			int monsterImgID1 = Integer.parseInt(monsterImgID);
			String attKey = "@baseAtt=";
			int attCat = raw.indexOf(attKey, monsterImgIDFi);
			int attTo = raw.indexOf("=", attCat);
			int num3 = raw.indexOf(idEnd, attTo);
			String att = raw.substring(attTo + 1, num3);
			int attArray[] = new int[8];
			int start2 = 0;
			// Uses the same eight-value split as the item stats: the last value runs to the string
			// end, later values are ignored, and fewer than eight make substring throw.
			for (int j = 0; j < attArray.length; j++) {
				int to2 = att.indexOf(",", start2);
				String ay;
				if (to2 == -1) {
					to2 = att.length();
					ay = att.substring(start2, att.length());
				} else {
					ay = att.substring(start2, to2);
				}
				int ai = Integer.parseInt(ay);
				attArray[j] = ai;
				start2 = to2 + 1;
			}
			// The @item list has no "|" terminator and runs to the line end, which becomes the
			// next record's cursor.
			int itemKeyCat = raw.indexOf("@item=", num3);
			int itemKeyTo = raw.indexOf("=", raw.indexOf("@item=", num3));
			int num4 = raw.indexOf("\r\n", itemKeyCat);
			inx = num4;
			// typeTo keeps the "=" of the latest @item, so the @levupcount search below starts
			// after the last monster; with zero monsters it is still the count line's "=".
			typeTo = itemKeyTo;
			String itemKey = raw.substring(itemKeyTo + 1, num4);
			int numArray[][] = null;
			if (itemKey != null && !itemKey.equals("")) {
				int numArray2 = 0;
				String field = "";
				String numArrayKey = ",";
				String numArrrayKey2 = "&";
				Vector<Object> numArrrayKey3 = new Vector<Object>();
				int numArrrayKeyTo = itemKey.indexOf(numArrayKey, numArray2);
				// Pairs are parsed the same way as the achievement rewards: "5&2,9&1" gives
				// {{5,2},{9,1}}, and a trailing comma makes the final empty pair throw.
				while (numArrrayKeyTo != -1) {
					field = itemKey.substring(numArray2, numArrrayKeyTo);
					int numArrayKey4[] = new int[2];
					int numArrayKey5 = field.indexOf(numArrrayKey2, 0);
					numArrayKey4[0] = Integer.parseInt(field.substring(0, numArrayKey5));
					numArrayKey4[1] = Integer.parseInt(field.substring(numArrayKey5 + 1,field.length()));
					numArrrayKey3.addElement(numArrayKey4);
					numArray2 = numArrrayKeyTo + 1;
					numArrrayKeyTo = itemKey.indexOf(numArrayKey, numArray2);
				}
				if (numArrrayKeyTo == -1) {
					field = itemKey.substring(numArray2, itemKey.length());
					int numArrayKey6[] = new int[2];
					int numArrayKey7 = field.indexOf(numArrrayKey2, 0);
					numArrayKey6[0] = Integer.parseInt(field
							.substring(0, numArrayKey7));
					numArrayKey6[1] = Integer.parseInt(field.substring(
							numArrayKey7 + 1, field.length()));
					numArrrayKey3.addElement(numArrayKey6);
				}
				int numArrayKey8 = numArrrayKey3.size();
				if (numArrayKey8 > 0) {
					numArray = new int[numArrayKey8][2];
					for (int j = 0; j < numArrayKey8; j++) {
						numArray[j] = (int[]) numArrrayKey3.elementAt(j);
					}
				}
			}
			BattleUnit.templates[i] = new Descriptor();
			BattleUnit.templates[i].name = (String) name;
			BattleUnit.templates[i].imageId = (byte) monsterImgID1;
			BattleUnit.templates[i].flagCode = (byte) num2;
			BattleUnit.templates[i].baseStats = attArray;
			BattleUnit.templates[i].loot = numArray;
		}
		String countKey1 = "@levupcount";
		int cat = raw.indexOf(countKey1, typeTo);
		to = raw.indexOf("=", cat);
		String countString1 = raw.substring(to + 1, raw.indexOf("\r\n", to));
		int count1 = Integer.parseInt(countString1);
		// Each row is replaced by its parsed array, so every row is eight ints long.
		GameScreen.growthTable = new int[count1][8];
		String key = "@levupadd=";
		String eq = "=";
		String sp = "\r\n";
		String per = ",";

		// Each "@levupadd=" value runs to its line end, which becomes the start of the next
		// search.
		for (byte i = 0; i < count1; i++) {
			cat = raw.indexOf(key, to);
			cat = raw.indexOf(eq, cat);
			int num4 = raw.indexOf(sp, cat);
			String field = raw.substring(cat + 1, num4);
			to = num4;
			int num5 = 0;
			int data[] = new int[8];
			int num6 = 0;
			for (int j = 0; j < data.length; j++) {
				num5 = field.indexOf(per, num6);
				String m;
				if (num5 == -1) {
					num5 = field.length();
					m = field.substring(num6, field.length());
				} else {
					m = field.substring(num6, num5);
				}
				int n = Integer.parseInt(m);
				data[j] = n;
				num6 = num5 + 1;
			}
			GameScreen.growthTable[i] = data;
		}
	}
	
	/**
	 * Binary form of loadMonsters: a short template count. Each template has a UTF name, a byte
	 * flagCode, a byte imageId, eight ints of stats and a byte loot count followed by that many
	 * (short, byte) pairs. A byte growth count follows, with eight bytes per row. Growth values
	 * are bytes here, so they stay within -128..127, whereas the text form parses ints.
	 */
	static void readMonsters(DataInputStream in) {
		short count;
		
		try {
			count = in.readShort();
			BattleUnit.templates = new Descriptor[count];
			
			for (short i = 0; i < count; i++) {
				String name = in.readUTF();
				byte flagCode1 = in.readByte();
				int flagCode = flagCode1;
				byte kindCode1 = in.readByte();
				int kindCode = kindCode1;
				int attArray[] = new int[8];
				for (int j = 0; j < attArray.length; j++) {
					int att = in.readInt();
					attArray[j] = att;
				}
				byte p1 = in.readByte();
				
				int[][] p = null;
				// loot stays null when the count is 0 or negative, matching the text form's empty
				// list, and the loop below then does nothing.
				if (p1 > 0){
					p = new int[p1][2];
				}
				for (byte j = 0; j < p1; j++) {
					p[j][0] = in.readShort();
					p[j][1] = in.readByte();
				}
				BattleUnit.templates[i] = new Descriptor();
				BattleUnit.templates[i].name = name;
				BattleUnit.templates[i].imageId = (byte) kindCode;
				BattleUnit.templates[i].flagCode = (byte) flagCode;
				BattleUnit.templates[i].baseStats = attArray;
				BattleUnit.templates[i].loot = p;
			}
			byte count1;
			count1 = in.readByte();
			GameScreen.growthTable = new int[count1][8];
			
			for (byte i = 0; i < count1; i++) {
				int data[] = new int[8];
				for (int j = 0; j < data.length; j++) {
					int m = in.readByte();
					int n = m;
					data[j] = n;
				}
				GameScreen.growthTable[i] = data;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads WorldMapScreen.locations from the stream: a byte count, then per location shorts x, y,
	 * x2 and y2, a UTF name, a byte type, shorts entryX and entryY, and a byte state. The int
	 * locals widen each value and the casts narrow it back to its stored width, so values pass
	 * through unchanged.
	 */
	static void readWorldLocations(DataInputStream in) {
		byte count;
		try {
			count = in.readByte();
			WorldMapScreen.locations = new LocationInfo[count];
			
			for (byte i = 0; i < count; i++) {
				int x1 = in.readShort();
				int x=x1;
				int y1 = in.readShort();
				int y=y1;
				int x2_1 = in.readShort();
				int x2=x2_1;
				int y2_1 = in.readShort();
				int y2=y2_1;
				String name = in.readUTF();
				int type1 = in.readByte();
				int type = type1;
				int iconX1 = in.readShort();
				int iconX=iconX1;
				int iconY1 = in.readShort();
				int iconY = iconY1;
				int state1 = in.readByte();
				int state=state1;
				WorldMapScreen.locations[i] = new LocationInfo();
				WorldMapScreen.locations[i].name = name;
				WorldMapScreen.locations[i].x = (short) x;
				WorldMapScreen.locations[i].y = (short) y;
				WorldMapScreen.locations[i].x2 = (short) x2;
				WorldMapScreen.locations[i].y2 = (short) y2;
				WorldMapScreen.locations[i].type = (byte) type;
				WorldMapScreen.locations[i].entryX = (short) iconX;
				WorldMapScreen.locations[i].entryY = (short) iconY;
				WorldMapScreen.locations[i].state = (byte) state;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	static void loadMonsterImgs(GameCanvas canvas) {
		String raw = canvas.readResourceText("/option/monsterimg.txt");
		String countKey = "@count";
		int inx = raw.indexOf(countKey, 0);
		int to = raw.indexOf("=", inx);
		int end = raw.indexOf("\r\n", to);
		String countString = raw.substring(to + 1, end);
		int count = Integer.parseInt(countString);
		Registry.entries = new Record[count];
		
		for (int i = 0; i < Registry.entries.length; i++) {
			String idKey = "@id=";
			String idStart = "@monsterimg";
			String idEnd = "|";
			int idCat = raw.indexOf(idStart, end);
			idCat = raw.indexOf(idKey, idCat);
			int idTo = raw.indexOf("=", idCat);
			int idFi = raw.indexOf(idEnd, idTo);
			String id = raw.substring(idTo + 1, idFi);
			int n = Integer.parseInt(id);
			String srcKey = "|@src=";
			int srcCat = raw.indexOf(srcKey, idCat);
			int srcTo = raw.indexOf("=", srcCat);
			int idFi2 = raw.indexOf("\r\n", srcTo);
			String imgStr = raw.substring(srcTo + 1, idFi2);
			end = idFi2;
			Record tmp = new Record();
			tmp.id = (byte) n;
			tmp.path = imgStr;
			Registry.entries[i] = tmp;
		}
	}

	/**
	 * The binary form stores only the paths, and each Record's id is its position, so ids here are
	 * 0, 1, 2 and so on regardless of the ids a text file lists.
	 */
	static void readMonsterImgs(DataInputStream in) {
		byte count1;
		int count;
		
		try {
			count1 = in.readByte();
			count = count1;
			Registry.entries = new Record[count];
			
			for (byte i = 0; i < count; i++) {
				byte n = i;
				String imgStr = in.readUTF();
				Record tmp = new Record();
				tmp.id = (byte) n;
				tmp.path = imgStr;
				Registry.entries[i] = tmp;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	static void loadMapValues(GameCanvas canvas) {
		int count;
		String raw = canvas.readResourceText("/option/mapValue.txt");
		String countKey = "@count";
		int inx = raw.indexOf(countKey, 0);
		int to = raw.indexOf("=", inx);
		int to1 = raw.indexOf("\r\n", to);
		String countString = raw.substring(to + 1, to1);
		count = Integer.parseInt(countString);
		TileMap.tileNames = new String[count];
		TileMap.tileData = new byte[count][];
		
		for (int i = 0; i < count; i++) {
			String mapNameKey = "@mapName=";
			String mapNameEnd = "\r\n";
			int mapNameCat = raw.indexOf(mapNameKey, to1);
			int mapNameTo = raw.indexOf("=", mapNameCat);
			int mapNameFi = raw.indexOf(mapNameEnd, mapNameTo);
			String mapName = raw.substring(mapNameTo + 1, mapNameFi);
			to1 = mapNameFi;
			TileMap.tileNames[i] = mapName;
			String mapValueKey = "@mapTileCount=";
			String mapNumEnd = "\r\n";
			int mapValueCat = raw.indexOf(mapValueKey, to1);
			int mapValueTo = raw.indexOf("=", mapValueCat);
			to1 = raw.indexOf(mapNumEnd, mapValueTo);
			String mapValueString = raw.substring(mapValueTo + 1, to1);
			int mapValueNum = Integer.parseInt(mapValueString);
			TileMap.tileData[i] = new byte[mapValueNum];
			String detailKey = "@detail=";
			String detailEnd = "\r\n";
			String detailSP = ",";
			String detailKey2 = ":";
			int detailCat = raw.indexOf(detailKey, to1);
			int detailTo = raw.indexOf("=", detailCat);
			to1 = raw.indexOf(detailEnd, detailTo);
			String Detail = raw.substring(detailTo + 1, to1);
			int detailIndex = 0;
			int detail1 = 0;
			String Detail2 = "";
			// Each entry keeps only the text after its first ":", so "0:1,1:0,2:1" gives {1,0,1}.
			// An entry with no ":" yields -1, which the increment turns into 0, so the whole entry
			// is parsed. Entries beyond N are ignored, fewer than N make substring throw, and
			// values are narrowed to byte.
			for (int j = 0; j < mapValueNum; j++) {
				int Detail3 = Detail.indexOf(detailSP, detailIndex);
				if (Detail3 == -1) {
					Detail3 = Detail.length();
					Detail2 = Detail.substring(detailIndex, Detail.length());
				} else {
					Detail2 = Detail.substring(detailIndex, Detail3);
				}
				detailIndex = Detail3 + 1;
				int Detail4 = Detail2.indexOf(detailKey2, 0);
				Detail4++;
				String Detail5 = Detail2.substring(Detail4, Detail2.length());
				detail1 = Integer.parseInt(Detail5);
				TileMap.tileData[i][j] = (byte) detail1;
			}
		}
	}
	
	/**
	 * Binary form of loadMapValues: a byte map count, then per map a UTF name, a byte tile count
	 * and one boolean per tile, stored as 1 or 0. Tile values are therefore only 0 or 1 here, and
	 * a map holds at most 127 tiles.
	 */
	static void readMapValues(DataInputStream in) {
		byte count;
		byte mapValueNum;
		
		try {
			count = in.readByte();
			TileMap.tileNames = new String[count];
			TileMap.tileData = new byte[count][];
			
			for (int i = 0; i < count; i++) {
				String mapName = in.readUTF();
				TileMap.tileNames[i] = mapName;
				mapValueNum = in.readByte();
				TileMap.tileData[i] = new byte[mapValueNum];
				
				for (int j = 0; j < mapValueNum; j++) {
					TileMap.tileData[i][j] = (byte) (in.readBoolean() ? 1
							: 0);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	static void loadHints(GameCanvas canvas) {
		int count;
		String raw = canvas.readResourceText("/option/hinttxt.txt");
		String countKey = "@count=";
		int inx = raw.indexOf(countKey, 0);
		int to = raw.indexOf("=", inx);
		int end = raw.indexOf("\r\n", to);
		String countString = raw.substring(to + 1, end);
		count = Integer.parseInt(countString);
		GameScreen.tipLines = new String[count];
		
		for (int i = 0; i < count; i++) {
			String tipKey = "@hinttxt=";
			String tipEnd = "\r\n";
			int tipCat = raw.indexOf(tipKey, end);
			int tipTo = raw.indexOf("=", tipCat);
			to = raw.indexOf(tipEnd, tipTo);
			String tipString = raw.substring(tipTo + 1, to);
			end = to;
			String tip = tipString;
			GameScreen.tipLines[i] = tip;
		}
	}
	
	/**
	 * Binary form: a byte count followed by that many UTF hint strings.
	 */
	static void readHints(DataInputStream in) {
		byte count1;
		int count;

		try {
			count1 = in.readByte();
			count = count1;
			GameScreen.tipLines = new String[count];
			
			for (int i = 0; i < count; i++) {
				String tipString = in.readUTF();
				String tip = tipString;
				GameScreen.tipLines[i] = tip;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	static void loadExitUrls(GameCanvas canvas) {
		int count;
		String raw = canvas.readResourceText("/exiturl.txt");
		String countKey = "@count";
		int inx = raw.indexOf(countKey, 0);
		int countTo = raw.indexOf("=", inx);
		int countFi = raw.indexOf("\r\n", countTo);
		String countString = raw.substring(countTo + 1, countFi);
		count = Integer.parseInt(countString);
		MenuScreen.labels = new String[count];
		MenuScreen.links = new String[count];
		MenuScreen.texts = new String[count];
		
		for (int i = 0; i < count; i++) {
			String imgKey = "@img=";
			String imgEnd = "\r\n";
			int imgCat = raw.indexOf(imgKey, countFi);
			int imgTo = raw.indexOf("=", imgCat);
			int imgFi = raw.indexOf(imgEnd, imgTo);
			String img = raw.substring(imgTo + 1, imgFi);
			String id = img;
			String urlKey = "@url=";
			String urlEnd = "\r\n";
			// The @url search starts at the "=" of @img, and the @intro search starts at the end
			// of the url line, so each record must list img, url and intro in that order. countFi
			// then moves to the end of the intro line for the next record.
			int urlCat = raw.indexOf(urlKey, imgTo);
			int urlTo = raw.indexOf("=", urlCat);
			int urlFi = raw.indexOf(urlEnd, urlTo);
			String url = raw.substring(urlTo + 1, urlFi);
			String num = url;
			String introKey = "@intro=";
			String introEnd = "\r\n";
			int introCat = raw.indexOf(introKey, urlFi);
			int intoTo = raw.indexOf("=", introCat);
			countFi = raw.indexOf(introEnd, intoTo);
			String intro = raw.substring(intoTo + 1, countFi);
			String s = intro;
			MenuScreen.labels[i] = (String) id;
			MenuScreen.links[i] = (String) num;
			MenuScreen.texts[i] = (String) s;
		}
	}
	
	static void loadMagic(GameCanvas canvas) {
		String raw = canvas.readResourceText("/option/magic.txt");
		String countStr = "@count=";
		int inx = raw.indexOf(countStr, 0);
		int inx2 = raw.indexOf("=", inx);
		int to = raw.indexOf("\r\n", inx2);
		String countString = raw.substring(inx2 + 1, to);
		int count = Integer.parseInt(countString);
		ItemData.items = new MagicEntry[count];

		for (int i = 0; i < ItemData.items.length; i++) {
			String idKey = "|@id=";
			String idStart = "@magic";
			String idEnd = "|";
			int idCat = raw.indexOf(idStart, to);
			idCat = raw.indexOf(idKey, idCat);
			int idTo = raw.indexOf("=", idCat);
			int idFi = raw.indexOf(idEnd, idTo);
			String id = raw.substring(idTo + 1, idFi);
			int n = Integer.parseInt(id);
			String atTypeKey = "|@atID=";
			int atTypeCat = raw.indexOf(atTypeKey, idCat);
			String mApptypeKey = "|@useType=";
			// The @useType search starts at the @atID key, which is located only to anchor it.
			int mApptypeCat = raw.indexOf(mApptypeKey, atTypeCat);
			int mApTypeTo = raw.indexOf("=", mApptypeCat);
			int mApTypeFi = raw.indexOf(idEnd, mApTypeTo);
			String mApType = raw.substring(mApTypeTo + 1, mApTypeFi);
			int mApType1 = Integer.parseInt(mApType);
			String mAppKey = "|@mApp=";
			int mAppCat = raw.indexOf(mAppKey, mApptypeCat);
			int mAppTo = raw.indexOf("=", mAppCat);
			int mAppFi = raw.indexOf(idEnd, mAppTo);
			String mApp = raw.substring(mAppTo + 1, mAppFi);
			int mApp1 = Integer.parseInt(mApp);
			String upCountKey = "|@levupcount=";
			int upCountCat = raw.indexOf(upCountKey, mAppFi);
			int upCountTo = raw.indexOf("=", upCountCat);
			int upCountFi = raw.indexOf(idEnd, upCountTo);
			String upCount = raw.substring(upCountTo + 1, upCountFi);
			int upCount1 = Integer.parseInt(upCount);
			String upAddKey = "|@levupadd=";
			int upAddCat = raw.indexOf(upAddKey, upCountFi);
			int upAddTo = raw.indexOf("=", upAddCat);
			int upAddFi = raw.indexOf(idEnd, upAddTo);
			String upAdd = raw.substring(upAddTo + 1, upAddFi);
			int upAdd1 = Integer.parseInt(upAdd);
			String moneyKey = "@attack";
			int moneyCat = raw.indexOf(moneyKey, upAddFi);
			int moneyTo = raw.indexOf("=", moneyCat);
			int moneyFi = raw.indexOf(idEnd, moneyTo);
			String mondey = raw.substring(moneyTo + 1, moneyFi);
			String life = mondey;
			int life1 = Integer.parseInt(life);
			String lifeKey = "|@value=";
			int lifeCat = raw.indexOf(lifeKey, moneyFi);
			int lifeTo = raw.indexOf("=", lifeCat);
			int lifeFi = raw.indexOf(idEnd, lifeTo);
			String lifevalue = raw.substring(lifeTo + 1, lifeFi);
			// Defaults for missing parts are levelRequirement 0 and price 10. Example: "30&2&15"
			// gives 30, 2 and 15; "30&2" gives 30, 2 and 10; "30" gives 30, 0 and 10.
			int jin = 0;
			int jing = 0;
			int jing1 = 10;
			int and = lifevalue.indexOf("&");
			if (and != -1) {
				jin = Integer.parseInt(lifevalue.substring(0,and));
				int and2 = lifevalue.indexOf("&", and + 1);
				if (and2 == -1) {
					jing = Integer.parseInt(lifevalue.substring(and + 1,lifevalue.length()));
				} else {
					jing = Integer.parseInt(lifevalue.substring(and + 1, and2));
					jing1 = Integer.parseInt(lifevalue.substring(and2 + 1,lifevalue.length()));
				}
			} else {
				jin = Integer.parseInt(lifevalue);
			}
			String headKey = "|@name=";
			int headCat = raw.indexOf(headKey, lifeFi);
			int headTo = raw.indexOf("=", headCat);
			int headFi = raw.indexOf(idEnd, headTo);
			String head = raw.substring(headTo + 1, headFi);
			String varyKey = "|@script=";
			int varyCat = raw.indexOf(varyKey, headFi);
			int varyTo = raw.indexOf("=", varyCat);
			int varyFi = raw.indexOf(idEnd, varyTo);
			String varyvalue = raw.substring(varyTo + 1, varyFi);
			String tree = varyvalue;
			String treeCostKey = "|@magicCost";
			int treeCostCat = raw.indexOf(treeCostKey, varyFi);
			int treeCostTo = raw.indexOf("=", treeCostCat);
			int treeCostFi = raw.indexOf(idEnd, treeCostTo);
			String treeCost = raw.substring(treeCostTo + 1, treeCostFi);
			int treeCost1 = Integer.parseInt(treeCost);
			String introKey = "|@intro=";
			int introCat = raw.indexOf(introKey, treeCostFi);
			int introTo = raw.indexOf("=", introCat);
			to = raw.indexOf("\r\n", introTo);
			String intro = raw.substring(introTo + 1, to);
			MagicEntry data = new MagicEntry();
			data.health = (short) life1;
			// The id and the other byte fields are narrowed, so values above 127 wrap.
			data.type = (byte) n;
			data.mana = (short) jin;
			data.levelRequirement = (byte) jing;
			data.intro = intro;
			data.price = (byte) jing1;
			data.name = head;
			data.spritePath = (String) tree;
			data.effectType = (byte) mApp1;
			data.targetType = (byte) mApType1;
			data.magicCost = (short) treeCost1;
			data.speed = (byte) upCount1;
			data.stackBonus = (byte) upAdd1;
			ItemData.items[i] = data;
		}
	}
	
	/**
	 * Binary form of loadMagic: a byte count, then per entry bytes targetType, effectType, speed
	 * and stackBonus, shorts health and mana, bytes levelRequirement and price, UTF name and
	 * spritePath, a short magicCost and a UTF intro. The type is the entry's position rather than
	 * a stored id.
	 */
	static void readMagic(DataInputStream in) {
		byte count1;
		int count;
		
		try {
			count1 = in.readByte();
			count = count1;
			ItemData.items = new MagicEntry[count];
			
			for (byte i = 0; i < count; i++) {
				int n = i;
				int mApType1_1 = in.readByte();
				int mApType1 = mApType1_1;
				int mApp1_1 = in.readByte();
				int mApp1 = mApp1_1;
				int upcount1 = in.readByte();
				int upcount = upcount1;
				int addup1 = in.readByte();
				int addup = addup1;
				short jin1 = in.readShort();
				int jin = jin1;
				short jing1 = in.readShort();
				int jing = jing1;
				int jing2_1 = in.readByte();
				int jing2 = jing2_1;
				int jing3_1 = in.readByte();
				int jing3 = jing3_1;
				String head = in.readUTF();
				String tree = in.readUTF();
				short treeCost1 = in.readShort();
				int treeCost = treeCost1;
				String treeValue = in.readUTF();
				MagicEntry data = new MagicEntry();
				data.health = (short) jin;
				data.stackBonus = (byte) addup;
				data.speed = (byte) upcount;
				data.type = (byte) n;
				data.mana = (short) jing;
				data.levelRequirement = (byte) jing2;
				data.intro = treeValue;
				data.price = (byte) jing3;
				data.name = head;
				data.spritePath = (String) tree;
				data.effectType = (byte) mApp1;
				data.targetType = (byte) mApType1;
				data.magicCost = (short) treeCost;
				ItemData.items[i] = data;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
