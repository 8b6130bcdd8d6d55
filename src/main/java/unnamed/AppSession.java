/*
 * Runs the engine of a two-player card game through shared singletons: AppSession owns the two
 * PlayerBoard hands, GameState keeps the 40 Card objects and string-keyed maps of integers,
 * booleans and strings that every step reads and writes, and BoardGame and TrickState hold the
 * table and the play in progress. A hand starts with startNewHand or startNewMultiplayerHand,
 * which deal from a seeded shuffle in assignPredefinedCards and lay the cards out with
 * distributeCardsToBoards. Each card then goes through playCard, reached from onTopCardSelected,
 * onBottomCardSelected or playNextCard. After 36 plays, playNextCard calls collectTrick to hand
 * the table to the last capturer, and calculateScore totals the hand. To resume, restoreGameState
 * loads saved JSON maps and restoreMatch redeals from the stored seed and replays the recorded
 * cards in order.
 */
package unnamed;

import android.util.Log;

import it.dt.assopigliatutto.ui.CustomApplication;
import it.dt.assopigliatutto.ui.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single shared engine reached through getInstance. Its fields are public and read directly by
 * other code. The eight card lists are not kept current during play; each calculateScore call
 * rebuilds them from the cards' locations.
 */
public class AppSession {

	public static AppSession aiManager;

	/**
	 * Bound to the GameState singleton when the engine is built, so the engine and any other
	 * caller of GameState.getInstance work on the same maps and the same 40 cards.
	 */
	public GameState statoDelGioco = GameState.getInstance();

	/**
	 * The top board is built with id 0 and the bottom with id 1; playNextCard uses id 1 to
	 * recognise the user's hand, and getPlayerBoard maps 0 to top and anything else to bottom.
	 */
	public PlayerBoard topPlayerBoard = null;
	public PlayerBoard bottomPlayerBoard = null;
	public BoardGame boardGame = null;
	public RulesEngine rules = null;
	public PersistenceManager manager = null;
	public DenierComparator denierComparator = new DenierComparator();
	public TableUtils miscellanea = new TableUtils();
	public CardComparator cardPosizioneComparator = new CardComparator();
	/**
	 * Filled by calculateScore. The card lists hold every card won by each side, sorted by
	 * cardPosizioneComparator. The scope lists hold only the won cards of suit 100. The Massime
	 * lists have four slots, for suits 100, 115, 99 and 98, each holding the highest-scoring card
	 * of that suit. The Primiera lists hold the marked cards. The constructor sizes are capacity
	 * hints only.
	 */
	public List cartePlayerList = new ArrayList( 40 );
	public List cartePCList = new ArrayList( 40 );
	public List scopePlayerList = new ArrayList( 10 );
	public List scopePCList = new ArrayList( 10 );
	public List cartePlayerMassimeList = new ArrayList( 4 );
	public List cartePCMassimeList = new ArrayList( 4 );
	public List cartePlayerPrimieraList = new ArrayList( 20 );
	public List cartePCPrimieraList = new ArrayList( 20 );
	/**
	 * multiplayerStarted chooses the seed source in startNewMultiplayerHand and turns on the
	 * network steps in playNextCard. gioco_in_progress is cleared by playCard and by the local
	 * branches of playNextCard, and is set only when playNextCard hands the turn to a ready remote
	 * player.
	 */
	public boolean multiplayerStarted = false;
	public boolean presaCartaSistemaInCorso = false;
	public boolean gioco_in_progress = true;

	/**
	 * Builds both boards, binds the table, rules and persistence singletons, and resets the game
	 * state, which leaves score_end_game true and progressivo_carta at 0. An exception is only
	 * printed, so any field not yet assigned stays null.
	 */
	public AppSession() {
		try {
			topPlayerBoard = new PlayerBoard( ( byte ) 0 );
			bottomPlayerBoard = new PlayerBoard( ( byte ) 1 );
			boardGame = BoardGame.getInstance();
			statoDelGioco.resetGame();
			rules = RulesEngine.getInstance();
			manager = PersistenceManager.getInstance();
		} catch ( Exception e ) {
			e.printStackTrace();
		}
	}

	/**
	 * Creates the engine lazily on first use. The method is synchronized, so two threads arriving
	 * together still get the same instance.
	 */
	public static synchronized AppSession getInstance() {

		if ( aiManager == null ) {
			aiManager = new AppSession();
		}
		return aiManager;
	}

	/**
	 * Counts how many cards, taken from the start of the list, have ranks 1, 2, 3 and so on
	 * without a gap. The count is returned only when it is at least 3, and the scan stops at the
	 * first break, so the list must already be in order for a run to be seen. Example: ranks
	 * 1,2,3,5 stop at 5 and return 3; ranks 1,2,4 give a run of 2 and return 0; an empty list
	 * returns 0. Any exception also returns 0.
	 */
	public static byte countNapola( List cardsCapturedAux ) {
		byte focusNumberFound = 1;
		byte sizeNapolaSequence = 0;
		try {
			byte quantityCardInCardsCapturedAux = ( byte ) cardsCapturedAux.size();
			for ( byte indxCpAux = 0; indxCpAux < quantityCardInCardsCapturedAux;
			      indxCpAux++ ) {
				// Calcola sequenza Napola
				if ( ( ( Card ) cardsCapturedAux.get( indxCpAux ) ).getRank() ==
				     ( byte ) focusNumberFound ) {
					focusNumberFound++;
				} else {
					break;
				}
			}
		} catch ( Exception e ) {
			Log.e( "AssoPigliaTutto", "Exception StateGameManager getNapola" );
			e.printStackTrace();
			return 0;
		}
		// focusNumberFound ends one past the last rank matched, so subtracting one gives the run
		// length: after matching 1, 2 and 3 it holds 4, and the run is 3.
		sizeNapolaSequence = ( byte ) ( focusNumberFound - 1 );
		// Ritorna il valore della Napola
		return ( sizeNapolaSequence > 2 ) ? sizeNapolaSequence : 0;
	}

	// SINGLEPLAYER
	public void startSinglePlayer( int opzPuntEvento,
	                               boolean opzAssoPigliaTutto,
	                               boolean opzSbarazzino,
	                               boolean opzNapola,
	                               boolean opzRebello,
	                               String listaNickaname ) {
		// Starts a single-player match. The state is cleared and the four rule options and the
		// target score are stored as map entries, which playCard, assignPredefinedCards and
		// calculateScore read later. The first hand is then dealt with primaSmazzata true, so the
		// dealer is chosen at random.
		try {
			statoDelGioco.resetGame();
			statoDelGioco.setBoolean( "op_asso_piglia_tutto", opzAssoPigliaTutto );
			statoDelGioco.setBoolean( "op_sbarazzino", opzSbarazzino );
			statoDelGioco.setBoolean( "op_napola", opzNapola );
			statoDelGioco.setBoolean( "op_rebello", opzRebello );
			statoDelGioco.setInteger( "op_punteggio_fine_partita", opzPuntEvento );
			statoDelGioco.setBoolean( "score_end_game", false );
			statoDelGioco.setBoolean( "inizio_partita_multiplayer", false );
			statoDelGioco.resetMultiplayerCounter();

			statoDelGioco.setBoolean( "update_data_statistics_leaderboard_end_game", false );

			// Uses the team name from the app resources when an activity is current, and the
			// literal "Android" otherwise.
			GoogleGameManager.getInstance().setTeamName(
				( CustomApplication.getCurrentActivity() != null ) ?
				CustomApplication.getCurrentActivity().getResources().getString(
					R.string.android_team_name ) : "Android" );

			startNewHand( true, false );
		} catch ( Exception e ) {
			e.printStackTrace();
		}
	}

	// MULTIPLAYER
	public void startMultiplayerGame( String listaNickaname ) {
		// Starts a networked match with fixed options derived from the variant number. Variant 0
		// sets asso piglia tutto only, 1 sets asso piglia tutto with napola and rebello, 2 sets
		// sbarazzino only, and 3 sets sbarazzino with napola and rebello. Any other value leaves
		// all four off. The target score is always 11.
		try {
			statoDelGioco.resetGame();

			int opzioneVarianteGioco = GoogleGameManager.getInstance().getGameVariant();

			statoDelGioco.setBoolean( "op_asso_piglia_tutto",
				opzioneVarianteGioco == 0 || opzioneVarianteGioco == 1 );
			statoDelGioco.setBoolean( "op_sbarazzino",
				opzioneVarianteGioco == 2 || opzioneVarianteGioco == 3 );
			statoDelGioco.setBoolean( "op_napola",
				opzioneVarianteGioco == 1 || opzioneVarianteGioco == 3 );
			statoDelGioco.setBoolean( "op_rebello",
				opzioneVarianteGioco == 1 || opzioneVarianteGioco == 3 );
			statoDelGioco.setInteger( "op_punteggio_fine_partita", 11 );

			statoDelGioco.setBoolean( "inizio_partita_multiplayer", true );
			statoDelGioco.resetMultiplayerCounter();
			statoDelGioco.setBoolean( "score_end_game", false );
			statoDelGioco.setInteger( "tent_invio_sms_avv_multiplayer", 100 );
			statoDelGioco.setInteger( "num_rivincite_in_multi_fatte_stesso_avversario", 0 );
			statoDelGioco.setBoolean( "update_data_statistics_leaderboard_end_game", false );
			// The dealer comes from the master position reported by GoogleGameManager, converted
			// by GameConstants.toPlayerIndex. startNewMultiplayerHand recomputes the same value
			// because primaSmazzata is true.
			statoDelGioco.setInteger( "giocatore_mazziere",
				( int ) GameConstants.toPlayerIndex( ( byte ) GoogleGameManager.getInstance()
					.getPositionMasterInMultiplayer() ) );

			// Clears the rematch flag so the hand below does not take the rematch branch, which
			// would reset the state a second time.
			setRematchInMulti( false );

			startNewMultiplayerHand( true, false );
		} catch ( Exception e ) {
			e.printStackTrace();
		}
	}

	/**
	 * Prepares one single-player hand. The dealer is taken from the saved state on restore, chosen
	 * at random for a first hand, and otherwise passed to the next player. The player after the
	 * dealer plays first, and the dealer is recorded as last capturer, so if nobody captures
	 * during the hand, collectTrick gives the leftover table to the dealer.
	 */
	public void startNewHand( final boolean primaSmazzata,
	                          final boolean ripristinoPartitaInCorso ) {
		try {
			statoDelGioco.setBoolean( "inizio_partita_multiplayer", false );

			// RESET STATO DEL GIOCO
			statoDelGioco.getTrickState().reset();

			// Starts at -1 because playCard and collectTrick increment it before using it as the
			// capture order, so the first capture gets order 0.
			statoDelGioco.setInteger( "progressivo_prese", -1 );
			statoDelGioco.setInteger( "progressivo_carta", 0 );
			// On restore the saved score_calcolato is kept, so a hand whose points were already
			// added is not scored twice by calculateScore.
			if ( ! ripristinoPartitaInCorso ) {
				statoDelGioco.setBoolean( "score_calcolato", false );
			}
			// scelta del mazziere: ripristino partita, prima smazzata o turno successivo
			int indiceGiocatoreMazziere;
			if ( ripristinoPartitaInCorso ) {
				indiceGiocatoreMazziere = statoDelGioco.getInteger( "giocatore_mazziere" );
			} else if ( primaSmazzata ) {
				indiceGiocatoreMazziere = new Random().nextInt( 2 );
			} else {
				indiceGiocatoreMazziere = GameConstants.nextPlayer( statoDelGioco
					.getInteger( "giocatore_mazziere" ).byteValue() );
			}
			statoDelGioco.setInteger( "giocatore_mazziere", indiceGiocatoreMazziere );
			// il primo turno spetta al giocatore successivo al mazziere
			byte giocatoreDiTurno = GameConstants.nextPlayer( ( byte ) indiceGiocatoreMazziere );
			statoDelGioco.setInteger( "giocatore_di_turno", ( int ) giocatoreDiTurno );
			statoDelGioco.setInteger( "ultimo_gioc_presa_carte_banco", indiceGiocatoreMazziere );
			statoDelGioco.setInteger( "scope_avversario", 0 );
			statoDelGioco.setInteger( "scope_utente", 0 );
			statoDelGioco.getUserPlayed().clear();
			statoDelGioco.getAndroidPlayed().clear();

			topPlayerBoard.clearGrid();
			bottomPlayerBoard.clearGrid();
			boardGame.clearCards();
			// On restore the hand is redealt from the saved seed. assignPredefinedCards stores the
			// seed that actually produced the accepted deal, so the same seed, dealer and options
			// rebuild the same hands.
			if ( ripristinoPartitaInCorso ) {
				assignPredefinedCards(
					new Long( statoDelGioco.getString( "seed_carte" ) ) );
			} else {
				assignRandomCards();
			}
			// Must follow dealing, since it places cards by the location, cardIndex and position
			// that dealing just set. The table cards are then persisted between beginSave and
			// endSave.
			distributeCardsToBoards();
			PersistenceManager.getInstance().beginSave();
			PersistenceManager.getInstance().saveBoardCards( boardGame.getCards() );
			PersistenceManager.getInstance().endSave();

			updateCardImages( statoDelGioco.getBoardCards() );
		} catch ( Exception e ) {
			e.printStackTrace();
		}
	}

