/*
 * Drives one new game's field with key presses and reflective reads and writes, and checks where
 * the player, NPCs and maps end up. Every test shares the single game made in start. Tests run in
 * name order, so each begins where the last one stopped: d moves to the second map, e opens a box
 * there, and f travels back. The helpers place, step, actor and player are reused by SaveTest and
 * SceneTest, which first store their own game in the static field.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The field of a new game, played with the keys: walking, talking, areas, boxes, the world map. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FieldTest {
    /**
     * SaveTest and SceneTest overwrite this before calling the helpers, so the helpers act on
     * whichever game was stored last.
     */
    static Object game;

    @BeforeClass
    public static void start() throws Exception {
        // Runs once for the whole class, so the game is never reset between tests.
        game = Emu.toField();
    }

    static Object player() throws Exception {
        // Read anew on each call, so a changed map or a loaded game is picked up.
        return Emu.get(game, "player2");
    }

    /** Puts the player on a tile facing dir, as the map would have placed it. */
    static void place(int col, int row, int dir) throws Exception {
        Object p = player();
        // Tiles are 16 pixels, so column 9 becomes startX 144. Writing the pixel position and the
        // facing directly puts the player on the tile without walking there.
        Emu.set(p, "startX", col * 16);
        Emu.set(p, "startY", row * 16);
        Emu.set(p, "state", dir);
    }

    static void step(int key) throws Exception {
        Emu.key(key);
        // The pause gives the game time to finish the one-tile move before the test reads the new
        // position.
        Thread.sleep(300);
    }

    static Object actor(int id) throws Exception {
        // Returns the first actor whose height field equals id, or null if none matches. The tests
        // use id 2 for the chief and id 3 for the walker.
        for (Object a : (Object[]) Emu.get(game, "actors")) {
            if (Emu.num(a, "height") == id) {
                return a;
            }
        }
        return null;
    }

    @Test
    public void a_newGameStartsOnTheFirstMapWithTheFirstHero() throws Exception {
        // A new game starts on map 0 with the player at tile (9, 8), six actors, two areas, one
        // box and a single hero of type 0 with hp above zero.
        assertEquals(0, Emu.num(game, "currentMap"));
        assertEquals("小村", Emu.get(game, "mapName"));
        assertEquals(9 * 16, Emu.num(player(), "startX"));
        assertEquals(8 * 16, Emu.num(player(), "startY"));
        assertEquals(6, ((Object[]) Emu.get(game, "actors")).length);
        assertEquals(2, ((Vector) Emu.get(game, "areas")).size());
        assertEquals(1, ((Vector) Emu.get(game, "boxes")).size());
        Vector party = (Vector) Emu.get(game, "partyMembers");
        assertEquals(1, party.size());
        assertEquals(0, Emu.num(party.elementAt(0), "type"));
        assertTrue(Emu.num(party.elementAt(0), "hp") > 0);
    }

    @Test
    public void b_arrowsWalkOneTileAndWallsWaterAndNpcsBlock() throws Exception {
        // Key -1 moves the player from row 8 to row 7, and key 54 from column 9 to column 10. At
        // (1, 1) key -3 leaves x at 16, and at (12, 11) key -4 leaves x at column 12, both because
        // something blocks the move. At (6, 5) key -1 is stopped by the chief, whose x stays at
        // column 6.
        place(9, 8, 2);
        step(-1);
        assertEquals(7 * 16, Emu.num(player(), "startY"));
        step(54);
        assertEquals(10 * 16, Emu.num(player(), "startX"));
        place(1, 1, 0);
        step(-3);
        assertEquals(16, Emu.num(player(), "startX"));
        place(12, 11, 1);
        step(-4);
        assertEquals(12 * 16, Emu.num(player(), "startX"));
        Object chief = actor(2);
        place(6, 5, 2);
        step(-1);
        assertEquals(5 * 16, Emu.num(player(), "startY"));
        assertEquals(6 * 16, Emu.num(chief, "startX"));
    }

    @Test
    public void c_fireTalksAndAChoiceRunsItsBehaviour() throws Exception {
        Object walker = actor(3);
        // Setting tileX to 0 and pausing lets the walker come to rest before it is placed at (10,
        // 11), just above the player at (10, 12). tileX is then set back to 1, so the test can see
        // it drop to 0 during the talk and return to 1 once the talk ends.
        Emu.set(walker, "tileX", 0);
        Thread.sleep(300);
        Emu.set(walker, "moving2", false);
        Emu.set(walker, "startX", 10 * 16);
        Emu.set(walker, "startY", 11 * 16);
        place(10, 12, 0);
        Emu.set(walker, "tileX", 1);
        Emu.key(-5);
        Object talk = Emu.get(game, "talk");
        assertNotNull(talk);
        assertSame(walker, Emu.get(talk, "handler"));
        assertEquals(2, Emu.num(walker, "state"));
        assertEquals(0, Emu.num(walker, "tileX"));
        assertSame(walker, Emu.get(game, "scriptOwner"));
        Emu.key(-5);
        assertNotNull(Emu.get(game, "choice"));
        // Key -2 moves the choice off its first entry, and fire runs that entry's behaviour, whose
        // reply line is checked next.
        Emu.key(-2);
        Emu.key(-5);
        assertEquals("想好了再来找我。", Emu.get(Emu.get(game, "talk"), "name"));
        Emu.key(-5);
        // Closing the last line clears the talk, the script owner and the walker's listener.
        assertNull(Emu.get(game, "talk"));
        assertNull(Emu.get(game, "scriptOwner"));
        assertNull(Emu.get(walker, "listener"));
        assertEquals(1, Emu.num(walker, "tileX"));
    }

    @Test
    public void d_steppingIntoAnExitAreaChangesTheMap() throws Exception {
        // Stepping right from (18, 7) enters the exit area. The map change does not finish at
        // once, so waitFor polls until the state returns to 2, for up to 5000 ms. The player
        // arrives on map 1 at (1, 9) facing 1.
        place(18, 7, 1);
        step(-4);
        assertTrue(Emu.waitFor("GameScreen", "state", 2, 5000));
        assertEquals(1, Emu.num(game, "currentMap"));
        assertEquals("山林", Emu.get(game, "mapName"));
        assertEquals(16, Emu.num(player(), "startX"));
        assertEquals(9 * 16, Emu.num(player(), "startY"));
        assertEquals(1, Emu.num(player(), "state"));
    }

    @Test
    public void e_aBoxOpensOnceAndStaysOpened() throws Exception {
        // This test runs on map 1, where test d left the player. Gold is a Long static field of
        // GameScreen.
        long gold = (Long) Emu.get("GameScreen", "gold");
        place(12, 5, 0);
        Emu.key(-5);
        // Opening the box adds 50 gold and shows a message (state 7). It adds one stack of group 4
        // to bag 0 and records "*2&" in openedBoxes.
        assertEquals(gold + 50, Emu.get("GameScreen", "gold"));
        assertEquals(7, Emu.num("GameScreen", "state"));
        Vector herbs = (Vector) Emu.call("GameScreen", "listItems", 0);
        assertEquals(1, herbs.size());
        assertEquals(4, Emu.num(herbs.elementAt(0), "group"));
        assertTrue(((String) Emu.get(game, "openedBoxes")).contains("*2&"));
        Emu.key(-5);
        // Entering map 1 again builds no box, because the opened one is listed in openedBoxes.
        Emu.call(game, "enterLevel", 1, 16, 144, 1);
        assertEquals(0, ((Vector) Emu.get(game, "boxes")).size());
    }

    @Test
    public void f_theWorldMapRefusesALockedPlaceAndTravelsToAnOpenOne() throws Exception {
        // Back on map 0 at (15, 5) facing 0, two fires open the world map (state 72). Entry 1 is
        // refused with a message (state 7), and fire returns to the map. Key 48 closes it to the
        // field.
        Emu.call(game, "enterLevel", 0, 15 * 16, 5 * 16, 0);
        Emu.key(-5);
        Emu.key(-5);
        assertEquals(72, Emu.num("GameScreen", "state"));
        Emu.set("WorldMapScreen", "selected", 1);
        Emu.key(-5);
        assertEquals(7, Emu.num("GameScreen", "state"));
        assertEquals("山林暂时不能进入！", Emu.get("GameScreen", "message"));
        Emu.key(-5);
        assertEquals(72, Emu.num("GameScreen", "state"));
        Emu.key(48);
        assertEquals(2, Emu.num("GameScreen", "state"));
        Emu.key(-5);
        Emu.key(-5);
        // Entry 0 first asks for confirmation (state 8). Accepting it lands the player on map 0 at
        // (9, 8).
        Emu.set("WorldMapScreen", "selected", 0);
        Emu.key(-5);
        assertEquals(8, Emu.num("GameScreen", "state"));
        Emu.key(-5);
        assertTrue(Emu.waitFor("GameScreen", "state", 2, 5000));
        assertEquals(0, Emu.num(game, "currentMap"));
        assertEquals(9 * 16, Emu.num(player(), "startX"));
        assertEquals(8 * 16, Emu.num(player(), "startY"));
    }

    @Test
    public void g_key3FliesOnlyOnceFlyingIsLearnt() throws Exception {
        // Key 51 does nothing until canFly is set. flying is read as a boxed Boolean, so it is
        // compared with Boolean constants.
        Emu.key(51);
        assertEquals(Boolean.FALSE, Emu.get(game, "flying"));
        Emu.set("GameScreen", "canFly", true);
        Emu.key(51);
        assertEquals(Boolean.TRUE, Emu.get(game, "flying"));
    }

    @Test
    public void h_aTileOnTheTopLayerIsDrawnOverTheBase() throws Exception {
        Object map = Emu.get(game, "map");
        // The layers are indexed [layer][13][10], the same cell that paint is given as 13, 10. The
        // cell is painted with top tile 1 and again with 0, and the cell is left holding 4
        // afterwards.
        short[][][] layers = (short[][][]) Emu.get(map, "layers");
        Image withTop = Image.createImage(16, 16), withoutTop = Image.createImage(16, 16);
        layers[1][13][10] = 1;
        Emu.call(map, "paint", withTop.getGraphics(), 0, 0, 13, 10);
        layers[1][13][10] = 0;
        Emu.call(map, "paint", withoutTop.getGraphics(), 0, 0, 13, 10);
        layers[1][13][10] = 4;
        // Each array has 256 entries, one per pixel of the 16x16 image, read with scan length 16.
        int[] a = new int[256], b = new int[256];
        withTop.getRGB(a, 0, 16, 0, 0, 16, 16);
        withoutTop.getRGB(b, 0, 16, 0, 0, 16, 16);
        assertFalse(Arrays.equals(a, b));
    }

    @Test
    public void i_anNpcWalksTheShortestWayPastEightSteps() throws Exception {
        // PathFinder is built reflectively from the game and the chief, which is passed as the
        // Timeline argument.
        Object path = Emu.cls("PathFinder").getConstructor(Emu.cls("GameScreen"), Emu.cls("Timeline")).newInstance(game, actor(2));
        // The path from (9, 7) to (1, 1) has 14 steps, more than eight, and its first entry is {1,
        // 1}.
        int[][] steps = (int[][]) Emu.call(path, "findPath", 9, 7, 1, 1);
        assertEquals(14, steps.length);
        assertArrayEquals(new int[] { 1, 1 }, steps[0]);
    }
}
