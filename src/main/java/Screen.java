/*
 * Contract for each screen: load and release resources, per-tick update, painting and key
 * handling.
 */
import javax.microedition.lcdui.Graphics;

public interface Screen
{
    void release();
    
    void loadResources();
    
    void update();
    
    void paint(final Graphics g);
    
    void onKey(final int key);
    
    void onKeyRepeat(final int key);
}
