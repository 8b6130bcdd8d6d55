package unnamed;

/**
 * Primiera weights by rank (1 to 10): 7 = 21, 6 = 18, ace = 16, 5 = 15, 4 = 14, 3 = 13, 2 = 12,
 * figures (8, 9, 10) = 10. Every rank weighs above 0 and four suit maxima (at most 84) fit a byte.
 */
public class CardScoreTable {

    public static final byte[] PRIMIERA = { 0, 16, 12, 13, 14, 15, 18, 21, 10, 10, 10 };

    public static byte scoreOf( byte rank ) {
        if ( rank < 1 || rank >= PRIMIERA.length ) {
            return 10;
        }
        return PRIMIERA[ rank ];
    }
}
