package unnamed;

/**
 * The online game this device has been invited to: the "idGame" of the invitation that
 * GoogleGameManager.createNotification sends. It is set when the invitation arrives and cleared
 * when it is declined (GoogleGameManager.declineInvitePlayer) or no longer pending.
 */
public class MultiplayerSession {

    public String idGame = null;

    public static MultiplayerSession instance;

    public static synchronized MultiplayerSession getInstance()
    {
        if(instance == null) {
            instance = new MultiplayerSession();
        }
        return instance;
    }

    // null when no invitation is pending
    public String getIdGame() {
        return idGame;
    }

    public void setIdGame(String idGame) {
        this.idGame = idGame;
    }

    public void clearSession() {
        idGame = null;
    }
}
