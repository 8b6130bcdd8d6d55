package unnamed;

/**
 * Access to the engine's game board (AppSession's table) for GoogleGameManager.
 */
public class GameController {

    public static GameController instance;

    public final GameBoard gameBoard = new GameBoard();

    public static synchronized GameController getInstance()
    {
        if(instance == null) {
            instance = new GameController();
        }
        return instance;
    }

    public GameBoard getGameBoard() {
        return gameBoard;
    }

    public class GameBoard {

        // Empties the table of AppSession, so a new game starts with no cards on it
        public void reset() {
            AppSession.getInstance().getBoardGame().clearCards();
        }
    }
}
