/*
 * Runs a drop-a-piece grid game on a board view. It turns taps and drags into column choices,
 * sends moves to a native engine through JNI, and animates each piece falling into its row. For a
 * human move, selectPieceFromPointer or the drag callbacks lead to gameSpecificFinishDrag, which
 * starts a drop. gameSpecificGetNextAnimation then adds a bounce, and gameSpecificMakeMove plays
 * the move in the engine. CPU moves and hints run the engine search on a background thread started
 * by findAIMove, which posts MESSAGE_FIAL_AI_MOVE_FOUND, and playAIMove animates the move the
 * search found. initView must run after construction and before the engine-backed methods, because
 * it loads the native library and builds the grid and the first match.
 */
package uk.co.zalnovik.fialfree;

import android.content.Context;
import android.graphics.Bitmap.Config;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import uk.co.zalnovik.fireballUI.GameBaseView;
import uk.co.zalnovik.fireballUI.GridCellBase;

public class FIALGridView extends GameBaseView
{
	/**
	 * First byte of every save; RestoreSavedGame rejects any file whose version byte is higher
	 * than this.
	 */
	public static final byte SAVE_VERSION_NUMBER_GAME = 2;

	//For JNI AI-Engine Communication
	public int[]				mMoveData						= new int[3];
	
	public int[] 				mMidThinkMove;
	public int[] 				mMidThinkMove_Prev;
	public byte[]               mMoveHistory;
	public long					mlastMidThinkUpdateTime			= 0;
	
	public int mLastMoveCell1		= -1;
	public int mLastMoveCell2		= -1;
	
	/**
	 * Set when a game ends in gameSpecificMakeMove and cleared by setUpNewGame; while set, the
	 * undo button stays hidden and rewindSingleMove does nothing.
	 */
	public boolean				mLockUndoButton					= false;
	public boolean				mFirstTimeRender				= true;

	// AI-Engine Interface Members
	public static final int EBlackPawn 							= 0;
	public static final int EWhitePawn 							= 1;
	/**
	 * Engine piece codes 0 and 1 index straight into a pieceSets entry; refreshBoardState skips
	 * cells holding this value.
	 */
	public static final int EPieceNone 							= 2;
	public static final int EPieceOffBoard 						= 3;
	public static final int KResign								= 7;

	/**
	 * Only EGameContinues counts as an ongoing game in isGameOver; getWinner and the userWon/Lost
	 * methods treat Home as player 0 and Opp as player 1.
	 */
	public static final int EGameContinues 						= 0;
	public static final int EGameInvalid 						= 1;
	public static final int EGameHomeWin 						= 2;
	public static final int EGameOppWin 						= 3;
	public static final int EGameBothWin 						= 4;
	public static final int EGameDraw		 					= 5;
	public static final int EGameHomeWinOnResign 				= 6;
	public static final int EGameOppWinOnResign	 				= 7;
	
	// General Members
	public static final int MAX_BOARD_CELLS						= 64;
	
	/**
	 * With values 0 and 1, the sum of both m_playerType entries counts the CPU players: 0 means
	 * two humans and 1 means one of each.
	 */
	public static final int PLAYER_HUMAN 						= 0;
	public static final int PLAYER_CPU 							= 1;

	public static final int FALL_ANIMATION_BOUNCE_FRAMES		= 9;
	public static final int FALL_ANIMATION_BOUNCE_DIVIDER		= 10;
	/**
	 * Base fall speed for a 400-high grid; each drop multiplies it by mGridHeight / AV_GRID_HEIGHT
	 * so the fall looks the same at any size.
	 */
	public static final float FALL_ANIMATION_SPEED 				= 0.3f;
	public static final int FALL_ANIMATION_FRAME_TIME			= 1000 * 10;
	
	/**
	 * Message codes posted to mActivityHandler; cleanUpGridBaseView removes every pending one of
	 * them before it drops the handler.
	 */
	public static final int MESSAGE_FIAL_GAME_OVER 				= 101;
	public static final int MESSAGE_FIAL_MATCH_OVER 			= 102;
	public static final int MESSAGE_FIAL_PIECE_SFX 				= 103;
	public static final int MESSAGE_FIAL_READY_FOR_ACTION 		= 104;
	public static final int MESSAGE_FIAL_AI_MOVE_FOUND 			= 105;
	public static final int MESSAGE_FIAL_SWISH_SFX 				= 106;

	/**
	 * Values for m_animateMoveType, which gameSpecificGetNextAnimation and gameSpecificMakeMove
	 * branch on to choose between a real move, a hint flash and the end-of-game board clear.
	 */
	private static final int ANIMATION_TYPE_STANDARD			= 0;
	private static final int ANIMATION_TYPE_HINT				= 1;	
	private static final int ANIMATION_TYPE_CLEAR_BOARD			= 2;	

	/**
	 * Chosen by findAIMove, gameSpecificFinishDrag and startClearBoardAnimation; lastMoveWasAHint
	 * and isHintThinkingInProgress also read it.
	 */
	public int m_animateMoveType;
	/**
	 * Standard move animation stage: 0 when a drop starts, 1 after the bounce up is set, 2 after
	 * the fall back down; gameSpecificMakeMove plays the move only at stage 2 or later.
	 */
	public int m_animateMoveJumpStage;
	/**
	 * Engine move array: [0] is the column (0..6), [1] the row, and [2] the piece code used to
	 * pick the falling image; the target cell is [0] + [1] * 7.
	 */
	public int[] m_animateMoveInfo;
	public boolean m_animateHintPauseDone;
	
	/**
	 * Reference grid height that the fall speed is scaled against.
	 */
	public static final float AV_GRID_HEIGHT = 400f;
	
	private ImageView m_thinkingAnim;
	/**
	 * Column of the last hint, or -1; while it is set, refreshBoardState marks only that column in
	 * the drop row.
	 */
	public int m_hintCell;
	
	public int m_currentLegalMoveCount;
	
	/**
	 * D-pad selector position; refreshBoardState draws it at cell m_selectorX + m_selectorY * 10,
	 * so the default 4,4 gives cell 44.
	 */
	public int m_selectorX;
	public int m_selectorY;
	
	private FrameLayout	m_info1;
	private FrameLayout	m_info2;
	
	public int m_AIStrength;
	public int m_AIStyle;
	
	// General
	public int[] mTempBoard						= new int[10 * 10];

	/**
	 * Indexed by player number and holding PLAYER_HUMAN or PLAYER_CPU; setUpNewMatch sets it and
	 * the save format stores it.
	 */
	public int[] m_playerType					= new int[2];

	public long mStartTime						= 0;	// game time stuff
	public long mTimeIntoMove					= 0;
	public long mTargetThinkingTime			    = 0;		

	/**
	 * Starts true and is set true again by initView; only unlockBoard clears it, and while it is
	 * true taps and keys are ignored.
	 */
	public boolean m_boardLocked				= true;
	private boolean m_inactiveBoard;
	private boolean m_showAids;
	
	private int m_boardType;
	private int m_pieceType;
	
	private Button m_undoButton					= null;

	/**
	 * Shared between the UI thread and the search thread: m_aiForceStop ends the search but still
	 * reports a move, while m_abandonSearch ends it and suppresses the report.
	 */
	public boolean m_aiThinking					= false;
	public boolean m_aiForceStop				= false;
	public boolean m_abandonSearch				= false;
	private Thread m_currentAIThread			= null;

