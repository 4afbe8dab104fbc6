/*
 * Checks the view framework under the game, without the activity. It covers where cells are laid
 * out and hit by a pointer, and that every board and piece style draws distinct, visible pieces.
 * It also checks that backgrounds and alpha animations end right, and how draw areas and screen
 * rectangles merge. At scale 1 the grid's estate is 634 × 656, with 82-pixel cells, a 30-pixel
 * left margin, and the drop row (cells 90 up) above the 42 board cells.
 */
package uk.co.zalnovik.fialfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import uk.co.zalnovik.fireballUI.GameBaseView;
import uk.co.zalnovik.fireballUI.GameBaseView.AreaToDraw;
import uk.co.zalnovik.fireballUI.GridCellBase;

/** The framework rules the game rests on: grid layout, hit-testing and the merging of draw areas. */
@RunWith(RobolectricTestRunner.class)
public class GameBaseViewTest
{
	private final FIALGridView grid = new FIALGridView(RuntimeEnvironment.getApplication(), null);

	public GameBaseViewTest()
	{
		grid.initView(new Handler(Looper.getMainLooper()), null, null, null, null, null, null, true, false, false, false, 0, 0);
	}

	@Test
	public void theGridScalesByTheTighterAxisAndIsCentred()
	{
		// estate 634 x 656: at 634 x 1312 the scale is 1 and the grid is centred vertically
		grid.refreshGridPositions(634, 1312);
		GridCellBase cell = grid.getCell(41);
		assertEquals(30 + 6 * 82, cell.posX);
		assertEquals(328 + 6 * 82, cell.posY);
		assertEquals(82, cell.sizeX);

		// at 1000 x 328 height rules: scale 0.5, centred horizontally
		grid.refreshGridPositions(1000, 328);
		cell = grid.getCell(90);
		assertEquals(41, cell.sizeY);
		assertEquals(500 - 317 / 2 + 15, cell.posX);
		assertEquals(0, cell.posY);
	}

	@Test
	public void aPointerHitsTheCellWhoseLeftAndTopEdgesItIsOn()
	{
		grid.refreshGridPositions(634, 656);
		// x 30 is the left edge of cell 90, column 0's drop cell; one pixel to the left is outside
		// the columns and gives a cell with id -1, not null.
		assertEquals(90, grid.getCellFromPointer((short) 30, (short) 0).id);
		assertEquals(-1, grid.getCellFromPointer((short) 29, (short) 0).id);
		// x 112 = 30 + 82 starts column 1, while x 111 is still column 0. y 81 is still the drop
		// row, and y 82 starts the board's top row at cell 0.
		assertEquals(91, grid.getCellFromPointer((short) 112, (short) 81).id);
		assertEquals(0, grid.getCellFromPointer((short) 111, (short) 82).id);
		// A point at the view's full width gives null.
		assertNull(grid.getCellFromPointer((short) 634, (short) 10));
	}

	private static int colourAt(Bitmap shot, GridCellBase cell)
	{
		return shot.getPixel(cell.posX + cell.sizeX / 2, cell.posY + cell.sizeY / 2);
	}

