package unnamed;

/**
 * Seats of the two-player table. 0 is the top board (the opponent), 1 the bottom board (the
 * local player) and 2 the table. A participant's type is already the seat relative to this
 * device (assignRoleParticipant gives the local player type 1), so the same deal seen from the
 * other device has 0 and 1 swapped.
 */
public class GameConstants {

    public static final byte OPPONENT = 0;
    public static final byte USER = 1;
    public static final byte TABLE = 2;

    /** The other player: 0 gives 1, anything else gives 0. */
    public static byte nextPlayer( byte player ) {
        return player == OPPONENT ? USER : OPPONENT;
    }

    /**
     * Table position of the master (a participant type, 2 when none was found) to the player
     * index that deals: 1 when this device, otherwise 0.
     */
    public static byte toPlayerIndex( byte position ) {
        return position == USER ? USER : OPPONENT;
    }

    /**
     * A player index (for example "giocatore_mazziere") as seen from the local player: 1 when it
     * is the local player, otherwise 0.
     */
    public static byte toRelativePosition( byte player ) {
        return player == USER ? USER : OPPONENT;
    }

    /** Log text of a seat. */
    public static String positionName( byte position ) {
        switch ( position ) {
        case OPPONENT:
            return "AVVERSARIO(0)";
        case USER:
            return "UTENTE(1)";
        case TABLE:
            return "TAVOLO(2)";
        default:
            return "SCONOSCIUTO(" + position + ")";
        }
    }
}
