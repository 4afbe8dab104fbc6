/*
 * Plays the game end to end through the real activity, its layout and its grid, driving touch with
 * tapColumn. Robolectric's clock and the AI thread run until the board is settled. Each test
 * starts once the intro is over and the board is open. The tests follow moves and CPU replies,
 * undo and hints, a win and what it shows, saved games, review and new games, matches where the
 * CPU opens or plays itself, and leaving by back.
 */
package uk.co.zalnovik.fialfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static uk.co.zalnovik.fialfree.Launcher.idle;
import static uk.co.zalnovik.fialfree.Launcher.runUntil;
import static uk.co.zalnovik.fialfree.Launcher.settled;
import static uk.co.zalnovik.fialfree.Launcher.tapColumn;

import android.view.View;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import uk.co.zalnovik.fireballUI.GameBaseView;

/** The game as it is played, through the activity as it joins the views. */
@RunWith(RobolectricTestRunner.class)
public class GameActivityTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final FIALGameActivity activity = Robolectric.buildActivity(FIALGameActivity.class).setup().get();
	private final FIALGridView grid = (FIALGridView) activity.findViewById(R.id.grid);
	private final AIF_LinearLayout layout = (AIF_LinearLayout) activity.findViewById(R.id.game_layout);
	private final View undo = activity.findViewById(R.id.undo);

	public GameActivityTest() throws InterruptedException
	{
		// Waiting for the intro to end means every test starts with the board unlocked.
		runUntil(() -> layout.getLayoutState() == AIF_LinearLayout.STATE_ACTIVE);
	}

	private void play(int... columns) throws InterruptedException
	{
		for (int column : columns)
		{
			tapColumn(grid, column);
			// Each tap waits for the move, its animation and any CPU reply to finish before the
			// next tap.
			runUntil(() -> settled(grid));
		}
	}

	@Test
	public void startsWithTheIntroOverAndTheHumanToMove()
	{
		assertFalse(grid.isBoardLocked());
		assertTrue(grid.isHumanPieceMove());
		assertEquals(0, grid.eng_getCurrentMoveInHistory());
		// Cell 93 is column 3's drop cell above the board, and it is drawn from the start.
		assertTrue(grid.getCell(93).baseImageID >= 0);
		// Undo stays hidden until a move has been made.
		assertEquals(View.INVISIBLE, undo.getVisibility());
	}

	@Test
	public void aMoveByTouchIsDroppedThenTheCpuReplies() throws InterruptedException
	{
		tapColumn(grid, 3);
		// The dropped piece animates first. By the time the CPU is thinking or has replied, the
		// engine holds the move in cell 38 (column 3, row 5).
		assertEquals(GameBaseView.MODE_ANIMATING, grid.getViewAccessMode());
		runUntil(() -> grid.isAIThinking() || grid.eng_getCurrentMoveInHistory() == 2);
		assertEquals(FIALGridView.EBlackPawn, grid.eng_getPieceOnBoard(38));

		runUntil(() -> settled(grid));
		assertEquals(2, grid.eng_getCurrentMoveInHistory());
		int[] reply = grid.eng_getMoveFromHistory(1);
		// A history entry holds the column and then the row, so the reply's cell is column + row ×
		// 7.
		assertEquals(FIALGridView.EWhitePawn, grid.eng_getPieceOnBoard(reply[0] + reply[1] * 7));
		assertTrue(grid.getCell(reply[0] + reply[1] * 7).floaterImageID >= 0);
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.thinking).getVisibility());
		assertEquals(View.VISIBLE, undo.getVisibility());
	}

	@Test
	public void undoTakesBackTheCpuReplyAndTheMove() throws InterruptedException
	{
		play(0);
		undo.performClick();
		// One undo click takes back both the CPU reply and the move, back to the start, and clears
		// the piece's image in cell 35.
		assertEquals(0, grid.eng_getCurrentMoveInHistory());
		assertTrue(grid.isHumanPieceMove());
		assertEquals(-1, grid.getCell(35).floaterImageID);
	}

	@Test
	public void aHintFlashesTheColumnThenPlayGoesOn() throws InterruptedException
	{
		play(3);
		grid.findAIMove(true);
		// The hint search runs on the AI's own thread; once it is found, m_hintCell holds a
		// column, and that column's drop cell is 90 plus it.
		runUntil(() -> grid.m_hintCell != -1);
		int hinted = 90 + grid.m_hintCell;
		assertEquals(GameBaseView.MODE_ANIMATING, grid.getViewAccessMode());
		// 150 ms into the flash, the drop cell's base alpha has moved away from 255.
		idle(150);
		assertNotEquals(255, grid.getCell(hinted).baseAlpha);

		runUntil(() -> grid.getViewAccessMode() == GameBaseView.MODE_GAMEPLAY);
		// When the flash ends, the drop cell keeps its image. A hint plays no move: one more tap
		// and its reply bring the history from two moves to four.
		assertTrue(grid.getCell(hinted).baseImageID >= 0);
		play(0);
		assertEquals(4, grid.eng_getCurrentMoveInHistory());
	}

	@Test
	public void aWinMarksTheLineLocksUndoAndLaunchesTheStars() throws InterruptedException
	{
		grid.setUpNewMatch(2, 30, 0);
		// Both sides are tapped here: X takes cells 35 to 38 while O stacks column 6, three short.
		play(0, 6, 1, 6, 2, 6, 3);
		assertEquals(0, grid.getWinner());
		for (int cell = 35; cell <= 38; cell++)
		{
			assertTrue(grid.getCell(cell).extraImageID >= 0);
		}
		// A finished game hides undo; after 250 ms the marked line's extra alpha has changed and
		// the star layout holds its 80 stars.
		assertEquals(View.INVISIBLE, undo.getVisibility());
		idle(250);
		assertNotEquals(255, grid.getCell(35).extraAlpha);
		assertEquals(80, ((FIALAnimLayout) activity.findViewById(R.id.stars)).getChildCount());
	}

	@Test
	public void aSavedGameRestoresAndANewerSaveIsRefused() throws Exception
	{
		// Two taps and two CPU replies make four moves to save.
		play(0, 1);
		File save = folder.newFile();
		try (FileOutputStream out = new FileOutputStream(save))
		{
			assertTrue(grid.SaveCurrentGame(out));
		}
		grid.setUpNewGame();
		try (FileInputStream in = new FileInputStream(save))
		{
			assertTrue(grid.RestoreSavedGame(in));
		}
		assertEquals(4, grid.eng_getCurrentMoveInHistory());
		assertEquals(FIALGridView.EBlackPawn, grid.eng_getPieceOnBoard(35));
		assertEquals(FIALGridView.EBlackPawn, grid.eng_getPieceOnBoard(36));

		File newer = folder.newFile();
		try (FileOutputStream out = new FileOutputStream(newer))
		{
			// A version byte one above the current one, padded with zeros, must be refused,
			// leaving the game at four moves.
			out.write(FIALGridView.SAVE_VERSION_NUMBER_GAME + 1);
			out.write(new byte[21]);
		}
		try (FileInputStream in = new FileInputStream(newer))
		{
			assertFalse(grid.RestoreSavedGame(in));
		}
		assertEquals(4, grid.eng_getCurrentMoveInHistory());

		// a write or read that fails is reported as a failure
		FileOutputStream closedOut = new FileOutputStream(folder.newFile());
		// A stream closed before use makes the write fail, and the method reports false rather
		// than throwing.
		closedOut.close();
		assertFalse(grid.SaveCurrentGame(closedOut));
		FileInputStream closedIn = new FileInputStream(save);
		closedIn.close();
		assertFalse(grid.RestoreSavedGame(closedIn));
	}

	@Test
	public void reviewShowsAnEarlierPosition() throws InterruptedException
	{
		play(0, 1);
		// Review moves the engine back to an earlier point: after move 1 only X's first piece, in
		// cell 35, is shown.
		grid.repositionGameInReview(1);
		assertEquals(1, grid.eng_getCurrentMoveInHistory());
		assertTrue(grid.getCell(35).floaterImageID >= 0);
		assertEquals(-1, grid.getCell(36).floaterImageID);
	}

	@Test
	public void theClearBoardAnimationAfterAWinEndsOnAnEmptyNewGame() throws InterruptedException
	{
		grid.setUpNewMatch(2, 30, 0);
		play(0, 6, 1, 6, 2, 6, 3);
		// The clear animation starts before the new game is set up. The view stays animating until
		// the animation ends with the pieces and markers cleared from every board cell.
		grid.startClearBoardAnimation();
		grid.setUpNewGame();
		assertEquals(GameBaseView.MODE_ANIMATING, grid.getViewAccessMode());
		runUntil(() -> grid.getViewAccessMode() == GameBaseView.MODE_GAMEPLAY);
		for (int cell = 0; cell < 42; cell++)
		{
			assertEquals(-1, grid.getCell(cell).floaterImageID);
			assertEquals(-1, grid.getCell(cell).extraImageID);
		}
		play(0);
		assertEquals(View.VISIBLE, undo.getVisibility());
	}

	@Test
	public void cpuFirstAndCpuAgainstCpuMatchesRunThroughTheHandler() throws InterruptedException
	{
		// With this match the CPU plays the opening move from one findAIMove call, then waits with
		// player 1 to move.
		grid.setUpNewMatch(1, 30, 0);
		grid.findAIMove(false);
		runUntil(() -> settled(grid));
		assertEquals(1, grid.eng_getCurrentMoveInHistory());
		assertEquals(1, grid.eng_getCurrentPlayer());

		// Here the handler keeps asking for moves until the game ends, and any ending takes at
		// least seven moves: four by a winner and three by the other side.
		grid.setUpNewMatch(-1, 8, 0);
		grid.findAIMove(false);
		runUntil(() -> settled(grid));
		assertTrue(grid.isGameOver());
		assertTrue(grid.eng_getCurrentMoveInHistory() >= 7);
	}

	@Test
	public void backDismissesTheLayoutAndFinishes()
	{
		// Back starts the exit animation; the activity finishes only when the layout reports that
		// the exit has ended.
		activity.onBackPressed();
		idle(2000);
		assertEquals(AIF_LinearLayout.STATE_DEAD, layout.getLayoutState());
		assertTrue(activity.isFinishing());
	}
}
