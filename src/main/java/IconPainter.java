/*
 * Draws the small icon for a buff, choosing the art by buff type. Most types cut a 15-pixel cell
 * from parent.imageList[0] through GfxUtil.drawTileClip; types 5, 26 and 41 paint a four-frame
 * animation from parent.skillAnims. Each call reads the shared parent.phaseStep and
 * GameScreen.frameCounter, so animated icons change frame as the counter advances between calls.
 */
import javax.microedition.lcdui.Graphics;

// Represents an icon that can be drawn on screen
public final class IconPainter {

    int phase = 0;
    int cellX, cellY, cellW, cellH, count;
    boolean hitsMana = false;
    boolean dirty = false;
    int level, skillId;

    // Draws the icon for a buff; nothing is drawn when turnsLeft is not positive
    static void drawBuffIcon(Graphics g, GameScreen parent, int buffType, int x, int y, int turnsLeft) {

        if (turnsLeft <= 0) {
            return;
        }

        // Every buff except type 26 is drawn only while phaseStep equals 1; type 26 is drawn in any
        // phase.
        int state = parent.phaseStep;
        // Buff types without a case draw nothing.
        switch (buffType) {
            case 1:
                if (state != 1) {
                    return;
                } else {
                    // Cell indexes count left to right, then down the sheet, so with a
                    // 60-pixel-wide sheet cell 7 is column 3, row 1.
                    GfxUtil.drawTileClip(g, parent.imageList[0], x, y, 15, 15, 0);
                }
                break;
            case 5:
                if (state != 1) {
                    return;
                } else {
                    // frameCounter / 2 % 4 moves one frame every two ticks over four frames:
                    // counter 9 gives frame 0, counter 10 gives frame 1.
                    Animation.paint(parent.skillAnims[1], g, x, y, 0, GameScreen.frameCounter / 2 % 4, false);
                }
                break;
            case 7:
                if (state != 1) {
                    return;
                } else {
                    // Types 7 and 31 share cell 1, just as 38 and 43 share cell 2, and 35 and 44
                    // share cell 3.
                    GfxUtil.drawTileClip(g, parent.imageList[0], x, y, 15, 15, 1);
                }
                break;
            case 25:
                if (state != 1) {
                    return;
                } else {
                    GfxUtil.drawTileClip(g, parent.imageList[0], x, y, 15, 15, 7);
                }
                break;
            case 26:
                // Uses skillAnims index 0, while types 5 and 41 use indexes 1 and 2.
                Animation.paint(parent.skillAnims[0], g, x, y, 0, GameScreen.frameCounter / 2 % 4, false);
                break;
            case 31:
                if (state != 1) {
                    return;
                } else {
                    GfxUtil.drawTileClip(g, parent.imageList[0], x, y, 15, 15, 1);
                }
                break;
            case 35:
                if (state != 1) {
                    return;
                } else {
                    GfxUtil.drawTileClip(g, parent.imageList[0], x, y, 15, 15, 3);
                    // Only this buff also draws its turns left, offset 10 right and 8 down from the
                    // icon.
                    GameScreen.drawScore(g, turnsLeft, x + 10, y + 8, (byte) 2);
                }
                break;
            case 38:
                if (state != 1) {
                    return;
                } else {
                    GfxUtil.drawTileClip(g, parent.imageList[0], x, y, 15, 15, 2);
                }
                break;
            case 41:
                if (state != 1) {
                    return;
                } else {
                    Animation.paint(parent.skillAnims[2], g, x, y, 0, GameScreen.frameCounter / 2 % 4, false);
                }
                break;
            case 43:
                if (state != 1) {
                    return;
                } else {
                    GfxUtil.drawTileClip(g, parent.imageList[0], x, y, 15, 15, 2);
                }
                break;
            case 44:
                if (state != 1) {
                    return;
                } else {
                    GfxUtil.drawTileClip(g, parent.imageList[0], x, y, 15, 15, 3);
                }
                break;
            case 45:
                if (state != 1) {
                    return;
                } else {
                    GfxUtil.drawTileClip(g, parent.imageList[0], x, y, 15, 15, 4);
                }
                break;
            case 46:
                if (state != 1) {
                    return;
                } else {
                    GfxUtil.drawTileClip(g, parent.imageList[0], x, y, 15, 15, 5);
                }
                break;
            case 47:
                if (state != 1) {
                    return;
                } else {
                    GfxUtil.drawTileClip(g, parent.imageList[0], x, y, 15, 15, 8);
                }
                break;
            case 48:
                if (state != 1) {
                    return;
                } else {
                    GfxUtil.drawTileClip(g, parent.imageList[0], x, y, 15, 15, 9);
                }
                break;
        }
    }
}
