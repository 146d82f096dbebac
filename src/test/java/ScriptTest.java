/*
 * Plays the shipped map scripts on one game, reached once through Emu.toField() for the whole
 * class. It drives that game only by placing the player, pressing keys and reading or setting
 * fields by name. The tests run in name order and build on each other: the letter the chief hands
 * over in a is delivered in d, the companion from c goes home in f, and d leaves the player on the
 * map where e's lookout stands. talk, finish, task, enter and count are the shared steps each test
 * combines.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The script events of the shipped maps, played from a new game: the letter quest of the village
 * chief and the woodcutter, the merchant's branches, the companion, the world-map point and the
 * ending.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptTest {
    /**
     * Shared by every test, so no test can pass when run alone from a fresh start.
     */
    static Object game;

    @BeforeClass
    public static void start() throws Exception {
        game = Emu.toField();
    }

    /** Stands the player on a tile facing dir and presses fire. */
    static void talk(int col, int row, int dir) throws Exception {
        // Hands the shared game to FieldTest before place is called.
        FieldTest.game = game;
        FieldTest.place(col, row, dir);
        Emu.key(-5);
    }

    /** Pages through dialogue and messages until the script is over. */
    static void finish() throws Exception {
        // Stops once no script row runs and the screen has left state 7. The cap of 20 presses
        // ends the loop without failing, so a script that never ends shows up in the asserts that
        // follow.
        for (int i = 0; i < 20 && (Emu.get(game, "runRow") != null || Emu.num("GameScreen", "state") == 7); i++) {
            Emu.key(-5);
        }
    }

    static Object task(int id) throws Exception {
        // Returns the first task whose itemNum equals id, or null when none matches.
        for (Object t : (Vector) Emu.get(game, "taskList")) {
            if (Emu.num(t, "itemNum") == id) {
                return t;
            }
        }
        return null;
    }

    static void enter(int map, int col, int row) throws Exception {
        // Tiles are 16 pixels, so tile (6, 5) enters at pixel (96, 80).
        Emu.call(game, "enterLevel", map, col * 16, row * 16, 0);
    }

    static int count(int item) throws Exception {
        // countItem answers an Integer, which is unboxed here.
        return (Integer) Emu.call(game, "countItem", item);
    }

    @Test
    public void a_theChiefGivesATaskAndALetterOnce() throws Exception {
        talk(6, 5, 0);
        finish();
        assertNotNull(task(0));
        assertEquals(1, count(401));
        // A second talk while the task is held must not hand out another letter.
        talk(6, 5, 0);
        finish();
        assertEquals(1, count(401));
        // Re-entering the map reloads the chief, whose line then switches to the one checked
        // below.
        enter(0, 6, 5);
        talk(6, 5, 0);
        assertEquals("信送到了吗？樵夫就在东边的山林里。", Emu.get(Emu.get(game, "talk"), "name"));
        finish();
    }

    @Test
    public void b_theMerchantBranchesOnMoneyAndItems() throws Exception {
        Emu.set("GameScreen", "gold", 100L);
        talk(12, 5, 0);
        Emu.key(-5);
        // With 100 gold the first choice is refused with the shortage line.
        assertEquals("银两不够。", Emu.get(Emu.get(game, "talk"), "name"));
        finish();
        Emu.set("GameScreen", "gold", 400L);
        talk(12, 5, 0);
        Emu.key(-5);
        finish();
        // The purchase costs 300, so 400 - 300 leaves 100 and one of item 100 is added.
        assertEquals(100L, Emu.get("GameScreen", "gold"));
        assertEquals(1, count(100));
        Emu.call(game, "addItem", Emu.call(game, "createItem", 0, 3));
        talk(12, 5, 0);
        // Key -2 moves to the second choice, which trades item 0 for item 4 and leaves one item 0.
        Emu.key(-2);
        Emu.key(-5);
        finish();
        assertEquals(1, count(0));
        assertEquals(1, count(4));
        talk(12, 5, 0);
        Emu.key(-2);
        Emu.key(-5);
        // With that single item 0 left, the same trade is refused.
        assertEquals("你的草药不够。", Emu.get(Emu.get(game, "talk"), "name"));
        finish();
    }

    @Test
    public void c_aCompanionJoinsFollowsAndLeavesTheMap() throws Exception {
        talk(3, 5, 0);
        finish();
        Vector party = (Vector) Emu.get(game, "partyMembers");
        assertEquals(2, party.size());
        // The companion joins as the second member, of type 1, and one follower sprite is added.
        assertEquals(1, Emu.num(party.elementAt(1), "type"));
        assertEquals(1, ((Vector) Emu.get(game, "extraSprites")).size());
        enter(0, 3, 5);
        // While the companion is in the party, re-entering map 0 marks exactly the actors of
        // height 7 as deleted.
        for (Object a : (Object[]) Emu.get(game, "actors")) {
            assertEquals(Emu.num(a, "height") == 7, Emu.get(a, "deleted"));
        }
    }

    @Test
    public void d_theWoodcutterTakesTheLetterAndFinishesTheTask() throws Exception {
        enter(1, 7, 6);
        long gold = (Long) Emu.get("GameScreen", "gold");
        talk(7, 6, 0);
        finish();
        assertEquals(0, count(401));
        assertEquals(Boolean.TRUE, Emu.get(task(0), "isClaimed"));
        // Delivery removes the letter, claims task 0 and pays 100 gold once; the next talk gives
        // another line and no more gold.
        assertEquals(gold + 100, Emu.get("GameScreen", "gold"));
        talk(7, 6, 0);
        assertEquals("快回村里吧。", Emu.get(Emu.get(game, "talk"), "name"));
        finish();
        assertEquals(gold + 100, Emu.get("GameScreen", "gold"));
    }

    @Test
    public void e_aLookoutOpensAWorldMapPoint() throws Exception {
        // Runs on map 1, where d left the player.
        assertFalse(((boolean[]) Emu.get("GameScreen", "unlockFlags"))[1]);
        talk(7, 3, 0);
        finish();
        assertTrue(((boolean[]) Emu.get("GameScreen", "unlockFlags"))[1]);
    }

    @Test
    public void f_theChiefRewardsAndTheCompanionGoesHome() throws Exception {
        enter(0, 6, 5);
        long gold = (Long) Emu.get("GameScreen", "gold");
        Object hero = ((Vector) Emu.get(game, "partyMembers")).elementAt(0);
        talk(6, 5, 0);
        finish();
        assertEquals(Boolean.TRUE, Emu.get(task(0), "isActive"));
        assertEquals(gold + 200, Emu.get("GameScreen", "gold"));
        // The reward may show either as a higher level or as experience, so either check passes.
        assertTrue(Emu.num(hero, "level") > 1 || Emu.num(hero, "exp") > 0);
        assertEquals(10, Emu.num("GameScreen", "reputation"));
        assertEquals(Boolean.TRUE, Emu.get(((Object[]) Emu.get("GameScreen", "chapters"))[0], "isEnabled"));
        // The companion leaves with its sprite, and the actors deleted in c are back.
        assertEquals(1, ((Vector) Emu.get(game, "partyMembers")).size());
        assertEquals(0, ((Vector) Emu.get(game, "extraSprites")).size());
        for (Object a : (Object[]) Emu.get(game, "actors")) {
            assertEquals(Boolean.FALSE, Emu.get(a, "deleted"));
        }
    }

    @Test
    public void g_theStoneEndsTheJourney() throws Exception {
        enter(0, 2, 3);
        talk(2, 3, 0);
        Emu.key(-5);
        // State 82 must come within 3 seconds with the menu screen and its help lines showing,
        // then state 21 within 20 seconds, the state StartTest waits for before the menu.
        assertTrue(Emu.waitFor("GameScreen", "state", 82, 3000));
        assertSame(Emu.get("MenuScreen", "instance"), Emu.get(Emu.canvas(), "currentScreen"));
        assertNotNull(Emu.get("MenuScreen", "helpLines"));
        assertTrue(Emu.waitFor("GameScreen", "state", 21, 20000));
    }
}
