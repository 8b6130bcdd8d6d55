package unnamed;

import it.dt.assopigliatutto.ui.R;

/**
 * The drawable of each card: placeholder art, one plain colour per suit (denari yellow, coppe
 * red, spade blue, bastoni green). The rank is not in the image: the UI writes the rank and the
 * suit's letter over it.
 */
public class CardImageProvider {

    public static CardImageProvider instance;

    public static synchronized CardImageProvider getInstance() {
        if ( instance == null ) {
            instance = new CardImageProvider();
        }
        return instance;
    }

    public int getImageId( AppSession.Card card ) {
        switch ( card.getSuit() ) {
        case 100:
            return R.drawable.card_denari;
        case 99:
            return R.drawable.card_coppe;
        case 115:
            return R.drawable.card_spade;
        case 98:
            return R.drawable.card_bastoni;
        default:
            return R.drawable.card_denari;
        }
    }
}
