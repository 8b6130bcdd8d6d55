package unnamed;

import java.util.List;

/**
 * The computer's play. It chooses among the cards of the board's current row (the lowest row
 * that still holds a card: three cards in hand) and judges each one as playCard will play it
 * with combination 0: the ace sweep when it applies, otherwise candidate 0 of findCombinations.
 */
public class RulesEngine {

    public static RulesEngine instance;

    public static synchronized RulesEngine getInstance() {
        if ( instance == null ) {
            instance = new RulesEngine();
        }
        return instance;
    }

    /**
     * Returns a card still on the board, or null only when the board is empty. Ties go to the
     * first card of the row, so the same state always gives the same card.
     */
    public AppSession.Card chooseCard( AppSession.PlayerBoard board, boolean aceTakesAll ) {
        AppSession.Card scelta = null;
        try {
            AppSession.Card[] riga = null;
            for ( byte row = 1; row <= 6 && riga == null; row++ ) {
                AppSession.Card[] r = board.getRow( row );
                for ( int i = 0; r != null && i < r.length; i++ ) {
                    if ( r[ i ] != null ) {
                        riga = r;
                        break;
                    }
                }
            }
            if ( riga == null ) {
                return null;
            }
            int migliore = Integer.MIN_VALUE;
            for ( int i = 0; i < riga.length; i++ ) {
                if ( riga[ i ] != null ) {
                    int valore = evaluate( riga[ i ], aceTakesAll );
                    DebugLog.log( "RulesEngine chooseCard seme: " + riga[ i ].getSuit() + " simbolo: " +
                                  riga[ i ].getRank() + " valutazione: " + valore );
                    if ( valore > migliore ) {
                        migliore = valore;
                        scelta = riga[ i ];
                    }
                }
            }
        } catch ( Exception e ) {
            e.printStackTrace();
        }
        return scelta;
    }

    // how good playing this card is now: captures are worth their cards, a scopa much more; a
    // card left on the table costs its value and more when the opponent could sweep the table
    private int evaluate( AppSession.Card card, boolean aceTakesAll ) {
        AppSession.BoardGame boardGame = AppSession.BoardGame.getInstance();
        AppSession.GameState state = AppSession.GameState.getInstance();
        int sommaTavolo = boardGame.getValueSum();
        int carteTavolo = boardGame.getCardCount();
        boolean ultimaCarta = state.getInteger( "progressivo_carta" ).intValue() >= 35;

        List presa = null;
        boolean presaAsso = aceTakesAll && card.getRank() == 1 && carteTavolo > 0 && ! boardGame.containsValue( ( byte ) 1 );
        if ( presaAsso ) {
            presa = boardGame.getCards();
        } else {
            List combinazioni = boardGame.findCombinations( card );
            if ( combinazioni != null && combinazioni.size() > 0 ) {
                presa = ( List ) combinazioni.get( 0 );
            }
        }

        if ( presa != null ) {
            int valore = 20 + value( card );
            int sommaPresa = 0;
            for ( int i = 0; i < presa.size(); i++ ) {
                AppSession.Card v = ( AppSession.Card ) presa.get( i );
                valore += value( v );
                sommaPresa += v.getRank();
            }
            int resto = sommaTavolo - sommaPresa;
            if ( presa.size() == carteTavolo && ! ultimaCarta ) {
                // as playCard counts it: an ace sweep under asso piglia tutto is a scopa only
                // when the table held just an ace's worth
                boolean assoPigliaTutto = ! state.getBoolean( "op_sbarazzino" ) &&
                                          state.getBoolean( "op_asso_piglia_tutto" );
                if ( ! ( card.getRank() == 1 && sommaTavolo != 1 && assoPigliaTutto ) ) {
                    valore += 60;
                }
            } else if ( resto > 0 && resto <= 10 ) {
                // the opponent may sweep what is left
                valore -= 8;
            }
            return valore;
        }

        // no capture: the card stays on the table
        int valore = -3 * value( card );
        if ( sommaTavolo + card.getRank() <= 10 ) {
            valore -= 25;
        }
        if ( aceTakesAll && card.getRank() == 1 ) {
            // an ace kept in hand can sweep the table later
            valore -= 15;
        }
        return valore;
    }

    // worth of a card in the hand's score: the card itself, denari, settebello, primiera ranks
    private int value( AppSession.Card card ) {
        int valore = 2;
        if ( card.getSuit() == 100 ) {
            valore += 3;
            if ( card.getRank() == 7 ) {
                valore += 25;
            } else if ( card.getRank() == 10 &&
                        AppSession.GameState.getInstance().getBoolean( "op_rebello" ) ) {
                valore += 20;
            }
        }
        if ( card.getRank() == 7 ) {
            valore += 5;
        } else if ( card.getRank() == 6 || card.getRank() == 1 ) {
            valore += 3;
        }
        return valore;
    }
}