	/**
	 * Prepares one hand of a networked match. Apart from the rematch branch and the dealer and
	 * seed choices, it performs the same resets as startNewHand.
	 */
	public void startNewMultiplayerHand( final boolean primaSmazzata,
	                                     final boolean ripristinoPartitaInCorso ) {
		try {
			Integer indiceGiocatoreMazziere;
			// On a normal new hand during a rematch, the dealer is read before GameState.resetGame
			// wipes the scores and recorded plays, then written back. The rematch counter goes up
			// by one and the rematch flag is cleared.
			if ( ! ripristinoPartitaInCorso && ! primaSmazzata && isRematchInMulti() ) {
				indiceGiocatoreMazziere = statoDelGioco.getInteger( "giocatore_mazziere" );

				statoDelGioco.resetGame();
				statoDelGioco.setInteger( "giocatore_mazziere", indiceGiocatoreMazziere );
				statoDelGioco.setInteger( "num_rivincite_in_multi_fatte_stesso_avversario",
					statoDelGioco.getInteger( "num_rivincite_in_multi_fatte_stesso_avversario" ) + 1 );
				setRematchInMulti( false );
				statoDelGioco.setBoolean( "update_data_statistics_leaderboard_end_game", false );
				statoDelGioco.setBoolean( "score_end_game", false );
			}
			statoDelGioco.setBoolean( "inizio_partita_multiplayer", true );
			if ( ! ripristinoPartitaInCorso ) {
				statoDelGioco.setBoolean( "score_calcolato", false );
			}
			// RESET STATO DEL GIOCO
			statoDelGioco.getTrickState().reset();

			statoDelGioco.setInteger( "progressivo_prese", -1 );
			statoDelGioco.setInteger( "progressivo_carta", 0 );

			// The first hand takes the dealer from the master position. Later hands keep the
			// dealer that calculateScore already advanced when it scored the previous hand.
			if ( primaSmazzata ) {
				statoDelGioco.setInteger( "giocatore_mazziere",
					( int ) GameConstants.toPlayerIndex( ( byte ) GoogleGameManager.getInstance()
						.getPositionMasterInMultiplayer() ) );
			}

			indiceGiocatoreMazziere = statoDelGioco.getInteger( "giocatore_mazziere" );
			// il primo turno spetta al giocatore successivo al mazziere
			byte giocatoreDiTurno = GameConstants.nextPlayer( ( byte ) indiceGiocatoreMazziere.intValue() );
			statoDelGioco.setInteger( "giocatore_di_turno", ( int ) giocatoreDiTurno );
			statoDelGioco.setInteger( "ultimo_gioc_presa_carte_banco", indiceGiocatoreMazziere );
			statoDelGioco.setInteger( "scope_avversario", 0 );
			statoDelGioco.setInteger( "scope_utente", 0 );
			statoDelGioco.getUserPlayed().clear();
			statoDelGioco.getAndroidPlayed().clear();

			topPlayerBoard.clearGrid();
			bottomPlayerBoard.clearGrid();
			boardGame.clearCards();
			// Seed priority: a seed set through setSeedMultiplayer while multiplayer is active,
			// then the restore seed, then a fresh random seed. restoreGameState clears
			// multiplayerStarted first, so a restore always reaches the second branch.
			if ( isMultiplayerStarted() ) {
				assignPredefinedCards(
					new Long( statoDelGioco.getString( "seed_carte_multiplayer" ) ) );
			} else if ( ripristinoPartitaInCorso ) {
				assignPredefinedCards(
					new Long( statoDelGioco.getString( "seed_carte_multiplayer_ripristino" ) ) );
			} else {
				assignRandomCards();
			}
			distributeCardsToBoards();
			PersistenceManager.getInstance().beginSave();
			PersistenceManager.getInstance().saveBoardCards( boardGame.getCards() );
			PersistenceManager.getInstance().endSave();

			updateCardImages( statoDelGioco.getBoardCards() );
		} catch ( Exception e ) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes 0 to posizione_master, the key that calculateScore fills with the slot of the next
	 * online participant.
	 */
	public void resetMasterPosition() {
		try {
			statoDelGioco.setInteger( "posizione_master", 0 );
		} catch ( Exception e ) {
			Log.e( "AssoPigliaTutto", "Exception StateGameManager resetPosizioneMaster" );
			e.printStackTrace();
		}
	}

	/**
	 * Rebuilds a hand in progress by redealing it from the saved seed and replaying every recorded
	 * play through the same methods used in live play. Any missing record or exception resets the
	 * game state instead of leaving a half-replayed hand.
	 */
	public void restoreMatch() {
		try {
			// Read before the hand is restarted, because starting a hand resets progressivo_carta
			// to 0. It is the number of plays to replay.
			int progressivoCartaGiocata = statoDelGioco.getInteger( "progressivo_carta" );
			// A state that reports end of game with no plays, as GameState.resetGame leaves it,
			// has nothing to replay.
			if ( ! statoDelGioco.isEndGame() || progressivoCartaGiocata > 0 ) {
				// The recorded plays are copied because starting the hand clears getUserPlayed and
				// getAndroidPlayed. playCard then records each replayed card again.
				List<CardRecord> cardsPlayedAux = new ArrayList<CardRecord>();
				for ( byte abIndx = 0; abIndx < ( statoDelGioco.getUserPlayed()
					.size() ); abIndx++ ) {
					cardsPlayedAux.add(
						CardRecord.fromJson( statoDelGioco.getUserPlayed().get( abIndx ).toString() ) );
				}
				List<CardRecord> cardsPlayedAuxAndroid = new ArrayList<CardRecord>();
				for ( byte abIndx = 0; abIndx < ( statoDelGioco.getAndroidPlayed().size() );
				      abIndx++ ) {
					cardsPlayedAuxAndroid.add( CardRecord.fromJson(
						statoDelGioco.getAndroidPlayed().get( abIndx ).toString() ) );
				}
				boolean hostFlag;
				if ( statoDelGioco.getBoolean( "inizio_partita_multiplayer" ) ) {
					hostFlag = GoogleGameManager.getInstance().isGameStarted();
					// multiplayer
					startNewMultiplayerHand( false, true );
				} else {
					// singleplayer
					startNewHand( false, true );
					hostFlag = true;
				}
				// ripristino partita in corso: rigioca le carte registrate
				boolean parseErrorFound = false;
				// Called with surrendering true, playNextCard never picks a card itself; it
				// returns true only after 36 plays, once collectTrick has run. Otherwise the card
				// is taken from the list of the player on turn, at entry k / 2 (integer division)
				// of that list, so play 5 uses entry 2.
				for ( int enumProgressiveCartaGiocata = 0; enumProgressiveCartaGiocata <
				                                           progressivoCartaGiocata; enumProgressiveCartaGiocata++ ) {
					if ( ! playNextCard( true, false ) ) {
						if ( statoDelGioco.getInteger( "giocatore_di_turno" ).intValue() == 0 ) {
							if ( cardsPlayedAuxAndroid.size() > ( enumProgressiveCartaGiocata / 2 ) ) {
								CardRecord cardAux =
									cardsPlayedAuxAndroid.get( enumProgressiveCartaGiocata / 2 );
								// playCard stores a card's suit in the record's rank field and its
								// rank in the suit field, so getRank here supplies the suit
								// argument and the pair round-trips. getOrder replays the same
								// combination choice.
								onTopCardSelected( cardAux.getRank(), cardAux.getSuit(),
									cardAux.getOrder() );
							} else {
								parseErrorFound = true;
							}
						} else if ( statoDelGioco.getInteger( "giocatore_di_turno" ).intValue() == 1 &&
						            cardsPlayedAux.size() > ( enumProgressiveCartaGiocata / 2 ) ) {
							CardRecord cardAux = cardsPlayedAux.get( enumProgressiveCartaGiocata / 2 );
							onBottomCardSelected( cardAux.getRank(), cardAux.getSuit(),
								cardAux.getOrder() );
						} else {
							parseErrorFound = true;
						}
					}
					// A play with no matching record abandons the restore and resets the state.
					if ( parseErrorFound ) {
						statoDelGioco.resetGame();
						return;
					}
				}
				// If the replay reached all 36 plays, one more call finishes the hand through
				// collectTrick.
				if ( statoDelGioco.getInteger( "progressivo_carta" ).intValue() == 36 ) {
					// fine smazzata
					playNextCard( true, false );
				} else if ( statoDelGioco.getBoolean( "inizio_partita_multiplayer" ) &&
				            ! statoDelGioco.isEndGame() ) {
					// In an unfinished networked match, hasPendingOpponentCard is called when
					// player 0 is on turn, and the host flag captured before the replay is handed
					// back to GoogleGameManager.
					if ( statoDelGioco.getInteger( "giocatore_di_turno" ).intValue() == 0 ) {
						GoogleGameManager.getInstance().hasPendingOpponentCard();
					}
					GoogleGameManager.getInstance().setHostFlag( hostFlag );
				}
			}
		} catch ( Exception e ) {
			Log.e( "AssoPigliaTutto", "Exception StateGameManager ripristinoPartita" );
			e.printStackTrace();
			// reset stato del gioco
			statoDelGioco.resetGame();
		}
	}

	/**
	 * Loads the saved played-card lists and value maps from JSON strings, then replays the match.
	 * Loading errors are logged, and the replay still runs with whatever was loaded.
	 */
	public void restoreGameState( final String stringaGiocateSistema,
	                              final String stringaGiocateUtente,
	                              final String stringWithStringValues,
	                              final String stringWithBooleanValues,
	                              final String stringWithIntegerValues ) {
		if ( statoDelGioco == null ) {
			return;
		}
		try {
			// Carica valori stato di gioco
			statoDelGioco.restoreAndroidPlayed( stringaGiocateSistema == null ?
			                                    "" : stringaGiocateSistema );
			statoDelGioco.restoreUserPlayed( stringaGiocateUtente == null ?
			                                 "" : stringaGiocateUtente );
			statoDelGioco.restoreStrings( stringWithStringValues == null ?
			                              "" : stringWithStringValues );
			statoDelGioco.restoreBooleans( stringWithBooleanValues == null ?
			                               "" : stringWithBooleanValues );
			statoDelGioco.restoreIntegers( stringWithIntegerValues == null ?
			                               "" : stringWithIntegerValues );
		} catch ( Exception e ) {
			Log.e( "AssoPigliaTutto", "Errore StateGameManager ripristinoStatoDiGioco: " + e.getMessage() );
			e.printStackTrace();
		}

		// Clearing multiplayerStarted first makes startNewMultiplayerHand redeal from
		// seed_carte_multiplayer_ripristino rather than from seed_carte_multiplayer.
		setMultiplayerStarted( false );

		restoreMatch();
	}

	/**
	 * For each card still in play, scoreBase, which starts equal to the score value, is
	 * overwritten with the id that CardImageProvider returns. scoreValue is untouched, so scoring
	 * is not affected. Captured cards keep their last value.
	 */
	public void updateCardImages( Card[] cards ) {
		try {
			CardImageProvider imageProvider = CardImageProvider.getInstance();

			for ( byte indxCarteTavolo = 0; indxCarteTavolo < cards.length;
			      indxCarteTavolo++ ) {
				Card v = cards[ indxCarteTavolo ];
				if ( v != null && v.isInPlay() ) {
					v.setBaseScore( imageProvider.getImageId( v ) );
				}
			}

		} catch ( Exception e ) {
			e.printStackTrace();
		}
	}

	public void setGioco_in_progress( boolean gioco_in_progress ) {
		this.gioco_in_progress = gioco_in_progress;
	}

	/**
	 * Passing true also resets the game state and marks the match as networked. Passing false only
	 * clears the flag.
	 */
	public void setMultiplayerStarted( boolean multiplayerStarted ) {
		try {
			this.multiplayerStarted = multiplayerStarted;
			if ( multiplayerStarted ) {
				statoDelGioco.resetGame();
				presaCartaSistemaInCorso = false;
				statoDelGioco.setBoolean( "inizio_partita_multiplayer", true );
			}
		} catch ( Exception e ) {
			e.printStackTrace();
		}
	}

	/**
	 * Marks the online session active or not, without the reset that setMultiplayerStarted(true)
	 * does; cancelGame clears it last, so the next match plays offline.
	 */
	public void setActive( boolean active ) {
		this.multiplayerStarted = active;
	}

	/**
	 * Clears the engine for a new match: the game state, the trick and the cards on the boards
	 * and the table.
	 */
	public void resetGame() {
		try {
			statoDelGioco.resetGame();
			statoDelGioco.getTrickState().reset();
			topPlayerBoard.clearGrid();
			bottomPlayerBoard.clearGrid();
			boardGame.clearCards();
			presaCartaSistemaInCorso = false;
		} catch ( Exception e ) {
			e.printStackTrace();
		}
	}

	/**
	 * The rematch flag lives in the boolean map, so it is saved and restored with the other
	 * booleans.
	 */
	public void setRematchInMulti( boolean rematchInMulti ) {
		statoDelGioco.setBoolean( "rivincita_partita_multiplayer", rematchInMulti );
	}

	/**
	 * Stored as text and parsed with new Long by startNewMultiplayerHand when multiplayer is
	 * active.
	 */
	public void setSeedMultiplayer( final String seedCarte ) {
		try {
			statoDelGioco.setString( "seed_carte_multiplayer", seedCarte );
		} catch ( Exception e ) {
			e.printStackTrace();
		}
	}

	/**
	 * Goes through getStateGame, which returns the same statoDelGioco used elsewhere.
	 */
	public void setStateGame( final int value ) {
		try {
			getStateGame().setInteger( "stato_del_gioco", value );
		} catch ( Exception e ) {
			Log.e( "AssoPigliaTutto", "Exception StateGameManager setStateGame" );
			e.printStackTrace();
		}
	}

	public void setStateGamePerPlayer( final int value ) {
		try {
			statoDelGioco.setInteger( "stato_del_gioco_per_giocatore", value );
		} catch ( Exception e ) {
			e.printStackTrace();
		}
	}

	// distribuisce le carte in base al seme; rimescola con seed+1 se il tavolo
	// iniziale ha troppi 10 o assi
	public final void assignPredefinedCards( long seedCarte ) {
		try {
			DebugLog.log( "StateGameManager assegnazioneCartePredefinita inizio" );
			// Advances by one on each rejected deal. It is written to the seed keys before each
			// attempt, so the stored seed is the one that produced the final accepted deal.
			Long seedCopia = seedCarte;
			Card[] carteStatoDelGioco = statoDelGioco.getBoardCards();
			int contatorePigliaTutto;
			int contatorePigliaTuttoAsso;
			do {
				Card v;
				// A pool of indexes 0..39 into boardCards. Each draw removes its index, so every
				// card is dealt exactly once, and the draw order depends only on the seed.
				List cartePoolAux = new ArrayList( 40 );
				for ( byte ab = 0; ab < 40; ab++ ) {
					cartePoolAux.add( Byte.valueOf( ab ) );
				}

				Random rnd = new Random( seedCopia.longValue() );

				if ( statoDelGioco.getBoolean( "inizio_partita_multiplayer" ) ) {
					statoDelGioco.setString( "seed_carte_multiplayer_ripristino",
						seedCopia.toString() );
					statoDelGioco.setString( "seed_carte_multiplayer",
						seedCopia.toString() );
				} else {
					statoDelGioco.setString( "seed_carte", seedCopia.toString() );
				}
				DebugLog.log( "StateGameManager assegnazioneCartePredefinita seedCopia: " + seedCopia );
				byte nuovoGiocatoreMazziere = statoDelGioco
					.getInteger( "giocatore_mazziere" ).byteValue();
				// Location 2 means the table; it is also the starting value that tells the else
				// branch no player card has been dealt yet.
				byte giocatoreDiTurno = 2;
				contatorePigliaTutto = 0;
				contatorePigliaTuttoAsso = 0;
				// Starts at 1 and is given to the table cards too, then advances after every six
				// player cards.
				int progressiveCarteInMazzoDegliAutori = 1;
				int progressiveCarteUtente = 0;
				int progressiveCarteSistema = 0;

				for ( byte enumCardNumber = 0; enumCardNumber < 40; enumCardNumber++ ) {
					// scelta della carta (battendo le carte)
					byte cartaRandomInPlay = ( byte ) rnd.nextInt( cartePoolAux.size() );

					v = carteStatoDelGioco[
						( ( Byte ) cartePoolAux.get( cartaRandomInPlay ) ).byteValue() ];
					// The first four cards drawn go to the table, with positions 1 to 4.
					if ( enumCardNumber == 0 || enumCardNumber == 1 ||
					     enumCardNumber == 2 || enumCardNumber == 3 ) {
						// le prime quattro carte vanno sul tavolo (2)
						giocatoreDiTurno = 2;
					} else {
						// le altre carte sono assegnate alternando i giocatori
						if ( giocatoreDiTurno == 2 ) {
							// The first player card goes to the player after the dealer, as given
							// by GameConstants.nextPlayer, and each later card goes to nextPlayer
							// of the previous recipient.
							giocatoreDiTurno = nuovoGiocatoreMazziere;
						}
						giocatoreDiTurno = GameConstants.nextPlayer( giocatoreDiTurno );
					}

					// A table with more than two cards of rank 10 is rejected: the seed moves on
					// and the whole deal restarts.
					if ( giocatoreDiTurno == 2 && v.getRank() == 10 ) {
						contatorePigliaTutto++;
						if ( contatorePigliaTutto > 2 ) {
							seedCopia = seedCopia + 1L;
							break;
						}
					}
					// With asso piglia tutto or sbarazzino on, a table with more than one ace is
					// also rejected. The counter only grows when one of these options is on, which
					// matches the loop condition below.
					if ( giocatoreDiTurno == 2 &&
					     v.getRank() == 1 &&
					     ( statoDelGioco.getBoolean( "op_asso_piglia_tutto" )
					       || statoDelGioco.getBoolean( "op_sbarazzino" ) ) ) {
						contatorePigliaTuttoAsso++;
						if ( contatorePigliaTuttoAsso > 1 ) {
							seedCopia = seedCopia + 1L;
							break;
						}
					}

					v.setLocation( giocatoreDiTurno );
					v.setPlayerIndex( giocatoreDiTurno );
					v.setCaptureOrder( ( byte ) 0 );
					v.setInPlay( true );
					v.setMarked( false );
					v.setCardIndex( ( byte ) progressiveCarteInMazzoDegliAutori );
					int posizioneCarta;
					// Table cards take the draw number plus one (1 to 4). Cards for the dealer's
					// index count up in progressiveCarteUtente, and cards for the other player
					// count up in progressiveCarteSistema, each restarting at every batch.
					if ( giocatoreDiTurno == 2 ) {
						posizioneCarta = ( byte ) ( enumCardNumber + 1 );
					} else if ( giocatoreDiTurno == nuovoGiocatoreMazziere ) {
						progressiveCarteUtente++;
						posizioneCarta = progressiveCarteUtente;
					} else {
						progressiveCarteSistema++;
						posizioneCarta = progressiveCarteSistema;
					}
					v.setPosition( ( byte ) posizioneCarta );

					// togli la carta scelta dalle carte disponibili
					cartePoolAux.remove( cartaRandomInPlay );
					// Every six player cards close a batch: cardIndex advances and both counters
					// restart. The 36 player cards therefore get cardIndex 1 to 6, the rows of the
					// PlayerBoard grid. Example: draws 5 to 10 get index 1 and draws 11 to 16 get
					// index 2.
					if ( ( progressiveCarteUtente + progressiveCarteSistema ) == 6 ) {
						progressiveCarteInMazzoDegliAutori++;
						progressiveCarteUtente = 0;
						progressiveCarteSistema = 0;
					}
				}
			} while ( contatorePigliaTutto > 2 ||
			          ( ( statoDelGioco.getBoolean( "op_asso_piglia_tutto" ) ||
			              statoDelGioco.getBoolean( "op_sbarazzino" ) )
			            && contatorePigliaTuttoAsso > 1 ) );
			DebugLog.log( "StateGameManager assegnazioneCartePredefinita fine" );
		} catch ( Exception e ) {
			e.printStackTrace();
		}
	}

	/**
	 * Seeds from the current time. The seed is still stored by assignPredefinedCards, so the hand
	 * can be redealt on restore.
	 */
	public final void assignRandomCards() {
		assignPredefinedCards( System.currentTimeMillis() );
	}

	/**
	 * Calcola il punteggio della smazzata e aggiorna lo stato di fine partita.
	 */
	public void calculateScore() {

		try {
			// Only the first call for a networked hand, while score_calcolato is still false,
			// passes the dealer on and looks for the next master, so repeated calls do not rotate
			// again.
			if ( statoDelGioco.getBoolean( "inizio_partita_multiplayer" ) &&
			     ! statoDelGioco.getBoolean( "score_calcolato" ) ) {

				// passa il mazziere al giocatore successivo
				statoDelGioco.setInteger( "giocatore_mazziere",
					( int ) GameConstants.nextPlayer( statoDelGioco
						.getInteger( "giocatore_mazziere" ).byteValue() ) );

				// cerca il giocatore Master a partire dal nuovo mazziere
				byte mazziere = statoDelGioco.getInteger( "giocatore_mazziere" ).byteValue();
				GoogleGameManager.Participant player;
				// Steps from the new dealer until a participant marked as online is found or the
				// walk returns to the dealer. posizione_master is then taken from the last
				// participant found, if any.
				do {
					mazziere = GameConstants.nextPlayer( mazziere );
					player = GoogleGameManager.getInstance().findParticipant( mazziere );
				} while ( ( player == null || ! player.isOnline() ) &&
				          mazziere != statoDelGioco.getInteger( "giocatore_mazziere" ).byteValue() );

				if ( player != null ) {
					statoDelGioco.setInteger( "posizione_master", player.getSlotIndex() );
				}

				// aggiorna contatore smazzate multiplayer
				statoDelGioco.updateMatchCounter();

				// The next-hand timer starts only when a current activity and its application are
				// available.
				if ( CustomApplication.getCurrentActivity() != null &&
				     CustomApplication.getCurrentActivity()
					     .getApplication() != null ) {
					( ( CustomApplication ) CustomApplication.getCurrentActivity()
						.getApplication() ).startNextSmazzataTimer();
				}
			}

			// aggrega carte per tipo (seme)
			cartePlayerList.clear();
			cartePCList.clear();
			scopePlayerList.clear();
			scopePCList.clear();
			cartePlayerPrimieraList.clear();
			cartePCPrimieraList.clear();
			cartePlayerMassimeList.clear();
			cartePCMassimeList.clear();
			// Four null slots make set(0..3) valid below. A slot stays null when that side won no
			// card of the suit, or none with a score value above 0.
			for ( byte i = 0; i < 4; i++ ) {
				cartePlayerMassimeList.add( null );
				cartePCMassimeList.add( null );
			}
			Card v;
			int cartePlayerInPlay = 0;
			int cartePC = 0;
			int numDenariGiocatori = 0;
			int numDenariPC = 0;
			boolean setteBelloGiocatori = false;
			boolean setteBelloPC = false;
			boolean rebelloGiocatori = false;
			boolean rebelloPC = false;
			int denarGiocatori = 0;
			int denarPC = 0;
			int spadaGiocatori = 0;
			int spadaPC = 0;
			int bastoniGiocatori = 0;
			int bastoniPC = 0;
			int coppaGiocatori = 0;
			int coppaPC = 0;
			// Every one of the 40 cards is sorted to a side: location 1 goes to the user, and any
			// other location, including a card still on the table, counts for the opponent.
			Card[] carteStatoDelGioco = statoDelGioco.getBoardCards();
			byte quantityCartaInPoolDellaPartita = ( byte ) carteStatoDelGioco.length;
			for ( byte ib = 0; ib < quantityCartaInPoolDellaPartita; ib++ ) {
				v = carteStatoDelGioco[ ib ];

				if ( v.getLocation() == 1 ) {
					// carte vinte dall'utente
					cartePlayerInPlay++;
					cartePlayerList.add( v );
					// Cards of suit 100 are counted and kept in the scope list. Rank 7 sets the
					// sette bello flag, and rank 10 sets the rebello flag only when op_rebello is
					// on.
					if ( v.getSuit() == 100 ) {
						numDenariGiocatori++;
						scopePlayerList.add( v );
						if ( v.getRank() == 7 ) {
							setteBelloGiocatori = true;
						} else if ( v.getRank() == 10 &&
						            statoDelGioco.getBoolean( "op_rebello" ) ) {
							rebelloGiocatori = true;
						}
					}
					// carta di valore massimo per seme
					switch ( v.getSuit() ) {
					case 100: {
						if ( denarGiocatori < v.getScoreValue() ) {
							denarGiocatori = v.getScoreValue();
							cartePlayerMassimeList.set( 0, v );
						}
						break;
					}
					case 115: {
						if ( spadaGiocatori < v.getScoreValue() ) {
							spadaGiocatori = v.getScoreValue();
							cartePlayerMassimeList.set( 1, v );
						}
						break;
					}
					case 99: {
						if ( coppaGiocatori < v.getScoreValue() ) {
							coppaGiocatori = v.getScoreValue();
							cartePlayerMassimeList.set( 2, v );
						}
						break;
					}
					case 98: {
						if ( bastoniGiocatori < v.getScoreValue() ) {
							bastoniGiocatori = v.getScoreValue();
							cartePlayerMassimeList.set( 3, v );
						}
						break;
					}
					default:
						break;
					}
					// Marked cards are the ones that emptied the table in playCard.
					if ( v.isMarked() ) {
						cartePlayerPrimieraList.add( v );
					}
				} else {
					// carte vinte dall'avversario
					cartePC++;
					cartePCList.add( v );
					if ( v.getSuit() == 100 ) {
						numDenariPC++;
						scopePCList.add( v );
						if ( v.getRank() == 7 ) {
							setteBelloPC = true;
						} else if ( v.getRank() == 10 &&
						            statoDelGioco.getBoolean( "op_rebello" ) ) {
							rebelloPC = true;
						}
					}
					// carta di valore massimo per seme
					switch ( v.getSuit() ) {
					case 100: {
						if ( denarPC < v.getScoreValue() ) {
							denarPC = v.getScoreValue();
							cartePCMassimeList.set( 0, v );
						}
						break;
					}
					case 115: {
						if ( spadaPC < v.getScoreValue() ) {
							spadaPC = v.getScoreValue();
							cartePCMassimeList.set( 1, v );
						}
						break;
					}
					case 99: {
						if ( coppaPC < v.getScoreValue() ) {
							coppaPC = v.getScoreValue();
							cartePCMassimeList.set( 2, v );
						}
						break;
					}
					case 98: {
						if ( bastoniPC < v.getScoreValue() ) {
							bastoniPC = v.getScoreValue();
							cartePCMassimeList.set( 3, v );
						}
						break;
					}
					default:
						break;
					}
					if ( v.isMarked() ) {
						cartePCPrimieraList.add( v );
					}
				}
			}

			// ordina
			Collections.sort( cartePlayerList, cardPosizioneComparator );
			Collections.sort( cartePCList, cardPosizioneComparator );
			Collections.sort( scopePlayerList, denierComparator );
			Collections.sort( scopePCList, denierComparator );
			Collections.sort( cartePlayerPrimieraList, cardPosizioneComparator );
			Collections.sort( cartePCPrimieraList, cardPosizioneComparator );

			// The lists are rebuilt before this check, so a repeated call after scoring still
			// refreshes them for display but adds no points.
			if ( statoDelGioco.getBoolean( "score_calcolato" ) ) {
				// punteggio gia' calcolato, non ricalcolare
				return;
			}

			byte cartePlayerPrimierumAux;
			// A primiera total exists only if the side has scoring cards in all four suits;
			// otherwise it is 0. Example: best values 10, 8, 8 and 6 give 32, and that beats an
			// opponent with no card of some suit.
			if ( denarGiocatori > 0 && spadaGiocatori > 0 && coppaGiocatori > 0 &&
			     bastoniGiocatori > 0 ) {
				cartePlayerPrimierumAux =
					( byte ) ( denarGiocatori + spadaGiocatori + coppaGiocatori +
					           bastoniGiocatori );
			} else {
				cartePlayerPrimierumAux = 0;
			}
			byte cartePCPrimierumAux;
			if ( denarPC > 0 && spadaPC > 0 && coppaPC > 0 && bastoniPC > 0 ) {
				cartePCPrimierumAux =
					( byte ) ( denarPC + spadaPC + coppaPC + bastoniPC );
			} else {
				cartePCPrimierumAux = 0;
			}
			boolean scorePlayerPrimierum = false;
			boolean scorePCPrimierum = false;
			// Equal totals, including both 0, give the primiera point to nobody.
			if ( cartePlayerPrimierumAux == cartePCPrimierumAux ) {
				// nessun punteggio
			} else if ( cartePlayerPrimierumAux > cartePCPrimierumAux ) {
				// primiera Utente
				scorePlayerPrimierum = true;
			} else {
				// primiera PC
				scorePCPrimierum = true;
			}
			byte scoreNapolaGiocatori;
			byte scoreNapolaPC;
			// Napola is counted on the suit-100 lists, in the order denierComparator left them.
			if ( statoDelGioco.getBoolean( "op_napola" ) ) {
				scoreNapolaGiocatori = AppSession.countNapola( scopePlayerList );
				scoreNapolaPC = AppSession.countNapola( scopePCList );
			} else {
				scoreNapolaGiocatori = 0;
				scoreNapolaPC = 0;
			}
			boolean opzioneRebelloIsActive = statoDelGioco.getBoolean( "op_rebello" );
			// One point each for more than 20 cards, more than five cards of suit 100, sette
			// bello, primiera and rebello, plus one per scopa and the napola length. Example: 22
			// cards, six of suit 100 including the 7, primiera and two scope give 1+1+1+1+2 = 6.
			byte addScorePC = ( byte ) ( ( ( cartePC > 20 ) ? 1 : 0 ) +
			                             ( ( numDenariPC > 5 ) ? 1 : 0 ) +
			                             ( setteBelloPC ? 1 : 0 ) +
			                             ( scorePCPrimierum ? 1 : 0 ) +
			                             statoDelGioco.getInteger( "scope_avversario" ).intValue() +
			                             scoreNapolaPC +
			                             ( ( opzioneRebelloIsActive && rebelloPC ) ? 1 : 0 ) );
			byte addScoreGiocatori = ( byte ) ( ( ( cartePlayerInPlay > 20 ) ? 1 : 0 ) +
			                                    ( ( numDenariGiocatori > 5 ) ? 1 : 0 ) +
			                                    ( setteBelloGiocatori ? 1 : 0 ) +
			                                    ( scorePlayerPrimierum ? 1 : 0 ) +
			                                    statoDelGioco.getInteger( "scope_utente" ).intValue() +
			                                    scoreNapolaGiocatori +
			                                    ( ( opzioneRebelloIsActive && rebelloGiocatori ) ? 1 : 0 ) );

			statoDelGioco.setBoolean( "score_cards_user", cartePlayerInPlay > 20 );
			statoDelGioco.setBoolean( "score_cards_android", cartePC > 20 );
			statoDelGioco.setBoolean( "score_denier_user", numDenariGiocatori > 5 );
			statoDelGioco.setBoolean( "score_denier_android", numDenariPC > 5 );
			statoDelGioco.setBoolean( "score_seven_beautiful_user", setteBelloGiocatori );
			statoDelGioco.setBoolean( "score_seven_beautiful_android", setteBelloPC );
			statoDelGioco.setBoolean( "score_primiera_user", scorePlayerPrimierum );
			statoDelGioco.setBoolean( "score_primiera_android", scorePCPrimierum );
			// These keys keep the breakdown of the hand for display, one pair per scoring item.
			statoDelGioco.setInteger( "score_brooms_user",
				statoDelGioco.getInteger( "scope_utente" ) );
			statoDelGioco.setInteger( "score_broms_android",
				statoDelGioco.getInteger( "scope_avversario" ) );
			statoDelGioco.setInteger( "score_napola_user", ( int ) scoreNapolaGiocatori );
			statoDelGioco.setInteger( "score_napola_android", ( int ) scoreNapolaPC );
			statoDelGioco.setBoolean( "score_ten_beautiful_user", rebelloGiocatori );
			statoDelGioco.setBoolean( "score_ten_beautiful_android", rebelloPC );

			// subscore parziale
			statoDelGioco.setInteger( "score_subscore_user",
				statoDelGioco.getInteger( "score_score_user" ) );
			statoDelGioco.setInteger( "score_subscore_android",
				statoDelGioco.getInteger( "score_score_android" ) );

			int newScoreInDbGamePlayer =
				statoDelGioco.getInteger( "score_score_user" ).intValue() + addScoreGiocatori;
			int newScoreInDbGamePC =
				statoDelGioco.getInteger( "score_score_android" ).intValue() + addScorePC;
			statoDelGioco.setInteger( "score_score_user", newScoreInDbGamePlayer );
			statoDelGioco.setInteger( "score_score_android", newScoreInDbGamePC );

			// The match goes on while both totals are below the target. At or above it, the higher
			// total ends the match. Equal totals keep it going. Example with target 11: 12 against
			// 10 ends; 11 against 11 continues.
			if ( newScoreInDbGamePlayer < statoDelGioco
				.getInteger( "op_punteggio_fine_partita" ).intValue() &&
			     newScoreInDbGamePC < statoDelGioco
				     .getInteger( "op_punteggio_fine_partita" ).intValue() ) {
				statoDelGioco.setBoolean( "score_end_game", false );
			} else if ( newScoreInDbGamePlayer > newScoreInDbGamePC ) {
				// Utente vittorioso
				statoDelGioco.setBoolean( "score_end_game", true );
			} else if ( newScoreInDbGamePlayer < newScoreInDbGamePC ) {
				// PC vittorioso
				statoDelGioco.setBoolean( "score_end_game", true );
			} else {
				// pareggio
				statoDelGioco.setBoolean( "score_end_game", false );
			}
			// Set last, so an exception thrown earlier leaves the hand unscored and a later call
			// scores it again.
			statoDelGioco.setBoolean( "score_calcolato", true );
		} catch ( Exception e ) {
			Log.e( "AssoPigliaTutto", "Exception StateGameManager calculateScore" );
			e.printStackTrace();
		}
	}

	/**
	 * Places each card still in play by its location: 0 to the top hand, 1 to the bottom hand,
	 * anything else onto the table. placeCard skips a card whose cardIndex or position falls
	 * outside its grid.
	 */
	public final void distributeCardsToBoards() {
		try {
			Card v;
			Card[] carteStatoDelGioco = statoDelGioco.getBoardCards();
			for ( byte indxCarteTavolo = 0; indxCarteTavolo < carteStatoDelGioco.length;
			      indxCarteTavolo++ ) {
				if ( ( v = carteStatoDelGioco[ indxCarteTavolo ] ).isInPlay() ) {
					PlayerBoard tavolaInsert = null;
					switch ( v.getLocation() ) {
					case 0:
						// caso player sopra
						tavolaInsert = topPlayerBoard;
						break;
					case 1:
						// caso player sotto
						tavolaInsert = bottomPlayerBoard;
						break;
					default:
						// carte sul tavolo
						boardGame.addCard( v );
						break;
					}
					if ( tavolaInsert != null ) {
						tavolaInsert.placeCard( v );
					}
				}
			}
		} catch ( Exception e ) {
			e.printStackTrace();
		}
	}

	public BoardGame getBoardGame() {
		return boardGame;
	}

	public List getAndroidCards() {
		return cartePCList;
	}

	/**
	 * Returns the won cards of suit 100 that calculateScore collected, not the marked scopa cards.
	 */
	public List getAndroidWonCards() {
		return scopePCList;
	}

	public List getUserWonCards() {
		return scopePlayerList;
	}

	public List getUserCards() {
		return cartePlayerList;
	}

	/**
	 * Any value other than 0 gives the bottom board.
	 */
	public PlayerBoard getPlayerBoard( byte player ) {
		return player == 0 ? topPlayerBoard : bottomPlayerBoard;
	}

	public List getAndroidBestCards() {
		return cartePCMassimeList;
	}

	public List getUserBestCards() {
		return cartePlayerMassimeList;
	}

	public List getAndroidPrimieraCards() {
		return cartePCPrimieraList;
	}

	public List getUserPrimieraCards() {
		return cartePlayerPrimieraList;
	}

	public GameState getStateGame() {
		return statoDelGioco;
	}

	public boolean isGioco_in_progress() {
		return gioco_in_progress;
	}

	public boolean isMultiplayerStarted() {
		return multiplayerStarted;
	}

	public boolean isRematchInMulti() {
		return statoDelGioco.getBoolean( "rivincita_partita_multiplayer" );
	}

	/**
	 * Plays one card from the given board: it finds what the card can capture, applies the chosen
	 * capture or leaves the card on the table, counts a scopa, records the play and passes the
	 * turn. It is synchronized with the selection methods that call it.
	 */
	public synchronized void playCard( Card card, int selCombination, PlayerBoard table ) {

		try {
			setGioco_in_progress( false );
			TrickState trickState = statoDelGioco.getTrickState();

			// imposta la carta del giocatore
			trickState.setCard( card );

			// With sbarazzino on, this flag is false even if asso piglia tutto is also set. The
			// ace sweep below works with either option, but the scopa exclusion further down
			// applies only to the flag.
			boolean opzioneSbarazzino = statoDelGioco.getBoolean( "op_sbarazzino" );
			boolean status_carta_sistema_in_gioco = opzioneSbarazzino ?
				false :
				statoDelGioco.getBoolean( "op_asso_piglia_tutto" );
			statoDelGioco.getRoundNumber();
			// With asso piglia tutto or sbarazzino on, an ace played onto a table with cards and no
			// ace captures the whole table as a single combination. If an ace is already on the
			// table, normal combinations apply, and onto an empty table the ace stays there.
			if ( ( status_carta_sistema_in_gioco || opzioneSbarazzino ) &&
			     card.getRank() == 1 && boardGame.getCardCount() > 0 &&
			     ! boardGame.containsValue( ( byte ) 1 ) ) {
				// l'asso prende tutte le carte del tavolo
				List combinazioni = new ArrayList( 1 );
				List carteTavolo = new ArrayList( boardGame.getCardCount() );
				for ( byte indxCarta = 0; indxCarta < boardGame.getCardCount(); indxCarta++ ) {
					carteTavolo.add( boardGame.getCard( indxCarta ) );
				}
				combinazioni.add( carteTavolo );
				trickState.setCandidates( combinazioni );
			} else {
				trickState.setCandidates( boardGame.findCombinations( card ) );
			}

			// With one candidate it is used directly. With several, a valid selCombination is
			// used, the 36th play of a hand is forced to the first candidate, and anything else
			// leaves the index at -1. With none, the index is -1 and the card stays on the table.
			if ( trickState.getCandidates() != null &&
			     trickState.getCandidates().size() != 0 ) {
				if ( trickState.getCandidates() != null &&
				     trickState.getCandidates().size() > 1 ) {
					if ( selCombination < trickState.getCandidates().size() &&
					     selCombination >= 0 ) {
						trickState.setWinnerIndex( selCombination );
					} else if ( statoDelGioco.getInteger( "progressivo_carta" ).intValue() == 35 ) {
						trickState.setWinnerIndex( 0 );
					} else {
						// selCombinazione non valida
						trickState.setWinnerIndex( -1 );
					}
				} else if ( trickState.getCandidates() != null &&
				            trickState.getCandidates().size() == 1 ) {
					trickState.setWinnerIndex( 0 );
				}
			} else {
				trickState.setWinnerIndex( -1 );
			}
			trickState.setTurnPlayer( card.getPlayerIndex() );
			// piu' combinazioni possibili ma nessuna scelta
			if ( trickState.getCandidates() != null &&
			     trickState.getCandidates().size() > 1 &&
			     trickState.getWinnerIndex() < 0 ) {
				// Returning here leaves the card in hand, the counters unchanged and the
				// candidates in trickState, so the caller can show them and call again with an
				// index.
				return;
			}

			card.getPlayerIndex();

			// incrementa progressivo carta giocata
			statoDelGioco.setInteger( "progressivo_carta",
				statoDelGioco.getInteger( "progressivo_carta" ).intValue() + 1 );
			// se c'e' una combinazione vincente
			if ( trickState.getCandidates() != null &&
			     trickState.getCandidates().size() > 0 ) {
				// giocatore che ha vinto l'ultima presa
				statoDelGioco.setInteger( "ultimo_gioc_presa_carte_banco",
					( int ) card.getPlayerIndex() );

				// incremento del progressivo di presa
				statoDelGioco.setInteger( "progressivo_prese",
					statoDelGioco.getInteger( "progressivo_prese" ).intValue() + 1 );

				// The capturing card leaves play, goes to its owner's pile and takes this
				// capture's order.
				card.setLocation( card.getPlayerIndex() );
				card.setInPlay( false );
				card.setCaptureOrder( statoDelGioco.getInteger( "progressivo_prese" ).byteValue() );

				// The table sum is read before any card is removed, so the scopa test sees the
				// total as it was before the capture.
				int sumCardInTheBoard;
				if ( boardGame != null ) {
					sumCardInTheBoard = boardGame.getValueSum();
				} else {
					sumCardInTheBoard = 0;
				}

				// toglie dal tavolo le carte della combinazione vincente
				for ( byte abIi = 0;
				      abIi < ( ( List ) trickState.getCandidates()
					      .get( trickState.getWinnerIndex() ) ).size(); abIi++ ) {
					// Each card of the chosen combination leaves the table and goes to the
					// capturer with the same capture order.
					Card cPrecVittoriosa =
						( Card ) ( ( List ) trickState.getCandidates()
							.get( trickState.getWinnerIndex() ) )
							.get( abIi );
					boardGame.removeCard( cPrecVittoriosa );
					cPrecVittoriosa.setLocation( card.getPlayerIndex() );
					cPrecVittoriosa.setInPlay( false );
					cPrecVittoriosa.setCaptureOrder( statoDelGioco
						.getInteger( "progressivo_prese" ).byteValue() );
				}

				DebugLog.log(
					"StateGameManager managerCardPlayer boardGame.quantityCard(): " +
					( int ) boardGame.getCardCount() );
				DebugLog.log(
					"StateGameManager managerCardPlayer progressivo carta: " +
					statoDelGioco.getInteger( "progressivo_carta" ) );
				DebugLog.log(
					"StateGameManager managerCardPlayer simbolo carta: " +
					( int ) card.getRank() );
				DebugLog.log(
					"StateGameManager managerCardPlayer sumCardInTheBoard: " +
					sumCardInTheBoard );
				DebugLog.log(
					"StateGameManager managerCardPlayer assoPigliaTutto: " +
					status_carta_sistema_in_gioco );
				DebugLog.log(
					"StateGameManager managerCardPlayer sbarazzino: " +
					opzioneSbarazzino );

				// scopa: il tavolo e' rimasto vuoto
				if ( boardGame.getCardCount() == 0 &&
				     statoDelGioco.getInteger( "progressivo_carta" ).intValue() != 36 &&
				     ! ( card.getRank() == 1 &&
				         sumCardInTheBoard != 1 &&
				         status_carta_sistema_in_gioco ) ) {

					// identifica la scopa
					if ( card.getPlayerIndex() == 0 ) {
						// SCOPA DEL SISTEMA
						statoDelGioco.setInteger( "scope_avversario",
							statoDelGioco.getInteger( "scope_avversario" ).intValue() + 1 );
					} else {
						// SCOPA DEL GIOCATORE
						statoDelGioco.setInteger( "scope_utente",
							statoDelGioco.getInteger( "scope_utente" ).intValue() + 1 );
					}
					// Reached when the capture emptied the table, it was not the 36th play, and it
					// was not an ace sweeping a table whose ranks summed to something other than 1
					// under the asso piglia tutto flag. Example: with that flag on, an ace
					// sweeping a 3 and a 4 (sum 7) scores no scopa. The mark later feeds the
					// Primiera lists and getGameInfoInProgress.
					card.setMarked( true );
					trickState.setPendingCapture( true );
				}
			}
			else {
				// nessuna presa: la carta resta sul tavolo
				card.setLocation( ( byte ) 2 );
				// With no capture, addCard puts the card on the table, sets its location to 2 and
				// adds its rank to the table sum.
				card.setInPlay( true );
				boardGame.addCard( card );
			}

			// registra la carta giocata
			{
				// The card's rank goes into the record's suit field and its suit into the rank
				// field; restoreMatch reads them back crossed the same way. The turn is the play
				// number after increment, and the order is the combination index passed in.
				CardRecord cartaGiocata = new CardRecord();
				cartaGiocata.setSuit( card.getRank() );
				cartaGiocata.setRank( card.getSuit() );
				cartaGiocata.setTurn( statoDelGioco.getInteger( "progressivo_carta" ).byteValue() );
				cartaGiocata.setOrder( ( byte ) selCombination );
				// Plays from player 1 are always appended.
				if ( card.getPlayerIndex() == 1 ) {
					statoDelGioco.getUserPlayed().add( cartaGiocata );
				} else if ( card.getPlayerIndex() == 0 ) {
					// For player 0 a record is appended only if no earlier record has the same
					// rank and suit pair.
					boolean cartaGiocataSistemaInsFlag = false;
					for ( int enumFindCardSuit = 0; enumFindCardSuit < statoDelGioco.getAndroidPlayed().size(); enumFindCardSuit++ ) {
						CardRecord finding =
							( CardRecord ) statoDelGioco.getAndroidPlayed().get( enumFindCardSuit );
						if ( finding != null ) {
							if ( finding.getRank() == cartaGiocata.getRank() && finding.getSuit() == cartaGiocata.getSuit() ) {
								// carta gia' registrata
								cartaGiocataSistemaInsFlag = true;
								break;
							}
						}
					}

					if ( ! cartaGiocataSistemaInsFlag ) {
						statoDelGioco.getAndroidPlayed().add( cartaGiocata );
					}
				}
			}
			// rimuovi la carta giocata dalla tavola del giocatore
			table.removeCard( card );

			// Turn passes to GameConstants.nextPlayer of the card's owner.
			statoDelGioco.setInteger( "giocatore_di_turno",
				( int ) GameConstants.nextPlayer( card.getPlayerIndex() ) );

			// The trick is saved after every play. The whole match is saved only when getTrickSize
			// is not 0, which, after the increment, means plays 6, 12, 18, 24 and 30.
			manager.saveTrickState( trickState );
			if ( statoDelGioco.getTrickSize() != 0 ) {
				manager.saveMatch();
			}

			updateCardImages( statoDelGioco.getBoardCards() );

		} catch ( Exception e ) {
			Log.e( "AssoPigliaTutto", "Exception StateGameManager managerCardGameToPlay" );
			e.printStackTrace();
		}
	}

	/**
	 * Resets the trick and plays the bottom-hand card with the given suit and rank. If that card
	 * is not in the hand, nothing is played.
	 */
	public synchronized void onBottomCardSelected( byte seme,
	                                               byte simbolo,
	                                               int combinazioneSovrapposta ) {
		try {
			statoDelGioco.getTrickState().reset();
			statoDelGioco.getTrickState().setTurnPlayer(
				statoDelGioco.getInteger( "giocatore_di_turno" ).byteValue() );
			Card vPlayerSel = bottomPlayerBoard.findCard( seme, simbolo );
			if ( vPlayerSel != null ) {
				playCard( vPlayerSel, combinazioneSovrapposta, bottomPlayerBoard );
			}
		} catch ( Exception e ) {
			Log.e( "AssoPigliaTutto", "Exception StateGameManager managerCardSelected" );
			e.printStackTrace();
		}
	}

	/**
	 * Resets the trick only when the top-hand card is found. In a networked match a missing card
	 * makes GoogleGameManager.deleteMe(false) run instead.
	 */
	public synchronized void onTopCardSelected( byte seme,
	                                            byte simbolo,
	                                            int combinazioneSovrapposta ) {
		try {
			// seleziona carta nella tavola del player
			Card cPc = topPlayerBoard.findCard( seme, simbolo );

			if ( cPc != null ) {
				statoDelGioco.getTrickState().reset();
				statoDelGioco.getTrickState().setTurnPlayer(
					statoDelGioco.getInteger( "giocatore_di_turno" ).byteValue() );
				playCard( cPc, combinazioneSovrapposta, topPlayerBoard );
			} else {
				if ( isMultiplayerStarted() ) {
					GoogleGameManager.getInstance().deleteMe( false );
				}
			}
		} catch ( Exception e ) {
			Log.e( "AssoPigliaTutto", "Exception StateGameManager managerCardSelectedTopPlayer" );
			e.printStackTrace();
		}
	}

	// a fine smazzata assegna le carte rimaste sul tavolo all'ultimo giocatore che ha preso
	public final void collectTrick() {

		try {
			statoDelGioco.getTrickState().reset();
			statoDelGioco.getTrickState().setTurnPlayer( ( byte ) 2 );
			// Advances the capture counter so the leftover cards get an order of their own, after
			// the last real capture.
			statoDelGioco.setInteger( "progressivo_prese",
				statoDelGioco.getInteger( "progressivo_prese" ).intValue() + 1 );

			// The capacity is at least 1, since an ArrayList cannot be created with a negative
			// size and the table may be empty.
			List carteTavolo = new ArrayList( boardGame
				.getCardCount() == 0 ? 1 : boardGame.getCardCount() );

			byte ultimoGiocatorePresa =
				statoDelGioco.getInteger( "ultimo_gioc_presa_carte_banco" ).byteValue();
			// Every table card goes to the last capturer and leaves play.
			for ( byte i = 0; i < boardGame.getCardCount(); i++ ) {
				Card v = boardGame.getCard( i );
				v.setLocation( ultimoGiocatorePresa );
				v.setInPlay( false );
				v.setCaptureOrder( statoDelGioco.getInteger( "progressivo_prese" ).byteValue() );
				carteTavolo.add( v );
			}

			// azzera la tavola
			boardGame.getCards().clear();

			// The sweep is stored as a single combination with winner 0, a null card and turn
			// player 2, so the saved trick describes cards that came from the table rather than a
			// play.
			List combinazioni = new ArrayList( 1 );
			combinazioni.add( carteTavolo );

			// imposta gli elementi nella trickState
			TrickState trickState = statoDelGioco.getTrickState();
			trickState.setCard( null );
			trickState.setCandidates( combinazioni );
			trickState.setWinnerIndex( 0 );
			trickState.setTurnPlayer( ( byte ) 2 );

			manager.saveTrickState( trickState );
		} catch ( Exception e ) {
			e.printStackTrace();
		}
	}

	/**
	 * Counts the cards whose cardIndex is above the current round number, and fills the two lists
	 * with marked cards: those in location 1 go to scopeFatte, the rest to scopeSubite. Results
	 * reach the caller only through non-null lists it passes in, since a null argument is replaced
	 * by a local list. Example: after 7 plays the round is 2, so the 24 cards with index 3 to 6
	 * are counted.
	 */
	public int getGameInfoInProgress( List scopeFatte,
	                                  List scopeSubite ) {
		int counterCarteDaGiocareNelMazzo = 0;
		try {
			DebugLog.log( "StateGameManager managerInfoPartitaInCorso" );
			Card[] cartexit = statoDelGioco.getBoardCards();
			byte totalCardSize = ( byte ) cartexit.length;
			if ( scopeFatte == null ) {
				scopeFatte = new ArrayList();
			} else {
				scopeFatte.clear();
			}
			if ( scopeSubite == null ) {
				scopeSubite = new ArrayList();
			} else {
				scopeSubite.clear();
			}
			Card p;
			int progressivoCarta = statoDelGioco.getRoundNumber();
			for ( byte indexCartexit = 0; indexCartexit < totalCardSize; indexCartexit++ ) {
				p = cartexit[ indexCartexit ];
				if ( p != null ) {
					// conta carte da giocare
					if ( p.getCardIndex() > progressivoCarta ) {
						counterCarteDaGiocareNelMazzo++;
					}
					if ( p.isMarked() ) {
						if ( p.getLocation() == 1 ) {
							scopeFatte.add( p );
						} else {
							scopeSubite.add( p );
						}
					}
				}
			}

			Collections.sort( scopeFatte, cardPosizioneComparator );
			Collections.sort( scopeSubite, cardPosizioneComparator );
			DebugLog.log(
				"StateGameManager managerInfoPartitaInCorso counterCarteDaGiocareNelMazzo: " +
				counterCarteDaGiocareNelMazzo );
			DebugLog
				.log( "StateGameManager managerInfoPartitaInCorso scopeFatteList: " +
				      scopeFatte.size() );
			DebugLog
				.log( "StateGameManager managerInfoPartitaInCorso scopeSubiteList: " +
				      scopeSubite.size() );
		} catch ( Exception e ) {
			Log.e( "AssoPigliaTutto", "Exception StateGameManager managerInfoPartitaInCorso" );
			e.printStackTrace();
		}
		return counterCarteDaGiocareNelMazzo;
	}

	/**
	 * Advances play by one step. It collects the table after 36 plays and returns true; it waits
	 * for the user or a ready remote player and returns false; or it lets RulesEngine pick a card
	 * for the top hand, plays it with combination 0 and returns true.
	 */
	public boolean playNextCard( boolean surrendering, final boolean syncMultiplayerMasterFlag ) {

		try {
			statoDelGioco.getTrickState().reset();

			statoDelGioco.getTrickState().setTurnPlayer(
				statoDelGioco.getInteger( "giocatore_di_turno" ).byteValue() );

			PlayerBoard playerBoardSel;
			if ( statoDelGioco.getInteger( "giocatore_di_turno" ).byteValue() != 0 ) {
				playerBoardSel = bottomPlayerBoard;
			} else {
				playerBoardSel = topPlayerBoard;
			}

			// In a networked match, the players are reset after the 34th play, two plays before
			// the hand ends.
			if ( isMultiplayerStarted() &&
			     statoDelGioco.getInteger( "progressivo_carta" ).intValue() == 34 ) {
				GoogleGameManager.getInstance().resetGamePlayersGoogleGame();
			}

			if ( statoDelGioco.getInteger( "progressivo_carta" ).intValue() == 36 ) {
				// fine smazzata
				collectTrick();
				return true;
			}

			// With surrendering set, no card is chosen. restoreMatch relies on this to feed
			// recorded cards itself.
			if ( surrendering ) {
				return false;
			}

			byte giocatoreDiTurno = statoDelGioco.getInteger( "giocatore_di_turno" ).byteValue();

			// In a networked match the play-time timer starts when the player on turn is ready,
			// unless the call is a master sync.
			if ( ( ! syncMultiplayerMasterFlag ) && isMultiplayerStarted() &&
			     GoogleGameManager.getInstance().isPlayerReady( giocatoreDiTurno ) ) {
				CustomApplication customApplication =
					( ( CustomApplication ) CustomApplication.getCurrentActivity()
						.getApplication() );
				customApplication.startTempoDiGiocoTimer(
					statoDelGioco.getInteger( "giocatore_di_turno" ) );
			}

			// The bottom hand is the user's, so nothing is played here; the user's choice arrives
			// through onBottomCardSelected.
			if ( playerBoardSel.getPlayerId() == 1 ) {
				setGioco_in_progress( false );
				return false;
			}

			if ( surrendering ) {
				if ( statoDelGioco.getBoolean( "inizio_partita_multiplayer" ) ) {
					return false;
				}
			} else if ( isMultiplayerStarted() &&
			            ( ! syncMultiplayerMasterFlag ) &&
			            GoogleGameManager.getInstance().isPlayerReady( giocatoreDiTurno ) ) {
				setGioco_in_progress( true );
				GoogleGameManager.getInstance().onGameEvent( false, null );
				return false;
			}

			setGioco_in_progress( false );

			// The rules engine is told whether an ace can sweep the table, the same condition
			// playCard uses.
			boolean sistemaImpostaAssoPigliaTutto =
				statoDelGioco.getBoolean( "op_asso_piglia_tutto" ) ||
				statoDelGioco.getBoolean( "op_sbarazzino" );

			Card v = rules.chooseCard( playerBoardSel, sistemaImpostaAssoPigliaTutto );

			playCard( v, 0, playerBoardSel );
			return true;
		} catch ( Exception e ) {
			Log.e( "AssoPigliaTutto", "Exception StateGameManager nextCardGameToPlay" );
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Table singleton. It keeps the card list, a parallel list of the cards' ranks and a running
	 * sum of ranks; addCard, removeCard and clearCards update all three.
	 */
	public static class BoardGame {

		public static BoardGame instance;

		public static synchronized BoardGame getInstance() {

			if ( instance == null ) {
				instance = new BoardGame();
			}
			return instance;
		}

		public List cards = new ArrayList();
		public List<Byte> values = new ArrayList<Byte>();
		/**
		 * Created with this board; findCombinations delegates to it.
		 */
		public GroupingHelper grouping = GroupingHelper.create( this );

		public int quantityValue = 0;

		public BoardGame() {
			super();
			this.quantityValue = 0;
		}

		public void addCard( Card card ) {

			try {
				// A card already on the table is ignored, so the sum is not counted twice.
				if ( ! cards.contains( card ) ) {
					quantityValue += card.getRank();
					card.setLocation( ( byte ) 2 );
					cards.add( card );
					values.add( Byte.valueOf( card.getRank() ) );
				}
			} catch ( Exception e ) {
				e.printStackTrace();
			}
		}

		public Card getCard( byte index ) {

			return ( Card ) cards.get( index );
		}

		public List getCards() {

			return cards;
		}

		public int getValueSum() {

			return quantityValue;
		}

		public List findCombinations( Card card ) {

			return grouping.findCombinations( card );
		}

		public boolean containsValue( byte valueAce ) {

			for ( byte il = 0; il < getCardCount(); il += 1 ) {
				if ( getCard( il ).getRank() == valueAce ) {
					return true;
				}
			}
			return false;
		}

		/**
		 * Returned as a byte, so the loops that walk the table compare against a byte.
		 */
		public byte getCardCount() {

			return ( byte ) cards.size();
		}

		public void removeCard( Card card ) {

			try {
				// The sum and the rank list change only when the card was actually on the table.
				// The sum is floored at 0, and values.remove drops the first entry equal to the
				// rank.
				if ( cards.remove( card ) ) {
					quantityValue -= card.getRank();
					if ( quantityValue < 0 ) {
						quantityValue = 0;
					}
					values.remove( Byte.valueOf( card.getRank() ) );
				}
			} catch ( Exception e ) {
				e.printStackTrace();
			}
		}

		public void clearCards() {

			cards.clear();
			values.clear();
			quantityValue = 0;
		}

	}

	/**
	 * Inner class, so each board belongs to an AppSession. The 6 by 3 grid has one row per
	 * cardIndex and one column per position: a card with cardIndex 2 and position 3 sits at row 1,
	 * column 2.
	 */
	public class PlayerBoard {

		public byte idGiocatore;
		public Card[][] mappaCartePlayer = new Card[ 6 ][ 3 ];

		public PlayerBoard( byte idPlayer ) {

			super();
			this.idGiocatore = idPlayer;
			clearGrid();
		}

		public void placeCard( Card card ) {

			try {
				// A card on the table, or one with cardIndex outside 1 to 6 or position outside 1
				// to 3, is skipped without error.
				if ( mappaCartePlayer != null && card != null &&
				     card.getLocation() !=
				     2 && card.getCardIndex() >
				          0 && card.getCardIndex() <=
				                6 && card.getPosition() >
				                     0 && card.getPosition() <=
				                          3 && mappaCartePlayer.length ==
				                               6 && mappaCartePlayer[
					card.getCardIndex() -
					1 ]
					.length == 3 ) {
					mappaCartePlayer[ card.getCardIndex() -
					                  1 ]
					[ card.getPosition() -
					  1 ] =
						card;
				}
			} catch ( Exception e ) {
				e.printStackTrace();
			}
		}

		/**
		 * Scans row by row and returns the first card with that suit and rank, or null.
		 */
		public Card findCard( byte seed, byte simbol ) {

			try {
				if ( mappaCartePlayer == null ) {
					return null;
				}
				byte showCardTurn = ( byte ) mappaCartePlayer.length;
				for ( byte showCardIndex = 0; showCardIndex < showCardTurn; showCardIndex++ ) {
					int showCardPlacedIndex = mappaCartePlayer[ showCardIndex ]
						.length;
					for ( byte showCardPlacedEnum = 0; showCardPlacedEnum <
					                                   showCardPlacedIndex; showCardPlacedEnum++ ) {
						Card card = mappaCartePlayer[ showCardIndex ][ showCardPlacedEnum ];
						if ( card != null ) {
							if ( card.getSuit() == seed &&
							     card.getRank() == simbol ) {
								return card;
							}
						}
					}
				}
			} catch ( Exception e ) {
				e.printStackTrace();
			}

			return null;
		}

		/**
		 * Rows are numbered from 1; the row array itself is returned, and an out-of-range number
		 * gives null.
		 */
		public Card[] getRow( byte row ) {

			if ( row > 0 && row <= mappaCartePlayer.length ) {
				return mappaCartePlayer[ row -
				                         1 ];
			} else {
				return null;
			}
		}

		public byte getPlayerId() {

			return idGiocatore;
		}

		public void removeCard( Card card ) {

			try {
				// Unlike placeCard, there is no location check. playCard calls this after a
				// non-capturing card has already moved to the table with location 2, and the slot
				// must still be cleared.
				if ( mappaCartePlayer != null && card != null &&
				     card.getCardIndex() >
				     0 && card.getCardIndex() <=
				          6 && card.getPosition() >
				               0 && card.getPosition() <=
				                    3 && mappaCartePlayer.length ==
				                         6 && mappaCartePlayer[
					card.getCardIndex() -
					1 ]
					.length == 3 ) {
					mappaCartePlayer[ card.getCardIndex() -
					                  1 ]
					[ card.getPosition() -
					  1 ] =
					null;
				}
			} catch ( Exception e ) {
				e.printStackTrace();
			}
		}

		public void clearGrid() {

			try {
				for ( byte enumCardIndex = 0; enumCardIndex <
				                              mappaCartePlayer.length; enumCardIndex++ ) {
					for ( byte enumCardPlacedIndex = 0; enumCardPlacedIndex <
					                                    3; enumCardPlacedIndex++ ) {
						mappaCartePlayer[ enumCardIndex ][ enumCardPlacedIndex ] =
						null;
					}
				}
			} catch ( Exception e ) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Game-state singleton: the 40 cards, the three value maps, the two played-card lists and the
	 * shared TrickState. Everything that is saved and restored goes through these.
	 */
	public static class GameState {

		public static GameState instance;

		public static synchronized GameState getInstance() {

			if ( instance == null ) {
				instance = new GameState();
			}
			return instance;
		}

		public PlayOrderComparator playOrderComparator = new PlayOrderComparator();
		/**
		 * Values are looked up by text key. Missing keys read as false, 0 or "".
		 */
		public final Map intValues = new HashMap();
		public final Map boolValues = new HashMap();
		public final Map stringValues = new HashMap();
		public List cartePlayerList = new ArrayList( 20 );
		public List carteSistemaList = new ArrayList( 20 );

		/**
		 * The same 40 Card objects are reused every hand; dealing and playing only change their
		 * fields.
		 */
		public final Card[] boardCards = new Card[ 40 ];
		public final TrickState trickState = TrickState.getInstance();
		public final EmptyMarker emptyMarker = new EmptyMarker();

		public GameState() {

			super();

			byte cardSuit = 100;

			try {
				// Card index is (suit slot - 1) * 10 + rank - 1, with suit slots in the order 100,
				// 98, 99, 115. Example: suit 99, rank 7 is at index 26.
				for ( byte seedAux = 1; seedAux <= 4; seedAux++ ) {

					switch ( seedAux ) {
						case 1:
							cardSuit = 100;
							break;
						case 2:
							cardSuit = 98;
							break;
						case 3:
							cardSuit = 99;
							break;
						case 4:
							cardSuit = 115;
							break;
					}

					for ( byte simbolAux = 1; simbolAux <= 10; simbolAux++ ) {

						boardCards[ ( ( seedAux - 1 ) * 10 + simbolAux ) - 1 ] =
							new Card( cardSuit,
								simbolAux,
								CardScoreTable.scoreOf( simbolAux ) );
					}
				}
				// The dealer and both multiplayer seeds get starting values before resetGame sets
				// the scores and flags.
				setInteger( "giocatore_mazziere", 0 );
				setString( "seed_carte_multiplayer", "" );
				setString( "seed_carte_multiplayer_ripristino", "" );
				resetGame();
			} catch ( Exception e ) {
				Log.e( "AssoPigliaTutto", "Exception StateGameManager StateGame costruttore" );
				e.printStackTrace();
			}
		}

		public Boolean getBoolean( String key ) {

			try {
				// A key stored with a null value fails on unboxing; the exception is logged and
				// false is returned.
				if ( boolValues.containsKey( key ) ) {
					return ( ( Boolean ) boolValues.get( key ) ).booleanValue();
				} else {
					return false;
				}
			} catch ( Exception e ) {
				Log.e( "AssoPigliaTutto", "Exception StateGameManager StateGame getBoolean" );
				e.printStackTrace();
			}
			return false;
		}

		public Card[] getBoardCards() {

			return boardCards;
		}

		public List getUserPlayed() {

			return cartePlayerList;
		}

		public List getAndroidPlayed() {

			return carteSistemaList;
		}

		public TrickState getTrickState() {

			return trickState;
		}

		public int getTrickSize() {

			int progressiveTurnNumber = getInteger( "progressivo_carta" );
			// Returns 10 before the first play (four table cards plus six dealt), 6 at every later
			// multiple of 6 below 36, and 0 otherwise. Example: 12 gives 6, 13 gives 0, 36 gives
			// 0.
			return progressiveTurnNumber == 0 ? 10 : ( progressiveTurnNumber > 0 && progressiveTurnNumber < 36 &&
			                                           progressiveTurnNumber % 6 == 0 ) ? 6 : 0;
		}

		public Integer getInteger( String key ) {

			try {
				if ( intValues.containsKey( key ) ) {
					return ( ( Integer ) intValues.get( key ) ).intValue();
				} else {
					return 0;
				}
			} catch ( Exception e ) {
				Log.e( "AssoPigliaTutto", "Exception StateGameManager StateGame getInteger" );
				e.printStackTrace();
			}
			return 0;
		}

		public String getString( String key ) {

			try {
				if ( stringValues.containsKey( key ) ) {
					return ( String ) stringValues.get( key );
				} else {
					return "";
				}
			} catch ( Exception e ) {
				Log.e( "AssoPigliaTutto", "Exception StateGameManager StateGame getString" );
				e.printStackTrace();
			}
			return "";
		}

		public int getRoundNumber() {

			int progNumeroSmazzata = getInteger( "progressivo_carta" );
			// The number of six-play rounds begun, rounded up: 0 gives 0, 1 to 6 give 1, 7 gives
			// 2.
			return ( progNumeroSmazzata / 6 ) +
			       ( ( ( progNumeroSmazzata % 6 ) == 0 ) ? 0 : 1 );
		}

		public boolean isNewMatch() {

			// True only right after a reset, when the end flag is set and both scores are 0.
			return getBoolean( "score_end_game" ) &&
			       getInteger( "score_score_user" ).intValue() == 0 &&
			       getInteger( "score_score_android" ).intValue() == 0;
		}

		public boolean isEndGame() {

			return getBoolean( "score_end_game" );
		}

		public boolean isStartOfHand() {

			return getInteger( "progressivo_carta" ).intValue() == 0;
		}

		public boolean isHandFinished() {

			try {
				// A hand counts as finished when the match has ended or no card is still in play.
				if ( isEndGame() ) {
					return true;
				}
				for ( byte abCrs = 0; abCrs < boardCards.length; abCrs++ ) {
					if ( Card.checkInPlay( boardCards[ abCrs ] ) ) {
						return false;
					}
				}

			} catch ( Exception e ) {
				Log.e( "AssoPigliaTutto", "Exception StateGameManager StateGame isSmazzataFinita" );
				e.printStackTrace();
				return false;
			}
			return true;
		}

		public void restoreBooleans( String jsonString ) {

			// Merges into the map, so keys absent from the text keep their current values. Each
			// value is cast to Boolean.
			if ( jsonString == null || jsonString.trim().equals( "" ) ) {
				return;
			}
			JSONObject jsonObject = null;
			try {
				jsonObject = new JSONObject( jsonString );
				Iterator keys = jsonObject.keys();
				while ( keys.hasNext() ) {
					String key = ( String ) keys.next();
					boolValues.put( key, ( Boolean ) jsonObject.get( key ) );
				}
			} catch ( JSONException e ) {
				e.printStackTrace();
			} catch ( NumberFormatException e ) {
				e.printStackTrace();
			}
		}

		public void restoreUserPlayed( String jsonString ) {

			if ( jsonString == null || jsonString.trim().equals( "" ) ) {
				return;
			}
			// The list is replaced only when the text is non-empty. It is sorted after loading
			// because JSON object keys come back in no fixed order.
			cartePlayerList.clear();
			JSONObject jsonObject = null;
			try {
				jsonObject = new JSONObject( jsonString );
				Iterator keys = jsonObject.keys();
				while ( keys.hasNext() ) {
					String key = ( String ) keys.next();
					CardRecord cardAux =
						CardRecord.fromJson( ( String ) jsonObject.get( key ) );
					cartePlayerList.add( cardAux );
				}
				Collections.sort( cartePlayerList, playOrderComparator );
			} catch ( JSONException e ) {
				e.printStackTrace();
			} catch ( NumberFormatException e ) {
				e.printStackTrace();
			}
		}

		public void restoreAndroidPlayed( String jsonString ) {

			if ( jsonString == null || jsonString.trim().equals( "" ) ) {
				return;
			}
			carteSistemaList.clear();
			JSONObject jsonObject = null;
			try {
				jsonObject = new JSONObject( jsonString );
				Iterator keys = jsonObject.keys();
				while ( keys.hasNext() ) {
					String key = ( String ) keys.next();
					CardRecord cardAux =
						CardRecord.fromJson( ( String ) jsonObject.get( key ) );
					carteSistemaList.add( cardAux );
				}
				Collections.sort( carteSistemaList, playOrderComparator );
			} catch ( JSONException e ) {
				e.printStackTrace();
			} catch ( NumberFormatException e ) {
				e.printStackTrace();
			}
		}

		public void restoreIntegers( String jsonString ) {

			if ( jsonString == null || jsonString.trim().equals( "" ) ) {
				return;
			}
			JSONObject jsonObject = null;
			try {
				jsonObject = new JSONObject( jsonString );
				Iterator keys = jsonObject.keys();
				while ( keys.hasNext() ) {
					String key = ( String ) keys.next();
					// Values are cast to Integer as read from the JSON object.
					intValues.put( key, ( Integer ) jsonObject.get( key ) );
				}

			} catch ( JSONException e ) {
				e.printStackTrace();
			} catch ( NumberFormatException e ) {
				e.printStackTrace();
			}
		}

		public void restoreStrings( String jsonString ) {

			if ( jsonString == null || jsonString.trim().equals( "" ) ) {
				return;
			}
			JSONObject jsonObject = null;
			try {
				jsonObject = new JSONObject( jsonString );
				Iterator keys = jsonObject.keys();
				while ( keys.hasNext() ) {
					String key = ( String ) keys.next();
					stringValues.put( key, ( String ) jsonObject.get( key ) );
				}
			} catch ( JSONException e ) {
				e.printStackTrace();
			} catch ( NumberFormatException e ) {
				e.printStackTrace();
			}
		}

		public void removeStatistics() {

			try {
				// Removes the today and general statistics counters, so they read as 0 until
				// written again.
				intValues.remove( "stat_today_day_of_month_reference" );
				intValues.remove( "stat_today_month_reference" );
				intValues.remove( "stat_today_year_reference" );
				intValues.remove( "stat_today_match" );
				intValues.remove( "stat_today_match_winner" );
				intValues.remove( "stat_today_match_lose" );
				intValues.remove( "stat_today_match_win_percent" );
				intValues.remove( "stat_today_match_lose_percent" );
				intValues.remove( "stat_today_serie_corrente" );
				intValues.remove( "stat_today_max_serie_positiva" );
				intValues.remove( "stat_today_max_serie_negativa" );
				intValues.remove( "stat_general_match" );
				intValues.remove( "stat_general_match_winner" );
				intValues.remove( "stat_general_match_lose" );
				intValues.remove( "stat_general_match_win_percent" );
				intValues.remove( "stat_general_match_lose_percent" );
				intValues.remove( "stat_general_serie_corrente" );
				intValues.remove( "stat_general_max_serie_positiva" );
				intValues.remove( "stat_general_max_serie_negativa" );

			} catch ( Exception e ) {
				Log.e( "AssoPigliaTutto", "Exception StateGameManager StateGame removeStatistics" );
				e.printStackTrace();
			}
		}

		public void resetGame() {

			try {
				// Touches only the end flag, both scores, the play counter, the multiplayer start
				// flag and the two played lists. Options, dealer and seeds survive the reset.
				setBoolean( "score_end_game", true );
				setInteger( "score_score_user", 0 );
				setInteger( "score_score_android", 0 );
				setInteger( "progressivo_carta", 0 );
				setBoolean( "inizio_partita_multiplayer", false );
				cartePlayerList.clear();
				carteSistemaList.clear();

			} catch ( Exception e ) {
				Log.e( "AssoPigliaTutto", "Exception StateGameManager StateGame reset" );
				e.printStackTrace();
			}
		}

		public void resetMultiplayerCounter() {

			try {
				setInteger( "contatore_smazzate_multiplayer", 0 );
			} catch ( Exception e ) {
				e.printStackTrace();
			}
		}

		public void setBoolean( String key, Boolean value ) {

			try {
				boolValues.put( key, value );
			} catch ( Exception e ) {
				Log.e( "AssoPigliaTutto", "Exception StateGameManager StateGame set Boolean" );
				e.printStackTrace();
			}
		}

		public void setInteger( String key, Integer value ) {

			try {
				intValues.put( key, value );
			} catch ( Exception e ) {
				Log.e( "AssoPigliaTutto", "Exception StateGameManager StateGame set Integer" );
				e.printStackTrace();
			}
		}

		public void setString( String key, String value ) {

			try {
				stringValues.put( key, value );
			} catch ( Exception e ) {
				Log.e( "AssoPigliaTutto", "Exception StateGameManager StateGame set String" );
				e.printStackTrace();
			}
		}

		public void setStatePerPlayer( int value ) {

			try {
				setInteger( "stato_del_gioco_per_giocatore", value );
			} catch ( Exception e ) {
				e.printStackTrace();
			}
		}

		public void updateMatchCounter() {

			try {
				// Adds one to the networked hand counter, starting from 0 when the key is missing.
				setInteger( "contatore_smazzate_multiplayer",
					getInteger( "contatore_smazzate_multiplayer" ).intValue() + 1 );
			} catch ( Exception e ) {
				Log.e( "AssoPigliaTutto", "Exception StateGameManager StateGame updateContatoreSmazzata" );
				e.printStackTrace();
			}
		}

		public void updateLeaderboardFlag() {

			try {
				setBoolean( "update_data_statistics_leaderboard_end_game", true );
			} catch ( Exception e ) {
				Log.e( "AssoPigliaTutto",
					"Exception StateGameManager StateGame updateDataStatisticsLeaderboardEndGame" );
				e.printStackTrace();
			}
		}

		public void setLastPointsLevel( String livelloPunti ) {

			try {
				setString( "storico_livello_punti_guadagnati", livelloPunti );
			} catch ( Exception e ) {
				Log.e( "AssoPigliaTutto", "Exception StateGameManager StateGame updateLivelloPuntiGuadagnati" );
			}
		}

		public void clearMultiplayerStart() {

			setBoolean( "inizio_partita_multiplayer", false );
		}

		public void resetMultiplayer() {

			// Clears the engine's multiplayer flag without resetting the state, since false skips
			// the reset in setMultiplayerStarted.
			AppSession.getInstance().setMultiplayerStarted( false );
		}

		public String getBooleansJson() {
			try {
				JSONObject jsonObj = new JSONObject();

				// The inverse of restoreBooleans; "" is returned if JSON building fails.
				Iterator it = boolValues.keySet().iterator();
				while ( it.hasNext() ) {
					String key = ( String ) it.next();
					jsonObj.put( key, boolValues.get( key ) );
				}

				return jsonObj.toString();
			} catch ( JSONException e ) {
				e.printStackTrace();
				return "";
			}
		}

		public String getUserCardsJson() {
			try {
				JSONObject jsonObj = new JSONObject();
				// Keyed by turn number. The turns differ because playCard increments
				// progressivo_carta before recording, so no play overwrites another.
				for ( byte i = 0; i < cartePlayerList.size(); i++ ) {
					CardRecord card = ( CardRecord ) cartePlayerList.get( i );
					jsonObj.put( String.valueOf( card.getTurn() ), card.toString() );
				}

				return jsonObj.toString();
			} catch ( JSONException e ) {
				e.printStackTrace();
				return "";
			}
		}

		public String getAndroidCardsJson() {
			try {
				JSONObject jsonObj = new JSONObject();
				for ( byte i = 0; i < carteSistemaList.size(); i++ ) {
					CardRecord card = ( CardRecord ) carteSistemaList.get( i );
					jsonObj.put( String.valueOf( card.getTurn() ), card.toString() );
				}

				return jsonObj.toString();
			} catch ( JSONException e ) {
				e.printStackTrace();
				return "";
			}
		}

		public String getIntegersJson() {
			try {
				JSONObject jsonObj = new JSONObject();

				Iterator it = intValues.keySet().iterator();
				while ( it.hasNext() ) {
					String key = ( String ) it.next();
					jsonObj.put( key, intValues.get( key ) );
				}

				return jsonObj.toString();
			} catch ( JSONException e ) {
				e.printStackTrace();
				return "";
			}
		}

		public String getStringsJson() {
			try {
				JSONObject jsonObj = new JSONObject();

				Iterator it = stringValues.keySet().iterator();
				while ( it.hasNext() ) {
					String key = ( String ) it.next();
					String val = ( String ) stringValues.get( key );
					jsonObj.put( key, val.toString() );
				}

				return jsonObj.toString();
			} catch ( JSONException e ) {
				e.printStackTrace();
				return "";
			}
		}

	}

	public static class Card {

		/**
		 * Suit and rank identify the card. location tells where it is now (0 or 1 for a player's
		 * hand or pile, 2 for the table), while playerIndex keeps the hand it was dealt to.
		 * cardIndex and position give its grid cell, captureOrder its capture, and marked a scopa.
		 */
		public boolean inPlay = false;
		public byte suit;
		public byte rank;
		public int scoreValue;
		public int scoreBase;
		public byte cardIndex;
		public byte position;
		public byte location;
		public byte playerIndex;
		public byte captureOrder;
		public boolean marked;

		public Card( byte suit,
		             byte rank,
		             byte scoreValue ) {

			super();
			this.suit = suit;
			this.rank = rank;
			this.scoreValue = scoreValue;
			// scoreBase starts equal to the score value, and updateCardImages later overwrites it.
			this.scoreBase = scoreValue;
			this.cardIndex = 0;
			this.position = 0;
		}

		public byte getPosition() {

			return position;
		}

		public byte getLocation() {

			return location;
		}

		public byte getPlayerIndex() {

			return playerIndex;
		}

		public int getScoreValue() {

			return scoreValue;
		}

		public byte getCaptureOrder() {

			return captureOrder;
		}

		public byte getSuit() {

			return suit;
		}

		public byte getRank() {

			return rank;
		}

		public byte getCardIndex() {

			return cardIndex;
		}

		public int getBaseScore() {

			return scoreBase;
		}

		public boolean isInPlay() {

			return inPlay;
		}

		public boolean isMarked() {

			return marked;
		}

		public void setInPlay( boolean inPlay ) {

			this.inPlay = inPlay;
		}

		public void setPosition( byte position ) {

			this.position = position;
		}

		public void setLocation( byte location ) {

			this.location = location;
		}

		public void setPlayerIndex( byte playerIndex ) {

			this.playerIndex = playerIndex;
		}

		public void setCaptureOrder( byte captureOrder ) {

			this.captureOrder = captureOrder;
		}

		public void setMarked( boolean marked ) {

			this.marked = marked;
		}

		public void setCardIndex( byte cardIndex ) {

			this.cardIndex = cardIndex;
		}

		public void setBaseScore( int scoreBase ) {

			this.scoreBase = scoreBase;
		}

		public static boolean checkInPlay( Card v ) {

			// Static form of isInPlay, used by isHandFinished.
			return v.inPlay;
		}
	}

	public static class CardRecord {

		/**
		 * Compact record of one play, written to JSON under keys "0" to "3" for rank, suit, turn
		 * and order.
		 */
		public byte rank;
		public byte suit;
		public byte turn;
		public int order;

		public static CardRecord fromJson( String jsonString ) {

			// Returns null for empty or unparsable text. The order is narrowed to a byte on
			// reading.
			if ( jsonString == null || jsonString.trim().equals( "" ) ) {
				return null;
			}
			JSONObject json = null;
			try {
				json = new JSONObject( jsonString );
				CardRecord card = new CardRecord();
				card.setRank( ( byte ) json.getInt( "0" ) );
				card.setSuit( ( byte ) json.getInt( "1" ) );
				card.setTurn( ( byte ) json.getInt( "2" ) );
				card.setOrder( ( byte ) json.getInt( "3" ) );
				return card;
			} catch ( JSONException e ) {
				e.printStackTrace();
				return null;
			}
		}

		public int getOrder() {

			return order;
		}

		public byte getTurn() {

			return turn;
		}

		public byte getRank() {

			return rank;
		}

		public byte getSuit() {

			return suit;
		}

		public void setOrder( int order ) {

			this.order = order;
		}

		public void setTurn( byte turn ) {

			this.turn = turn;
		}

		public void setRank( byte symb ) {

			this.rank = symb;
		}

		public void setSuit( byte seed ) {

			this.suit = seed;
		}

		@Override
		public String toString() {

			try {
				JSONObject json = new JSONObject();
				json.put( "0", rank );
				json.put( "1", suit );
				json.put( "2", turn );
				json.put( "3", order );
				return json.toString();
			} catch ( JSONException e ) {
				e.printStackTrace();
				return "";
			}
		}
	}

	public static class TrickState
	{

		/**
		 * Singleton describing the play in progress: the card, its candidate combinations, the
		 * chosen index (-1 for none), the player on turn (2 for none) and whether a scopa is
		 * pending.
		 */
		public static TrickState instance;

		public static synchronized TrickState getInstance() {

			if ( instance == null ) {
				instance = new TrickState();
			}
			return instance;
		}

		public Card card;
		public List candidates = new ArrayList();
		public int winnerIndex = -1;
		public byte turnPlayer = 2;
		public boolean pendingCapture = false;

		public Card getCard() {

			return card;
		}

		public byte getTurnPlayer() {

			return turnPlayer;
		}

		public int getWinnerIndex() {

			return winnerIndex;
		}

		public List getCandidates() {

			return candidates;
		}

		public boolean isPendingCapture() {

			return pendingCapture;
		}

		public void reset() {

			// Clears, in place, whichever list was last handed to setCandidates, since that list
			// itself is kept.
			this.card = null;
			this.candidates.clear();
			this.winnerIndex = -1;
			this.turnPlayer = 2;
			this.pendingCapture = false;
		}

		public void setCard( Card card ) {

			this.card = card;
		}

		public void setTurnPlayer( byte turnPlayer ) {

			this.turnPlayer = turnPlayer;
		}

		public void setPendingCapture( boolean pendingCapture ) {

			this.pendingCapture = pendingCapture;
		}

		public void setWinnerIndex( int combinazioneSelezionataIndex ) {

			this.winnerIndex = combinazioneSelezionataIndex;
		}

		public void setCandidates( List candidates ) {

			// Stores the given list itself, so later changes to it show up here.
			this.candidates = candidates;
		}

	}

	public static class EmptyMarker {

	}

}
