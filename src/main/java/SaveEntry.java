/**
 * Plain record fields; state starts at -1, the other bytes at zero.
 */
public final class SaveEntry {

    int id = 0;
    String name = "";
    String label = "";
    byte kind = 0;
    byte state = -1;
    byte flags = 0;
    byte rank;
    int score;

    public SaveEntry() {
       
    }
}
