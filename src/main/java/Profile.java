/**
 * Groups mutable per-profile values and has no behaviour. group and map start at -1, the first two
 * strings start empty, the arrays start null, and the rest start at zero or false.
 */
public final class Profile {
    int score = 0;
    int speed = 0;
    int gold = 0;
    int group = -1;
    int map = -1;
    int garrisonX;
    int direction = 0;
    byte heroType = 0;
    int[][] layout = null;
    String amulet = "";
    String commander = "";
    boolean learnt = false;
    boolean success = false;
    boolean visited = false;
    int level;
    boolean isSaved;
    boolean isLocked;
    boolean isEnabled;
    int experience;
    int mapId;
    int rank;
    int[][] grid;
    int stars;
    int element;
    String nickname;
    String title;
}