	private TextView   m_name1;
	private TextView   m_name2;
	
	// Piece images for each piece set, indexed by player
	public static final int[] pieceImages_1={ R.drawable.piece_set1_player0,R.drawable.piece_set1_player1 };
	public static final int[] pieceImages_2={ R.drawable.piece_set2_player0,R.drawable.piece_set2_player1 };
	public static final int[] pieceImages_3={ R.drawable.piece_set3_player0,R.drawable.piece_set3_player1 };
	public static final int[] pieceImages_4={ R.drawable.piece_set4_player0,R.drawable.piece_set4_player1 };
	public static final int[] pieceImages_5={ R.drawable.piece_set5_player0,R.drawable.piece_set5_player1 };
	public static final int[] pieceImages_6={ R.drawable.piece_set6_player0,R.drawable.piece_set6_player1 };
	public static final int[] pieceImages_7={ R.drawable.piece_set7_player0,R.drawable.piece_set7_player1 };
	public static final int[] pieceImages_8={ R.drawable.piece_set8_player0,R.drawable.piece_set8_player1 };
	public static final int[] pieceImages_9={ R.drawable.piece_set9_player0,R.drawable.piece_set9_player1 };
	public static final int[] pieceImages_10={ R.drawable.piece_set10_player0,R.drawable.piece_set10_player1 };

	/**
	 * First index is m_pieceType (0..9), second is the player number or engine piece code (0 or
	 * 1), giving a drawable resource id.
	 */
	public static final int[][] pieceSets = {
		pieceImages_1,
		pieceImages_2,
		pieceImages_3,
		pieceImages_4,
		pieceImages_5,
		pieceImages_6,
		pieceImages_7,
		pieceImages_8,
		pieceImages_9,
		pieceImages_10
	};
	
	/**
	 * Centres in view pixels of up to eight winning-line cells, filled by refreshBoardState.
	 */
	public int[] winningPositionsX = new int[8];
	public int[] winningPositionsY = new int[8];
	
	// 0 1 2 3 4 5 6 7 8
	final public short[][] basicBoardIDs = 
		{ {-1,90,91,92,93,94,95,96,-1},
		  {-1, 0, 1, 2, 3, 4, 5, 6,-1},
		  {-1, 7, 8, 9,10,11,12,13,-1},
		  {-1,14,15,16,17,18,19,20,-1},
		  {-1,21,22,23,24,25,26,27,-1},
		  {-1,28,29,30,31,32,33,34,-1},
		  {-1,35,36,37,38,39,40,41,-1},
		  {-1,42,43,44,45,46,47,48,-1} };
		
	/**
	 * The ID grid above has a top row of drop cells 90..96 and board cells numbered row by row,
	 * seven per row; -1 marks the two edge columns, which get a width of 30 here against 82 for
	 * playing columns, with every row 82 high.
	 */
	final public short[][] basicBoardEstateX =		// estate x, y width data
	{ 	{ 30, 82, 82, 82, 82, 82, 82, 82, 30 },
		{ 30, 82, 82, 82, 82, 82, 82, 82, 30 },
		{ 30, 82, 82, 82, 82, 82, 82, 82, 30 },
		{ 30, 82, 82, 82, 82, 82, 82, 82, 30 },
		{ 30, 82, 82, 82, 82, 82, 82, 82, 30 },
		{ 30, 82, 82, 82, 82, 82, 82, 82, 30 },
		{ 30, 82, 82, 82, 82, 82, 82, 82, 30 },
		{ 30, 82, 82, 82, 82, 82, 82, 82, 30 } };
	
	final public short[][] basicBoardEstateY =
	{ 	{ 82, 82, 82, 82, 82, 82, 82, 82, 82 },
		{ 82, 82, 82, 82, 82, 82, 82, 82, 82 },
		{ 82, 82, 82, 82, 82, 82, 82, 82, 82 },
		{ 82, 82, 82, 82, 82, 82, 82, 82, 82 },
		{ 82, 82, 82, 82, 82, 82, 82, 82, 82 },
		{ 82, 82, 82, 82, 82, 82, 82, 82, 82 },
		{ 82, 82, 82, 82, 82, 82, 82, 82, 82 },
		{ 82, 82, 82, 82, 82, 82, 82, 82, 82 } };

	/**
	 * A secondary init (initView) needs to be called externally for this constructor.
	 * @param ctx
	 * @param attrs
	 * @param defStyle
	 */
	public FIALGridView(Context ctx, AttributeSet attrs, int defStyle) 
	{
		super(ctx, attrs, defStyle);
	}
	
	/**
	 * A secondary init (initView) needs to be called externally for this constructor.
	 * @param ctx
	 * @param attrs
	 */
	public FIALGridView(Context ctx, AttributeSet attrs) 
	{
		super(ctx, attrs);
	}

	/**
	 * Helper to convert an array of four bytes in to an int (32bits)
	 * @param b
	 * @return
	 */
	public static final int byteArrayToInt(byte[] b) 
	{
		// Big-endian decode; for example {0, 0, 1, 2} gives 256 + 2 = 258. b[0] is not masked, but
		// its sign bits are shifted out past bit 31, so negative values still round-trip.
		return (b[0]<<24) + ((b[1] & 0xFF)<<16) + ((b[2] & 0xFF)<<8) + (b[3] & 0xFF);
	}
	
