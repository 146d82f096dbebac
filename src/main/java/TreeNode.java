/**
 * Tree node bound to its GameScreen, hidden until visible is set, align starting as "middle".
 */
public final class TreeNode {

    GameScreen parent;

    Animation style = null;
    TreeNode[] children;

    String align = "middle";
    int spacing = 0;
    int padding = 0;

    boolean visible = false;

    public TreeNode(GameScreen gmscr) {
        parent = gmscr;
    }
}
