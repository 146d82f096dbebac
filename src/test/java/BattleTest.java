/*
 * Drives a running game through the Emu reflection helpers to check battles, keeping the game and
 * its first party member in statics that every test shares. Tests run in name order, so f runs
 * last, and each one leaves the game in a state the next depends on: d plays out the battle that c
 * leaves open. The helpers build units, start battles from a Vector of foes, poll phaseStep and
 * the GameScreen state with short sleeps, and press keys until the battle field becomes null.
 */
import static org.junit.Assert.*;

import java.util.Random;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Battles as the field starts them, played with the battle keys, and how they end. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
    static Object game;
    static Object hero;

    @BeforeClass
    public static void start() throws Exception {
        game = Emu.toField();
        // FieldTest's step and place helpers act on FieldTest.game, so they must point at this
        // same instance.
        FieldTest.game = game;
        hero = ((Vector) Emu.get(game, "partyMembers")).elementAt(0);
    }

    static Object unit(int type, int level) throws Exception {
        return Emu.call(game, "createBattleUnit", type, level, null, -1);
    }

    static void fight(Object... foes) throws Exception {
        Vector v = new Vector();
        for (Object f : foes) {
            v.addElement(f);
        }
        // startBattle takes a Vector, so the varargs foes are copied into one in order.
        Emu.call(game, "startBattle", v, null);
    }

    /** Waits for the command phase, then picks the first party member. */
    static void command() throws Exception {
        // Polls at most 100 times, 50 ms apart (about 5 s). A timeout falls through silently, so a
        // later assertion is what fails.
        for (int i = 0; i < 100 && (Emu.num(game, "phaseStep") != 1 || Emu.num("GameScreen", "state") != 16); i++) {
            Thread.sleep(50);
        }
        Emu.set(game, "actionIndex", 0);
        Emu.key(-5);
    }

    /** Attacks with fire until the battle is over. */
    static void attackUntilOver() throws Exception {
        // With every filled slot at 1 hp, a single landed hit finishes each foe, so the 300
        // presses, 60 ms apart, are enough to end the battle.
        for (Object foe : (Object[]) Emu.get(game, "enemySlots")) {
            if (foe != null) {
                Emu.set(foe, "hp", 1);
            }
        }
        for (int i = 0; i < 300 && Emu.get(game, "battle") != null; i++) {
            Emu.key(-5);
            Thread.sleep(60);
        }
        assertNull(Emu.get(game, "battle"));
        // After the battle the screen must reach state 7 within 2000 ms; the last key press then
        // dismisses it.
        assertTrue(Emu.waitFor("GameScreen", "state", 7, 2000));
        Emu.key(-5);
    }

    @Test
    public void a_anEncounterComesFromTheMapTable() throws Exception {
        Emu.call(game, "enterLevel", 1, 7 * 16, 9 * 16, 1);
        // stepsToFight set to 1 makes the single step below trigger a fight from the stage's own
        // table. Each foe must then be type 3 or 4 at level 2 or lower.
        Emu.set(game, "stepsToFight", 1);
        FieldTest.step(-4);
        assertEquals(16, Emu.num("GameScreen", "state"));
        for (Object foe : (Object[]) Emu.get(game, "enemySlots")) {
            if (foe != null) {
                int type = Emu.num(foe, "type");
                assertTrue(type == 3 || type == 4);
                assertTrue(Emu.num(foe, "level") <= 2);
            }
        }
        attackUntilOver();
    }

    @Test
    public void b_aWonBattleGivesExperienceGoldAndDrops() throws Exception {
        Object bandit = unit(3, 1);
        // Template 3 is given a single loot entry for item 401, so that countItem can show the
        // drop as exactly one more. Zeroing exp first makes the gain equal the total, 10.
        Emu.set(((Object[]) Emu.get("BattleUnit", "templates"))[3], "loot", new int[][] { { 401, 100 } });
        Emu.set(hero, "exp", 0);
        long gold = (Long) Emu.get("GameScreen", "gold");
        int letters = (Integer) Emu.call(game, "countItem", 401);
        fight(bandit);
        attackUntilOver();
        assertEquals(10, Emu.num(hero, "exp"));
        assertEquals(gold + 10, Emu.get("GameScreen", "gold"));
        assertEquals(letters + 1, Emu.call(game, "countItem", 401));
        assertEquals(2, Emu.num("GameScreen", "state"));
    }

    @Test
    public void c_aSkillCostsMagicAndIsRefusedWhenShort() throws Exception {
        Emu.call("BattleUnit", "addSkill", hero, 0, 1);
        fight(unit(4, 5));
        command();
        // With mp 3 the skill is refused and a message is shown. With mp 20 it goes through, and
        // the drop to 15 shows a cost of 5.
        Emu.set(hero, "mp", 3);
        Emu.set(game, "actionCursor", 1);
        Emu.key(-5);
        assertEquals(19, Emu.num("GameScreen", "state"));
        Emu.key(-5);
        Emu.key(-5);
        assertEquals("内力不足", Emu.get("GameScreen", "message"));
        Emu.key(-5);
        Emu.set(hero, "mp", 20);
        command();
        Emu.set(game, "actionCursor", 1);
        Emu.key(-5);
        Emu.key(-5);
        Emu.key(-5);
        assertEquals(15, Emu.num(hero, "mp"));
    }

    @Test
    public void d_aLostBattleCostsSilverAndTheFallenGetUp() throws Exception {
        // No new fight starts here; this waits for the command phase of c's battle. The hero's
        // attack is reset to 0 before every press, and hp 1 with defense 0 makes the loss certain.
        for (int i = 0; i < 100 && Emu.num(game, "phaseStep") != 1; i++) {
            Thread.sleep(50);
        }
        Emu.set(hero, "hp", 1);
        Emu.set(hero, "defense", 0);
        long gold = (Long) Emu.get("GameScreen", "gold");
        for (int i = 0; i < 300 && Emu.get(game, "battle") != null; i++) {
            Emu.set(hero, "attack", 0);
            Emu.key(-5);
            Thread.sleep(60);
        }
        assertNull(Emu.get(game, "battle"));
        assertTrue(Emu.waitFor("GameScreen", "state", 7, 2000));
        // The loss is gold / 5 with integer division: from 1000 gold the message shows 200 and 800
        // remains, and below 5 gold nothing is lost. The fallen hero comes back alive with 1 hp.
        assertEquals("战斗失败，损失银两" + gold / 5, Emu.get("GameScreen", "message"));
        Emu.key(-5);
        assertEquals(gold - gold / 5, Emu.get("GameScreen", "gold"));
        assertEquals(1, Emu.num(hero, "hp"));
        assertEquals(Boolean.TRUE, Emu.get(hero, "alive"));
    }

    @Test
    public void f_aScriptedFightNamesItsFoesAndEndsOnTheGameOverPage() throws Exception {
        Emu.call(game, "enterLevel", 1, 12 * 16, 14 * 16, 2);
        // stepsToFight 99 keeps a random encounter from starting. The two presses at tile (12, 14)
        // facing 2 start the scripted fight, whose message ends each foe name with a space.
        Emu.set(game, "stepsToFight", 99);
        FieldTest.place(12, 14, 2);
        Emu.key(-5);
        Emu.key(-5);
        assertEquals("遭遇：狼妖 山贼 ", Emu.get("GameScreen", "message"));
        assertEquals(Boolean.TRUE, Emu.get(game, "confirmed"));
        Emu.key(-5);
        Emu.set(hero, "hp", 1);
        for (int i = 0; i < 300 && Emu.get(game, "battle") != null; i++) {
            Emu.set(hero, "attack", 0);
            Emu.key(-5);
            Thread.sleep(60);
        }
        // Up to 40 presses go through the end of battle until a talk appears. Further presses
        // reach state 40, and key -6 from there leads to state 21 with the menu images loaded.
        for (int i = 0; i < 40 && Emu.get(game, "talk") == null; i++) {
            Emu.key(-5);
        }
        assertEquals("哈哈，不自量力。", Emu.get(Emu.get(game, "talk"), "name"));
        for (int i = 0; i < 20 && Emu.num("GameScreen", "state") != 40; i++) {
            Emu.key(-5);
        }
        assertEquals(40, Emu.num("GameScreen", "state"));
        Emu.key(-6);
        assertEquals(21, Emu.num("GameScreen", "state"));
        assertNotNull(Emu.get(Emu.get("MenuScreen", "instance"), "menuImages"));
    }

    @Test
    public void e_aFallenEnemyIsReplacedFromThePoolAndAStunnedUnitIsSkipped() throws Exception {
        // Only three foes take slots, so the fourth waits in the pool. foes[0] at 1 hp dies to the
        // hero's hit on actor 0, and its slot is refilled from the pool, emptying it.
        Object[] foes = { unit(3, 1), unit(3, 1), unit(3, 1), unit(4, 1) };
        fight(foes);
        assertEquals(1, ((Vector) Emu.get(game, "enemyPool")).size());
        Emu.set(foes[0], "hp", 1);
        command();
        Emu.set(game, "actionCursor", 0);
        Emu.key(-5);
        Emu.set(game, "actorIndex", 0);
        Emu.key(-5);
        for (int i = 0; i < 100 && ((Object[]) Emu.get(game, "enemySlots"))[0] == foes[0]; i++) {
            Thread.sleep(50);
        }
        assertSame(foes[3], ((Object[]) Emu.get(game, "enemySlots"))[0]);
        assertEquals(0, ((Vector) Emu.get(game, "enemyPool")).size());
        // A buff with phase 3 and cellW 2 in the hero's list makes canAct return false. fleeBattle
        // then clears the battle for the next test.
        Object stun = Emu.cls("IconPainter").getDeclaredConstructor().newInstance();
        Emu.set(stun, "phase", 3);
        Emu.set(stun, "cellW", 2);
        ((Vector) Emu.get(hero, "buffs")).addElement(stun);
        assertEquals(Boolean.FALSE, Emu.call("BattleManager", "canAct", hero));
        Emu.call(game, "fleeBattle");
    }

    /** Lets the hero hit slot 0 once, then waits for the enemies' turn to end. */
    static void heroAttacksThenEnemiesAct() throws Exception {
        command();
        Emu.set(game, "actionCursor", 0);
        Emu.key(-5);
        Emu.set(game, "actorIndex", 0);
        Emu.key(-5);
        // The 500 ms pause lets phaseStep leave 1 first; without it the poll below would stop at
        // once, before the enemies have acted.
        Thread.sleep(500);
        for (int i = 0; i < 200 && Emu.get(game, "battle") != null && Emu.num(game, "phaseStep") != 1; i++) {
            Thread.sleep(50);
        }
    }

    @Test
    public void ea_aSacrificeSkillSkipsEmptySlotsAndEndsItsTurn() throws Exception {
        Object old = Emu.get("GameScreen", "random");
        // randomInt gives 0: the enemy's turn uses its first skill
        Emu.set("GameScreen", "random", new Random() {
            public int nextInt() {
                return 0;
            }
        });
        Object entry = Emu.call("ItemPanel", "findItem", 4);
        Emu.set(entry, "effectType", (byte) 9);
        Object caster = unit(3, 1);
        Emu.call("BattleUnit", "addSkill", caster, 4, 1);
        fight(caster);
        // Energy starts at 0, so the 5 asserted below comes only from this turn's end.
        Emu.set(caster, "energy", 0);
        heroAttacksThenEnemiesAct();
        Emu.set(entry, "effectType", (byte) 6);
        Emu.set("GameScreen", "random", old);
        assertEquals(0, Emu.num(caster, "hp"));
        // the turn ends as a skill's does: its target, the caster, gains rage
        assertEquals(5, Emu.num(caster, "energy"));
        for (int i = 0; i < 100 && Emu.get(game, "battle") != null; i++) {
            Emu.key(-5);
        }
        assertNull(Emu.get(game, "battle"));
        assertTrue(Emu.waitFor("GameScreen", "state", 7, 2000));
        Emu.key(-5);
    }

    @Test
    public void eb_anExpiringBuffLetsTheNextOneTick() throws Exception {
        // Full hp keeps the hero alive through the enemies' turn, so the buffs get a full round.
        Emu.set(hero, "hp", Emu.num(hero, "maxHp"));
        fight(unit(3, 1));
        Object gone = Emu.cls("IconPainter").getDeclaredConstructor().newInstance();
        Object next = Emu.cls("IconPainter").getDeclaredConstructor().newInstance();
        // Both buffs have phase 1. After one round the first is gone, and the second still ticks
        // once, from cellW 5 to 4, rather than being skipped when the list shrinks.
        Emu.set(gone, "phase", 1);
        Emu.set(next, "phase", 1);
        Emu.set(next, "cellW", 5);
        Vector buffs = (Vector) Emu.get(hero, "buffs");
        buffs.addElement(gone);
        buffs.addElement(next);
        heroAttacksThenEnemiesAct();
        assertFalse(buffs.contains(gone));
        assertEquals(4, Emu.num(next, "cellW"));
        Emu.call(game, "fleeBattle");
    }
}
