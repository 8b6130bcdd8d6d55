package unnamed;

import java.util.Comparator;

/**
 * Ascending rank; calculateScore sorts the captured denari with it before countNapola.
 */
public class DenierComparator implements Comparator<AppSession.Card> {

    @Override
    public int compare( AppSession.Card a, AppSession.Card b ) {
        return a.getRank() - b.getRank();
    }
}
