/*
 * Checks the game rules and the search through FIALGridView's engine methods, with no touch or
 * animation. play feeds each column as a {column, 0, 0} move and requires it to be accepted; the
 * players alternate, starting with the home side. assertWin checks the game state, the two end
 * cells of the winning line in either order, and that no legal moves remain. Cells are numbered
 * column + row × 7 on the 42-cell board, with row 5 at the bottom, so column 0's first piece lands
 * in cell 35.
 */
package uk.co.zalnovik.fialfree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The native engine's rules and AI, through FIALGridView's eng_* methods. */
@RunWith(RobolectricTestRunner.class)
public class EngineTest
{
	private final FIALGridView view = new FIALGridView(RuntimeEnvironment.getApplication(), null);

	public EngineTest()
	{
		// initView alone readies the engine for these tests; the view is never laid out.
		view.initView(new Handler(Looper.getMainLooper()), null, null, null, null, null, null, true, false, false, false, 0, 0);
	}

	private void play(int... columns)
	{
		for (int column : columns)
		{
			assertTrue("column " + column, view.eng_playUserMove(new int[] {column, 0, 0}));
		}
	}

	private void assertWin(int state, int end1, int end2)
	{
		assertEquals(state, view.eng_testGameState());
		int[] ends = view.eng_getWinningLineEnds();
		// The two ends of the line may come in either order, so they are sorted before comparing.
		Arrays.sort(ends);
		assertArrayEquals(new int[] {end1, end2}, ends);
		assertEquals(0, view.eng_generateLegalMoves());
	}

	@Test
	public void aLineInEachDirectionWinsForItsPlayer()
	{
		play(0, 0, 1, 1, 2, 2);
		assertEquals(FIALGridView.EGameContinues, view.eng_testGameState());
		// X holds columns 0 to 2 of the bottom row, and column 3 completes cells 35 to 38.
		play(3);
		assertWin(FIALGridView.EGameHomeWin, 35, 38);
		assertEquals(0, view.getWinner());

		view.setUpNewGame();
		// X's three in column 0 fall one short, while O stacks column 1 from cell 36 up to cell 15
		// (rows 5 to 2).
		play(0, 1, 0, 1, 0, 1, 2, 1);
		assertWin(FIALGridView.EGameOppWin, 15, 36);
		assertEquals(1, view.getWinner());

		view.setUpNewGame();
		// A diagonal from cell 38 (column 3, row 5) up to cell 14 (column 0, row 2).
		play(3, 2, 2, 1, 1, 0, 1, 0, 0, 6, 0);
		assertWin(FIALGridView.EGameHomeWin, 14, 38);

		view.setUpNewGame();
		// The opposite diagonal, from cell 38 up to cell 20 (column 6, row 2).
		play(3, 4, 4, 5, 5, 6, 5, 6, 6, 0, 6);
		assertWin(FIALGridView.EGameHomeWin, 20, 38);
	}

	@Test
	public void aFullBoardWithoutALineIsADraw()
	{
		// Forty-one moves fill every cell but the top of column 0 without a line, so one legal
		// move is left.
		play(5, 4, 5, 0, 6, 2, 4, 5, 5, 0, 4, 1, 1, 0, 4, 5, 6, 5, 3, 1, 1, 2, 2, 6, 2, 6, 6, 3, 6, 2, 0, 3, 0, 3, 3, 4, 3, 1, 4, 2, 1);
		assertEquals(FIALGridView.EGameContinues, view.eng_testGameState());
		assertEquals(1, view.eng_generateLegalMoves());
		play(0);
		assertEquals(FIALGridView.EGameDraw, view.eng_testGameState());
		// getWinner gives 0 for the home side, 1 for the opponent and 2 for a draw.
		assertEquals(2, view.getWinner());
		assertEquals(42, view.eng_getGameStage());
	}

	@Test
	public void aFullColumnIsRefused()
	{
		// Six pieces fill all six rows of column 0.
		play(0, 0, 0, 0, 0, 0);
		int[] move = {0, 0, 0};
		assertFalse(view.eng_isMoveLegal(move));
		assertFalse(view.eng_playUserMove(move));
		assertEquals(6, view.eng_getTotalMovesInHistory());
		assertEquals(6, view.eng_generateLegalMoves());
		assertEquals(1, view.eng_getMoveData(0)[0]);
		// Index 42 lies past the last cell, 41.
		assertEquals(FIALGridView.EPieceOffBoard, view.eng_getPieceOnBoard(42));
	}

	@Test
	public void undoJumpBackAndAMovePlayedAfterIt()
	{
		play(0, 1, 2);
		// Rewinding takes back only the last move, cell 37 in column 2, and returns the turn to
		// player 0.
		view.eng_rewindSingleMove();
		assertEquals(2, view.eng_getCurrentMoveInHistory());
		assertEquals(FIALGridView.EPieceNone, view.eng_getPieceOnBoard(37));
		assertEquals(0, view.eng_getCurrentPlayer());

		// Jumping back keeps the later move in history: current is 1 while total stays 2.
		view.eng_jumpToGivenMove(1);
		assertEquals(1, view.eng_getCurrentMoveInHistory());
		assertEquals(2, view.eng_getTotalMovesInHistory());
		assertEquals(FIALGridView.EPieceNone, view.eng_getPieceOnBoard(36));
		assertEquals(FIALGridView.EBlackPawn, view.eng_getPieceOnBoard(35));

		// A move played from an earlier point replaces the history there: total stays 2, and entry
		// 1 is now column 5, row 5, which is cell 40.
		play(5);
		assertEquals(2, view.eng_getTotalMovesInHistory());
		assertArrayEquals(new int[] {5, 5, 1}, view.eng_getMoveFromHistory(1));
		assertEquals(FIALGridView.EWhitePawn, view.eng_getPieceOnBoard(40));
	}

	@Test
	public void resignLosesForTheSideToMove()
	{
		// KResign is passed in place of a column; the side to move, here the home side, loses, and
		// later moves are refused.
		play(FIALGridView.KResign);
		assertEquals(FIALGridView.EGameOppWinOnResign, view.eng_testGameState());
		assertFalse(view.eng_playUserMove(new int[] {3, 5, 1}));

		view.setUpNewGame();
		play(3, FIALGridView.KResign);
		assertEquals(FIALGridView.EGameHomeWinOnResign, view.eng_testGameState());
		assertEquals(0, view.getWinner());
	}

	private int searchedColumn(int strength)
	{
		// The search runs in steps: Continue is called until it returns true, and the chosen move
		// is then read from move data index -1.
		view.eng_generateAIMove_Start(strength, 0);
		while (!view.eng_generateAIMove_Continue())
		{
		}
		return view.eng_getMoveData(-1)[0];
	}

	@Test
	public void theAITakesAWinAndBlocksALossAtHintAndCpuStrength()
	{
		// X has three on the bottom row and is to move, so column 3 wins; in the second game O is
		// to move and must block at 3.
		play(0, 0, 1, 1, 2, 6);
		assertEquals(3, searchedColumn(20));
		assertEquals(3, searchedColumn(30));

		view.setUpNewGame();
		play(0, 6, 1, 6, 2);
		assertEquals(3, searchedColumn(20));
		assertEquals(3, searchedColumn(30));
		// the search left the game as it was
		assertEquals(5, view.eng_getCurrentMoveInHistory());
		assertEquals(1, view.eng_getCurrentPlayer());
	}
}
