/*
 * Builds one small data set twice, as text files under option/ and as the packed option/all,
 * inside a temporary copy of target/classes, and boots the game on that copy. After the packed
 * start-up the test dumps the listed static tables, nulls them, sets readTxt and restarts
 * LogoScreen so that the text files are read, then requires an identical dump. The writing helpers
 * share one text buffer and one binary stream: ln adds lines until save writes them out, and every
 * put appends to the packed bytes in call order, which is the order the loader reads. The binary
 * stream is never reset, so writeData can run only once per JVM.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The packed /option/all and the /option/*.txt files, holding the same data, fill the same tables. */
public class DataFormatTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Each entry names a static table as "Class.field"; snapshot reads them in this order, and
     * each is emptied before the text load and must be non-null after either load.
     */
    static final String[] TABLES = { "GameScreen.animCache", "GameScreen.animDefs", "GameScreen.equipGrid",
            "ItemRegistry.items", "Equipment.groups", "Equipment.label", "Equipment.index", "GameScreen.itemBags",
            "BattleUnit.templates", "GameScreen.growthTable", "WorldMapScreen.locations", "Registry.entries",
            "TileMap.tileNames", "TileMap.tileData", "MenuScreen.labels", "MenuScreen.links", "MenuScreen.texts",
            "GameScreen.tipLines", "GameScreen.chapters", "ItemData.items", "GameScreen.eventTable" };

    /**
     * Set by the test before writeData; every save resolves its file name against it.
     */
    static File dir;
    /**
     * Lines of the text file being built; save empties it.
     */
    static StringBuilder text = new StringBuilder();
    /**
     * Every put lands here in call order, so the sequence of put calls across all helpers defines
     * the packed layout.
     */
    static ByteArrayOutputStream packed = new ByteArrayOutputStream();
    static DataOutputStream bin = new DataOutputStream(packed);

    /**
     * Each line ends in CRLF.
     */
    static void ln(String... lines) {
        for (String l : lines) {
            text.append(l).append("\r\n");
        }
    }

    /**
     * Writes UTF-8 under dir; Files.write creates no parent folders, so the folder in the name
     * must already exist in the copied tree.
     */
    static void save(String name) throws IOException {
        Files.write(new File(dir, name).toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
        text.setLength(0);
    }

    /** Writes values to the packed file, one spec letter each: b byte, s short, i int, z boolean, u UTF. */
    static void put(String spec, Object... v) throws IOException {
        // Letters are matched to values by position, so spec needs at least as many letters as
        // there are values, and extra letters are ignored; any letter other than z, u, b or s
        // writes an int. writeByte and writeShort keep only the low 8 and 16 bits, and writeUTF
        // puts a two-byte length before the modified UTF-8 bytes.
        for (int k = 0; k < v.length; k++) {
            char c = spec.charAt(k);
            if (c == 'z') {
                bin.writeBoolean((Boolean) v[k]);
            } else if (c == 'u') {
                bin.writeUTF((String) v[k]);
            } else {
                int x = (Integer) v[k];
                if (c == 'b') bin.writeByte(x); else if (c == 's') bin.writeShort(x); else bin.writeInt(x);
            }
        }
    }

    static void txt(String name, String... lines) throws IOException {
        ln(lines);
        save(name);
    }

    /** One item of itemType.txt; the optional iscansel, type and swprice are left out at their defaults. */
    static void item(int id, boolean stone, boolean usable, int kind, int duan, int att, int lev, int img, int price,
            int sw, String name) throws IOException {
        // In the text row isShow is the negation of isStone, @iscansel appears only for usable
        // items, @type only when kind is not -1 and @swprice only when it is nonzero, while the
        // packed row always carries kind and sw, as -1 and 0 when absent.
        ln("@itemDetail|@id=" + id + "|@isShow=" + !stone + "|@isStone=" + stone + (usable ? "|@iscansel=T" : "")
                + (kind != -1 ? "|@type=" + kind : "") + "|@duanCount=" + duan + "|@att=" + att + ",1,2,3,4,5,6,-7|@lev="
                + lev + "|@useCount=1|@imgID=" + img + "|@r=1|@g=2|@b=3|@price=" + price
                + (sw != 0 ? "|@swprice=" + sw : "") + "|@name=" + name + "|@intro=" + name + "说明");
        // The 21 letters are id, three flags, kind and duan as bytes, ten shorts (att, the six
        // values after it, -7, lev and useCount 1), img as a byte, price and swprice, then name
        // and intro.
        put("szzzbbssssssssssbssuu", id, !stone, stone, usable, kind, duan, att, 1, 2, 3, 4, 5, 6, -7, lev, 1, img,
                price, sw, name, name + "说明");
    }

    static void monster(int id, String name, int wid, int img, int hp, int... pairs) throws IOException {
        StringBuilder p = new StringBuilder();
        // pairs holds couples, so (0, 1, 100, 2) becomes "0&1,100&2".
        for (int k = 0; k < pairs.length; k += 2) {
            p.append(k > 0 ? "," : "").append(pairs[k]).append('&').append(pairs[k + 1]);
        }
        // The text @type is 0 below id 3 and 1 from id 3 on; the packed row carries neither id nor
        // type.
        ln("@monster|@id=" + id + "|@type=" + (id < 3 ? 0 : 1) + "|@name=" + name + "|@useWID=" + wid
                + "|@monsterimgID=" + img + "|@baseAtt=" + hp + ",20,10,5,5,5,5,-1|@item=" + p);
        // Packed as name, wid and img as bytes, eight ints of stats starting with hp, then the
        // pair count as a byte followed by each pair as a short and a byte.
        put("ubbiiiiiiiib", name, wid, img, hp, 20, 10, 5, 5, 5, 5, -1, pairs.length / 2);
        for (int k = 0; k < pairs.length; k += 2) {
            put("sb", pairs[k], pairs[k + 1]);
        }
    }

    /**
     * One game.txt row: slot 0 is {needmoney, addlife, count}, the text form computes the count itself. Each list's
     * values are written with a comma after every one, or with trailing false, between them only.
     */
    static void event(int money, int life, boolean trailing, int[]... lists) throws IOException {
        StringBuilder t = new StringBuilder("@game|@needmoney=" + money + "|@addlife=" + life);
        String[] keys = { "additem", "addmoney", "addexp", "limititem" };
        // The packed count is 1 for a nonzero addlife plus the lengths of additem, addmoney and
        // addexp; limititem never counts. For event(50, 5, true, {1,2}, {100}, {7}, {400}) that is
        // 1+2+1+1 = 5, and the text is
        // @game|@needmoney=50|@addlife=5|@additem=1,2,|@addmoney=100,|@addexp=7,|@limititem=400,|.
        int count = life != 0 ? 1 : 0;
        for (int k = 0; k < 4; k++) {
            t.append("|@").append(keys[k]).append('=');
            for (int n = 0; n < lists[k].length; n++) {
                t.append(lists[k][n]).append(trailing || n < lists[k].length - 1 ? "," : "");
            }
            count += k < 3 ? lists[k].length : 0;
        }
        ln(t + "|");
        // The leading byte 3 is the length of slot 0; each of the four lists then follows as a
        // length byte and its shorts.
        put("bsss", 3, money, life, count);
        for (int[] l : lists) {
            put("b", l.length);
            for (int v : l) {
                put("s", v);
            }
        }
    }

    /** The same data as text files and, in LogoScreen's read order, as the packed /option/all. */
    static void writeData() throws IOException {
        // tt without an @url line: the key falls back to the first '=' of the file, the game name's
        txt("tt", "@gamename=dftest", "@s=0", "@c=0", "@pp=0", "@onePrice=0", "@noID=", "@logo=", "@about= Demo&V 1.0");
        txt("option/set.txt", "pingshen=true");
        txt("option/mapman.txt", "@count=2", "@mapman|@id=0|@src=npc0", "@mapman|@id=1|@src=主角");
        // Only the count and the sources are packed, not the ids.
        put("buu", 2, "npc0", "主角");
        txt("option/man.txt", "@count=2", "@man|@id=1|@mapManID=0|@headPath=/head/1.png|@name=英雄",
                "@man|@id=2|@mapManID=1|@headPath=/head/2.png|@name=Elder");
        // Here the count and each id are shorts, and mapManID is a byte.
        put("ssbuusbuu", 2, 1, 0, "/head/1.png", "英雄", 2, 1, "/head/2.png", "Elder");
        txt("option/magictree.txt", "@count=2", "@tree|@id=0|@itemCount=2",
                "@itemDetail|@id=0|@imgid=3|@maxlev=5|@addmagic=1|@levupadd=2,7|@base=9|@name=Fire|@intro=Burns one",
                "@itemDetail|@id=1|@imgid=4|@maxlev=6|@addmagic=-1|@levupadd=1,3|@base=0|@name=Ice|@intro=冰冻",
                "@tree|@id=1|@itemCount=1",
                "@itemDetail|@id=0|@imgid=5|@maxlev=9|@addmagic=2|@levupadd=4,4|@base=1|@name=Heal|@intro=Heals all");
        // The tree count, then the first tree's item count; tree ids are not packed.
        put("bb", 2, 2);
        // id, imgid, maxlev, addmagic and the two levupadd values as bytes, base as a short, then
        // name and intro.
        put("bbbbbbsuu", 0, 3, 5, 1, 2, 7, 9, "Fire", "Burns one");
        put("bbbbbbsuu", 1, 4, 6, -1, 1, 3, 0, "Ice", "冰冻");
        // The first byte, 1, is the second tree's item count, written ahead of its only item.
        put("bbbbbbbsuu", 1, 0, 5, 9, 2, 4, 4, 1, "Heal", "Heals all");
        txt("option/task.txt", "@count=2", "@task|@id=0|@sw=0|@name=First|@intro=Talk",
                "@task|@id=1|@sw=0|@name=第二|@intro=Fight");
        // Only the task names are packed.
        put("buu", 2, "First", "第二");
        // itemType.txt is built line by line across the loop below and saved after it; @onePrice
        // exists only in the text.
        ln("@count=5", "@imgPath=/item/icons.png", "@onePrice=10");
        put("bu", 5, "/item/icons.png");
        String[] groups = { "Potions", "Weapons", "Armour", "Stones", "灵玉" };
        for (int g = 0; g < 5; g++) {
            // Group 0 sets isU, groups 1 and 2 set isE, group 3 sets isW and clears isDrop, and
            // group 4 clears isShopShow.
            boolean u = g == 0, e = g == 1 || g == 2, w = g == 3, show = g != 4;
            ln("@itemType|@id=" + g + "|@isU=" + u + "|@isE=" + e + "|@isW=" + w + "|@isDrop=" + !w + "|@isShopShow="
                    + show + "|@imgID=" + g + "|@name=" + groups[g] + "|@imgPath=/item/" + g + ".png|@itemCount="
                    + (g == 0 ? 2 : 1));
            // Packed group header: id, the five flags, image id, name and item count; @imgPath
            // exists only in the text.
            put("bzzzzzbub", g, u, e, w, !w, show, g, groups[g], g == 0 ? 2 : 1);
            if (g == 0) {
                item(0, false, false, -1, 0, 50, 0, 0, 10, 0, "Herb");
                item(1, false, true, 2, 1, 80, 3, 1, 20, 4, "Elixir");
            } else {
                // Every other group holds one item with id g*100, so group 4 holds item 400 with
                // att 28 and price 200, which is the id the test checks on group 4's first action.
                item(g * 100, g == 3, g == 2, g == 1 ? 0 : -1, g, g * 7, g, g, 50 * g, g == 1 ? 5 : 0, "I" + g);
            }
        }
        save("option/itemType.txt");
        ln("@count=5");
        // The monster count is packed as a short.
        put("s", 5);
        monster(0, "Hero", 0, 0, 100);
        monster(1, "Ally1", 1, 0, 90);
        monster(2, "Ally2", 2, 1, 80);
        monster(3, "史莱姆", 3, 1, 1000, 0, 1, 100, 2);
        monster(4, "Bat", 4, 1, 30, 400, 1);
        ln("@levupcount=4");
        put("b", 4);
        int[][] grow = { { 10, 2, 2, 1, 1, 1, 1, 1 }, { 9, 3, 1, 1, 0, 1, 1, 1 }, { 8, 4, 1, 2, 1, 0, 1, 1 },
                { 5, 1, 1, 1, 1, 1, 1, -3 } };
        for (int[] r : grow) {
            // Arrays.toString gives "[10, 2, 2, 1, 1, 1, 1, 1]", and removing brackets and spaces
            // leaves 10,2,2,1,1,1,1,1; each row is packed as eight bytes, with -3 in the last one.
            ln("@levupadd=" + Arrays.toString(r).replaceAll("[\\[\\] ]", ""));
            for (int v : r) {
                put("b", v);
            }
        }
        save("option/monster.txt");
        ln("@count=4");
        put("b", 4);
        String[] dirs = { "down", "left", "right", "up" };
        // The text direction names map to these packed bytes, so down is 2, left -1, right 1 and
        // up 0; y for k=0 is -3, a negative short.
        int[] dirValues = { 2, -1, 1, 0 };
        for (int k = 0; k < 4; k++) {
            ln("@world|@id=" + k + "|@x=" + (40 + k) + "|@y=" + (200 * k - 3) + "|@imgx=" + (30 * k) + "|@imgy=" + (9 - k)
                    + "|@name=地" + k + "|@sID=" + k + "|@dx=" + (5 - k) + "|@dy=" + (6 + k) + "|@dir=" + dirs[k]);
            put("ssssubssb", 40 + k, 200 * k - 3, 30 * k, 9 - k, "地" + k, k, 5 - k, 6 + k, dirValues[k]);
        }
        save("option/bigWorldMap.txt");
        txt("option/monsterimg.txt", "@count=2", "@monsterimg|@id=0|@src=/monster/0", "@monsterimg|@id=1|@src=/monster/1");
        put("buu", 2, "/monster/0", "/monster/1");
        txt("option/mapValue.txt", "@count=2", "@mapName=tile0", "@mapTileCount=3", "@detail=0:0,1:1,2:1",
                "@mapName=tile1", "@mapTileCount=2", "@detail=1,0");
        // Each @detail entry becomes one boolean in the same order: 0:0,1:1,2:1 gives
        // false,true,true, and 1,0 gives true,false.
        put("bubzzzubzz", 2, "tile0", 3, false, true, true, "tile1", 2, true, false);
        txt("option/hinttxt.txt", "@count=2", "@hinttxt=Press 5 to talk", "@hinttxt=提示二");
        put("buu", 2, "Press 5 to talk", "提示二");
        txt("option/chengjiu.txt", "@count=2",
                "@chengjiu|@id=0|@needmoney=100|@isjuqing=1|@needlev=3|@needguai=4|@payid=5|@imgid=6"
                        + "|@additem=0&1,100&2|@addmoney=70|@addyin=8|@name=A0|@intro=成就零",
                "@chengjiu|@id=1|@needmoney=0|@isjuqing=0|@needlev=0|@needguai=0|@payid=0|@imgid=1"
                        + "|@additem=400&3|@addmoney=0|@addyin=-2|@name=A1|@intro=Achievement 1");
        put("b", 2);
        // needmoney, isjuqing as a boolean, needlev and needguai as shorts, payid and imgid as
        // bytes, then the additem pair count 2 and the pairs 0&1 and 100&2 as a short and a byte
        // each, then addmoney as a short and addyin as a byte; ids are not packed.
        put("szssbbbsbsbsbuu", 100, true, 3, 4, 5, 6, 2, 0, 1, 100, 2, 70, 8, "A0", "成就零");
        put("szssbbbsbsbuu", 0, false, 0, 0, 0, 1, 1, 400, 3, 0, -2, "A1", "Achievement 1");
        txt("option/magic.txt", "@count=2",
                "@magic|@id=0|@atID=0|@useType=1|@mApp=2|@levupcount=3|@levupadd=4|@attack=10|@value=5"
                        + "|@name=Fireball|@script=/magic/0|@magicCost=6|@intro=火球",
                "@magic|@id=1|@atID=3|@useType=0|@mApp=1|@levupcount=2|@levupadd=0|@attack=-20|@value=40&3&7"
                        + "|@name=Heal|@script=/magic/1|@magicCost=12|@intro=Heals");
        // level 0 and price 10 are what the text form gives for a value without '&'
        put("bbbbbssbbuusu", 2, 1, 2, 3, 4, 10, 5, 0, 10, "Fireball", "/magic/0", 6, "火球");
        // 40&3&7 splits into value 40, level 3 and price 7; atID and the ids exist only in the
        // text rows.
        put("bbbbssbbuusu", 0, 1, 2, 0, -20, 40, 3, 7, "Heal", "/magic/1", 12, "Heals");
        ln("@count=3");
        put("b", 3);
        event(50, 5, true, new int[] { 1, 2 }, new int[] { 100 }, new int[] { 7 }, new int[] { 400 });
        event(0, 0, true, new int[] { 100 }, new int[] { 5, 6 }, new int[] { 9 }, new int[] { 0, 1 });
        // the last value without a comma after it, single values and an empty list
        event(10, 0, false, new int[] { 0 }, new int[] { 100, 20 }, new int[0], new int[] { 3 });
        save("option/game.txt");
        bin.flush();
        // The packed file is written whole, after the last text file.
        Files.write(new File(dir, "option/all").toPath(), packed.toByteArray());
    }

    /** Fields of game objects recursively, arrays element by element, Vectors by size. */
    static void dump(StringBuilder b, Object o, int depth) throws Exception {
        // Nulls, numbers and booleans print as they are, and so does anything deeper than 8
        // levels, which bounds the recursion on references that loop back.
        if (o == null || o instanceof Number || o instanceof Boolean || depth > 8) {
            b.append(o);
        } else if (o instanceof String) {
            b.append('"').append(o).append('"');
        } else if (o instanceof Vector) {
            // Vectors are compared only by their size.
            b.append("Vector(").append(((Vector<?>) o).size()).append(')');
        } else if (o.getClass().isArray()) {
            b.append('[');
            for (int k = 0; k < Array.getLength(o); k++) {
                dump(b.append(k > 0 ? "," : ""), Array.get(o, k), depth + 1);
            }
            b.append(']');
        } else if (o.getClass().getClassLoader() == Emu.loader) {
            Field[] fields = o.getClass().getDeclaredFields();
            Arrays.sort(fields, Comparator.comparing(Field::getName));
            b.append(o.getClass().getName()).append('{');
            for (Field f : fields) {
                if (!Modifier.isStatic(f.getModifiers())) {
                    f.setAccessible(true);
                    dump(b.append(f.getName()).append('='), f.get(o), depth + 1);
                    b.append(';');
                }
            }
            b.append('}');
        } else {
            // Any other object prints its class and identity hash, so it matches between snapshots
            // only when both hold the same instance.
            b.append(o.getClass().getName()).append('@').append(System.identityHashCode(o));
        }
    }

    static String snapshot() throws Exception {
        StringBuilder b = new StringBuilder();
        for (String t : TABLES) {
            String[] cf = t.split("\\.");
            Object v = Emu.get(cf[0], cf[1]);
            // A missing table fails the test with its name as the message.
            assertNotNull(t, v);
            dump(b.append(t).append('='), v, 0);
            b.append('\n');
        }
        return b.toString();
    }

    @Test
    public void binaryAndTextDataFillTheSameTables() throws Exception {
        dir = tmp.newFolder("app");
        Path from = Paths.get("target/classes");
        // Files.walk visits a folder before its contents, starting with target/classes itself,
        // which resolves to dir, so each folder exists before its files are copied.
        for (Path p : (Iterable<Path>) Files.walk(from)::iterator) {
            Path to = dir.toPath().resolve(from.relativize(p).toString());
            if (Files.isDirectory(p)) {
                Files.createDirectories(to);
            } else {
                Files.copy(p, to);
            }
        }
        // Runs after the copy: Files.write replaces any option files copied from target/classes,
        // whereas Files.copy would fail on files that already exist.
        writeData();
        Emu.boot(dir.getAbsolutePath());
        Object logo = Emu.get("LogoScreen", "instance");
        // LogoScreen state 1, awaited for up to 20 s, marks the end of the packed load.
        assertTrue(Emu.waitFor(logo, "state", 1, 20000));
        // set.txt without readtxt=true: the packed file was read; pingshen=true; tt without @url
        Object canvas = Emu.canvas();
        assertEquals(Boolean.FALSE, Emu.get(canvas, "readTxt"));
        assertEquals(Boolean.TRUE, Emu.get("GameCanvas", "pingShen"));
        assertEquals(Boolean.TRUE, Emu.get("GameCanvas", "hasUrl"));
        assertEquals("dftest", Emu.get("GameCanvas", "gameName"));
        assertEquals("dftest", Emu.get("GameCanvas", "url"));
        // Each length equals the count written: 5 groups, 5 monsters, 4 growth rows, 4 locations
        // and 3 events.
        assertEquals(5, ((Object[]) Emu.get("Equipment", "groups")).length);
        assertEquals(5, ((Object[]) Emu.get("BattleUnit", "templates")).length);
        assertEquals(4, ((int[][]) Emu.get("GameScreen", "growthTable")).length);
        assertEquals(4, ((Object[]) Emu.get("WorldMapScreen", "locations")).length);
        assertEquals(3, ((short[][][]) Emu.get("GameScreen", "eventTable")).length);
        Object group4 = ((Object[]) Emu.get("Equipment", "groups"))[4];
        // 400 is the id of group 4's only item.
        assertEquals(400, Emu.num(((Object[]) Emu.get(group4, "actions"))[0], "typeId"));
        String packedDump = snapshot();

        // the text path, through the same start-up code, into emptied tables
        for (String t : TABLES) {
            String[] cf = t.split("\\.");
            // Emptying the tables makes the text load refill every one of them; otherwise values
            // left from the packed load would pass unchanged. Equipment.index gets 0 instead of
            // null.
            Emu.set(cf[0], cf[1], t.equals("Equipment.index") ? (Object) 0 : null);
        }
        Emu.set(canvas, "readTxt", true);
        // State -1 sends LogoScreen back through its start-up, this time with readTxt true.
        Emu.set(logo, "state", -1);
        long end = System.currentTimeMillis() + 30000;
        // Polls every 50 ms, for up to 30 s, until the state is 0 or 1.
        while (Emu.num(logo, "state") != 0 && Emu.num(logo, "state") != 1 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        // A state that is still negative means the reload did not finish in time.
        assertTrue(Emu.num(logo, "state") >= 0);
        // Both loads must give the same dump, table by table.
        assertEquals(packedDump, snapshot());
    }
}
