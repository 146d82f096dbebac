/*
 * Static helpers for drawing, text and storage: tile and image-region drawing that clamps to the
 * source image, and text wrapping and drawing where one-character markers switch the color. A
 * record store keeps one UTF string in record 1, and readRecord and writeRecord share that layout.
 * wrapText keeps markers inside its lines; drawMarkup and drawMarkupPlain then pass each character
 * to applyMarkupColor, which consumes the markers. Instances carry a grid position, three cost
 * values and a link to another instance.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// Shared drawing, text and record store helpers
public class GfxUtil {

    /**
     * cameFrom points to another instance, so instances can be chained through it; cost, estimate
     * and total start at zero and nothing here assigns them.
     */
    public int x, y;
    public GfxUtil cameFrom;
    public int cost = 0, estimate = 0, total = 0;

    public GfxUtil(PathFinder parent, int x, int y) {
        this.x = x;
        this.y = y;
       
    }
    
    public GfxUtil() {        
      
    }

    /**
     * Returns the part of s before its last slash, e.g. "a/b/c.png" gives "a/b"; with no slash, or
     * only a leading one, it gives "", and an empty s throws at the first substring.
     */
    static String parentDir(String s) {
        String filepath = "";
        String sub = "";
        int i = s.length() - 1;
        int j = s.length();
        sub = s.substring(i, j);
        while (!sub.equals("/") && --i >= 0) {
            j--;
            sub = s.substring(i, j);
        }
        if (i > 0) {
            filepath = s.substring(0, i);
        }
        return filepath;
    }

    /**
     * Returns the UTF string in record 1, or null when the store has no records or any exception
     * is thrown; opening with true creates a missing store.
     */
    static String readRecord(String rsn) {
        String res = null;
        try {
            RecordStore rs = RecordStore.openRecordStore(rsn, true);
            if (rs.getNumRecords() > 0) {
                byte b[] = rs.getRecord(1);
                ByteArrayInputStream bf = new ByteArrayInputStream(b);
                DataInputStream df = new DataInputStream(bf);
                res = df.readUTF();
                bf.close();
                df.close();
                rs.closeRecordStore();
                return res;
            }
            rs.closeRecordStore();
        } catch (Exception IE) {
        }
        return null;
    }

    /**
     * Adds the record to an empty store, otherwise overwrites record 1; every exception is
     * swallowed, so a failed write goes unnoticed.
     */
    static void writeRecord(String rsn, String value) {
        try {
            RecordStore rs = RecordStore.openRecordStore(rsn, true);
            int num = rs.getNumRecords();
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            DataOutputStream df = new DataOutputStream(bo);
            df.writeUTF(value);
            byte w[] = bo.toByteArray();
            df.close();
            bo.close();
            if (num == 0) {
                rs.addRecord(w, 0, w.length);
            } else {
                rs.setRecord(1, w, 0, w.length);
            }
            rs.closeRecordStore();
        } catch (Exception IE) {
        }
    }

    /**
     * A non-null img comes back untouched, so callers can pass a cached field; a failed load
     * prints the url and returns null.
     */
    public static Image loadImage(Image img, String url) {
        if (img != null) {
            return img;
        }
        try {
            img = Image.createImage(url);
        } catch (Exception IE) {
            System.out.println(url);
        }
        return img;
    }

    /**
     * mt is cells per row; with 15-pixel cells on a 60-pixel sheet, index 5 is column 1, row 1, so
     * the sheet is drawn 15 left and 15 up and the clip shows only that cell, then the clip is
     * reset to the full screen.
     */
    public static void drawTileClip(Graphics g, Image tileset, int x, int y, int w, int h, int index) {
        int mt = tileset.getWidth() / w;
        g.setClip(x, y, w, h);
        g.drawImage(tileset, x - index % mt * w, y - index / mt * h, 0);
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /**
     * Masking the sign bit gives 0 to max-1; max must be positive, and a null generator yields -1.
     */
    public static int randomInt(Random r, int max) {
        if (r != null) {
            return (r.nextInt() & 0x7fffffff) % max;
        }
        return -1;
    }

    /**
     * Gives the MIDP Sprite transform: 2 mirrors, 1 flips vertically (mirror plus half turn), 3 is
     * a half turn for both flips; values other than 0 and 1 give 0.
     */
    public static byte bitsToIndex(int flipH, int flipV) {
        int r = 0;
        if (flipH == 0 && flipV == 0) {
            r = 0;
        } else if (flipH == 1 && flipV == 0) {
            r = 2;
        } else if (flipH == 0 && flipV == 1) {
            r = 1;
        } else if (flipH == 1 && flipV == 1) {
            r = 3;
        }
        return (byte) r;
    }

    // draws the top-left xd by yd region of imgsrc at (xs, ys)
    public static void drawFrame(Graphics g, int type, Image imgsrc, int xs, int ys,
            int w, int h, int xd, int yd, int anchor) {
        drawRegionClipped(g, imgsrc, 0, 0, xd, yd, type, xs, ys, 0);
    }

    /**
     * Splits s into lines narrower than width pixels and returns null when none result, e.g. for
     * "". Markers #, $ and * set the active color, / clears it and & forces a break; markers stay
     * in the lines but add no width.
     */
    static String[] wrapText(String s, int width, int xPivot) {
        Vector tmp = new Vector();
        int w = 0;
        String special, line, sp, ch;
        sp = special = line = null;
        if (s.length() > 0) {
            sp = s.substring(0, 1);
            if (!sp.equals("#") && !sp.equals("$") && !sp.equals("*")) {
                sp = null;
            }

        }
        do {
            line = "";
            w = 0;
            // A line started after a width break begins with the marker active at that point, so
            // its color carries over.
            if (special != null && sp == null) {
                line = special + line;
            }
            while (s.length() > 0) {
                int len = line.length();
                ch = s.substring(0, 1);
                boolean acs = false;
                if (ch.equals("#")) {
                    special = ch;
                    acs = true;
                } else if (ch.equals("$")) {
                    special = ch;
                    acs = true;
                } else if (ch.equals("*")) {
                    special = ch;
                    acs = true;
                } else if (ch.equals("/")) {
                    special = null;
                    acs = true;
                } else if (ch.equals("&")) {
                    // The & is dropped and ends the line; an empty line is not stored, so repeated
                    // breaks add no blank lines.
                    s = s.substring(1, s.length());
                    if (!line.equals("")) {
                        tmp.addElement(line);
                        w = 0;
                        line = "";
                    }
                    continue;
                }
                ch = s.substring(0, 1);
                line += ch;
                if (!acs) {
                    w += GameCanvas.font.stringWidth(ch);
                }
                // The character that makes w reach width is cut off again and stays in s; with
                // 6-pixel characters and width 20, "abcd" gives "abc" and "d".
                if (w < width) {
                    s = s.substring(1, s.length());
                } else {
                    line = line.substring(0, len);
                    sp = null;
                    break;
                }
            }
            if (!line.equals("")) {
                tmp.addElement(line);
            }
        } while (s.length() > 0);
        String[] result = null;
        int n = tmp.size();
        if (n > 0) {
            result = new String[tmp.size()];
            tmp.copyInto(result);
        }
        return result;
    }

    /**
     * Starts from white, so / returns to white and white stays set afterwards, whatever the caller
     * had.
     */
    static void drawMarkup(Graphics g, String s, int x, int y, int anchor, Font f) {
        g.setColor(0xffffff);
        int c = g.getColor();
        // ^ also selects the per-character path and is drawn as a slash, because a literal / is a
        // marker; text without markers is drawn one pixel right and down.
        if (s.indexOf("#") != -1 || s.indexOf("$") != -1 || s.indexOf("*") != -1 || s.indexOf("/") != -1 || s.indexOf("^") != -1) {
            int fw = x;
            int len = s.length();
            for (int i = 0; i < len; i++) {
                String ch = s.substring(i, i + 1);
                if (!applyMarkupColor(g, ch, c)) {
                    if (ch.equals("^")) {
                        g.drawString("/", fw, y, 0);
                    } else {
                        g.drawString(ch, fw, y, 0);
                    }
                    fw += f.stringWidth(ch);
                }
            }
        } else {
            g.drawString(s, x + 1, y + 1, 0);
        }
        g.setColor(c);
    }

    /**
     * Like drawMarkup, but the caller's current color is the base that / restores and that is set
     * again at the end.
     */
    static void drawMarkupPlain(Graphics g, String s, int x, int y, int anchor, Font f) {
        int c = g.getColor();
        if (s.indexOf("#") != -1 || s.indexOf("$") != -1 || s.indexOf("*") != -1 || s.indexOf("/") != -1 || s.indexOf("^") != -1) {
            int fw = x;
            int len = s.length();
            for (int i = 0; i < len; i++) {
                String ch = s.substring(i, i + 1);
                if (!applyMarkupColor(g, ch, c)) {
                    if (ch.equals("^")) {
                        g.drawString("/", fw, y, 0);
                    } else {
                        g.drawString(ch, fw, y, 0);
                    }
                    fw += f.stringWidth(ch);
                }
            }
        } else {
            g.drawString(s, x + 1, y + 1, 0);
        }
        g.setColor(c);
    }

    /**
     * Returns true for a marker after setting its color, so the caller neither draws it nor
     * advances; / restores c.
     */
    static boolean applyMarkupColor(Graphics g, String ch, int c) {
        if (ch.equals("#")) {
            g.setColor(0xff3936);
            return true;
        }
        if (ch.equals("$")) {
            g.setColor(0x00ffed);
            return true;
        }
        if (ch.equals("*")) {
            g.setColor(0xffff51);
            return true;
        }
        if (ch.equals("/")) {
            g.setColor(c);
            return true;
        }
        return false;
    }

    public static boolean isNone(int index) {
        if (index == -1) {
            return true;
        }
        return false;
    }

    /**
     * Tile values 3, 44 and 49 are blocked; any other value is passable.
     */
    public static boolean isNotBlocked(int tileIndex) {
        int tile[] = {3, 44, 49};
        byte j = 0;
        for (; j < tile.length; j++) {
            if (tileIndex == tile[j]) {
                return false;
            }
        }
        return true;
    }

    public static void drawRegionClipped(Graphics g, Image tileSet,
            int imgX, int imgY, int imgW, int imgH,
            int transform, int x, int y, int anchor) {
        // Clamps the region to end inside the image, e.g. imgX 48 and imgW 32 on a 64-pixel-wide
        // image give imgW 16; an empty region draws nothing.
        if (imgW <= 0 || imgH <= 0) {
            return;
        }
        if (imgW > tileSet.getWidth()) {
            imgW = tileSet.getWidth();
        }
        if (imgH > tileSet.getHeight()) {
            imgH = tileSet.getHeight();
        }
        if (imgX + imgW > tileSet.getWidth()) {
            imgW = tileSet.getWidth() - imgX;
        }
        if (imgY + imgH > tileSet.getHeight()) {
            imgH = tileSet.getHeight() - imgY;
        }
        g.drawRegion(tileSet, imgX, imgY, imgW, imgH, transform, x, y, anchor);
    }

    /**
     * Monsters (type 3 and up) are drawn flipped, so that they face the heroes.
     */
    static boolean shouldMirror(int type) {
        return type >= 3;
    }

    /**
     * Facing 1 is drawn flipped, facing -1 as the art is.
     */
    static boolean mirrorForDirection(int dir) {
        return dir == 1;
    }
}
