/*
 * Pairs a short id and a name with a loaded MIDP image.
 */
import javax.microedition.lcdui.Image;

public final class IconInfo
{
    public short id;
    public String name;
    public Image icon;
}
