/**
 * Holds a score, a time counter, both starting at zero, and a TileDef view.
 */
public final class GameState
{
    int score;
    int time;
    TileDef view;
    
    public GameState() {
        this.time = 0;
        this.score = 0;
    }
}
