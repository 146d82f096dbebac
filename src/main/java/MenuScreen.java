/*
 * Draws the game's front-end pages and handles their keys: the sound prompt, main menu, save-slot
 * picker, help and about text, volume panel, exit and result pages, and a scrolling ending. Every
 * entry point (paint, update, onKey) switches on the shared GameScreen.state, so a page is opened
 * by setting that state and filling the fields its painter reads. Paging and ticking state is
 * shared through static fields here and on GameScreen. helpLines, helpScroll and frameCounter are
 * used by several pages. loadMenu must run before the menu is painted because drawMenu reads the
 * images it loads.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class MenuScreen implements Screen {
    private GameCanvas game;
    static String[] labels;
    /**
     * Holds wrapped page text; entry 1 supplies the body of the exit, win and game-over pages.
     */
    static String[] texts;
    /**
     * Entry 1 is opened with those pages and entry 2 by main-menu item 2, through platformRequest.
     */
    static String[] links;
    /**
     * 音量最大值
     */
    private static int maxVolume = 100;
    /**
     * Centred picture on pages 39, 40 and 93; it must be loaded before those states are painted,
     * or paint dereferences null.
     */
    private Image exitImage;
    private Image buttonImage;
    private Image spareButtonImage;
    /**
     * Address handed to platformRequest from pages 39 and 40.
     */
    private String url;
    /**
     * Top y of the first text line on page 93; update lowers it by one per tick and resets it to
     * the screen height once every line has passed.
     */
    private int scrollY;
    /**
     * Wrapped text of pages 39, 40 and 93; paint reads its length, so it must be set before those
     * states show.
     */
    private String[] lines;
    /**
     * Singleton slot; release clears it, so the next getInstance call builds a fresh screen.
     */
    static MenuScreen instance;
    /**
     * Shared tick count that update wraps to 0 past 1000; drawHelp uses it for arrow bobbing and
     * drawSaveSlots uses it as the selected slot's scroll offset.
     */
    static int frameCounter;
    /**
     * Main-menu cursor, kept within 0 to itemCount - 1 by handleMenuKey.
     */
    private int selectedIndex;
    /**
     * Wrapped lines of the help, about or ending page; null means they still need building from
     * GameScreen.message or the resource text.
     */
    static String[] helpLines;
    /**
     * Index of the first visible line in helpLines.
     */
    static int helpScroll;
    /**
     * Countdown for the ending's opening bar phase; it starts at 10, and the text phase begins
     * once it drops below 0.
     */
    private int transitionCount;
    /**
     * Y of the ending text's first line; it starts at 0 and falls by 2 on each paint.
     */
    private int transitionY;
    /**
     * Volume panel cursor: 0 is the music row and 1 is the return row.
     */
    private static int volumeRow;
    private int tick;
    /**
     * Seven menu entries when GameCanvas.hasUrl is set and six otherwise, so menu item 6 can only
     * be reached in the first case.
     */
    private int itemCount;
    private int spacing;
    /**
     * State to restore when the help or about page closes through scrollHelp.
     */
    private static int previousState;
    /**
     * Main menu pictures m0 to m2; loadMenu fills them, drawMenu reads them and release drops
     * them.
     */
    private Image[] menuImages;

    private MenuScreen(GameCanvas game) {
        this.exitImage = null;
        this.buttonImage = null;
        this.spareButtonImage = null;
        this.url = "";
        this.scrollY = 0;
        this.lines = null;
        this.selectedIndex = 0;
        this.tick = 0;
        this.itemCount = 6;
        this.spacing = 20;
        this.game = game;
        // The item count is fixed once per instance, so a later change to hasUrl needs a new
        // instance from getInstance.
        if (GameCanvas.hasUrl) {
            this.itemCount = 7;
        } else {
            this.itemCount = 6;
        }
    }

    /**
     * The canvas argument is only used on the first call, or on the first call after release.
     */
    public static MenuScreen getInstance(GameCanvas game) {
        if (instance == null) {
            instance = new MenuScreen(game);
        }
        return instance;
    }

    /**
     * The game's win (39) and game-over (40) pages show link 1 of /exiturl.txt like the exit
     * page; the ending (82) scrolls the @about text of tt.
     */
    public final void loadResources() {
        if (GameScreen.state == 39 || GameScreen.state == 40) {
            this.exitImage = GfxUtil.loadImage(this.exitImage, "/logo/exit.png");
            this.buttonImage = GfxUtil.loadImage(this.buttonImage, "/logo/button.png");
            this.url = links[1];
            this.lines = GfxUtil.wrapText(texts[1], GameCanvas.screenWidth - 10, 0);
        } else if (GameScreen.state == 82) {
            // The substring below assumes the "@about=" line ends in CRLF; if it does not, indexOf
            // returns -1 and substring throws.
            String text = this.game.readResourceText("/tt");
            // The search for "=" starts at the "@about=" tag, so start lands on the tag's own "=".
            int start = text.indexOf("=", text.indexOf("@about="));
            // Text starts two characters past "=", dropping the "=" and the next character, the
            // same amount that menu item 5 and drawHelp drop together; helpScroll 0 is required
            // because the ending painter indexes helpLines[helpScroll + row] for every row.
            helpLines = GfxUtil.wrapText(text.substring(start + 2, text.indexOf("\r\n", start)), GameCanvas.screenWidth - 10, 0);
            helpScroll = 0;
        }
    }

    /**
     * Closes or scrolls the help and about pages: keypad 5 and the codes -5, -6 and -7 close,
     * while keypad 8 or -2 moves down and keypad 2 or -1 moves up. Both directions wrap; for
     * example, with 5 lines, scrolling down from index 4 goes to 0. The null checks matter because
     * helpLines is only built when the page is first drawn.
     */
    static void scrollHelp(int key) {
        switch (key) {
            case -7:
            case -6:
            case 53:
            case -5:
                GameScreen.message = null;
                helpLines = null;
                // Clearing helpLines here lets the next help or about page rewrap its own text.
                GameScreen.state = MenuScreen.previousState;
                break;
            case -2:
            case 56:
                if (MenuScreen.helpLines != null && ++MenuScreen.helpScroll > MenuScreen.helpLines.length - 1) {
                    MenuScreen.helpScroll = 0;
                }
                break;
            case -1:
            case 50:
                if (MenuScreen.helpLines != null && --MenuScreen.helpScroll < 0) {
                    MenuScreen.helpScroll = MenuScreen.helpLines.length - 1;
                }
                break;
        }
    }

    public final void onKey(int key) {
        switch (GameScreen.state) {
            case 0:
                switch (key) {
                    case -7:
                    case 53:
                    case -5:
                        // musicId doubles as the volume, so 0 leaves sound off; loadMenu then
                        // stops the player instead of starting track 3.
                        GameScreen.musicId = 0;
                        this.loadMenu();
                        break;
                    case -6:
                        // Code -6 turns sound on at volume 40.
                        GameScreen.musicId = 40;
                        this.loadMenu();
                        break;
                }

                return;
            case 8:
                switch (key) {
                    case -7:
                        GameScreen.state = GameScreen.messageReturnState;
                        return;
                    case 53:
                    case -6:
                    case -5:
                        // busy2 tells the page that opened the dialog that this call is the
                        // dialog's confirmation, not a first press.
                        GameScreen.busy2 = true;
                        switch (GameScreen.messageReturnState) {
                            case 122:
                                this.handleSaveKey(key);
                                return;
                            case 21:
                                this.handleMenuKey(key);
                                return;
                            default:
                                return;
                        }
                    default:
                        return;
                }
            case 21:
                this.handleMenuKey(key);
                return;
            case 39:
                switch (key) {
                    case -7:
                        // Exit failures are swallowed so the key press always ends in a return.
                        try {
                            this.game.exitMidlet();
                            return;
                        } catch (Exception e) {
                            return;
                        }
                    case -6:
                        try {
                            this.game.exitMidlet();
                        } catch (Exception e) {
                        }

                        // The link is requested after the exit call; a failure of either step is
                        // ignored, so both are always attempted.
                        try {
                            this.game.midlet.platformRequest(this.url);
                        } catch (ConnectionNotFoundException e) {
                        }
                        break;
                    default:
                        return;
                }

                return;
            case 40:
                switch (key) {
                    case -7:
                        try {
                            this.game.exitMidlet();
                        } catch (Exception e) {
                        }

                        try {
                            this.game.midlet.platformRequest(this.url);
                        } catch (ConnectionNotFoundException e) {
                        }

                        return;
                    case -6:
                        this.releaseImages();
                        // From the game the menu's own pictures are not loaded yet.
                        this.loadMenu();
                        GameScreen.state = 21;
                        break;
                    default:
                        return;
                }

                return;
            case 78:
            case 79:
                scrollHelp(key);
                break;
            case 80:
                handleVolumeKey(key);
                break;
            case 93:
                switch (key) {
                    case -7:
                        try {
                            this.game.exitMidlet();
                            return;
                        } catch (Exception e) {
                            return;
                        }
                    case -6:
                        // Page 93 is only opened from menu item 6, so the menu images are still
                        // loaded and, unlike page 40, no loadMenu is needed.
                        this.releaseImages();
                        GameScreen.state = 21;
                        break;
                    default:
                        return;
                }

                return;
            case 122:
                this.handleSaveKey(key);
                break;
        }

    }

    /**
     * Handles keys on the save-slot page, where the slot index cycles 0, 1, 2. An occupied slot is
     * loaded through pendingScreenId 10. The first confirm on an empty slot opens a question
     * dialog. When the dialog's confirm path in onKey comes back here with busy2 set, slot 0 is
     * chosen and a new game starts through pendingScreenId 0.
     */
    private void handleSaveKey(int key) {
        // Resetting the counter restarts the selected slot's text scroll from its top line.
        frameCounter = 0;
        switch (key) {
            case -7:
                GameScreen.archiveSlot = 0;
                GameScreen.state = 21;
                return;
            case 53:
            case -6:
            case -5:
                // Names come from loadSaves, which sets every entry to at least "", so equals is
                // never called on null here.
                if (!GameScreen.archiveNames[GameScreen.archiveSlot].equals("")) {
                    this.game.pendingScreenId = 10;
                    return;
                }

                if (!GameScreen.busy2) {
                    GameScreen.startMessage("没有记录，是否开始新游戏？");
                } else {
                    GameScreen.archiveSlot = 0;
                    GameScreen.busy2 = false;
                    GameScreen.counter = 0;
                    this.game.pendingScreenId = 0;
                }
                return;
            case 50:
            case 52:
            case -3:
            case -1:
                // Up or left from slot 0 wraps to slot 2, and down or right from slot 2 wraps to
                // slot 0.
                --GameScreen.archiveSlot;
                if (GameScreen.archiveSlot < 0) {
                    GameScreen.archiveSlot = 2;
                }
                break;
            case 54:
            case 56:
            case -4:
            case -2:
                ++GameScreen.archiveSlot;
                if (GameScreen.archiveSlot >= 3) {
                    GameScreen.archiveSlot = 0;
                    return;
                }
                break;
            default:
                return;
        }

    }

    /**
     * Handles main-menu keys: cursor moves wrap around itemCount, and a confirm key acts on the
     * selected entry. For example, with 6 items, moving up from 0 selects 5.
     */
    private void handleMenuKey(int key) {
        switch (key) {
            case 50:
            case 52:
            case -3:
            case -1:
                --this.selectedIndex;
                if (this.selectedIndex < 0) {
                    this.selectedIndex = this.itemCount - 1;
                    return;
                }
                break;
            case 54:
            case 56:
            case -4:
            case -2:
                ++this.selectedIndex;
                if (this.selectedIndex >= this.itemCount) {
                    this.selectedIndex = 0;
                    return;
                }
                break;
            case 53:
            case -6:
            case -5:
                switch (this.selectedIndex) {
                    case 0:
                        GameScreen.archiveSlot = 0;
                        // Refreshes the slot names before a new game starts in slot 0; the boolean
                        // result is not used.
                        loadSaves();
                        GameScreen.counter = 0;
                        this.game.pendingScreenId = 0;
                        return;
                    case 1:
                        loadSaves();
                        GameScreen.state = 122;
                        GameScreen.archiveSlot = 0;
                        return;
                    case 2:
                        try {
                            this.game.exitMidlet();
                        } catch (Exception e) {
                        }

                        try {
                            this.game.midlet.platformRequest(links[2]);
                        } catch (ConnectionNotFoundException e) {
                        }
                        break;
                    case 3:
                        // The current state, 21, is passed so the volume panel returns to the
                        // menu.
                        openVolume(GameScreen.state);
                        return;
                    case 4:
                        openHelp(this.game);
                        return;
                    case 5:
                        GameCanvas canvas = this.game;
                        previousState = GameScreen.state;
                        String text;
                        // Unlike loadResources, this keeps one more character after "=" in the
                        // message, because drawHelp strips the first character when it wraps.
                        int start = (text = canvas.readResourceText("/tt")).indexOf("@about=", 0);
                        start = text.indexOf("=", start);
                        GameScreen.message = text.substring(start + 1, text.indexOf("\r\n", start));
                        GameScreen.state = 79;
                        // A null helpLines makes drawHelp wrap this new message and reset the
                        // scroll.
                        helpLines = null;
                        return;
                    case 6:
                        this.exitImage = GfxUtil.loadImage(this.exitImage, "/logo/exit.png");
                        this.spareButtonImage = GfxUtil.loadImage(this.spareButtonImage, "/logo/button.png");
                        this.buttonImage = GfxUtil.loadImage(this.buttonImage, "/logo/button.png");
                        // Starting at the canvas height makes the text rise in from below the
                        // bottom edge.
                        this.scrollY = this.game.getHeight();
                        this.url = links[1];
                        String source = texts[1];
                        int wrapWidth = this.game.getWidth() - 10;
                        this.lines = GfxUtil.wrapText(source, wrapWidth, GameCanvas.font.stringWidth("一"));
                        GameScreen.state = 93;
                        return;
                }
        }

    }


    /**
     * Drops the references to the page pictures so System.gc can reclaim them.
     */
    private void releaseImages() {
        this.spareButtonImage = null;
        this.exitImage = null;
        this.buttonImage = null;
        System.gc();
    }

    /**
     * Refreshes GameScreen.archiveNames and reports whether the current archiveSlot has a save.
     * Each store "Game0" to "Game2" is opened with create set, so a missing store is created
     * empty. A slot counts as found only when its store holds records, and each store is closed
     * exactly once on either branch. Slot names are three UTF strings in record 1 of the "save"
     * store. If that record is missing or short, the remaining names stay "". Any other failure
     * returns false, possibly before the names are reset.
     */
    private static boolean loadSaves() {
        try {
            int[] found;
            (found = new int[3])[0] = 0;
            found[1] = 0;
            found[2] = 0;

            int count;
            RecordStore store;
            if ((count = (store = RecordStore.openRecordStore(GameCanvas.gameName + "Game0", true)).getNumRecords()) > 0) {
                store.closeRecordStore();
                store = null;
                ++found[0];
            }

            if (found[0] == 0) {
                store.closeRecordStore();
            }

            if ((count = (store = RecordStore.openRecordStore(GameCanvas.gameName + "Game1", true)).getNumRecords()) > 0) {
                store.closeRecordStore();
                store = null;
                ++found[1];
            }

            if (found[1] == 0) {
                store.closeRecordStore();
            }

            if ((count = (store = RecordStore.openRecordStore(GameCanvas.gameName + "Game2", true)).getNumRecords()) > 0) {
                store.closeRecordStore();
                store = null;
                ++found[2];
            }

            if (found[2] == 0) {
                store.closeRecordStore();
            }

            byte slot;
            for (slot = 0; slot < 3; ++slot) {
                GameScreen.archiveNames[slot] = "";
            }

            store = RecordStore.openRecordStore(GameCanvas.gameName + "save", true);

            try {
                byte[] record = store.getRecord(1);
                ByteArrayInputStream stream = new ByteArrayInputStream(record);
                DataInputStream input = new DataInputStream(stream);

                for (slot = 0; slot < 3; ++slot) {
                    GameScreen.archiveNames[slot] = input.readUTF();
                }

                store.closeRecordStore();
            } catch (Exception e) {
                store.closeRecordStore();
            }

            // Returns true only when the current archiveSlot's store held records; the callers
            // shown ignore this result.
            return found[GameScreen.archiveSlot] == 1;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Held keys have no effect on these pages; only single presses are handled.
     */
    public final void onKeyRepeat(int key) {
    }

    /**
     * Opens the help page and saves the current state for scrollHelp to restore. The resource is
     * "help" or "help_D" depending on GameCanvas.pingShen. helpLines is cleared so drawHelp wraps
     * the new text, and menuDepth goes back to 1.
     */
    static void openHelp(GameCanvas canvas) {
        previousState = GameScreen.state;
        String name = GameCanvas.pingShen ? "help" : "help_D";
        String text = canvas.readResourceText(name);
        GameScreen.message = text.substring(0, text.length());
        GameScreen.state = 78;
        helpLines = null;
        GameScreen.menuDepth = 1;
    }

    /**
     * Draws a 176 by 208 dialog centred on screen. For example, a 240-pixel-wide screen gives left
     * = 32. Its 140 by 149 text panel shows as many whole lines as fit.
     */
    static void drawHelp(Graphics graphics) {
        int width = GameCanvas.screenWidth;
        int height = GameCanvas.screenHeight;
        int left = width - 176 >> 1;
        int top = height - 208 >> 1;
        int fontHeight = GameCanvas.font.getHeight();
        GameScreen.drawDialogFrame(graphics, left, top, 176, 208);
        GameScreen.fillPanel(graphics, left + 18, top + 45, 140, 149);
        if (GameScreen.state == 78) {
            GameScreen.drawMenuEntry(graphics, top + 15, "游戏帮助");
        } else {
            GameScreen.drawMenuEntry(graphics, top + 15, "关于游戏");
        }

        // helpLines is null only right after the help or about page opens, so wrapping happens
        // once and the scroll starts again at the first line. Every path that sets a new
        // GameScreen.message also clears helpLines for this reason.
        if (helpLines == null) {
            String message = GameScreen.message;
            String body = message.substring(1, message.length());
            helpLines = GfxUtil.wrapText(body, 136, GameCanvas.font.stringWidth("一"));
            helpScroll = 0;
        }

        if (helpScroll > 0) {
            // An up marker shows only when lines sit above the view; the y shift of frameCounter /
            // 6 % 2 makes it bob by one pixel every 6 ticks.
            GfxUtil.drawRegionClipped(graphics, GameScreen.icons[21], 0, 0, 6, 10, 5, left + 81, top + 42 - 7 + frameCounter / 6 % 2, 0);
        }

        // A down marker shows until the last line becomes the top line.
        if (helpScroll < helpLines.length - 1) {
            GfxUtil.drawRegionClipped(graphics, GameScreen.icons[21], 0, 0, 6, 10, 6, left + 81, top + 208 - 10 - frameCounter / 6 % 2, 0);
        }

        // For example, a 16-pixel font gives 9 rows, spare = 205 - 144 = 61, and each line is
        // pushed down by 30.
        int visibleRows = 149 / fontHeight;
        int spare = 205 - visibleRows * fontHeight;
        graphics.setColor(0);

        for (int row = 0; row < visibleRows; ++row) {
            // Rows past the end of the text are skipped, so the last page may be partly empty.
            if (helpScroll + row < helpLines.length) {
                GfxUtil.drawMarkup(graphics, helpLines[helpScroll + row], left + 20, top + 20 + row * fontHeight + (spare / 2), 0, GameCanvas.font);
            }
        }

        GameScreen.paintButtons(graphics, true, true);
    }

    /**
     * Each state that this class paints has a case here; a state with no case, such as 1, leaves
     * the frame untouched.
     */
    public final void paint(Graphics graphics) {
        switch (GameScreen.state) {
            case 0: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                graphics.setColor(16777215);
                int fontHeight = GameCanvas.font.getHeight();
                // The question is centred on the screen, and the two answers sit in the bottom
                // corners with the default hint between them.
                graphics.drawString("是否开启声音？", GameCanvas.screenWidth - GameCanvas.font.stringWidth("是否开启声音？") >> 1, GameCanvas.screenHeight >> 1, 0);
                graphics.drawString("是", 0, GameCanvas.screenHeight - fontHeight, 0);
                String no = "否";
                graphics.drawString(no, GameCanvas.screenWidth - GameCanvas.font.stringWidth(no), GameCanvas.screenHeight - fontHeight, 0);
                String hint = "默认否";
                graphics.drawString(hint, GameCanvas.screenWidth - GameCanvas.font.stringWidth(hint) >> 1, GameCanvas.screenHeight - fontHeight, 0);
                return;
            }
            case 7:
                GameScreen.paintDialog(graphics);
                return;
            case 8:
                GameScreen.paintDialog(graphics);
                return;
            case 15:
                // A new GameScreen is built for each frame painted in this state.
                new GameScreen(this.game).paint(graphics);
                return;
            case 21:
                this.drawMenu(graphics);
                return;
            case 39:
            case 40:
            case 93: {
                int color = graphics.getColor();
                graphics.setColor(0);
                graphics.fillRect(0, 0, this.game.getWidth(), this.game.getHeight());
                graphics.drawImage(this.exitImage, this.game.getWidth() - this.exitImage.getWidth() >> 1, this.game.getHeight() - this.exitImage.getHeight() >> 1, 0);
                int lineHeight = GameCanvas.font.getHeight() + 1;
                // The exit page's text scrolls from scrollY (see update); the others stay centred.
                int top = GameScreen.state == 93 ? this.scrollY : (this.game.getHeight() - this.lines.length * lineHeight) >> 1;

                for (int line = 0; line < this.lines.length; ++line) {
                    String text = this.lines[line];
                    int width = this.game.getWidth();
                    GameScreen.drawOutlinedText(graphics, text, width - GameCanvas.font.stringWidth(this.lines[line]) >> 1, top + line * lineHeight, 0, 16777215);
                }

                if (GameScreen.state == 39) {
                    // The win page takes cells 2 and 3 of the button strip for its two corner
                    // buttons, and the other pages take cells 1 and 0.
                    GfxUtil.drawTileClip(graphics, this.buttonImage, 0, this.game.getHeight() - 17, 40, 17, 2);
                    GfxUtil.drawTileClip(graphics, this.buttonImage, this.game.getWidth() - 40, this.game.getHeight() - 17, 40, 17, 3);
                } else {
                    GfxUtil.drawTileClip(graphics, this.buttonImage, 0, this.game.getHeight() - 17, 40, 17, 1);
                    GfxUtil.drawTileClip(graphics, this.buttonImage, this.game.getWidth() - 40, this.game.getHeight() - 17, 40, 17, 0);
                }

                graphics.setColor(color);
                return;
            }
            case 78:
            case 79:
                drawHelp(graphics);
                return;
            case 80:
                drawVolume(graphics);
                return;
            case 81:
            case 82: {
                int color = graphics.getColor();
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                int fontHeight = GameCanvas.font.getHeight();
                int textWidth = GameCanvas.screenWidth - 10;
                // Columns round up, so 176 / 10 gives 17, plus 1 for the leftover 6 pixels, for 18
                // columns.
                int columns = GameCanvas.screenWidth / 10;
                if (GameCanvas.screenWidth % 10 != 0) {
                    ++columns;
                }

                // The bar phase runs for 11 paints, with transitionCount 10 down to 0, before the
                // text phase starts.
                if (this.transitionCount >= 0) {
                    for (int column = 0; column < columns; ++column) {
                        graphics.fillRect(column * 10, 0, this.transitionCount, 5);
                    }

                    --this.transitionCount;
                } else {
                    int clipHeight = GameCanvas.screenHeight - 5;
                    int x = GameCanvas.screenWidth - textWidth >> 1;
                    // The text is drawn only while transitionY is above -900; below that only the
                    // scroll step and the end check run.
                    if (this.transitionY > -900) {
                        graphics.setClip(0, 5, GameCanvas.screenWidth, clipHeight);
                        graphics.setColor(255, 255, 255);

                        for (int row = 0; row < helpLines.length; ++row) {
                            // Only lines inside the visible band, plus one line of slack at each
                            // edge, are drawn.
                            if (this.transitionY + row * fontHeight > 5 - fontHeight && this.transitionY + row * fontHeight < GameCanvas.screenHeight + fontHeight) {
                                graphics.drawString(helpLines[helpScroll + row], x, this.transitionY + row * fontHeight, 0);
                            }
                        }

                        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    }

                    // Movement happens in paint, not update, so the scroll speed follows the paint
                    // rate.
                    this.transitionY -= 2;
                    // The ending finishes once the last line has passed the top clip edge at y 5.
                    // For example, 20 lines at 16 pixels end when transitionY drops below -315,
                    // and the canvas then switches through pendingScreenId 1 with sub-screen 21.
                    if (this.transitionY < 5 - helpLines.length * fontHeight) {
                        helpLines = null;
                        this.game.pendingScreenId = 1;
                        this.game.subScreenId = 21;
                    }

                    GameScreen.paintButtons(graphics, true, true);
                    graphics.setColor(color);
                }

                return;
            }
            case 83:
                return;
            case 122:
                drawSaveSlots(graphics);
                return;
        }

        return;
    }

    /**
     * Draws three 132 by 41 slot panels at a 46-pixel pitch inside the standard dialog, with a
     * double outline around archiveSlot.
     */
    static void drawSaveSlots(Graphics graphics) {
        GameScreen.paintOverlay(graphics);
        int width = GameCanvas.screenWidth;
        int height = GameCanvas.screenHeight;
        int fontHeight = GameCanvas.font.getHeight();
        int left = width - 176 >> 1;
        int top = height - 208 >> 1;
        GameScreen.drawDialogFrame(graphics, left, top, 176, 208);
        GameScreen.drawMenuEntry(graphics, top + 15, "游戏储存");

        int slot;
        for (slot = 0; slot < 3; ++slot) {
            GameScreen.fillPanel(graphics, left + 22, top + 44 + slot * 46, 132, 41);
            if (slot == GameScreen.archiveSlot) {
                graphics.setColor(13240039);
                graphics.drawRect(left + 21, top + 43 + slot * 46, 134, 43);
                graphics.drawRect(left + 20, top + 42 + slot * 46, 136, 45);
            }

            graphics.setColor(8279354);
            if (GameScreen.archiveNames[slot] != null && !GameScreen.archiveNames[slot].equals("")) {
                String name = GameScreen.archiveNames[slot];
                String[] wrapped = GfxUtil.wrapText(name, width - 50, GameCanvas.font.stringWidth("一"));
                // The clip keeps scrolling text inside the panel's inner area.
                graphics.setClip(left + 23, top + 45 + slot * 46, 130, 39);
                graphics.setColor(2954581);

                for (int row = 0; row < wrapped.length; ++row) {
                    // Only the selected slot's text is shifted by frameCounter, so it alone
                    // scrolls.
                    GfxUtil.drawMarkupPlain(graphics, wrapped[row], left + 25, top + 49 + slot * 46 + row * fontHeight - (slot == GameScreen.archiveSlot ? frameCounter : 0), 0, GameCanvas.font);
                }

                if (slot == GameScreen.archiveSlot) {
                    // Each paint advances the shared counter one step, on top of update's
                    // increment.
                    ++frameCounter;
                }

                // Once the selected slot's text has scrolled out, the counter goes to -41, the
                // panel height, so the text comes back in from below.
                if (slot == GameScreen.archiveSlot && frameCounter > wrapped.length * fontHeight) {
                    frameCounter = -41;
                }

                graphics.setClip(0, 0, width, height);
            } else {
                graphics.setColor(2954581);
                // An empty slot 2 is labelled as the auto-save slot; empty slots 0 and 1 get the
                // empty label.
                if (slot == 2) {
                    // The label is centred in the panel: (41 - fontHeight) >> 1 splits the spare
                    // height.
                    graphics.drawString("自动存档", (width - GameCanvas.font.stringWidth("自动存档")) / 2, top + 44 + slot * 46 + ((41 - fontHeight) >> 1), 0);
                } else {
                    graphics.drawString("空", (width - GameCanvas.font.stringWidth("空")) / 2, top + 44 + slot * 46 + ((41 - fontHeight) >> 1), 0);
                }
            }
        }

        GameScreen.paintButtons(graphics, true, true);
    }

    /**
     * Paints the main menu from the three images loaded by loadMenu. m0 is the background and m2
     * supplies the frame pieces, drawn with different transforms. m1 is a strip of 76 by 21 tabs,
     * one per row.
     */
    private void drawMenu(Graphics g) {
        int color = g.getColor();
        g.setColor(260);
        int W = GameCanvas.screenWidth;
        int H = GameCanvas.screenHeight;
        g.fillRect(0, 0, W, H);
        g.drawImage(this.menuImages[0], 0, 0, 0);
        int yTab = H - 40;
        // 菜单项序号到选项卡图片行的映射
        int[] n = {1, 0, 6, 2, 3, 4, 5};
        // For example, selectedIndex 2 picks row 6, which starts at y = 126 in m1.
        int b = n[this.selectedIndex];
        GfxUtil.drawRegionClipped(g, this.menuImages[2], 59, 0, 16, 26, 0, 6, yTab, 0);
        GfxUtil.drawRegionClipped(g, this.menuImages[2], 59, 0, 16, 26, 2, 150, yTab, 0);
        GfxUtil.drawRegionClipped(g, this.menuImages[2], 0, 0, 59, 26, 0, 26, yTab - 12, 0);
        GfxUtil.drawRegionClipped(g, this.menuImages[2], 0, 0, 59, 26, 2, 85, yTab - 12, 0);
        GfxUtil.drawRegionClipped(g, this.menuImages[2], 0, 0, 59, 26, 3, 85, yTab + 13, 0);
        GfxUtil.drawRegionClipped(g, this.menuImages[2], 0, 0, 59, 26, 1, 26, yTab + 13, 0);
        //选项卡
        GfxUtil.drawRegionClipped(g, this.menuImages[1], 0, b * 21, 76, 21, 0, 48, yTab + 2, 0);
        g.setColor(color);
    }

    /**
     * After release, the menu images, help lines and singleton are gone, so this instance must not
     * be painted in the menu state again; getInstance makes a new one.
     */
    public final void release() {
        System.gc();
        this.menuImages = null;
        helpLines = null;
        instance = null;
        System.gc();
    }

    public final void update() {
        // The counter wraps past 1000 back to 0.
        if (++frameCounter > 1000) {
            frameCounter = 0;
        }

        switch (GameScreen.state) {
            case 0:
                // While the state stays 0, every tick reruns loadMenu.
                this.loadMenu();
                return;
            case 7:
                GameScreen.advanceMessage();
                return;
            case 8:
                GameScreen.isFadeDone();
                return;
            case 21:
                ++this.tick;
                if (this.tick > 1000) {
                    this.tick = 0;
                }
                break;
            case 80:
                // The volume page advances GameScreen's own frame counter, which drives its arrow
                // bob.
                if (++GameScreen.frameCounter > 1000) {
                    GameScreen.frameCounter = 0;
                    return;
                }
                return;
            case 93:
                --this.scrollY;
                int fontHeight = GameCanvas.font.getHeight();
                // The page resets once the last line rises past y 60. For example, 10 lines with a
                // 16-pixel font reset when scrollY falls below -100.
                if (this.scrollY < 60 - this.lines.length * fontHeight) {
                    this.scrollY = GameCanvas.screenHeight;
                    return;
                }
                break;
        }

    }

    /**
     * Restores shop totals from the "pay" record, loads the menu images, resets the cursor, and
     * starts or stops music according to musicId.
     */
    private void loadMenu() {
        // pay 记录格式为 "计数&金币"
        String record;
        if ((record = GfxUtil.readRecord(GameCanvas.gameName + "pay")) != null && !record.equals("")) {
            int separator = record.indexOf("&");
            String first = "0";
            // The count is taken only when "&" appears after position 0. For example, "3&250"
            // gives counter 3 and coins 250. With no "&", separator is -1, so the count stays 0
            // and the whole record is parsed as the coin count: "250" gives coins 250.
            if (separator > 0) {
                first = record.substring(0, separator);
            }

            Shop.counter = Integer.parseInt(first);
            int start = separator + 1;
            int length;
            if ((length = record.length()) > start) {
                String second = record.substring(start, length);
                Shop.coinCount = Integer.parseInt(second);
            }
        }

        // 加载主菜单图片
        this.menuImages = new Image[3];
        for (byte idx = 0; idx < this.menuImages.length; idx++) {
            // The image paths are "/mainmenu/m0.png" to "/mainmenu/m2.png", matching the array
            // length of 3.
            this.menuImages[idx] = GfxUtil.loadImage(this.menuImages[idx], "/mainmenu/m" + idx + ".png");
        }
        this.selectedIndex = 0;
        GameScreen.startLoading(false);
        GameScreen.menuState = 5;
        // A positive musicId replays track 3 at that volume; 0 stops the player.
        if (GameScreen.musicId > 0) {
            GameScreen.sound.play(3);
            GameScreen.sound.setVolume(GameScreen.musicId);
            GameScreen.sound.restart();
            return;
        }
        GameScreen.sound.stop();
    }

    final void reload() {
        this.loadMenu();
    }

    /**
     * Opens the ending, state 82, with an 11-paint bar phase before the text rises from y 0.
     * helpLines is cleared here, so it must be refilled, as loadResources does for state 82,
     * before the bar phase ends and paint reads it.
     */
    final void startWipeOut() {
        GameScreen.state = 82;
        helpLines = null;
        this.transitionY = 0;
        this.transitionCount = 10;
    }

    /**
     * Makes the same reset as startWipeOut but sets state 1, which paint and update here do not
     * handle.
     */
    final void startWipeIn() {
        GameScreen.state = 1;
        helpLines = null;
        this.transitionY = 0;
        this.transitionCount = 10;
    }

    /**
     * State 0 is the sound prompt, and update reloads the menu while it is shown.
     */
    static void goToTitle() {
        GameScreen.state = 0;
    }

    /**
     * 音量设置界面
     */
    static void drawVolume(Graphics g) {
        // The panel grows from one fifth to full size, by one fifth per paint, while menuDepth
        // rises to 5; its contents appear only at full size. For example, with barH 62 at depth 1,
        // the frame is 28 by 12 and centred.
        int color = g.getColor();
        int cH = GameCanvas.font.getHeight();
        // Two text rows plus 30 pixels of padding; for example, a 16-pixel font gives 62.
        int barH = (cH << 1) + 30;
        int barX = (GameCanvas.screenWidth - 140) >> 1;
        int barY = (GameCanvas.screenHeight - barH) >> 1;
        GameScreen.drawPanelFrame(g, barX + ((140 - ((140 * GameScreen.menuDepth) / 5)) >> 1), barY + ((barH - ((barH * GameScreen.menuDepth) / 5)) >> 1), (140 * GameScreen.menuDepth) / 5, (barH * GameScreen.menuDepth) / 5);
        if (GameScreen.menuDepth < 5) {
            GameScreen.menuDepth++;
        }
        if (GameScreen.menuDepth >= 5) {
            int ox = barX + 20;
            String musicLabel = "音乐";
            g.setColor(16729444);
            g.drawString(musicLabel, ox, barY + 13, 0);
            int ox2 = ox + 50;
            if (volumeRow == 0) {
                GfxUtil.drawRegionClipped(g, GameScreen.icons[21], 0, 0, 6, 10, 0, ox2 + (GameScreen.frameCounter / 5) % 2, barY + 13 + ((20 - GameScreen.icons[21].getHeight()) >> 1), 0);
            }
            int barsX = ox2 + 10;
            int volume = GameScreen.musicId;
            int barsY = barY + 14;
            int x = barsX;
            // Each step of 20 fills one more bar; for example, musicId 60 fills bars 1 to 3 and
            // outlines bars 4 and 5.
            int filled = volume / 20;
            int oc = g.getColor();
            for (int i4 = 1; i4 < 6; i4++) {
                if (i4 <= filled) {
                    g.setColor(16729444);
                    // Bar i is 4i pixels tall, with its top at (5 - i) * 4 below barsY, so all
                    // bars share a bottom edge at barsY + 20 and step right by 6 pixels.
                    g.fillRect(x + (i4 * 3 << 1), barsY + (5 - i4 << 2), 4, i4 << 2);
                } else {
                    g.setColor(16729444);
                    g.drawRect(x + (i4 * 3 << 1), barsY + (5 - i4 << 2), 4, i4 << 2);
                }
            }
            g.setColor(oc);
            if (volumeRow == 0) {
                GfxUtil.drawRegionClipped(g, GameScreen.icons[21], 0, 0, 6, 10, 2, (barsX + 42) - ((GameScreen.frameCounter / 5) % 2), barY + 13 + ((20 - GameScreen.icons[21].getHeight()) >> 1), 0);
            }
            int ox3 = barX + 20;
            String backLabel = "返回";
            g.setColor(16729444);
            g.drawString(backLabel, ox3, (barY + 13) + cH, 0);
            // The highlight image sits behind the row given by volumeRow, one text row lower for
            // the return row.
            g.drawImage(GameScreen.barImage, barX, (barY + 14) + (volumeRow * cH), 0);
        }

        GameScreen.paintButtons(g, true, false);
        g.setColor(color);
    }

    /**
     * Remembers where to go back to, puts the cursor on the music row and restarts the panel's
     * grow animation.
     */
    static void openVolume(int returnState) {
        GameScreen.returnState = returnState;
        volumeRow = 0;
        GameScreen.state = 80;
        GameScreen.menuDepth = 1;
    }

    /**
     * Up and down toggle between the two rows; left and right change the volume only on the music
     * row. Confirm and code -7 behave the same on either row: they apply the volume and return to
     * returnState.
     */
    static void handleVolumeKey(int key) {
        switch (key) {
            case 50:
            case -1:
                if (--volumeRow < 0) {
                    volumeRow = 1;
                    return;
                }
                break;
            case 56:
            case -2:
                if (++volumeRow > 1) {
                    volumeRow = 0;
                    return;
                }
                break;
            case 53:
            case -6:
            case -5:
                if (GameScreen.musicId > 0) {
                    if (GameScreen.levelMusic != null) {
                        // A loaded level track is resumed with -1; otherwise the menu track 3
                        // plays.
                        GameScreen.sound.play(-1);
                    } else {
                        GameScreen.sound.play(3);
                    }

                    GameScreen.sound.setVolume(GameScreen.musicId);
                    GameScreen.sound.restart();
                } else {
                    GameScreen.sound.stop();
                }

                GameScreen.state = GameScreen.returnState;
                return;
            case -7:
                if (GameScreen.musicId > 0) {
                    if (GameScreen.levelMusic != null) {
                        GameScreen.sound.play(-1);
                    } else {
                        GameScreen.sound.play(3);
                    }

                    GameScreen.sound.setVolume(GameScreen.musicId);
                    GameScreen.sound.restart();
                } else {
                    GameScreen.sound.stop();
                }

                GameScreen.state = GameScreen.returnState;
                return;
            case 52:
            case -3:
                // The && skips the change on the return row. The volume moves in steps of 20
                // clamped to 0 to maxVolume; for example, 100 + 20 = 120 is clamped back to 100.
                if (volumeRow == 0 && (GameScreen.musicId -= 20) < 0) {
                    GameScreen.musicId = 0;
                    return;
                }
                break;
            case 54:
            case -4:
                if (volumeRow == 0 && (GameScreen.musicId += 20) > maxVolume) {
                    GameScreen.musicId = (byte) maxVolume;
                    return;
                }
                break;
        }

    }

}
