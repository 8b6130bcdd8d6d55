package unnamed;

import java.util.Comparator;

/**
 * Ascending turn (progressivo_carta of the play), so a restore replays the cards in play order.
 */
public class PlayOrderComparator implements Comparator<AppSession.CardRecord> {

    @Override
    public int compare( AppSession.CardRecord a, AppSession.CardRecord b ) {
        return a.getTurn() - b.getTurn();
    }
}
