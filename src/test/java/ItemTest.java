/*
 * Drives the game menu, bag, shops, forge and battle item use of one new game, and checks
 * GameScreen's state, message, gold and item stacks. The tests share one game and hero and run in
 * name order. Items given early (herbs, the sword, gems) are used by later tests, and each test
 * ends in leave() so the next one starts on the field in state 2. The last test starts a battle
 * and drives it through BattleTest's command helper.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The game menu, the bag, the shops, forging, and items in battle, played with the keys. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ItemTest {
    static Object game;
    static Object hero;

    @BeforeClass
    public static void start() throws Exception {
        game = Emu.toField();
        // The first party member; the tests lower its hp to see healing.
        hero = ((Vector) Emu.get(game, "partyMembers")).elementAt(0);
    }

    static int state() throws Exception {
        return Emu.num("GameScreen", "state");
    }

    static Object shop() throws Exception {
        // The bag and shop screens are read through the game's battleView field, where the tests
        // find categoryIndex, mode and importantItem.
        return Emu.get(game, "battleView");
    }

    static void give(int id, int n) throws Exception {
        // createItem takes an item id and a count, and addItem puts the result in its bag.
        Emu.call(game, "addItem", Emu.call(game, "createItem", id, n));
    }

    static Object stack(int group) throws Exception {
        // Returns the first stack of bag group. A stack's level field holds its count: three herbs
        // become 2 after one is used.
        return ((Vector[]) Emu.get("GameScreen", "itemBags"))[group].elementAt(0);
    }

    static long gold() throws Exception {
        return (Long) Emu.get("GameScreen", "gold");
    }

    /** Opens the bag on tab cat with its first item chosen. */
    static void bagAt(int cat) throws Exception {
        Emu.call(game, "openItemMenu");
        Emu.set(shop(), "categoryIndex", cat);
        // Key -2 moves the cursor onto the tab's first item.
        Emu.key(-2);
    }

    /** Runs a shop event as a script would. */
    static void event(int code) throws Exception {
        // GameEvent is built reflectively from its int code. Test c shows that code 28 opens the
        // buying shop (state 85) and code 27 heals the party.
        Emu.call(game, "runEvent", Emu.cls("GameEvent").getDeclaredConstructor(int.class).newInstance(code));
    }

    /** Closes the message on screen and the item screen, back to the field. */
    static void leave() throws Exception {
        // Makes up to six presses, 100 ms apart: fire while a message is shown (state 7),
        // otherwise -7. The assertion fails the test if the field is not reached by then.
        for (int i = 0; i < 6 && state() != 2; i++) {
            Emu.key(state() == 7 ? -5 : -7);
            Thread.sleep(100);
        }
        assertEquals(2, state());
    }

    @Test
    public void a_theGameMenuReachesBagShopSaveMusicAndHelp() throws Exception {
        // Key -6 opens the game menu (state 124). For each of the five entries in turn, fire
        // enters it, -7 goes back, waitFor lets the menu return, and -2 moves down to the next
        // entry.
        Emu.key(-6);
        assertEquals(124, state());
        int[] screens = { 85, 84, 123, 80, 78 };
        for (int i = 0; i < screens.length; i++) {
            Emu.key(-5);
            assertEquals(screens[i], state());
            Emu.key(-7);
            assertTrue(Emu.waitFor("GameScreen", "state", 124, 2000));
            Emu.key(-2);
        }
        Emu.key(-7);
        assertEquals(2, state());
    }

    @Test
    public void b_aHerbHealsAndIsUsedUpButBattleItemsAreRefused() throws Exception {
        give(0, 3);
        give(11, 1);
        // Gives three herbs (id 0) and one item 11, and lowers hp to 10. The key path reaches
        // state 87, where fire uses a herb, so hp rises and the stack drops from 3 to 2.
        Emu.set(hero, "hp", 10);
        Emu.key(-6);
        Emu.key(-5);
        Emu.key(-2);
        Emu.key(-5);
        Emu.key(-5);
        assertEquals(87, state());
        Emu.key(-5);
        assertTrue(Emu.num(hero, "hp") > 10);
        assertEquals(2, Emu.num(stack(0), "level"));
        leave();
        bagAt(0);
        // Key -4 picks item 11, which is refused outside battle.
        Emu.key(-4);
        Emu.key(-5);
        Emu.key(-5);
        assertEquals("只能在战斗中使用", Emu.get("GameScreen", "message"));
        leave();
    }

    @Test
    public void c_shopsBuyForSilverSellHealAndRefuseWhenShort() throws Exception {
        // Buying the second line of shop 28 costs 10. The heal event then costs 200 more, so gold
        // ends 210 below the start with hp back at maxHp. With only 5 gold the purchase is refused
        // and gold stays 5.
        long before = gold();
        event(28);
        assertEquals(85, state());
        Emu.key(-2);
        Emu.key(-5);
        Emu.key(-5);
        assertEquals("购买成功！已经放入行囊", Emu.get("GameScreen", "message"));
        assertEquals(before - 10, gold());
        leave();
        Emu.set(hero, "hp", 10);
        event(27);
        Emu.key(-1);
        Emu.key(-1);
        Emu.key(-5);
        Emu.key(-5);
        assertEquals("队伍已经恢复到最佳状态", Emu.get("GameScreen", "message"));
        assertEquals(before - 210, gold());
        assertEquals(Emu.num(hero, "maxHp"), Emu.num(hero, "hp"));
        leave();
        Emu.set("GameScreen", "gold", 5L);
        event(28);
        Emu.key(-2);
        Emu.key(-5);
        Emu.key(-5);
        assertEquals("金钱不足", Emu.get("GameScreen", "message"));
        assertEquals(5L, gold());
        leave();
    }

    @Test
    public void d_gemsForgeIntoAWeaponUpToItsCap() throws Exception {
        // Gives sword 100 and three gems (id 300). Each round opens tab 3 and presses fire five
        // times. The third round hits the cap message, whose first 13 characters are compared, so
        // two forgings stick and the name gains +2.
        give(100, 1);
        give(300, 3);
        Object sword = stack(1);
        for (int i = 0; i < 3; i++) {
            bagAt(3);
            for (int k = 0; k < 5; k++) {
                Emu.key(-5);
            }
            if (i == 2) {
                assertEquals("此装备已经达到锻造次数上限", ((String) Emu.get("GameScreen", "message")).substring(0, 13));
            }
            leave();
        }
        assertEquals(2, ((Vector) Emu.get(sword, "bonuses")).size());
        assertEquals("铁剑+2", Emu.call("Equipment", "getDisplayName", sword, 100, game));
    }

    @Test
    public void da_backFromTheForgeMenuTheWeaponListStaysAndTheWeaponIsChosenAgain() throws Exception {
        bagAt(3);
        for (int k = 0; k < 3; k++) {
            Emu.key(-5);
        }
        // Backing out of the forge menu and pressing fire again leaves the screen in mode 9 with
        // the sword stack chosen.
        Emu.key(-7);
        Emu.key(-5);
        assertEquals(9, Emu.num(shop(), "mode"));
        assertSame(stack(1), Emu.get(shop(), "importantItem"));
        leave();
    }

    @Test
    public void db_aQuestStackSellsNoMoreThanItHolds() throws Exception {
        // 250 quest items are given, and the sell prompt caps the amount at 250.
        give(400, 250);
        Object quest = stack(4);
        long before = gold();
        bagAt(4);
        Emu.key(-5);
        Emu.key(-5);
        assertEquals(11, Emu.num(shop(), "mode"));
        assertEquals("最多可出售250个", Emu.get("GameScreen", "message"));
        // past the message, tens up six times, hundreds up twice, then sell and confirm
        Emu.key(-5);
        Emu.key(-3);
        // The keys ask for 260, more than the stack holds. The count must not go below zero, and
        // gold rises 10 per item actually sold: selling all 250 would add 2500.
        for (int k = 0; k < 6; k++) {
            Emu.key(-1);
        }
        Emu.key(-3);
        Emu.key(-1);
        Emu.key(-1);
        Emu.key(-5);
        Emu.key(-5);
        int left = Emu.num(quest, "level");
        assertTrue("left " + left, left >= 0);
        assertEquals(before + 10 * (250 - left), gold());
        leave();
    }

    @Test
    public void e_inBattleTheBagUsesItemsAndTheShopCostsHalfAgainAsMuch() throws Exception {
        Vector foes = new Vector();
        // One foe of type 3 is made and a battle started, and BattleTest is pointed at this game
        // to reach its command step.
        foes.addElement(Emu.call(game, "createBattleUnit", 3, 1, null, -1));
        Emu.call(game, "startBattle", foes, null);
        BattleTest.game = game;
        BattleTest.command();
        Emu.call(game, "enterShop");
        // In battle, item 0 costs 15 instead of the 10 paid on the field, which is half again as
        // much.
        assertEquals(15, Emu.call("Equipment", "getPrice", 0, game));
        Emu.key(-7);
        Emu.set(hero, "hp", 10);
        int herbs = Emu.num(stack(0), "level");
        Emu.call(game, "openItemMenu");
        Emu.key(-2);
        Emu.key(-5);
        Emu.key(-5);
        // The herb is used in battle through state 88, and its stack loses one.
        assertEquals(88, state());
        Emu.key(-5);
        assertEquals(herbs - 1, Emu.num(stack(0), "level"));
    }
}
