/*
 * Boots the game and follows start-up to the main menu. The logo screen's state 1 and the canvas
 * scroll position show that loading has finished, and the data tables must have their shipped
 * sizes. Key -6 answers the sound question. The run ends when GameScreen reaches state 21 with the
 * menu screen current.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

public class StartTest {
    /** Start: loading with its progress while the data loads, the title, sound on, the intro, the menu. */
    @Test
    public void startsThroughLoadingAndTitleToTheMainMenu() throws Exception {
        Emu.boot();
        Object logo = Emu.get("LogoScreen", "instance");
        assertTrue(Emu.waitFor(logo, "state", 1, 20000));
        // The scroll position must reach at least 320 - 62 = 258.
        assertTrue(Emu.num(Emu.canvas(), "scrollPos") >= 320 - 62);
        // every text data file was read
        assertEquals(5, ((Object[]) Emu.get("BattleUnit", "templates")).length);
        assertEquals(5, ((Object[]) Emu.get("Equipment", "groups")).length);
        assertEquals(17, ((Object[]) Emu.get("GameScreen", "chapters")).length);
        assertEquals(2, ((Object[]) Emu.get("WorldMapScreen", "locations")).length);
        assertEquals("http://localhost/2", ((String[]) Emu.get("MenuScreen", "links"))[2]);
        assertEquals("rpgdemo", Emu.get("GameCanvas", "gameName"));
        Emu.key(-6);
        // Music 40 starts at once, which shows that sound was switched on.
        assertEquals(40, Emu.num("GameScreen", "musicId"));
        assertTrue(Emu.waitFor(logo, "state", 2, 2000));
        assertTrue(Emu.waitFor("GameScreen", "state", 21, 30000));
        assertSame(Emu.get("MenuScreen", "instance"), Emu.get(Emu.canvas(), "currentScreen"));
    }
}