	private static double luminance(int colour)
	{
		// Relative luminance: each sRGB channel is linearised, then weighted and summed.
		double[] weights = {0.2126, 0.7152, 0.0722};
		int[] channels = {Color.red(colour), Color.green(colour), Color.blue(colour)};
		double sum = 0;
		for (int i = 0; i < 3; i++)
		{
			double c = channels[i] / 255.0;
			sum += weights[i] * (c <= 0.03928 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4));
		}
		return sum;
	}

	private static double contrast(int a, int b)
	{
		// The contrast ratio divides the lighter luminance plus 0.05 by the darker plus 0.05, so
		// it runs from 1 to 21.
		double la = luminance(a), lb = luminance(b);
		return (Math.max(la, lb) + 0.05) / (Math.min(la, lb) + 0.05);
	}

	@Test
	public void everyPieceSetShowsOnEveryBoardWithItsMarkers()
	{
		// All 100 pairs of board and piece style are drawn at half size, 317 × 328, with X in cell
		// 35 and O in cell 36 beside the empty cell 37.
		for (int board = 0; board < 10; board++)
		{
			for (int pieces = 0; pieces < 10; pieces++)
			{
				FIALGridView view = new FIALGridView(RuntimeEnvironment.getApplication(), null);
				view.initView(new Handler(Looper.getMainLooper()), null, null, null, null, null, null, true, false, false, false, board, pieces);
				view.layout(0, 0, 317, 328);
				view.eng_playUserMove(new int[] {0, 0, 0});
				view.eng_playUserMove(new int[] {1, 0, 0});
				view.refreshBoardState(false);
				Bitmap shot = Bitmap.createBitmap(317, 328, Bitmap.Config.ARGB_8888);
				view.draw(new Canvas(shot));

				int player0 = colourAt(shot, view.getCell(35));
				int player1 = colourAt(shot, view.getCell(36));
				int back = colourAt(shot, view.getCell(37));
				String style = "board " + board + ", pieces " + pieces;
				// The two pieces must differ, and each must reach a 3:1 contrast with the empty
				// board. The drop row must differ from the board, and the board must not be
				// transparent.
				assertNotEquals(style, player0, player1);
				assertTrue(style, contrast(player0, back) >= 3);
				assertTrue(style, contrast(player1, back) >= 3);
				assertNotEquals(style, back, colourAt(shot, view.getCell(92)));
				assertNotEquals(style, 0, back);
			}
		}
	}

	@Test
	public void aMainBackgroundStillLoadsOverASecondOne()
	{
		grid.layout(0, 0, 317, 328);
		// Clearing the bitmaps and cell data first leaves only the two backgrounds to draw.
		// Loading the second background before the main one must not stop the main one from
		// showing.
		grid.clearAllBitmaps();
		grid.clearGridCellTempData();
		grid.loadFullViewImage(GameBaseView.BITMAP_BACKGROUND_2, R.drawable.board_front_0);
		grid.loadFullViewImage(GameBaseView.BITMAP_BACKGROUND, R.drawable.board_back_0);
		Bitmap shot = Bitmap.createBitmap(317, 328, Bitmap.Config.ARGB_8888);
		grid.draw(new Canvas(shot));
		assertNotEquals(0, colourAt(shot, grid.getCell(37)));
	}

	@Test
	public void anAlphaAnimationWhoseLastTickIsLateEndsOnItsEndValue()
	{
		grid.setBeingAnimated_CellID(0);
		// The alpha runs from 56 to 255 over 300 ms. Idling 310 ms puts the last tick past the
		// end, and the value must still land on exactly 255.
		grid.setupAnimation_Alpha(56, 255, GameBaseView.ANIMATION_FRAME_BASE, 0, 300, false);
		Launcher.idle(310);
		assertEquals(255, grid.getCell(0).baseAlpha);
	}

	private static AreaToDraw area(int left, int top, int right, int bottom, GridCellBase cell)
	{
		AreaToDraw area = new AreaToDraw();
		area.setRect(new Rect(left, top, right, bottom));
		area.addGridCell(cell);
		return area;
	}

	@Test
	public void drawAreasThatMeetAreMergedWithTheirCells()
	{
		grid.refreshGridPositions(634, 656);
		GameBaseView.FrameDrawData frame = new GameBaseView.FrameDrawData();
		// The areas at 0–10 and 50–60 do not meet until the third, 5–55, overlaps both.
		// Consolidation folds all three into 0–60 with all three cells and leaves the other two
		// inactive.
		frame.addRectToDraw(area(0, 0, 10, 10, grid.getCell(0)));
		frame.addRectToDraw(area(50, 50, 60, 60, grid.getCell(1)));
		frame.addRectToDraw(area(5, 5, 55, 55, grid.getCell(2)));
		frame.consolidateAreas();

		List<AreaToDraw> areas = frame.getAreasToDraw();
		assertEquals(new Rect(0, 0, 60, 60), areas.get(0).getRect());
		assertEquals(3, areas.get(0).getGridCellsToDraw().size());
		assertFalse(areas.get(1).isActive());
		assertFalse(areas.get(2).isActive());

		// In render-all mode added areas are dropped, and renderingDone ends the mode.
		frame.setRenderAll();
		frame.addRectToDraw(area(0, 0, 1, 1, grid.getCell(0)));
		assertTrue(frame.getAreasToDraw().isEmpty());
		frame.renderingDone();
		frame.addRectToDraw(area(0, 0, 1, 1, grid.getCell(0)));
		assertEquals(1, frame.getAreasToDraw().size());
	}

	@Test
	public void screenRectsMergeAndStopAtTheirCapacity()
	{
		GameBaseView.RectCollection rects = new GameBaseView.RectCollection();
		rects.initialise(1);
		rects.addManualRect(new Rect(0, 0, 10, 10));
		rects.addManualRect(new Rect(20, 20, 30, 30));
		// The third rect overlaps both of the others, so all three merge into 0–30, and the
		// emptied slots stay counted.
		rects.addManualRect(new Rect(9, 9, 21, 21));
		rects.consolidateRects();
		assertEquals(new Rect(0, 0, 30, 30), rects.getRect(0));
		assertTrue(rects.getRect(1).isEmpty() && rects.getRect(2).isEmpty());

		for (int i = 0; i < 8; i++)
		{
			rects.addManualRect(new Rect(0, 0, 1, 1));
		}
		GridCellBase cell = grid.getCell(0);
		cell.customImageID = 0;
		rects.addCellRect(cell, 0);
		// After 3 + 8 manual rects and one cell rect the collection holds 12; the thirteenth add
		// is not counted, and slot 12 is null.
		rects.addManualRect(new Rect(0, 0, 1, 1));
		assertEquals(12, rects.getRectCount());
		assertNull(rects.getRect(12));
	}
}
