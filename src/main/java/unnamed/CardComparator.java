package unnamed;

import java.util.Comparator;

/**
 * Orders captured cards for display: by capture order, then suit, then rank.
 */
public class CardComparator implements Comparator<AppSession.Card> {

    @Override
    public int compare( AppSession.Card a, AppSession.Card b ) {
        if ( a.getCaptureOrder() != b.getCaptureOrder() ) {
            return a.getCaptureOrder() - b.getCaptureOrder();
        }
        if ( a.getSuit() != b.getSuit() ) {
            return a.getSuit() - b.getSuit();
        }
        return a.getRank() - b.getRank();
    }
}
