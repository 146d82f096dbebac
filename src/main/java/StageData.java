/*
 * Describes a stage entry with a type, name, flags, icon and action records. findAction returns
 * the first record whose typeId matches, or null.
 */
import javax.microedition.lcdui.Image;

public final class StageData
{
    byte type;
    String name;
    boolean flagC;
    boolean flagD;
    boolean flagE;
    ItemRecord[] actions;
    boolean flagG;
    Image icon;
    
    public StageData() {
        this.icon = null;
    }
    
    final ItemRecord findAction(final int n) {
        for (int i = 0; i < this.actions.length; ++i) {
            if (this.actions[i].typeId == n) {
                return this.actions[i];
            }
        }
        return null;
    }
}
