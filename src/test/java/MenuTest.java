/*
 * Drives the main menu with key presses, checking the menu's selectedIndex and the GameScreen
 * state each entry leads to. Tests run in name order on one menu instance, and each goes back to
 * the menu (state 21) before the next. The last test starts a new game and ends on the game
 * screen.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The main menu, played with the keys from one started game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    static Object menu;

    @BeforeClass
    public static void start() throws Exception {
        Emu.toMenu();
        menu = Emu.get("MenuScreen", "instance");
    }

    static void choose(int item) throws Exception {
        // Resets the selection to the top, then presses -2 once per line. It depends on -2 moving
        // down one entry.
        Emu.set(menu, "selectedIndex", 0);
        for (int i = 0; i < item; i++) {
            Emu.key(-2);
        }
        Emu.key(-5);
    }

    @Test
    public void a_upAndDownMoveAndWrap() throws Exception {
        // There are seven entries. Key -1 from 0 wraps to 6, key -2 from 6 wraps to 0, and key 56
        // also moves down.
        assertEquals(7, Emu.num(menu, "itemCount"));
        Emu.key(-1);
        assertEquals(6, Emu.num(menu, "selectedIndex"));
        Emu.key(-2);
        assertEquals(0, Emu.num(menu, "selectedIndex"));
        Emu.key(56);
        assertEquals(1, Emu.num(menu, "selectedIndex"));
    }

    @Test
    public void b_continueOnAnEmptySlotAsksAndBackReturns() throws Exception {
        // Entry 1 opens the slot list (state 122). Fire on an empty slot asks whether to start a
        // new game (state 8), and each -7 backs out one level, to 122 and then 21.
        choose(1);
        assertEquals(122, Emu.num("GameScreen", "state"));
        Emu.key(-5);
        assertEquals(8, Emu.num("GameScreen", "state"));
        assertEquals("没有记录，是否开始新游戏？", Emu.get("GameScreen", "message"));
        Emu.key(-7);
        assertEquals(122, Emu.num("GameScreen", "state"));
        Emu.key(-7);
        assertEquals(21, Emu.num("GameScreen", "state"));
    }

    @Test
    public void c_settingsChangeTheVolumeInStepsOf20() throws Exception {
        choose(3);
        assertEquals(80, Emu.num("GameScreen", "state"));
        // Four presses of -4 reach 100, and six of -3 stop at 0 rather than going negative. One -4
        // from 0 gives 20, and -7 keeps that value on the way out.
        Emu.key(-4);
        Emu.key(-4);
        Emu.key(-4);
        Emu.key(-4);
        assertEquals(100, Emu.num("GameScreen", "musicId"));
        for (int i = 0; i < 6; i++) {
            Emu.key(-3);
        }
        assertEquals(0, Emu.num("GameScreen", "musicId"));
        Emu.key(-4);
        Emu.key(-7);
        assertEquals(20, Emu.num("GameScreen", "musicId"));
        assertEquals(21, Emu.num("GameScreen", "state"));
    }

    @Test
    public void d_helpAndAboutShowTheirTextsAndGoBack() throws Exception {
        choose(4);
        assertEquals(78, Emu.num("GameScreen", "state"));
        assertTrue(((String) Emu.get("GameScreen", "message")).contains("游戏帮助"));
        Emu.key(-7);
        assertEquals(21, Emu.num("GameScreen", "state"));
        choose(5);
        assertEquals(79, Emu.num("GameScreen", "state"));
        assertTrue(((String) Emu.get("GameScreen", "message")).contains("版本 1.0"));
        // The help screen is left with -7, and the about screen with -6.
        Emu.key(-6);
        assertEquals(21, Emu.num("GameScreen", "state"));
    }

    @Test
    public void e_exitPageShowsLinkOneAndGoesBack() throws Exception {
        choose(6);
        // Entry 6 opens the exit page (state 93), where the menu's url field holds the first link,
        // and -6 returns.
        assertEquals(93, Emu.num("GameScreen", "state"));
        assertEquals("http://localhost/1", Emu.get(menu, "url"));
        Emu.key(-6);
        assertEquals(21, Emu.num("GameScreen", "state"));
    }

    @Test
    public void f_hidingPausesAndAKeyResumes() throws Exception {
        // hideNotify sets the canvas's paused flag. Any key clears it, and the menu stays on state
        // 21.
        Emu.call(Emu.canvas(), "hideNotify");
        assertEquals(Boolean.TRUE, Emu.get("GameCanvas", "paused"));
        Emu.key(-2);
        assertEquals(Boolean.FALSE, Emu.get("GameCanvas", "paused"));
        assertEquals(21, Emu.num("GameScreen", "state"));
    }

    @Test
    public void g_newGameHandsOverToTheGameScreen() throws Exception {
        // Entry 1, then fire on the slot and fire on the new-game question. After 300 ms the
        // canvas's current screen must be the GameScreen instance.
        choose(1);
        Emu.key(-5);
        Emu.key(-5);
        Thread.sleep(300);
        assertSame(Emu.get("GameScreen", "instance"), Emu.get(Emu.canvas(), "currentScreen"));
    }
}
