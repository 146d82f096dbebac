import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Purchases: unpaid (the billing stand-in as it ships) nothing is granted; paid (set by this test)
 * each success handler grants its row and saves it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BillingTest {
    /**
     * Shared by every test; FieldTest gets the same object so that its place helper acts on this
     * game.
     */
    static Object game;

    @BeforeClass
    public static void start() throws Exception {
        // Emu.toField boots the emulator, starts a new game and pages through the opening scene
        // before it returns.
        game = Emu.toField();
        FieldTest.game = game;
    }

    static int state() throws Exception {
        return Emu.num("GameScreen", "state");
    }

    static String message() throws Exception {
        return (String) Emu.get("GameScreen", "message");
    }

    /** Opens the paid shop from the game menu and waits for its rows. */
    static void openShop() throws Exception {
        // Three presses from the field; the asserts expect state 84 and then a menu depth of 5
        // within 2 s, so the test fails rather than going on with a closed shop.
        Emu.key(-6);
        Emu.key(-2);
        Emu.key(-5);
        assertEquals(84, state());
        assertTrue(Emu.waitFor("GameScreen", "menuDepth", 5, 2000));
    }

    /** Chooses row n of the open paid shop and confirms the price. */
    static void buy(int n) throws Exception {
        // The cursor is set directly, so n must be a valid index into Shop.menuLabels.
        Emu.set("Shop", "cursorIndex", n);
        // The first press asks for the price, shown as state 8 with a message naming row n's
        // label; the second press confirms it and leaves the result message for the caller to
        // check and dismiss.
        Emu.key(-5);
        assertEquals(8, state());
        assertTrue(message().startsWith("购买" + ((String[]) Emu.get("Shop", "menuLabels"))[n] + "需要2元"));
        Emu.key(-5);
    }

    static void closeShop() throws Exception {
        // At most eight presses, 200 ms apart: -5 while state 7 holds a message and -7 otherwise,
        // until state 2; the assert fails if eight presses were not enough.
        for (int i = 0; i < 8 && state() != 2; i++) {
            Emu.key(state() == 7 ? -5 : -7);
            Thread.sleep(200);
        }
        assertEquals(2, state());
    }

    @Test
    public void a_unpaidShopRowsFailAndGrantNothing() throws Exception {
        openShop();
        // One press of -1 must leave the cursor on row 5, the last of the six rows bought below.
        Emu.key(-1);
        assertEquals(5, Emu.num("Shop", "cursorIndex"));
        long gold = (Long) Emu.get("GameScreen", "gold");
        // Each unpaid row ends in its failure message, and one more press returns to the shop in
        // state 84, ready for the next buy.
        for (int n = 0; n < 6; n++) {
            buy(n);
            assertEquals("购买" + ((String[]) Emu.get("Shop", "menuLabels"))[n] + "失败", message());
            Emu.key(-5);
            assertEquals(84, state());
        }
        // These are the values that rows 0, 1, 4 and 5 change in e_ once paid; here they must keep
        // their starting values.
        assertEquals(gold, Emu.get("GameScreen", "gold"));
        assertEquals(1, Emu.num("GameScreen", "difficulty"));
        assertEquals(Boolean.FALSE, Emu.get("GameScreen", "canFly"));
        assertEquals(Boolean.FALSE, Emu.get("GameScreen", "busy"));
        closeShop();
    }

    @Test
    public void b_anUnpaidSmsPurchaseRunsItsNoBehaviour() throws Exception {
        // Same spot and presses as f_, which reach the same pay prompt; there it is accepted, here
        // it fails.
        FieldTest.place(17, 12, 0);
        Emu.key(-5);
        Emu.key(-5);
        assertEquals(8, state());
        assertEquals("开通完整版并获得仙丹（2元）", message());
        Emu.key(-5);
        assertEquals("购买开通完整版并获得仙丹失败", message());
        // After the failure the no branch runs its talk line and grants nothing: there is no item
        // 11 and the quest index stays 0.
        Emu.key(-5);
        assertEquals("下次再来吧。", Emu.get(Emu.get(game, "talk"), "name"));
        Emu.key(-5);
        assertEquals(0, Emu.call(game, "countItem", 11));
        assertEquals(0, Emu.num("Shop", "questIndex"));
    }

    @Test
    public void c_silverShortAtTheHealIsRefused() throws Exception {
        // Gold is set to 100 so that the choice made by the keys below costs more than the party
        // holds.
        Emu.set("GameScreen", "gold", 100L);
        ItemTest.game = game;
        ItemTest.event(27);
        Emu.key(-1);
        Emu.key(-1);
        Emu.key(-5);
        Emu.key(-5);
        assertEquals("金钱不足", message());
        // The refusal message and the unchanged gold show that nothing was bought.
        assertEquals(100L, Emu.get("GameScreen", "gold"));
        closeShop();
    }

    @Test
    public void d_inBattleTheKillAllIsRefusedAndAnUnpaidReviveEndsInDefeat() throws Exception {
        Object hero = ((Vector) Emu.get(game, "partyMembers")).elementAt(0);
        BattleTest.game = game;
        BattleTest.fight(BattleTest.unit(4, 9));
        BattleTest.command();
        // Action row 5 is refused with a message instead of running.
        Emu.set(game, "actionCursor", 5);
        Emu.key(-5);
        assertEquals("暂时无法使用", message());
        Emu.key(-5);
        Emu.set(game, "actionCursor", 0);
        // Even with free revive and revive enabled, an unpaid defeat must still end the battle as
        // a loss.
        Emu.set(Emu.canvas(), "freeRevive", true);
        Emu.set(game, "reviveEnabled", true);
        Emu.set(hero, "hp", 1);
        // With hp 1 and attack reset to 0 before each press, the hero deals no damage, so the loop
        // ends only when the battle object clears, within 300 presses.
        for (int i = 0; i < 300 && Emu.get(game, "battle") != null; i++) {
            Emu.set(hero, "attack", 0);
            Emu.key(-5);
            Thread.sleep(60);
        }
        assertTrue(Emu.waitFor("GameScreen", "state", 7, 3000));
        assertTrue(message().startsWith("战斗失败"));
        // Cleared so that the free revive does not carry into the later tests.
        Emu.set(Emu.canvas(), "freeRevive", false);
        Emu.key(-5);
    }

    @Test
    public void e_paidRowsGrantWhatTheySayAndAreKept() throws Exception {
        // Stays true until f_ clears it.
        Emu.set("Billing", "paid", true);
        Object hero = ((Vector) Emu.get(game, "partyMembers")).elementAt(0);
        // Level and gold are read before buying so that each grant can be checked as an exact
        // increment.
        int level = Emu.num(hero, "level");
        long gold = (Long) Emu.get("GameScreen", "gold");
        openShop();
        buy(0);
        assertEquals(2, Emu.num("GameScreen", "difficulty"));
        // Row 0 is kept as a record named by the game name plus a suffix, read back through
        // GfxUtil.readRecord; rows 4 and 5 are kept the same way in Emu's in-memory record store.
        assertEquals("2", Emu.call("GfxUtil", "readRecord", Emu.get("GameCanvas", "gameName") + "jyfb"));
        Emu.key(-5);
        buy(1);
        assertEquals(gold + 10000, Emu.get("GameScreen", "gold"));
        Emu.key(-5);
        buy(2);
        // Row 2 leaves 200 of item 400, and row 3 adds exactly 10 levels to the first party
        // member.
        assertEquals(200, Emu.call(game, "countItem", 400));
        Emu.key(-5);
        buy(3);
        assertEquals(level + 10, Emu.num(hero, "level"));
        Emu.key(-5);
        buy(4);
        assertEquals(Boolean.TRUE, Emu.get("GameScreen", "canFly"));
        assertEquals("开启", Emu.call("GfxUtil", "readRecord", Emu.get("GameCanvas", "gameName") + "jynt"));
        Emu.key(-5);
        buy(5);
        assertEquals(Boolean.TRUE, Emu.get("GameScreen", "busy"));
        assertEquals("1", Emu.call("GfxUtil", "readRecord", Emu.get("GameCanvas", "gameName") + "key"));
        closeShop();
        // After closing, slot 2 of GameScreen.archiveNames must start with the prefix checked
        // here.
        assertTrue(((String[]) Emu.get("GameScreen", "archiveNames"))[2].startsWith("自动存档"));
    }

    @Test
    public void f_aPaidSmsPurchaseActivatesAndRunsItsYesBehaviour() throws Exception {
        FieldTest.place(17, 12, 0);
        // Once paid, three presses pass straight through the prompt: the quest index moves to 1
        // and the jqid0 record reads "true".
        Emu.key(-5);
        Emu.key(-5);
        Emu.key(-5);
        assertEquals(1, Emu.num("Shop", "questIndex"));
        assertEquals("true", Emu.call("GfxUtil", "readRecord", Emu.get("GameCanvas", "gameName") + "jqid0"));
        // Up to five more presses let the running script finish, after which two of item 11 are
        // held.
        for (int i = 0; i < 5 && Emu.get(game, "runRow") != null; i++) {
            Emu.key(-5);
        }
        assertEquals(2, Emu.call(game, "countItem", 11));
        // Reset so that anything run later in this JVM starts unpaid again.
        Emu.set("Billing", "paid", false);
    }
}
