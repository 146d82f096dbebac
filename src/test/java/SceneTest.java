/*
 * Plays the new game's opening scene and then the shrine scene on map 1 event by event. It checks
 * the scene flags (movie, black, quake, night, weather), camera focus, NPC positions, talk lines,
 * key prompts and music. The tests run in name order, and each continues the scene from where the
 * previous one stopped. start reaches the field through the menu and shares the game with
 * FieldTest, so its actor, player and step helpers work here.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The staged scenes of the shipped maps: the village's opening and the mountain god's shrine,
 * event by event: pictures and text, camera, NPC motion, screen effects, sound and key prompts.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SceneTest {
    static Object game;
    static Object chief;

    @BeforeClass
    public static void start() throws Exception {
        Emu.toMenu();
        // Fire on the first menu entry starts a new game. The wait allows up to 20 s to reach the
        // field.
        Emu.key(-5);
        assertTrue(Emu.waitFor("GameScreen", "state", 2, 20000));
        game = Emu.get("GameScreen", "instance");
        FieldTest.game = game;
        chief = FieldTest.actor(2);
    }

    static String text(String field) throws Exception {
        Object talk = Emu.get(game, "talk");
        // "talk" reads the name field of the open talk; any other field is read from the game
        // itself.
        return field.equals("talk") ? (String) Emu.get(talk, "name") : (String) Emu.get(game, field);
    }

    @Test
    public void a_picturesAndTitlesWaitForAKey() throws Exception {
        // The opening begins as a movie with a title over a black screen. Fire shows the picture
        // and clears black.
        assertEquals(Boolean.TRUE, Emu.get(game, "movie"));
        assertEquals("第一章　小村", text("pictureText"));
        assertEquals(Boolean.TRUE, Emu.get(game, "black"));
        Emu.key(-5);
        assertNotNull(Emu.get(game, "picture"));
        assertEquals(Boolean.FALSE, Emu.get(game, "black"));
    }

    @Test
    public void b_theCameraPansAndAnNpcWalksUpToThePlayer() throws Exception {
        // While the camera pans, focusX is not -1. The loop polls for up to 5 s (100 × 50 ms)
        // until a talk opens. By then focusX is back to -1 and the chief stands at (9, 7), just
        // above the player at (9, 8), who faces 0.
        Emu.key(-5);
        assertTrue(Emu.num(game, "focusX") != -1);
        for (int i = 0; i < 100 && Emu.get(game, "talk") == null; i++) {
            Thread.sleep(50);
        }
        assertEquals(-1, Emu.num(game, "focusX"));
        assertEquals(9 * 16, Emu.num(chief, "startX"));
        assertEquals(7 * 16, Emu.num(chief, "startY"));
        assertEquals(0, Emu.num(FieldTest.player(), "state"));
        assertEquals("孩子，你终于醒了。", text("talk"));
        assertEquals(2, Emu.num(chief, "state"));
    }

    @Test
    public void c_theScreenShakesFlashesAndNightAndRainFall() throws Exception {
        // One fire starts the quake, and the next fire moves the scene on. The loop waits up to 2
        // s for the next talk, by which time the quake has ended and night and rain (weather 1)
        // are on.
        Emu.key(-5);
        assertEquals(Boolean.TRUE, Emu.get(game, "quake"));
        Emu.key(-5);
        for (int i = 0; i < 40 && Emu.get(game, "talk") == null; i++) {
            Thread.sleep(50);
        }
        assertEquals(Boolean.FALSE, Emu.get(game, "quake"));
        assertEquals(Boolean.TRUE, Emu.get(game, "night"));
        assertEquals(1, Emu.num(game, "weather"));
    }

    @Test
    public void d_aKeyPromptWaitsForItsKeyAndTheMusicChanges() throws Exception {
        Emu.key(-5);
        // The prompt waits for key 53, so fire leaves it waiting. Key 53 ends the scene: runRow
        // clears, night and weather reset, movie ends, the chief is back at (6, 4), and track 1
        // plays.
        assertEquals(53, Emu.num(game, "waitKey"));
        Emu.key(-5);
        assertEquals(53, Emu.num(game, "waitKey"));
        Emu.key(53);
        assertNull(Emu.get(game, "runRow"));
        assertEquals(Boolean.FALSE, Emu.get(game, "night"));
        assertEquals(0, Emu.num(game, "weather"));
        assertEquals(Boolean.FALSE, Emu.get(game, "movie"));
        assertEquals(6 * 16, Emu.num(chief, "startX"));
        assertEquals(4 * 16, Emu.num(chief, "startY"));
        assertEquals(1, Emu.num(Emu.get("GameScreen", "sound"), "currentTrack"));
    }

    @Test
    public void e_theShrineChangesTheGodsLooksAndLinesCanBeSkipped() throws Exception {
        // The player is placed on map 1 at (3, 9) facing 1, and stepping right starts the shrine
        // scene. That scene switches animDefs[4] to a head image.
        Emu.call(game, "enterLevel", 1, 3 * 16, 9 * 16, 1);
        FieldTest.step(-4);
        assertNotNull(Emu.get(game, "runRow"));
        for (int i = 0; i < 100 && Emu.get(game, "talk") == null; i++) {
            Thread.sleep(50);
        }
        assertEquals("山神", Emu.get(Emu.get(game, "talk"), "key"));
        assertEquals("/head/3.png", Emu.get(((Object[]) Emu.get("GameScreen", "animDefs"))[4], "text"));
        // The loop waits up to 3 s for this line. Key -7 then skips ahead to the later line spoken
        // over a black screen.
        for (int i = 0; i < 60 && !"多年来我一直守护着这片山林。".equals(text("talk")); i++) {
            Thread.sleep(50);
        }
        Emu.key(-7);
        assertEquals("黑暗中传来了声音……", text("talk"));
        assertEquals(Boolean.TRUE, Emu.get(game, "black"));
    }

    @Test
    public void f_theShrineEndsWithItsSwitchesSet() throws Exception {
        // Presses key 53 up to 200 times until the scene ends. Afterwards animDefs[4] has extra
        // set to 1, actor 4 is active, and the history holds the shrine's entry.
        for (int i = 0; i < 200 && Emu.get(game, "runRow") != null; i++) {
            Emu.key(53);
        }
        assertNull(Emu.get(game, "runRow"));
        assertEquals(Boolean.FALSE, Emu.get(game, "black"));
        assertEquals(1, ((Object[]) Emu.get("GameScreen", "tipLines")).length - 2);
        assertEquals(1, Emu.num(((Object[]) Emu.get("GameScreen", "animDefs"))[4], "extra"));
        assertEquals(Boolean.TRUE, Emu.get(FieldTest.actor(4), "active"));
        assertTrue(((java.util.Vector) Emu.get(game, "historyLog")).contains("11*1&60"));
    }

    @Test
    public void g_aFramesSizeCoversItsMirroredAndTurnedParts() throws Exception {
        // A figure's 16x24 frame at (0, -8) with a mirrored copy at (10, -8) and a copy turned a
        // quarter (ROT90) at (0, 16): paint covers x -24..16 and y -8..32.
        Object anim = Emu.cls("Animation").getConstructor(String.class).newInstance("/man/npc0.ani");
        short[][][] parts = (short[][][]) Emu.get(anim, "frameParts");
        // Keeps the first part and adds the two copies described above. computeSizes is rerun so
        // that getSize reflects the changed parts.
        parts[0] = new short[][] { parts[0][0], { 0, 10, -8, 4 }, { 0, 0, 16, 1 } };
        Emu.call("Animation", "computeSizes", anim);
        // The width is 16 - (-24) = 40 and the height is 32 - (-8) = 40.
        assertArrayEquals(new int[] { 40, 40 }, (int[]) Emu.call("Animation", "getSize", anim, 0, 0));
    }
}
