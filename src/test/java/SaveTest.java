/*
 * Saves a game from the field and loads it back from the main menu, comparing a one-line snapshot
 * of everything that should persist. Test b changes the position, gold, flags, party, skills,
 * items, tasks and history, takes the snapshot, and saves to slot 1. Test c returns to the menu,
 * blanks slot 1's name and the gold held in memory, and continues from that slot. The tests depend
 * on running in name order. start shares the game with FieldTest so FieldTest.place acts on it.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Saving a game from the field and continuing it from the main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {
    static Object game;
    static String before;

    @BeforeClass
    public static void start() throws Exception {
        game = Emu.toField();
        FieldTest.game = game;
    }

    /** What a saved game must keep, as one string. */
    static String snapshot(Object g) throws Exception {
        // For test b's game the line starts "0 160,128 facing 1 gold 4321", followed by opened
        // boxes, history, the fly and unlock flags, each task, and each unit with its level, hp
        // and first skill entry. Items end the line as group x count.
        StringBuffer s = new StringBuffer();
        Object p = Emu.get(g, "player2");
        s.append(Emu.num(g, "currentMap")).append(' ').append(Emu.num(p, "startX")).append(',').append(Emu.num(p, "startY"))
                .append(" facing ").append(Emu.num(p, "state")).append(" gold ").append(Emu.get("GameScreen", "gold"))
                .append(" boxes ").append(Emu.get(g, "openedBoxes")).append(" log ").append(Emu.get(g, "historyLog"))
                .append(" fly ").append(Emu.get("GameScreen", "canFly")).append(" open ").append(((boolean[]) Emu.get("GameScreen", "unlockFlags"))[1]);
        for (Object t : (Vector) Emu.get(g, "taskList")) {
            s.append(" task ").append(Emu.num(t, "itemNum")).append(Emu.get(t, "isClaimed"));
        }
        for (Object u : (Vector) Emu.get(g, "partyMembers")) {
            s.append(" unit ").append(Emu.num(u, "type")).append(" lv ").append(Emu.num(u, "level")).append(" hp ").append(Emu.num(u, "hp"))
                    .append(" skill ").append(((int[][]) Emu.get(u, "skills"))[0][0]);
        }
        Vector[] bags = (Vector[]) Emu.get("GameScreen", "itemBags");
        for (int i = 0; i < bags.length; i++) {
            for (Object e : bags[i]) {
                s.append(" item ").append(Emu.num(e, "group")).append('x').append(Emu.num(e, "level"));
            }
        }
        return s.toString();
    }

    @Test
    public void a_savingIsRefusedWhileDropsArePending() throws Exception {
        // Any non-null drops vector makes saving refuse with a message, and slot 0's name is left
        // as it was. The vector is then cleared and the message dismissed, so test b starts on the
        // field.
        Vector pending = new Vector();
        pending.addElement("drop");
        Emu.set("GameScreen", "drops", pending);
        Emu.call(game, "openSave");
        Emu.key(-5);
        assertEquals("现在不能存档", Emu.get("GameScreen", "message"));
        assertEquals("", ((String[]) Emu.get("GameScreen", "archiveNames"))[0]);
        Emu.set("GameScreen", "drops", null);
        Emu.key(-5);
    }

    @Test
    public void b_aSavedSlotIsNamedAfterTheMapAndTime() throws Exception {
        assertEquals(2, Emu.num("GameScreen", "state"));
        Object hero = ((Vector) Emu.get(game, "partyMembers")).elementAt(0);
        Emu.call("BattleUnit", "setLevel", hero, 5, false);
        Emu.call("BattleUnit", "addSkill", hero, 3, 2);
        Emu.set(hero, "hp", 17);
        Emu.call(game, "addItem", Emu.call(game, "createItem", 0, 3));
        Emu.call(game, "addItem", Emu.call(game, "createItem", 100));
        // Adds a second party member of type 1 and a task built reflectively from ItemRegistry's
        // first constructor.
        Emu.call(game, "join", Emu.call(game, "createBattleUnit", 1, 3, null, -1));
        ((Vector) Emu.get(game, "taskList")).addElement(Class.forName("ItemRegistry", true, Emu.loader)
                .getConstructors()[0].newInstance(game, 1));
        Emu.set("GameScreen", "gold", 4321L);
        Emu.set("GameScreen", "canFly", true);
        ((boolean[]) Emu.get("GameScreen", "unlockFlags"))[1] = true;
        ((Vector) Emu.get(game, "historyLog")).addElement("70*7");
        Emu.set(game, "openedBoxes", "*1&");
        // Waits until cursorX2 reaches 160 (column 10 × 16), so the snapshot is taken after the
        // game has caught up with the placement.
        FieldTest.place(10, 8, 1);
        assertTrue(Emu.waitFor(game, "cursorX2", 160, 2000));
        before = snapshot(game);
        Emu.call(game, "openSave");
        // Key -2 picks slot 1. After saving, its name begins with the map name and then the time
        // text.
        Emu.key(-2);
        Emu.key(-5);
        assertEquals("存档完毕", Emu.get("GameScreen", "message"));
        assertTrue(((String[]) Emu.get("GameScreen", "archiveNames"))[1].startsWith("#小村/&  20"));
        Emu.key(-5);
    }

    @Test
    public void c_continueFromTheMenuLoadsTheSameGame() throws Exception {
        Object canvas = Emu.canvas();
        // Setting these canvas fields sends the app back to the main menu. The wait allows up to
        // 10 s for state 21.
        Emu.set(canvas, "subScreenId", 21);
        Emu.set(canvas, "pendingScreenId", (byte) 1);
        assertTrue(Emu.waitFor("GameScreen", "state", 21, 10000));
        ((String[]) Emu.get("GameScreen", "archiveNames"))[1] = "";
        Emu.set("GameScreen", "gold", 0L);
        MenuTest.menu = Emu.get("MenuScreen", "instance");
        MenuTest.choose(1);
        assertTrue(((String[]) Emu.get("GameScreen", "archiveNames"))[1].startsWith("#小村"));
        Emu.key(-2);
        Emu.key(-5);
        assertTrue(Emu.waitFor("GameScreen", "state", 2, 10000));
        Object loaded = Emu.get("GameScreen", "instance");
        // Continuing builds a new GameScreen instance, so the snapshots compare two different
        // objects.
        assertNotSame(game, loaded);
        assertEquals(before, snapshot(loaded));
    }

    @Test
    public void d_aSlotWhoseStoresAreMissingIsSavedToo() throws Exception {
        String name = (String) Emu.get("GameCanvas", "gameName");
        // Both record stores are named from gameName. Deleting them shows that saving to slot 0
        // creates each again holding exactly one record.
        RecordStore.deleteRecordStore(name + "Game0");
        RecordStore.deleteRecordStore(name + "save");
        Emu.call(Emu.get("GameScreen", "instance"), "openSave");
        Emu.key(-1);
        Emu.key(-5);
        assertEquals(0, Emu.num("GameScreen", "archiveSlot"));
        Emu.key(-5);
        for (String store : new String[] { "Game0", "save" }) {
            RecordStore rs = RecordStore.openRecordStore(name + store, false);
            assertEquals(store, 1, rs.getNumRecords());
            rs.closeRecordStore();
        }
    }
}