	/**
	 * Helper to convert an int (32bits) in to four bytes
	 * @param value
	 * @return
	 */
	public static final byte[] intToByteArray (int value) 
	{
		// Big-endian encode, the inverse of byteArrayToInt; 258 gives {0, 0, 1, 2}.
		return new byte[] { (byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value };
	}
	
	/**
	 * The game can be interrupted only in gameplay mode once unlockBoard has run.
	 */
	public boolean IsGameInterruptibleNow()
	{
		if (	viewAccessMode == MODE_GAMEPLAY &&
				isBoardLocked() == false )
		{
			return true;
		}
		return false;
	}

	public boolean IsGameSavableNow()
	{
		if (viewAccessMode == MODE_GAMEPLAY)
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Reads the layout written by SaveCurrentGame: a version byte, four big-endian ints (both
	 * player types, strength, style), a move count, then the move bytes. It rebuilds the position
	 * by starting a new game and replaying every move through the engine. mMoveHistory must
	 * already be allocated by initView.
	 */
	public boolean RestoreSavedGame(FileInputStream fis)
	{
		try
		{
			byte outputBuffer[] = new byte[4];
			byte v[] = new byte[1];
			fis.read(v);

			// A file from a newer format is refused before anything is changed.
			if (v[0] > SAVE_VERSION_NUMBER_GAME)
			{
				return false;
			}
			else
			{
				fis.read(outputBuffer);
				m_playerType[0] = byteArrayToInt(outputBuffer);
    
				fis.read(outputBuffer);
				m_playerType[1] = byteArrayToInt(outputBuffer);
    
				fis.read(outputBuffer);
				m_AIStrength = byteArrayToInt(outputBuffer);
				
				fis.read(outputBuffer);
				m_AIStyle = byteArrayToInt(outputBuffer);
    
				// read in number of moves in history
				fis.read(outputBuffer);
				int moves = byteArrayToInt(outputBuffer);
    
				// read into the move buffer
				if (moves > 0)
				{
					// Fills the whole 256-byte buffer, matching SaveCurrentGame, which writes the
					// full buffer whenever there is at least one move.
					fis.read(mMoveHistory);
				}
    
				// reinitialise board to starting data
				setUpNewGame();
    
				// replay the moves
				for (int i = 0; i < moves; i++)
				{
					// Each move is two bytes, column then row; mMoveData[2] keeps whatever it held
					// before, since the save does not store it.
					mMoveData[0] = mMoveHistory[i * 2];
					mMoveData[1] = mMoveHistory[i * 2 + 1];
					
					eng_playUserMove(mMoveData);
				}
				
				mPieceSelected = false;
			}
		} 
		catch (IOException e)
		{
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * Writes the version, player types, strength and style, and the move count. It then copies the
	 * column and row of each history move into mMoveHistory and writes the full 256-byte buffer,
	 * which leaves room for 128 moves. Returns false if any write throws.
	 */
	public boolean SaveCurrentGame(FileOutputStream fos)
	{
		int num;
		int[] moveData;
		
		try 
		{
			// OutputStream.write(int) writes only the low 8 bits, so this is a single byte.
			fos.write(SAVE_VERSION_NUMBER_GAME);
			
			fos.write(intToByteArray(m_playerType[0]));
			fos.write(intToByteArray(m_playerType[1]));
			fos.write(intToByteArray(m_AIStrength));
			fos.write(intToByteArray(m_AIStyle));

			// number of moves in history
			num = eng_getCurrentMoveInHistory();
    
			// write out those moves
			fos.write(intToByteArray(num));
			
			for (int i = 0; i < num; i++) 
			{
				moveData = eng_getMoveFromHistory(i);
				// Leaves mMoveData pointing at the last array the engine returned.
				mMoveData = moveData;
				mMoveHistory[i * 2] = (byte) moveData[0];
				mMoveHistory[i * 2 + 1] = (byte) moveData[1];
			}

			if (eng_getCurrentMoveInHistory() > 0)
			{
				fos.write(mMoveHistory);
			}
		} 
		catch (IOException e)
		{
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Sets the flag that makes the search thread exit without posting MESSAGE_FIAL_AI_MOVE_FOUND,
	 * and hides the thinking animation straight away.
	 */
	public void abandonAISearch() 
	{
		m_abandonSearch = true;
		if (m_thinkingAnim != null)
		{
			AnimationDrawable frameAnimation = (AnimationDrawable) m_thinkingAnim.getDrawable();
			if (frameAnimation != null)
			{
				frameAnimation.stop();
				m_thinkingAnim.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Tears the view down: it stops animations and bitmaps, stops the search thread, and removes
	 * pending messages before dropping the handler.
	 */
	@Override
	public void cleanUpGridBaseView() 
	{
		// nice and cooperative clean up
		clearAllDraggingAndAnimation();
		handlerCleanUp();
		clearAllBitmaps();
		
		if (m_currentAIThread != null)
		{
			// The search loop never checks the interrupt status, so the force-stop flag is what
			// actually ends it; interrupt() is extra.
			forceAIStop();
		    Thread t = m_currentAIThread;
		    m_currentAIThread = null;
		    t.interrupt();
		    m_aiThinking = false;
		}
		
		if (mActivityHandler != null)
		{
			mActivityHandler.removeMessages(MESSAGE_ANIMATION_COMPLETE_MOVE);
			mActivityHandler.removeMessages(MESSAGE_ANIMATION_COMPLETE_FRAME);
			mActivityHandler.removeMessages(MESSAGE_ANIMATION_COMPLETE_ALPHA);
			mActivityHandler.removeMessages(MESSAGE_ANIMATION_COMPLETE_CUSTOM);
			mActivityHandler.removeMessages(MESSAGE_FIAL_GAME_OVER);
			mActivityHandler.removeMessages(MESSAGE_FIAL_MATCH_OVER);
			mActivityHandler.removeMessages(MESSAGE_FIAL_PIECE_SFX);
			mActivityHandler.removeMessages(MESSAGE_FIAL_READY_FOR_ACTION);
			mActivityHandler.removeMessages(MESSAGE_FIAL_AI_MOVE_FOUND);
			mActivityHandler.removeMessages(MESSAGE_FIAL_SWISH_SFX);
		}
		
		mActivityHandler = null;	// severs link to the activity
	}

	/**
	 * Initiate a search for the best AI move and then use handler message to resurface it when ready
	 */
	public boolean findAIMove(boolean hint) 
	{
		// Runs for a CPU turn (always in a demo) or for a hint on a human turn; otherwise it
		// returns false and starts nothing.
		if (	isAIMove() || 
				(!isAIMove() && hint == true) )
		{
			m_animateMoveType = ANIMATION_TYPE_STANDARD;
			int tempStrength;
			int tempStyle;
			
			if (hint == true)
			{
				// looking for a human hint
				refreshBoardState(true);
				m_animateHintPauseDone = false;
				m_animateMoveType = ANIMATION_TYPE_HINT;
				// Hints always search at strength 20, style 0, whatever the match settings are.
				tempStrength = 20;
				tempStyle = 0;
			}
			else
			{
				tempStrength = m_AIStrength;
				tempStyle = m_AIStyle;
			}
			
			final int strength_final = tempStrength;
			final int style_final = tempStyle;
			
			// block focus while the AI is thinking
			setFocusable(false);
    
			// The animation threshold of 20 means a hint always shows it, while a CPU move shows
			// it only at strength 20 or above.
			if (m_thinkingAnim != null && strength_final >= 20)
			{
				// if we have a thinking animation (and a longish move) then kick it off
				m_thinkingAnim.setVisibility(View.VISIBLE);
				AnimationDrawable frameAnimation = (AnimationDrawable) m_thinkingAnim.getDrawable();
				if (frameAnimation !=null)
				{
					frameAnimation.stop();	// stop and start the animation incase it was already playing.
					frameAnimation.start();
				}
			}

			// The flags are reset before the thread starts, so a stop or abandon raised before
			// the thread actually runs still holds.
			m_aiThinking = true;
			m_aiForceStop = false;
			m_abandonSearch = false;
			
			// Runs the search in slices: one Start call, then Continue until it returns true or a
			// stop or abandon flag is seen between slices.
			m_currentAIThread = new Thread()
			{
				@Override
				public void run() 
				{
					boolean result;
					
					eng_generateAIMove_Start(strength_final, style_final);
					result = false;
					
					while (result != true)
					{
						// now continue the search
						result = eng_generateAIMove_Continue();
    
						// bail (and potentially lose results) if the search was stopped or abandoned
						if (m_aiForceStop == true || m_abandonSearch == true)
						{
							break;
						}
					}
    
					m_aiThinking = false;
					m_aiForceStop = false;

					// tell UI thread its time to play the AI move
					final Handler activityHandler = mActivityHandler;
					// The handler is read once into a local, so a cleanUpGridBaseView that nulls
					// the field during the search leads to no post. An abandoned search never
					// posts.
					if ( activityHandler != null && m_abandonSearch == false )
					{
						activityHandler.sendMessage(activityHandler.obtainMessage(MESSAGE_FIAL_AI_MOVE_FOUND));
					}
					
					// Reset only after the post decision, so an abandon that arrived during the
					// search also blocks the message.
					m_abandonSearch = false;
				}
			};
			
			m_currentAIThread.start();
			
			return true;
		}
		return false;
	}

	/**
	 * Makes the search end after its current slice. Unlike abandonAISearch, the best move found so
	 * far is still reported.
	 */
	public void forceAIStop() 
	{
		m_aiForceStop = true;
	}

	/**
	 * While a human drags, this finds the column under the pointer. If that column holds a legal
	 * move, it shows the mover's piece floating above it in the drop row. It always returns 1.
	 */
	@Override
	public int gameSpecificDragFunction(short x, short y)
	{
		// need to highlight the relevant legal move
		GridCellBase cell = getCellFromPointer(x, y);
		if (cell != null)
		{
			if (isHumanPieceMove() == true)
			{
				m_currentLegalMoveCount = eng_generateLegalMoves();
				
				int column;
				
				// Drop-row cells 90..96 map straight to columns 0..6; a board cell maps by id % 7,
				// so cell 23 gives column 2.
				if (cell.id >= 90)
				{
					column  = cell.id - 90; // on the top section of the board where we can drop
				}
				else
				{
					column = cell.id % 7;	// make the column index from the cell index
				}
				
				for (int m=0; m<m_currentLegalMoveCount; m++)
				{
					// walk the moves to find the one we are moving dragging piece over
					m_animateMoveInfo = eng_getMoveData(m);					
					
					if (m_animateMoveInfo[0] == column)
					{
						// lock and load
						mHighlightedID = (short)column;
						
						int currentPlayer = eng_getCurrentPlayer();
						int[] pieceImages = pieceSets[m_pieceType];
						
						// reset the 'drop' cells
						for (int i=90; i<=96; i++)
						{
							// Clears every drop-row floater first, so only one hovering piece
							// shows when the drag crosses columns.
							loadCellImage(BITMAP_IMAGE_FLOATER, i, -1, -1, false, Config.ARGB_8888, null);
						}
						
						loadCellImage(BITMAP_IMAGE_FLOATER, (column + 90), pieceImages[currentPlayer], currentPlayer, false, Config.ARGB_8888, null);
					}
				}
			}
		}
    
		return 1;
	}

	/**
	 * On release, plays the legal move in the highlighted column. It clears the drop markers, puts
	 * the piece above the column and starts an automatic drop. It returns 1 when a move matched
	 * and 0 otherwise, for example when the drag ended over a full column.
	 */
	@Override
	public int gameSpecificFinishDrag(short x, short y)
	{
		m_currentLegalMoveCount = eng_generateLegalMoves();			

		for (int m=0; m<m_currentLegalMoveCount; m++)
		{
			m_animateMoveInfo = eng_getMoveData(m);
			
			if (m_animateMoveInfo[0] == mHighlightedID)
			{
				// found the move we were dragging over, start doing stuff
				m_animateMoveType = ANIMATION_TYPE_STANDARD;
				
				int currentPlayer = eng_getCurrentPlayer();
				int[] pieceImages = pieceSets[m_pieceType];
    
				for (int i=90; i<=96; i++)
				{
					loadCellImage(BITMAP_IMAGE_BASE, i, -1, -1, false, Config.ARGB_8888, null);
				}
    
				// reset jump stage
				m_animateMoveJumpStage = 0;
    
				loadCellImage(BITMAP_IMAGE_FLOATER, (m_animateMoveInfo[0] + 90), pieceImages[currentPlayer], currentPlayer, false, Config.ARGB_8888, null);
				
				// With mGridHeight 800, density is 2 and the fall speed is 0.6.
				float screenDensity = mGridHeight / AV_GRID_HEIGHT;
				float computedFallSpeed = screenDensity * FALL_ANIMATION_SPEED;
    
				// Drops from drop cell column + 90 to board cell column + row * 7; column 3, row 5
				// lands on cell 38.
				setupAnimation_Drop_Auto((m_animateMoveInfo[0] + 90), (m_animateMoveInfo[0] + m_animateMoveInfo[1] * 7),  computedFallSpeed, FALL_ANIMATION_FRAME_TIME);
				
				return 1;
			}
		}
		
		return 0;
	}

	/**
	 * Chains extra animation steps after a drop ends; returning false means nothing more is
	 * queued. A standard move gets a bounce up (stage 0) and then a fall back down (stage 1). A
	 * hint gets a single pause.
	 */
	@Override
	public boolean gameSpecificGetNextAnimation()
	{
		if (m_animateMoveType == ANIMATION_TYPE_STANDARD)
		{
			int pieceID;
    
			int cellSize;
			int finalCell;
			int[] pieceImages = pieceSets[m_pieceType];
    
			finalCell = m_animateMoveInfo[0] + m_animateMoveInfo[1] * 7;
			
			// Row height of the target cell, used to scale the bounce.
			cellSize = getCellOfCellID((short) finalCell).sizeY;
		
			// if we have not yet started the jump
			if (m_animateMoveJumpStage == 0)
			{
				// mActivityHandler is not null-checked here, so this must not run after
				// cleanUpGridBaseView.
				mActivityHandler.sendMessage(mActivityHandler.obtainMessage(MESSAGE_FIAL_PIECE_SFX));
    
				// reset any dragging moved or final cells and clear the board ready to move
				clearBeingAnimated();
    
				for (int i=90; i<=96; i++)
				{
					loadCellImage(BITMAP_IMAGE_FLOATER, i, -1, -1, false, null, null);
				}
    
				pieceID = m_animateMoveInfo[2];
				
				loadCellImage(BITMAP_IMAGE_FLOATER, finalCell, pieceImages[pieceID], pieceID, false, null, null);
				// The bounce rises by a tenth of a cell per row fallen: with sizeY 82 and row 5,
				// the offset is -(82 * 5) / 10 = -41 over 150 time units.
				setBeingAnimated_CellID(finalCell);
    
				// do half a drop back up to show piece on top
				setupAnimation(0, 0, 0, -((cellSize * m_animateMoveInfo[1]) / 10), 0f, 0f, 150);
				m_animateMoveJumpStage++;
				return true;
			}
			else if (m_animateMoveJumpStage == 1)
			{
				// move the piece back down
				float screenDensity = mGridHeight / AV_GRID_HEIGHT;
				float computedFallSpeed = screenDensity * FALL_ANIMATION_SPEED;
				// Falls from the bounce height back to the cell at the same scaled speed as the
				// first drop.
				setupAnimation_Drop(0, -((cellSize * m_animateMoveInfo[1]) / 10), 0, 0, computedFallSpeed, FALL_ANIMATION_FRAME_TIME);
				m_animateMoveJumpStage++;
				return true;
			}
		}
		else if (m_animateMoveType == ANIMATION_TYPE_HINT)
		{
			if (m_animateHintPauseDone == false)
			{
				// pause before flashing the cell, trash the move data so no move gets made
				m_animateMoveInfo[0] = -1;
				// A full-alpha to full-alpha fade holds the flashing cell still for 500 with no
				// visible change.
				setupAnimation_Alpha(255, 255, ANIMATION_FRAME_FLOATER, 0, 500, false);
				m_animateHintPauseDone = true;
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Commits the animated move to the engine once its animation is done. Hints commit nothing, a
	 * board clear just redraws, and a standard move is played only after stage 2. On a move that
	 * ends the game, it posts MESSAGE_FIAL_GAME_OVER after 200 ms and locks undo.
	 */
	@Override
	public boolean gameSpecificMakeMove(boolean animation)
	{
		if (m_animateMoveType == ANIMATION_TYPE_HINT)
		{
			// we just wanted to flash the cell
			return false;
		}
		else if (m_animateMoveType == ANIMATION_TYPE_CLEAR_BOARD)
		{
			// resets and endgame animation
			refreshBoardState(false);	// show the reset board
			return true;
		}
		else
		{
			// we shouldnt be trying to make the move if the drop hasnt yet happened
			if (m_animateMoveJumpStage <= 1)
			{
				// Stages 0 and 1 are only the bounce; the move must not be played until the fall
				// back down has been queued.
				return false;
			}
		}
		
		// Column -1 is the marker the hint pause writes into the move data.
		if (m_animateMoveInfo[0] == -1)
		{
			// no valid move data
			return false;
		}
		isAIMove();
		
		// Resets the move timer and clears any hint after a successful play, so the drop-row
		// markers return to all legal columns.
		boolean success = eng_playUserMove(m_animateMoveInfo);
		if (success)
		{
			mTimeIntoMove = 0;
			m_hintCell = -1;
			if (isGameOver())
			{
				updateScoresAndStats();
				mActivityHandler.sendMessageDelayed(mActivityHandler.obtainMessage(MESSAGE_FIAL_GAME_OVER), 200);
				mLockUndoButton = true;
			}
			return true;
		}
		return false;
	}

	/**
	 * Both branches give back the engine state, so this is the same as eng_testGameState.
	 */
	public int getGameOverState()
	{
		int state = eng_testGameState();
		
		if (state != EGameContinues)
		{
			return state;
		}
		else
		{
			return EGameContinues;
		}
	}
	
	/*
	 * Returns 0 = p1 win or p1 concede loss, 1 = p2 win or p2 concede loss, 2 = draw
	 */
	public int getWinner()
	{
		// -1 is returned for any state that has no single winner or draw: continuing, invalid and
		// both-win.
		int result = -1;
		switch (eng_testGameState())
		{
			case EGameHomeWin:
			case EGameHomeWinOnResign:
				result = 0;
				break;
			case EGameOppWin:
			case EGameOppWinOnResign:
				result = 1;
				break;
			case EGameDraw:
				result = 2;
				break;
			default:
				return result;
		}
		
		return result;
	}

	/**
	 * True once a game has ended on a live, unlocked, non-demo board, where the end result is
	 * shown and waiting.
	 */
	public boolean inGameOverPausedState() 
	{
		if (isGameOver() == true)
		{
			if (		isBoardLocked() == false && 
						isBoardInactive() == false &&
						isDemo() == false)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Must be called once after either constructor. It sets up the base view with the handler,
	 * loads the native engine, stores the UI widgets and options, and defines the grid. It then
	 * starts a human-versus-CPU match at strength 30, style 0.
	 */
	public boolean initView(	Handler hand, 
								Button undo,
								ImageView thinkingAnim,
								FrameLayout info1,
								FrameLayout info2,
								TextView name1,
								TextView name2,
								boolean showAids,
								boolean addGridLines,
								boolean addGridBorder,
								boolean inactiveBoard,
								int boardType,
								int pieceType)
	{
		
		// The library must load before setUpNewMatch below, which reaches the engine through
		// eng_initNewGame.
		InitGridBaseView(hand);

		// Load the JNI Engine
		System.loadLibrary("fialfree-engine");

		// Two bytes per move, so 128 moves fit.
		mMoveHistory = new byte[256];
		
		m_boardLocked = true;
		m_undoButton = undo;
		
		m_info1 = info1;
		m_info2 = info2;
		m_name1 = name1;
		m_name2 = name2;
		
		m_showAids = showAids;
		m_thinkingAnim = thinkingAnim;
		m_inactiveBoard = inactiveBoard;
		
		m_boardType = boardType;
		m_pieceType = pieceType;
		
		defineGrid(basicBoardIDs, basicBoardEstateX, basicBoardEstateY);
		mViewInitialised = true;
		mKeepSelectionAfterPointerPress = true;
		mTouchBooleanOnConsume			= false;
		
		// Mode 0 makes player 0 human and player 1 the CPU.
		setUpNewMatch(0, 30, 0);
		
		return true;
	}

	/**
	 * A demo counts every turn as the AI's; otherwise the engine's current player is looked up in
	 * m_playerType.
	 */
	public boolean isAIMove() 
	{
		if (isDemo() == true)
		{
			return true;
		}
		
		int currentPlayer = eng_getCurrentPlayer();
		if (m_playerType[currentPlayer] == PLAYER_CPU)
		{
			return true;
		}
		return false;
	}

	public boolean isAIThinking() 
	{
		return m_aiThinking;
	}

	public boolean isBoardInactive() 
	{
		return m_inactiveBoard;
	}
	
	public boolean isBoardLocked()
	{
		return m_boardLocked;
	}

	/**
	 * Demo means both players are CPU; isAIMove and the input guards then treat the board as
	 * view-only.
	 */
	public boolean isDemo() 
	{
		if (	m_playerType[0] == PLAYER_CPU &&
				m_playerType[1] == PLAYER_CPU )
		{
			return true;
		}
		return false;
	}

	@Override
	public boolean isGameOver() 
	{
		if (eng_testGameState() == EGameContinues)
		{
			return false;
		}
		return true;
	}

	/**
	 * True only while a hint search started by findAIMove(true) is running on a human turn.
	 */
	public boolean isHintThinkingInProgress() 
	{
		if (	
				m_aiThinking == true && 
				isHumanPieceMove() && 
				m_animateMoveType == ANIMATION_TYPE_HINT)
		{
			return true;
		}
		return false;
	}

	public boolean isHumanPieceMove() 
	{
		if (	isGameOver() == false && 
				isAIMove() == false)
		{
			return true;
		}
		return false;
	}

	public boolean isHumanPlayer(int i) 
	{
		if (m_playerType[i] == PLAYER_CPU)
		{
			return false;
		}
		return true;
	}

	public boolean isMatchOver() 
	{
		return isGameOver();
	}

	/**
	 * A sum of 1 means exactly one CPU; 0 in isTwoPlayerGame means both are human.
	 */
	public boolean isSinglePlayerGame() 
	{
		if (m_playerType[0] + m_playerType[1] == 1)
		{
			return true;
		}
		return false;
	}

	public boolean isTwoPlayerGame() 
	{
		if (m_playerType[0] + m_playerType[1] == 0)
		{
			return true;
		}
		return false;
	}

	public boolean lastMoveWasAHint() 
	{
		if (m_animateMoveType == ANIMATION_TYPE_HINT)
		{
			return true;
		}
		return false;
	}

	/**
	 * Key events are consumed without action outside gameplay, after game over, in demo, on a
	 * locked or inactive board, and for anything but ACTION_DOWN; only key-downs on a live board
	 * reach the base handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (viewAccessMode != MODE_GAMEPLAY)
		{
			return true;
		}

		if (	isGameOver() == true || 
				isDemo() == true ||
				m_boardLocked == true ||
				m_inactiveBoard == true)
		{
			return true;
		}

		if (event.getAction() != KeyEvent.ACTION_DOWN)
		{
			// no action
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Demo and inactive boards never take focus, so the D-pad selector is never drawn on them.
	 */
	@Override
	public void onSizeChangedSpecific(int w, int h) 
	{
		if (isDemo() == true || isBoardInactive() == true)
		{
			setFocusable(false);
		}
	}

	/**
	 * Reads the finished search result and either flashes a hint or drops the AI's piece. It stops
	 * the thinking animation and gives focus back to an active, non-demo board.
	 */
	public boolean playAIMove() 
	{
		// Index -1 asks the engine for the search result rather than a legal move from the
		// generated list.
		m_animateMoveInfo = eng_getMoveData(-1);
		
		m_hintCell = -1;
		
		if (m_animateMoveType == ANIMATION_TYPE_HINT)
		{
			m_hintCell = m_animateMoveInfo[0];
		}

		if (m_thinkingAnim != null)
		{
			AnimationDrawable frameAnimation = (AnimationDrawable) m_thinkingAnim.getDrawable();
			if (frameAnimation !=null)
			{
				frameAnimation.stop();
				m_thinkingAnim.setVisibility(View.INVISIBLE);
			}
		}

		// stop blocking focus on the view now AI move is played
		if (isDemo() == true || isBoardInactive() == true)
		{
			
		}
		else
		{
			setFocusable(true);
		}
		
		if (m_animateMoveType == ANIMATION_TYPE_HINT)
		{
			// A hint loads a drop marker on that drop cell and pulses its alpha from 255 toward
			// 56; no piece moves.
			loadCellImage(BITMAP_IMAGE_BASE, m_animateMoveInfo[0] + 90, R.drawable.drop_marker, -1, false, Config.ARGB_8888, null);
	        setBeingAnimated_CellID(m_animateMoveInfo[0] + 90);
	        setupAnimation_Alpha(255, 56, ANIMATION_FRAME_BASE, 15, 300, false);
		}
		else
		{
			int currentPlayer = eng_getCurrentPlayer();
	        int[] pieceImages = pieceSets[m_pieceType];

	        // Restarts the bounce sequence so gameSpecificGetNextAnimation begins at stage 0 after
	        // the drop.
	        m_animateMoveJumpStage = 0;
	        loadCellImage(BITMAP_IMAGE_FLOATER, m_animateMoveInfo[0] + 90, pieceImages[currentPlayer], currentPlayer, false, Config.ARGB_8888, null);

	        float screenDensity = mGridHeight / AV_GRID_HEIGHT;
	        float computedFallSpeed = screenDensity * FALL_ANIMATION_SPEED;
	        setupAnimation_Drop_Auto((m_animateMoveInfo[0] + 90), (m_animateMoveInfo[0] + m_animateMoveInfo[1] * 7),  computedFallSpeed, FALL_ANIMATION_FRAME_TIME);
		}
		
		return true;
	}

	@Override
	public void postAnimationRefreshBoardState(boolean complexStart) 
	{
		refreshBoardState(complexStart);
	}

	/**
	 * Rebuilds the whole picture from engine state: the board art for m_boardType, every piece,
	 * any winning-line marks, drop-row move aids, the info boards, the undo button and the
	 * selector. Board types outside 0..9 load no board art.
	 */
	@Override
	public void refreshBoardState(boolean complexStart) 
	{
		// Marks the whole frame for redraw and clears per-cell temporary data, so cells left over
		// from the last position are not drawn.
		mFrameDrawData.setRenderAll();
		clearGridCellTempData();

		// draw the board images for the chosen board type
		if (m_boardType == 0)
		{
			loadFullViewImage(BITMAP_BACKGROUND_LOWQUAL, R.drawable.board_back_0);
			loadFullViewImage(BITMAP_FOREGROUND_LOWQUAL, R.drawable.board_front_0);
		}
		else if (m_boardType == 1)
		{
			loadFullViewImage(BITMAP_BACKGROUND_LOWQUAL, R.drawable.board_back_1);
			loadFullViewImage(BITMAP_FOREGROUND_LOWQUAL, R.drawable.board_front_1);
		}
		else if (m_boardType == 2)
		{
			loadFullViewImage(BITMAP_BACKGROUND_LOWQUAL, R.drawable.board_back_2);
			loadFullViewImage(BITMAP_FOREGROUND_LOWQUAL, R.drawable.board_front_2);
		}
		else if (m_boardType == 3)
		{
			loadFullViewImage(BITMAP_BACKGROUND_LOWQUAL, R.drawable.board_back_3);
			loadFullViewImage(BITMAP_FOREGROUND_LOWQUAL, R.drawable.board_front_3);
		}
		else if (m_boardType == 4)
		{
			loadFullViewImage(BITMAP_BACKGROUND_LOWQUAL, R.drawable.board_back_4);
			loadFullViewImage(BITMAP_FOREGROUND_LOWQUAL, R.drawable.board_front_4);
		}
		else if (m_boardType == 5)
		{
			loadFullViewImage(BITMAP_BACKGROUND_LOWQUAL, R.drawable.board_back_5);
			loadFullViewImage(BITMAP_FOREGROUND_LOWQUAL, R.drawable.board_front_5);
		}
		else if (m_boardType == 6)
		{
			loadFullViewImage(BITMAP_BACKGROUND_LOWQUAL, R.drawable.board_back_6);
			loadFullViewImage(BITMAP_FOREGROUND_LOWQUAL, R.drawable.board_front_6);
		}
		else if (m_boardType == 7)
		{
			loadFullViewImage(BITMAP_BACKGROUND_LOWQUAL, R.drawable.board_back_7);
			loadFullViewImage(BITMAP_FOREGROUND_LOWQUAL, R.drawable.board_front_7);
		}
		else if (m_boardType == 8)
		{
			loadFullViewImage(BITMAP_BACKGROUND_LOWQUAL, R.drawable.board_back_8);
			loadFullViewImage(BITMAP_FOREGROUND_LOWQUAL, R.drawable.board_front_8);
		}
		else if (m_boardType == 9)
		{
			loadFullViewImage(BITMAP_BACKGROUND_LOWQUAL, R.drawable.board_back_9);
			loadFullViewImage(BITMAP_FOREGROUND_LOWQUAL, R.drawable.board_front_9);
		}
				
		// as we also want to show where we can move in the drop row
		m_currentLegalMoveCount = eng_generateLegalMoves();
		
		// draw the pieces - we always need to show the game state in case its game over
		int[] pieceImages = pieceSets[m_pieceType];

		// Reads six rows of seven cells; cell index y * 7 + x runs from 0 to 41.
		for (int y=0; y<6; y++)
		{
			for (int x=0; x<7; x++)
			{
				int i = y * 7 + x;

				int piece = eng_getPieceOnBoard(i);
				
				if (piece == EPieceNone)
				{
					continue;
				}

				loadCellImage(BITMAP_IMAGE_FLOATER, i, pieceImages[piece], piece, true, Config.ARGB_8888, null);
			}
		}
		
		// check for game over
		int gameState = eng_testGameState();
		
		// Wins on resign have no line to show, so only these two states draw marks.
		if (gameState == EGameHomeWin || gameState == EGameOppWin)
		{
			// show the victory cells 
	        int[] results = eng_getWinningLineEnds();
	        
	        // the two ends of the winning line
	        int first = results[0];
	        
	        int fx = first % 7;
	        int fy = first / 7;
	        
	        int last = results[1];
	        
	        int lx = last % 7;
	        int ly = last / 7;
	        
	        // The step is reduced to -1, 0 or 1 on each axis; ends at cells 0 and 24 give (0,0) to
	        // (3,3) and a step of (1,1).
	        int dx = lx - fx;
	        int dy = ly - fy;
	        
	        if (dx != 0)
	        {
	        	dx = dx / Math.abs(dx);
	        }
	        if (dy != 0)
	        {
	        	dy = dy / Math.abs(dy);
	        }
	        
	        // Walks from the first end toward the last, marking each cell and recording its
	        // centre; with the example above it marks 0, 8, 16 and 24 and then stops. Eight steps
	        // at most.
	        for (int i=0; i<8; i++)
	        {
	        	loadCellImage(BITMAP_IMAGE_EXTRA, (fy * 7) + fx, R.drawable.win_mark, -1, true, Config.ARGB_8888, null);
	        	setBeingAnimated_CellID( (fy * 7) + fx);
	        	
	        	GridCellBase cell = getCell((fy * 7) + fx);
	        	winningPositionsX[i] = cell.posX + (cell.sizeX / 2);
	        	winningPositionsY[i] = cell.posY + (cell.sizeY / 2);
	        	
	        	if (fx == lx && fy == ly)
		        {
	        		break;
		        }
	        	
	        	fx += dx;
	        	fy += dy;
	        }
			// The final true argument keeps the win marks pulsing rather than fading once.
			setupAnimation_Alpha(255, 56, ANIMATION_FRAME_EXTRA, -1, 300, true);
		}
		
		// Move aids appear only on human turns, and only when showAids was passed to initView.
		if (m_showAids == true && isDemo() == false && isAIMove() == false)
		{
			// mark the possible moves if in normal mode
	        for (int m=0; m<m_currentLegalMoveCount; m++)
	        {
	        	mMoveData = eng_getMoveData(m);
	        
	        	// A resign move gets no drop-row marker; KResign is not one of the columns 0..6.
	        	if (mMoveData[0] == KResign)
	        	{
	        		continue;
	        	}
	        	
	        	// After a hint, only the hinted column keeps its marker; otherwise every legal
	        	// column gets one.
	        	if (m_hintCell != -1)
	        	{
	        		if (mMoveData[0] == m_hintCell)
	        		{
	        			loadCellImage(BITMAP_IMAGE_BASE, mMoveData[0]+90, R.drawable.drop_marker, -1, true, Config.ARGB_8888, null);
	        		}
	        	}
	        	else
	        	{
	        		loadCellImage(BITMAP_IMAGE_BASE, mMoveData[0]+90, R.drawable.drop_marker, -1, true, Config.ARGB_8888, null);
	        	}
	        }
		}
				
		// update player info boards
		if (m_info1 != null && m_info2 != null)
		{
			if (isGameOver() == true)
			{
				m_info1.setBackgroundDrawable(null);
				m_info2.setBackgroundDrawable(null);
				m_name1.setTextColor(Color.WHITE);
				m_name2.setTextColor(Color.WHITE);
			}
			else
			{
				// Player 0's turn shows name1 in white with info_board_2 behind the waiting
				// player's panel; player 1's turn mirrors this.
				if (eng_getCurrentPlayer() == 0)
				{
					m_name1.setTextColor(Color.WHITE);
					m_name2.setTextColor(Color.GRAY);
					m_info1.setBackgroundDrawable(null);
					m_info2.setBackgroundResource(R.drawable.info_board_2);
				}
				else
				{
					m_name2.setTextColor(Color.WHITE);
					m_name1.setTextColor(Color.GRAY);
					m_info2.setBackgroundDrawable(null);
					m_info1.setBackgroundResource(R.drawable.info_board_1);
				}
			}
		}
		
		// update the undo button
		if (m_undoButton != null)
		{
			boolean gone = true;
			// Undo is offered only in gameplay, with at least one move played, undo not locked,
			// and not after the human beat the AI.
			if (	viewAccessMode == MODE_GAMEPLAY &&
					eng_getCurrentMoveInHistory() > 0 && 
					!mLockUndoButton &&
					userWonVsAI() == false)
			{
				gone = false;
			}
	
			int vis = gone ? View.INVISIBLE : View.VISIBLE;
			
			m_undoButton.setVisibility(vis);
			m_undoButton.setEnabled(!gone);
		}
		
		// show the boards selector
		if (mHasFocus == true && !isGameOver())
		{
		    // Drawn only while the view has focus and the game is still running.
		    int i = m_selectorX + (m_selectorY * 10);
		    
		    loadCellImage(BITMAP_IMAGE_BASE, i, R.drawable.selector, -1, true, Config.ARGB_8888, null);
		}
		
		// Queues a redraw so the changes loaded above appear on screen.
		invalidate();
	}
    
    /**
     * Moves the engine to the given history point and redraws that position.
     */
    public void repositionGameInReview(int moveIndex)
    {
    	eng_jumpToGivenMove(moveIndex);
    	refreshBoardState(false);
    }
    
    /**
     * Clears the hint selection and redraws with all legal-move markers, then gives focus back.
     */
    public void resetAfterHint()
    {
    	mHighlightedID = -1;
		mPieceSelected = false;
		
		refreshBoardState(false);
		
		resetDpadSelection();
    }

	/**
	 * A demo board never takes focus; any other board becomes focusable and asks for focus.
	 */
	public void resetDpadSelection() 
	{
		if (isDemo() == true)
		{
		
		}
		else
		{
			setFocusable(true);
			requestFocus();
		}
	}

	/**
	 * Undoes moves until it is a human's turn again or the history is empty. In human-versus-CPU
	 * with player 0 human, four moves rewind to two: after one undo it is the CPU's turn, so the
	 * loop undoes its move too. In a demo, isAIMove is always true, so it rewinds to the start.
	 */
	public void rewindSingleMove(boolean reset) 
	{
		if (		viewAccessMode == MODE_GAMEPLAY &&
					eng_getCurrentMoveInHistory() > 0 &&
					mLockUndoButton == false)
		{
			if (reset == true)
			{
				mHighlightedID = -1;
			}
			
			// Each pass also abandons any running search, since its result would belong to a
			// position that no longer exists.
			do
			{
				eng_rewindSingleMove();
				refreshBoardState(false);
				mHighlightedID = -1;
				m_hintCell = -1;
				mPieceSelected = false;
				
				// kill any AI search as we undid a move
				m_abandonSearch = true;
				
				resetDpadSelection();
			}
			while (		isAIMove() == true &&
						eng_getCurrentMoveInHistory() > 0);
		}
	}

	/**
	 * Turns a tap into a selected column when it is a human turn and the column has a legal move.
	 * It returns true and sets mPieceSelected with mHighlightedID as the column; otherwise it
	 * clears both and returns false.
	 */
	@Override
	public boolean selectPieceFromPointer(short x, short y) 
	{
		if (	isGameOver() || 
				m_boardLocked == true ||
				m_inactiveBoard == true)
		{
			return false;
		}
		
		// A tap during a hint search cancels the search so its late result does not flash over the
		// player's own choice.
		if (isHintThinkingInProgress())
		{
			abandonAISearch();
		}
		
		GridCellBase cell = getCellFromPointer(x, y);
		
		if (cell != null)
		{
			if (isHumanPieceMove() == true)
			{
				m_currentLegalMoveCount = eng_generateLegalMoves();
				
				int column;
				
				if (cell.id >= 90)
				{
					column  = cell.id - 90; // on the top section of the board where we can drop
				}
				else
				{
					column = cell.id % 7;	// make the column index from the cell index
				}
				
				for (int m=0; m<m_currentLegalMoveCount; m++)
				{
					// walk the moves to find the one in the selected column
					m_animateMoveInfo = eng_getMoveData(m);					
					
					if (m_animateMoveInfo[0] == column)
					{
						// lock and load
						mHighlightedID = (short)column;
						mPieceSelected = true;
						return true;
					}
				}
			}
		}
		
		mPieceSelected = false;
		mHighlightedID = -1;

		return false;
	}

	/**
	 * Restarts the engine position and clears per-game UI state: hint, highlight, move timer, undo
	 * lock and selector.
	 */
	public void setUpNewGame()
	{
		// The elapsed milliseconds since boot, truncated to int, seed the engine.
		eng_initNewGame((int) SystemClock.elapsedRealtime());
		
		m_hintCell = -1;
		mHighlightedID = -1;
		mPieceSelected = false;
		mTimeIntoMove = 0;
		mLockUndoButton = false;
		
		m_selectorX = 4;
		m_selectorY = 4;
	}
	
	/**
	 * Mode 0 is human versus CPU, 1 is CPU versus human, -1 is CPU versus CPU (demo), and 2 or any
	 * other value is two humans.
	 */
	public void setUpNewMatch(int mode, int AIStrength, int AIStyle)
	{
		switch (mode)
		{
		case 0:
		{
			m_playerType[0] = PLAYER_HUMAN;
			m_playerType[1] = PLAYER_CPU;
			break;
		}
		case 1:
		{
			m_playerType[0] = PLAYER_CPU;
			m_playerType[1] = PLAYER_HUMAN;
			break;
		}
		case -1:
		{
			m_playerType[0] = PLAYER_CPU;
			m_playerType[1] = PLAYER_CPU;
			break;
		}
		case 2:
		default:
		{
			m_playerType[0] = PLAYER_HUMAN;
			m_playerType[1] = PLAYER_HUMAN;
			break;
		}
		}
		
		m_AIStrength = AIStrength;
		m_AIStyle = AIStyle;

		setUpNewGame();
	}
	
	/**
	 * Drops every piece off the bottom of the board at the end of a game. Pieces start one after
	 * another, and gameSpecificMakeMove then redraws the empty board.
	 */
	public void startClearBoardAnimation()
	{
		clearAllDraggingAndAnimation();
		
		// Clears the extra layer on every cell, which removes the winning-line marks, and animates
		// only occupied cells.
		for (int y=5; y>=0; y--)
		{
			for (int x=6; x>=0; x--)
			{
				int i = (y * 7) + x;
				
				int pieceId = eng_getPieceOnBoard(i);
				
				loadCellImage(BITMAP_IMAGE_EXTRA, i, -1, -1, false, Config.ARGB_8888, null);
				
				if (pieceId != EPieceNone)
				{
					setBeingAnimated_CellID(i);
				}
				else
				{
					continue;
				}
				
				// Stagger per cell: bottom-left (y 5, x 0) starts at 0 and top-right (y 0, x 6) at
				// (20 + 6) * 15 = 390, so the bottom rows go first.
				setFrameAnimOffset_CellID(i, (((5-y) *4) + x) * 15);
			}
		}
		
		// Set so that gameSpecificGetNextAnimation adds no bounce and gameSpecificMakeMove
		// refreshes the board when the drop ends.
		m_animateMoveType = ANIMATION_TYPE_CLEAR_BOARD;
		
		float screenDensity = mGridHeight / AV_GRID_HEIGHT;
        float computedFallSpeed = screenDensity * FALL_ANIMATION_SPEED;
		// The fall distance is the whole grid height, which carries every piece fully off the
		// board.
		setupAnimation_Drop(0, 0, 0, mGridHeight, computedFallSpeed, FALL_ANIMATION_FRAME_TIME);
	}
	
	/**
	 * The only place that clears m_boardLocked; until it is called, taps, keys and
	 * IsGameInterruptibleNow all treat the board as locked.
	 */
	public void unlockBoard() 
	{
		m_boardLocked = false;
	}
	
	public void updateScoresAndStats()
	{
		if (isGameOver() == true)
		{
			
		}
	}

	/**
	 * A draw counts as the user's only when one player is human and one is the CPU.
	 */
	public boolean userDrawVsAI()
	{
		if (		isSinglePlayerGame() == true && eng_testGameState() == EGameDraw)
		{
			return true;
		}
		return false;
	}

	/**
	 * The human loses when the other side (Home for player 0, Opp for player 1) wins, including on
	 * resign.
	 */
	public boolean userLostVsAI()
	{
		if (isSinglePlayerGame() == true)
		{
			int state = eng_testGameState();
			
			// one player will be a human and the other an AI, so we only care one loss at a time
			if (m_playerType[0] == PLAYER_HUMAN && (state == EGameOppWin ||  state == EGameOppWinOnResign))
			{
				return true;
			}
			if (m_playerType[1] == PLAYER_HUMAN && (state == EGameHomeWin ||  state == EGameHomeWinOnResign))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Mirror of userLostVsAI; a true result hides the undo button in refreshBoardState.
	 */
	public boolean userWonVsAI()
	{
		if (isSinglePlayerGame() == true)
		{
			int state = eng_testGameState();
			
			// one player will be a human and the other an AI, so we only care one win at a time
			if (m_playerType[1] == PLAYER_HUMAN && (state == EGameOppWin ||  state == EGameOppWinOnResign))
			{
				return true;
			}
			if (m_playerType[0] == PLAYER_HUMAN && (state == EGameHomeWin ||  state == EGameHomeWinOnResign))
			{
				return true;
			}
		}
		return false;
	}
	
	// JNI AI-Engine Interface Function Declarations

	// Various
	public native int[] eng_getMoveData(final int moveIndex);
	/**
	 * Returns how many legal moves there are; the values 0 up to that count are the indexes
	 * eng_getMoveData accepts, while -1 gives the search result.
	 */
	public native int eng_generateLegalMoves();
	public native int eng_getTotalMovesInHistory();
	public native int[] eng_getMoveFromHistory(final int moveIndex);
	public native int eng_getCurrentMoveInHistory();
	public native boolean eng_isMoveLegal(final int[] move);
	public native int eng_testGameState();
	public native int[] eng_getWinningLineEnds();
	public native int eng_getPieceOnBoard(final int pos);
	public native int eng_getCurrentPlayer();
	public native int eng_getGameStage();

	// Search
	public native boolean eng_generateAIMove_Start(final int AIStrength, final int AIStyle);
	/**
	 * Advances the search started by eng_generateAIMove_Start and returns true when it is
	 * finished; the thread in findAIMove calls it repeatedly.
	 */
	public native boolean eng_generateAIMove_Continue();

	// Creation / Initializing / Resetting
	public native boolean eng_initNewGame(final int randomSeed);

	// Modifiers
	public native boolean eng_playUserMove(final int[] move);
	public native void eng_playAIMove();
	/**
	 * Used by repositionGameInReview to move the engine to a history point.
	 */
	public native void eng_jumpToGivenMove(final int moveIndex);
	public native void eng_rewindSingleMove();
	
	/**
	 * Any cell may be a drop target; the real check happens in gameSpecificFinishDrag against the
	 * legal move list.
	 */
	@Override
	public boolean gameSpecificIsLegalDragTarget(final int id)
	{
		return true;
	}

	public void setTextView(TextView textView)
	{
				
	}
	
	/**
	 * Upper bound this view reports for the number of bitmaps the base view may hold.
	 */
	@Override
	public int getMaxBitmaps()
	{
		return 100;
	}

	@Override
	protected void onFocusChanged(boolean gainFocus, int direction,	Rect previouslyFocusedRect)
	{
		
		
	}

	@Override
	public void postRefreshGridPositionsSpecific(int width, int height)
	{
		
		
	}
}
