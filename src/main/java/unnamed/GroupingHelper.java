package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the sets of table cards a played card can capture. The order of the result is fixed for
 * a given table, because the chosen index is saved, replayed on restore and sent to the other
 * device.
 */
public class GroupingHelper {

    public AppSession.BoardGame boardGame;

    public GroupingHelper( AppSession.BoardGame boardGame ) {
        super();
        this.boardGame = boardGame;
    }

    public static GroupingHelper create( AppSession.BoardGame boardGame ) {
        return new GroupingHelper( boardGame );
    }

    /**
     * Returns a new list of lists of table cards, never null; empty when the card captures
     * nothing. A table card of equal rank must be taken: then each equal card, in table order, is
     * one combination. Otherwise every set of two or more table cards whose ranks sum to the
     * played rank is one combination, larger sets first, then in table order.
     */
    public List findCombinations( AppSession.Card played ) {
        List combinazioni = new ArrayList();
        try {
            if ( played == null || boardGame == null ) {
                return combinazioni;
            }
            List carteTavolo = boardGame.getCards();
            for ( int i = 0; i < carteTavolo.size(); i++ ) {
                AppSession.Card v = ( AppSession.Card ) carteTavolo.get( i );
                if ( v.getRank() == played.getRank() ) {
                    List presa = new ArrayList( 1 );
                    presa.add( v );
                    combinazioni.add( presa );
                }
            }
            if ( combinazioni.size() > 0 ) {
                return combinazioni;
            }
            addSums( carteTavolo, 0, played.getRank(), new ArrayList(), combinazioni );
            // stable sort: larger sets first, table order kept among equal sizes
            List ordinate = new ArrayList( combinazioni.size() );
            for ( int size = carteTavolo.size(); size >= 2; size-- ) {
                for ( int i = 0; i < combinazioni.size(); i++ ) {
                    if ( ( ( List ) combinazioni.get( i ) ).size() == size ) {
                        ordinate.add( combinazioni.get( i ) );
                    }
                }
            }
            return ordinate;
        } catch ( Exception e ) {
            e.printStackTrace();
            return new ArrayList();
        }
    }

    // depth-first over the table cards from index start, adding every set that sums to rest
    private void addSums( List carteTavolo, int start, int rest, List current, List out ) {
        if ( rest == 0 ) {
            if ( current.size() >= 2 ) {
                out.add( new ArrayList( current ) );
            }
            return;
        }
        for ( int i = start; i < carteTavolo.size(); i++ ) {
            AppSession.Card v = ( AppSession.Card ) carteTavolo.get( i );
            if ( v.getRank() <= rest ) {
                current.add( v );
                addSums( carteTavolo, i + 1, rest - v.getRank(), current, out );
                current.remove( current.size() - 1 );
            }
        }
    }
}
