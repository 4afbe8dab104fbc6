/*
 * Gives the Robolectric tests their shared helpers and doubles as a runnable game. The helpers
 * advance the paused main looper's clock, wait for a condition, test whether play has settled, and
 * tap a column through touch events. The run test starts the activity the manifest launches and
 * waits for the intro. It then taps each column named in the play property, printing the board and
 * any CPU reply after each, and saves a screenshot.
 */
package uk.co.zalnovik.fialfree;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import uk.co.zalnovik.fireballUI.GameBaseView;
import uk.co.zalnovik.fireballUI.GridCellBase;

/**
 * Starts the game under Robolectric: mvn -q test -Dtest=Launcher -Dplay=3,3,4,4
 * taps the given columns, prints the board after each move and the CPU's reply, and writes a
 * screenshot to target/fialfree-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher
{
	/** Runs the main looper's clock on by the given time. */
	public static void idle(long millis)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Runs the main looper until done holds; the AI searches on its own thread meanwhile. */
	public static void runUntil(BooleanSupplier done) throws InterruptedException
	{
		// The limit is in wall-clock time, because the looper's clock only moves when idle is
		// called.
		long giveUp = System.currentTimeMillis() + 60000;
		while (!done.getAsBoolean())
		{
			if (System.currentTimeMillis() > giveUp)
			{
				throw new AssertionError("timed out");
			}
			// Each pass moves the looper on 20 ms and sleeps 1 ms of real time, so the AI thread
			// can run and post its result.
			idle(20);
			Thread.sleep(1);
		}
	}

	/** Until the moves and replies have run: a human to move, or the game over. */
	public static boolean settled(FIALGridView grid)
	{
		// Settled needs the view back in gameplay mode, no search running, and either the game
		// over or a human to move. Just after a tap, for example, the view is animating and not
		// yet settled.
		return grid.getViewAccessMode() == GameBaseView.MODE_GAMEPLAY && !grid.isAIThinking()
				&& (grid.isGameOver() || !grid.isAIMove());
	}

	/** Presses on the column's drop cell, drags down the column and releases over it. */
	public static void tapColumn(FIALGridView grid, int column)
	{
		// Drop cells are numbered 90 plus the column, and cell number column is the same column's
		// top board row.
		GridCellBase drop = grid.getCell(90 + column);
		GridCellBase below = grid.getCell(column);
		float x = drop.posX + drop.sizeX / 2f;
		long time = SystemClock.uptimeMillis();
		// All three events share one down time, with the move and release 50 and 100 ms later, at
		// the centre x of the column.
		grid.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, drop.posY + drop.sizeY / 2f, 0));
		grid.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_MOVE, x, below.posY + below.sizeY / 2f, 0));
		grid.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, x, below.posY + below.sizeY / 2f, 0));
	}

	static String board(FIALGridView grid)
	{
		StringBuilder text = new StringBuilder();
		for (int cell = 0; cell < 42; cell++)
		{
			int piece = grid.eng_getPieceOnBoard(cell);
			// Player 0 shows as X and player 1 as O, seven cells to a line.
			text.append(piece == FIALGridView.EBlackPawn ? 'X' : piece == FIALGridView.EWhitePawn ? 'O' : '.');
			text.append(cell % 7 == 6 ? "\n" : " ");
		}
		// The names are indexed by getGameOverState.
		String[] states = {"game continues", "invalid", "X wins", "O wins", "both win", "draw", "X wins on resign", "O wins on resign"};
		return text + "state: " + states[grid.getGameOverState()] + "\n";
	}

	@Test
	public void run() throws Exception
	{
		Context app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The launch intent names the manifest's launcher activity, so the run starts where the
		// app does.
		Class<? extends Activity> start = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(start, launch).setup().get();
		FIALGridView grid = (FIALGridView) activity.findViewById(R.id.grid);
		runUntil(() -> ((AIF_LinearLayout) activity.findViewById(R.id.game_layout)).getLayoutState() == AIF_LinearLayout.STATE_ACTIVE);
		System.out.println("Started; you are X, the CPU is O.\n" + board(grid));

		String play = System.getProperty("play", "");
		// Without -Dplay no column is tapped, and only the opening board and the screenshot are
		// produced.
		for (String column : play.isEmpty() ? new String[0] : play.split(","))
		{
			if (grid.isGameOver())
			{
				break;
			}
			int moves = grid.eng_getCurrentMoveInHistory();
			tapColumn(grid, Integer.parseInt(column.trim()));
			runUntil(() -> settled(grid));
			// A refused tap leaves the move count unchanged. A reply sits at history index moves +
			// 1; for example, index 1 when the tap was move 0.
			System.out.println("You played column " + column.trim() + (grid.eng_getCurrentMoveInHistory() == moves ? ": refused" : "")
					+ (grid.eng_getCurrentMoveInHistory() > moves + 1 ? "; the CPU replied in column " + grid.eng_getMoveFromHistory(moves + 1)[0] : ""));
			System.out.println(board(grid));
		}

		// A further 500 ms lets the last animation frames draw before the decor view is captured.
		idle(500);
		View screen = activity.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		try (FileOutputStream out = new FileOutputStream("target/fialfree-screen.png"))
		{
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/fialfree-screen.png");
	}
}
