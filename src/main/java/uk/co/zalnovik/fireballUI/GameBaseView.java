/*
 * Lays out a two-dimensional array of GridCellBase cells so the board fits the control at a
 * uniform scale, and gives each cell image layers whose values are indexes into a fixed-size
 * bitmap cache keyed by drawable id. Timed animations run through a RefreshHandler that posts
 * itself every 16 ms and calls animationUpdate, which moves, fades, scales or swaps frames on
 * flagged cells, then hands control to the abstract game hooks when a non-passive animation ends.
 * Every change to a cell queues a dirty AreaToDraw in mFrameDrawData; onDraw repaints those areas
 * into an offscreen buffer and copies consolidated rectangles of that buffer onto the view canvas.
 * Touch events select a cell and forward drag and release to subclass hooks. defineGrid and the
 * cells' estate values must be set, InitGridBaseView called and mViewInitialised set true before
 * the first onSizeChanged, because that path lays out the grid and messages the activity handler.
 */
package uk.co.zalnovik.fireballUI;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public abstract class GameBaseView extends View
{
	/**
	 * Elapsed milliseconds at which the bottom of animationUpdate sets m_animateDone. The drop and
	 * multi-offset setups give it a large value, and animationUpdate lowers it to the current
	 * elapsed time once every flagged cell has finished, so those animations end on landing rather
	 * than on a clock.
	 */
	protected int m_animateTimeMax = 0;		//when we finish
	
	/**
	 * Holds one of the MODE_ values. onTouchEvent acts only in MODE_GAMEPLAY, and animationUpdate
	 * advances only in MODE_ANIMATING, or in MODE_GAMEPLAY while a passive animation runs.
	 */
	public int viewAccessMode = MODE_GAMEPLAY;
	
    /**
     * onSizeChanged and onDraw do nothing while this is false; this class only reads it.
     */
    protected boolean mViewInitialised = false;
    
    /**
     * Set from onSizeChanged, and only once the view is initialised; getSizeSet treats a nonzero
     * width as "sized", and onDraw uses both for the full-view repaint rect.
     */
    protected int mControlWidth = 0;
    protected int mControlHeight = 0;
    
    /**
     * Indexed [row][column]. Layout sums row heights from column 0 of each row and column widths
     * from row 0, so every row needs at least one cell and the grid is laid out as a table.
     */
    protected GridCellBase gridDefinition[][];
    /**
     * Filled by defineGrid with the cells whose id was not -1 at that moment, in row-major order;
     * setGridIDs does not rebuild it.
     */
    protected GridCellBase importantCells[];			//only those with values (best to draw and take input)
    
    /**
     * MODE_LOCKED is never set by this class; any mode other than MODE_GAMEPLAY makes onTouchEvent
     * ignore input, and any mode other than MODE_ANIMATING stops non-passive animations from
     * advancing.
     */
    public final static int MODE_GAMEPLAY = 0;
    public final static int MODE_ANIMATING = 1;
    public final static int MODE_LOCKED = 2;		//no response to user events
    
    /**
     * The values match MESSAGE_ANIMATION_COMPLETE_* one for one, because animationUpdate sends
     * m_animationType itself as the message what to the activity handler. ANIMATION_CUSTOM has no
     * branch in animationUpdate.
     */
    public final static int ANIMATION_MOVE = 0;
    public final static int ANIMATION_FRAME = 1;
    public final static int ANIMATION_ALPHA = 2;
    public final static int ANIMATION_CUSTOM = 3;
    public final static int ANIMATION_MOVE_DROP = 4;
    public final static int ANIMATION_MOVE_MULTI = 5;
    public final static int ANIMATION_MOVE_MULTI_SHIFT = 6;
    public final static int ANIMATION_SCALE = 7;
    public final static int ANIMATION_MOVE_MULTI_OFFSET = 8;

    /**
     * Chooses the cell layer a frame or alpha animation writes to: frame animations use BASE,
     * HIGHLIGHT and otherwise the floater; alpha animations use BASE, EXTRA and otherwise the
     * floater.
     */
    public final static int ANIMATION_FRAME_FLOATER = 0;
    public final static int ANIMATION_FRAME_BASE = 1;
    public final static int ANIMATION_FRAME_HIGHLIGHT = 2;
    public final static int ANIMATION_FRAME_EXTRA = 3;
    
    /**
     * Selects which image index field setImageId reads and writes; any value not listed, including
     * BITMAP_IMAGE_CUSTOM, falls to customImageID.
     */
    public static final int BITMAP_IMAGE_BASE = 0;
    public static final int BITMAP_IMAGE_OVERLAY = 1;
    public static final int BITMAP_IMAGE_OVERLAY2 = 2;
    public static final int BITMAP_IMAGE_FLOATER = 3;
    public static final int BITMAP_IMAGE_HIGHLIGHT = 4;		//generally painted per cell rather than per type
    public static final int BITMAP_IMAGE_EXTRA = 5;			//generally painted per cell rather than per type
    public static final int BITMAP_IMAGE_CUSTOM = 6;			//generally painted per cell rather than per type
    /**
     * Full-view bitmap kinds for loadFullViewImage. Their values overlap the BITMAP_IMAGE_ set
     * (both start at 0), so a constant from one set passed where the other is expected picks a
     * different slot.
     */
    public static final int BITMAP_BACKGROUND = 0;
    public static final int BITMAP_BACKGROUND_LOWQUAL = 1;
    public static final int BITMAP_BACKGROUND_NOALPHA = 2;	//for better image quality than alpha4444
    public static final int BITMAP_BACKGROUND_2 = 3;			//for better image quality than alpha4444

    public static final int BITMAP_FOREGROUND = 4;			//only allocated when required, should be alpha'd.
    public static final int BITMAP_FOREGROUND_LOWQUAL = 5;

    /**
     * Total scaled grid size along the layout axes, summed from truncated cell sizes in
     * refreshGridPositions; loadFullViewImage sizes full-board bitmaps from these, swapping them
     * when the grid is rotated.
     */
    protected int mGridWidth = 0;
    protected int mGridHeight = 0;

    
	/**
	 * what values sent to mActivityHandler: 0 to 8 on animation completion, matching the
	 * ANIMATION_ values, and 9 after every initialised resize.
	 */
	public final static int MESSAGE_ANIMATION_COMPLETE_MOVE = 0;
	public final static int MESSAGE_ANIMATION_COMPLETE_FRAME = 1;
	public final static int MESSAGE_ANIMATION_COMPLETE_ALPHA = 2;
	public final static int MESSAGE_ANIMATION_COMPLETE_CUSTOM = 3;
	public final static int MESSAGE_ANIMATION_COMPLETE_MOVE_DROP = 4;
	public final static int MESSAGE_ANIMATION_COMPLETE_MOVE_MULTI = 5;
	public final static int MESSAGE_ANIMATION_COMPLETE_MOVE_MULTI_SHIFT = 6;
	public final static int MESSAGE_ANIMATION_COMPLETE_SCALE = 7;
	public final static int MESSAGE_ANIMATION_COMPLETE_MOVE_MULTI_OFFSET = 8;
	public final static int MESSAGE_VIEW_RESIZED = 9;
	

	//constructors and initialisation functions
    public GameBaseView(Context context)
    {
        super(context);
    }

    public GameBaseView(Context context, final AttributeSet attrs)
    {
        super(context, attrs);
    }
    
    public GameBaseView(Context context, final AttributeSet attrs,final int defStyle)
    {
        super(context, attrs, defStyle);
    }
    
    /**
     * Stores the handler that receives completion and resize messages. onSizeChanged and the end
     * of a non-passive animation send to it without a null check, so this must run before either
     * can happen.
     */
    public void InitGridBaseView(final Handler activityTransitionHandler)
    {
    	mActivityHandler=activityTransitionHandler;
    }
    
    /**
     * Schedules the next animationUpdate tick; does nothing once handlerCleanUp has dropped the
     * handler.
     */
    public void SendRedrawMessage()
    {
		if (mRedrawHandler != null)
		{
			mRedrawHandler.sendRedrawMessage();
		}
    }
    

	//cleanup
    public void handlerCleanUp()
    {
		// Removing every pending message stops the tick chain, and nulling the field makes each
		// later sendRedrawMessage call a no-op; nothing in this class creates a new handler, so
		// animations cannot be driven after this.
		if (mRedrawHandler != null)
		{
			mRedrawHandler.removeCallbacksAndMessages(null);
			mRedrawHandler=null;
		}    	
    }
    
    /**
     * Order matters: clearAllDraggingAndAnimation still uses the handler and importantCells, so it
     * runs before the handler is dropped, and importantCells must already exist (defineGrid must
     * have run).
     */
    public void cleanUpGridBaseView()
    {
    	clearAllDraggingAndAnimation();
    	handlerCleanUp();
    	clearAllBitmaps();
    	mActivityHandler = null;		//don't recycle this handler.
    }
    
    /**
     * Recycles the full-view bitmaps and every cached cell bitmap. Cells keep their old image
     * indexes, so their images must be loaded again before they are drawn; onSizeChanged follows
     * the layout that calls this with refreshBoardState.
     */
    public void clearAllBitmaps()
    {
    	if (mBitmapBackground != null)
    	{
    		mBitmapBackground.recycle();
    		mBitmapBackground = null;
    	}
    	
    	if (mBitmapBackground2 != null)
    	{
    		mBitmapBackground2.recycle();
    		mBitmapBackground2 = null;
    	}
    	
    	if (mBitmapForeground != null)
    	{
    		mBitmapForeground.recycle();
    		mBitmapForeground = null;
    	}
    	
    	// Resetting the count means the next loaded drawable fills slot 0 again and cache lookups,
    	// which scan only up to the count, find nothing old.
    	mBitmapCount = 0;
    	
    	for (int x = 0; x < getMaxBitmaps(); x++)
    	{
    		if (mBitmapArray[x] != null)
    		{
    			mBitmapArray[x].recycle();
    			mBitmapArray[x] = null;
    			// -1 marks the slot as holding no drawable.
    			mDrawableRefArray[x] = -1;
    			mCellTypeRefArray[x] = -1;
    		}
    	}
    }

	/**
	 * Called at the end of refreshGridPositions with the layout-axis size (width and height
	 * swapped when rotated), after every cell position is set and before the rect pool is
	 * reallocated.
	 */
	public void postRefreshGridPositionsSpecific(final int width, final int height)
    {}

    /**
     * Fits the grid to the control with one scale for both axes and centres it. Example: estates
     * summing 8 wide and 10 high in a 480 by 800 control give scaleX 60 and scaleY 80; the
     * smaller, 60, is used, so a 1 by 1 estate cell becomes 60 by 60, the grid is 480 by 600, and
     * startShiftY is 400 minus 300, which is 100.
     */
    public void refreshGridPositions(final int width, final int height)
    {
    	// Returning before clearAllBitmaps leaves cached bitmaps and positions untouched for a
    	// zero or negative size.
    	if (width <= 0 || height <= 0)
    	{
    		return;
    	}
    	
		// Cached bitmaps were rendered at the old cell sizes, so they are dropped here and must be
		// reloaded at the new scale.
		clearAllBitmaps();

    	int gridWidth = width;
    	int gridHeight = height;
    	
    	//a rotated grid is laid out across the other axis
    	if (mRotate90Degrees == true)
    	{
    		gridWidth = height;
    		gridHeight = width;
    	}
    	
    	// Row heights come from column 0 of each row and column widths from row 0, so cells in
    	// other positions do not affect the scale.
    	int totalEstateHeight = 0;
		for (int y = 0; y < gridDefinition.length; y++)
		{
			totalEstateHeight += gridDefinition[y][0].estateY;
		}
    	
    	int totalEstateWidth = 0;
    	for (int x = 0; x < gridDefinition[0].length; x++)
    	{
    		totalEstateWidth += gridDefinition[0][x].estateX;
    	}
    	
    	final float scaleX = (float)gridWidth / totalEstateWidth;
    	final float scaleY = (float)gridHeight / totalEstateHeight;
    	
		// Taking the smaller scale keeps the estate aspect ratio and makes the grid fit on both
		// axes.
		float scaleFactor = scaleX;
		
		if (scaleY < scaleX)
		{
			scaleFactor = scaleY;
		}

    	//set all cells to be correct size, based on defined size and scaling
		for (int y = 0; y < gridDefinition.length; y++)
		{
			for (int x = 0; x < gridDefinition[y].length; x++)
			{
				final GridCellBase cell = gridDefinition[y][x];
				// The short casts truncate, for example estate 3 at scale 33.3 gives 99.9 and
				// becomes 99, so the grid can end a few pixels short of the control. Custom and
				// extra sizes are reset to the base size, discarding any earlier custom sizing on
				// every layout.
				cell.sizeX = (short)(cell.estateX * scaleFactor);
				cell.sizeY = (short)(cell.estateY * scaleFactor);
				cell.customSizeX = cell.sizeX;
				cell.customSizeY = cell.sizeY;
				cell.extraSizeX = cell.sizeX;
				cell.extraSizeY = cell.sizeY;
			}
		}
    	
    	
    	// Recomputed from the truncated sizes so the centring offsets use the real pixel extent.
    	mGridWidth = 0;
    	mGridHeight = 0;

		for (int y = 0; y < gridDefinition.length; y++)
		{
			mGridHeight += gridDefinition[y][0].sizeY;
		}
    	
    	for (int x = 0; x < gridDefinition[0].length; x++)
    	{
    		mGridWidth += gridDefinition[0][x].sizeX;
    	}

    	// Centring margins, using integer halves; with gridWidth 480 and mGridWidth 470 this gives
    	// 240 minus 235, which is 5.
    	final int startShiftX = (gridWidth / 2) - (mGridWidth / 2);
    	final int startShiftY = (gridHeight / 2) - (mGridHeight / 2);
    	
    	// Rotated layout: row 0 sits at the right edge of the view and later rows step left, while
    	// column 0 sits at the bottom and later columns step up. startShiftY becomes the
    	// horizontal margin and startShiftX the vertical one.
    	if (mRotate90Degrees == true)
    	{
        	short drawY = (short)startShiftY;
    		for (int y = 0; y < gridDefinition.length; y++)
    		{
	        	short drawX = 0;
	    		for (int x = 0; x < gridDefinition[y].length; x++)
	    		{
	    			GridCellBase cell = gridDefinition[y][x];
		    		cell.posX = (short)(gridHeight - drawY - cell.sizeY);
		    		cell.posY = (short)(gridWidth - drawX - startShiftX - cell.sizeX);
		        	drawX += cell.sizeX;
	    		}
	        	drawY += gridDefinition[y][0].sizeY;
    		}
    	}
    	else
    	{
        	// Unrotated layout places cells left to right and top to bottom from the centring
        	// margins; each row advances by the height of its first cell.
        	short drawY = (short)startShiftY;
    		for (int y = 0; y < gridDefinition.length; y++)
    		{
	        	short drawX = (short)startShiftX;
	    		for (int x = 0; x < gridDefinition[y].length; x++)
	    		{
	    			GridCellBase cell = gridDefinition[y][x];
		    		cell.posX = drawX;
		    		cell.posY = drawY;
		        	drawX += cell.sizeX;
	    		}
	        	drawY += gridDefinition[y][0].sizeY;
    		}
    	}
    	
    	// Positions are final at this point, so the subclass hook can read them.
    	postRefreshGridPositionsSpecific(gridWidth, gridHeight);
    	
    	// Pool size is rows times the row-0 column count; an 8 by 8 grid gives 64 times 2 plus 10,
    	// which is 138 rectangles.
    	mRenderRectCollection.initialise(gridDefinition.length * gridDefinition[0].length);
    }
        
    /**
     * Runs once per handler tick and once directly from the frame, alpha and scale setups. Each
     * call works out elapsed time, restarts repeating animations, then either finishes the
     * animation or advances it one step and schedules the next tick. The completion branch
     * schedules no tick, so the chain ends there unless a hook starts a new animation.
     */
    public void animationUpdate()
    {
    	final long timeNow = SystemClock.elapsedRealtime();
    	
    	// elapsedRealtime is a monotonic clock, so the elapsed time is not disturbed by wall-clock
    	// changes; for example 250 ms into a 1000 ms animation gives a pctTimeUnclamped of 0.25,
    	// clamped below to at most 1.
    	m_animateTimePassed = (int)(timeNow - m_animateTimeStart);
    	
    	//calc pct for time
    	final float pctTimeUnclamped = (float)m_animateTimePassed / m_animationLengthMillisecs;
    	float pctTime = pctTimeUnclamped;
    	
    	if (pctTime > 1.0f)
    	{
    		pctTime = 1.0f;
    	}
    	
    	// A non-passive animation found in MODE_GAMEPLAY, for example after
    	// clearAllDraggingAndAnimation reset the mode, is neither advanced nor rescheduled, which
    	// ends its tick chain without calling any completion hook.
    	if (viewAccessMode == MODE_ANIMATING || (viewAccessMode == MODE_GAMEPLAY && m_animationPassive == true))
    	{
	    	//apply repeats
	    	if (m_animateTimePassed >= m_animateTimeMax && m_animationType != ANIMATION_MOVE)
	    	{
	    		// Repeats apply to every type except ANIMATION_MOVE. -1 restarts forever and a
	    		// positive count restarts that many more times; each restart keeps
	    		// m_animateTimeMax and flips m_animationDirection, which only the alpha branch
	    		// reads, so a repeating fade runs start to end, then back again.
	    		if (m_animateRepeats == -1)
	    		{
	    			m_animateDone = false;
	    			m_animateTimePassed = 0;
	    			m_animateTimeStart = timeNow;
	    			m_animationDirection = -m_animationDirection;
	    			pctTime = 0.0f;
	    		}
	    		else if (m_animateRepeats > 0)
	    		{
	    			--m_animateRepeats;
	    			m_animateDone = false;
	    			m_animateTimePassed = 0;
	    			m_animateTimeStart = timeNow;
	    			m_animationDirection = -m_animationDirection;
	    			pctTime = 0.0f;
	    		}
	    	}
    	    	
	    	// The completion branch runs on the tick after the one that set m_animateDone. A
	    	// non-passive animation commits its move, then asks the subclass for a chained
	    	// animation; when there is none the activity is told which type ended, and unless the
	    	// top level handles the end itself the view returns to gameplay and refreshes the
	    	// board.
	    	if (m_animateDone == true)
	    	{
	    		// Passive animations skip the move commit and the activity message and only return
	    		// the view to gameplay.
	    		if (m_animationPassive == false)
	    		{
	    			gameSpecificMakeMove(false);
	
	    			if (gameSpecificGetNextAnimation() == false)
	    			{
	    				mActivityHandler.sendMessage(mActivityHandler.obtainMessage(m_animationType));
	
	    				if (mTopLevelDealsWithEndAnimation == false)
	    				{
	    					viewAccessMode = GameBaseView.MODE_GAMEPLAY;
		    				postAnimationRefreshBoardState(false);
	    				}
	    			}
	    		}
	    		else
	    		{
	    			viewAccessMode = GameBaseView.MODE_GAMEPLAY;
	    			if (mAutoRefreshAfterPassiveAnim == true)
	    			{
	    				refreshBoardState(false);	//just anim end, so straight up sync.
	    			}
	    		}
	    	}
			else
			{
		    	// The move type shifts every flagged cell together through setDragShift, from the
		    	// start shift towards start plus end shift.
		    	if (m_animationType == ANIMATION_MOVE)
				{
					// Ease in and out: v is (1 minus cos of pi t) over 2, rising from 0 to 1
					// slowly at both ends. At t 0.25 it is about 0.146, at 0.5 it is 0.5.
					final double v = ((Math.sin(Math.PI*pctTime-Math.PI/2.0f) + 1) ) / 2;
					
					int offsetX = (int)((float)m_animateMoveEndShiftX * v);
					int offsetY = (int)((float)m_animateMoveEndShiftY * v);

					// Rotation is eased the same way; the rotate flag is true only when start and
					// end differ, and setDragShift uses it to enlarge the dirty area.
					int offsetRot = (int)((m_animateRotateEnd - m_animateRotateStart) * v);
					
					boolean rotate = (m_animateRotateEnd - m_animateRotateStart) == 0 ? false : true;
					
					// With v at most 1 the clamps only catch rounding, keeping the offset within
					// the end shift.
					if (Math.abs(offsetX) > Math.abs(m_animateMoveEndShiftX))
					{
						offsetX = m_animateMoveEndShiftX;
					}
					if (Math.abs(offsetY) > Math.abs(m_animateMoveEndShiftY))
					{
						offsetY = m_animateMoveEndShiftY;
					}			
		    		// For setupAnimation_Auto the start shift is 0, so the floater travels from
		    		// its own cell by the difference between the destination and source positions.
		    		setDragShift(m_animateMoveStartShiftX + offsetX, m_animateMoveStartShiftY + offsetY, m_animateRotateStart + offsetRot, rotate);
				}
		    	else if (m_animationType == ANIMATION_MOVE_MULTI)
				{
					// Each flagged cell moves by its own animShift relative to its resting
					// position, so setBeingAnimated_FromTo and setBeingAnimated_FromToXY prepare
					// cells for this type.
					final double v = ((Math.sin(Math.PI*pctTime-Math.PI/2.0f) + 1) ) / 2;
	
					for (int x = 0; x < importantCells.length; x++)
					{
						GridCellBase cell = importantCells[x];
						if (cell.beingAnimated)
						{
							int offsetX = (int)(cell.animShiftX * v);
							int offsetY = (int)(cell.animShiftY * v);
						
							if (Math.abs(offsetX) > Math.abs(importantCells[x].animShiftX))
							{
								offsetX = importantCells[x].animShiftX;
							}
							if (Math.abs(offsetY) > Math.abs(importantCells[x].animShiftY))
							{
								offsetY = importantCells[x].animShiftY;
							}					
							setDragShift_Single(importantCells[x], offsetX, offsetY, true);
						}
					}
				}
		    	else if (m_animationType == ANIMATION_MOVE_MULTI_OFFSET)
				{
					// Cells start at staggered times; the animation ends only when every flagged
					// cell has reached the end of its own run.
					boolean allDone = true;
					for (int x = 0; x < importantCells.length; x++)
					{
						GridCellBase cell = importantCells[x];
						if (cell.beingAnimated)
						{
							//delayed cells work from the unclamped time so they can still finish
							float cellTime = pctTimeUnclamped - ((float)cell.frameAnimOffsetTime / 100);
							// frameAnimOffsetTime here is a delay in hundredths of the animation
							// length: an offset of 50 on a 1000 ms animation starts the cell at
							// 500 ms and finishes it at 1500 ms.
							if (cellTime < 0)
							{
								cellTime = 0;
							}
							else if (cellTime > 1.0f)
							{
								cellTime = 1.0f;
							}
							
							// One cell still short of 1.0 keeps the whole animation running.
							if (cellTime < 1.0f)
							{
								allDone = false;
							}
							
							final double v = ((Math.sin(Math.PI*cellTime-Math.PI/2.0f) + 1) ) / 2;
							
	
							int offsetX = (int)(importantCells[x].animShiftX * v);
							int offsetY = (int)(importantCells[x].animShiftY * v);
						
							if (Math.abs(offsetX) > Math.abs(importantCells[x].animShiftX))
							{
								offsetX = importantCells[x].animShiftX;
							}
							if (Math.abs(offsetY) > Math.abs(importantCells[x].animShiftY))
							{
								offsetY = importantCells[x].animShiftY;
							}						
							setDragShift_Single(importantCells[x], offsetX, offsetY, true);
						}
					}		

					// Lowering the limit to the current elapsed time makes the check at the end of
					// this call set m_animateDone; setupAnimation_Multi_Offset sets a very large
					// limit so only this can end it. With no flagged cells allDone stays true and
					// the animation ends on the first tick.
					if (allDone == true)
					{
						m_animateTimeMax = m_animateTimePassed;
					}
				}
		    	else if (m_animationType == ANIMATION_MOVE_MULTI_SHIFT)
				{
					final double v = ((Math.sin(Math.PI*pctTime-Math.PI/2.0f) + 1) ) / 2;
	
					for (int x = 0; x < importantCells.length; x++)
					{
						GridCellBase cell = importantCells[x];
						if (cell.beingAnimated)
						{
							int offsetX = (int)(cell.animShiftX * v);
							int offsetY = (int)(cell.animShiftY * v);
						
							if (Math.abs(offsetX) > Math.abs(importantCells[x].animShiftX))
							{
								offsetX = importantCells[x].animShiftX;
							}
							if (Math.abs(offsetY) > Math.abs(importantCells[x].animShiftY))
							{
								offsetY = importantCells[x].animShiftY;
							}					
							// The shift starts from animStart rather than zero. With
							// setBeingAnimated_FromTo_Reverse, animStart points at the other cell
							// and animShift is its negative, so the floater travels from the other
							// cell back to its own place.
							setDragShift_Single(importantCells[x], cell.animStartX + offsetX, cell.animStartY + offsetY, true);
						}
					}
				}
				else if (m_animationType == ANIMATION_MOVE_DROP)
				{
		    		// Drop cells fall with a squared curve until they reach the shared end shift;
		    		// like the offset type, it ends only when all have landed.
		    		boolean allDone = true;
		    	
					for (int x = 0; x < importantCells.length; x++)
					{
						GridCellBase cell = importantCells[x];
						
						if (cell.beingAnimated == true)
						{
				    		// Here frameAnimOffsetTime is a delay in milliseconds, subtracted from
				    		// elapsed time.
				    		int cellTimePassed = m_animateTimePassed - cell.frameAnimOffsetTime;
				            
				    		// Only a cell inside its delayed window can set allDone to false, so a
				    		// cell still waiting for its delay or past the length counts as landed
				    		// and is not moved.
				    		if (cellTimePassed >= 0 && cellTimePassed < m_animationLengthMillisecs)
				    		{
				    			// The fall grows with the square of time: 150 ms gives useTime 10
				    			// and a drop of 100 px, 300 ms gives 400 px. X stays at the start
				    			// shift.
				    			float useTime = (cellTimePassed / 15.0f);
						    			            
				    			int deltaY = (int)(useTime * useTime);		//shift
				    			
				    			// Once the fall would pass the end Y the cell is snapped to the
				    			// end shift and counts as landed.
				    			if (((float)m_animateMoveStartShiftY + deltaY) >= m_animateMoveEndShiftY)
				    			{
				    				setDragShift_Single(cell, m_animateMoveStartShiftX, m_animateMoveEndShiftY, true);
				    			}
				    			else
				    			{
				    				setDragShift_Single(cell, m_animateMoveStartShiftX, m_animateMoveStartShiftY + deltaY, false);
				    				allDone = false;
				    			}
				    		}
						}
					}
					
					if (allDone == true)
					{
						m_animateTimeMax = m_animateTimePassed;	//now set so we finish
					}
				}
				else if (m_animationType == ANIMATION_FRAME)
				{
					// Frame animations write a frame of m_animateFrameDrawableIDs into the chosen
					// layer of each flagged cell; frames share the bitmap cache by drawable id.
					for (int x = 0; x < importantCells.length; x++)
					{
						GridCellBase cell = importantCells[x];
						
						if (cell.beingAnimated == true)
						{
							// The offset is added here, so a positive offset puts a cell further
							// along the frame sequence.
							final int writeTime = m_animateTimePassed + cell.frameAnimOffsetTime;
							
				    		// Outside the length no frame is written, so the last frame stays
				    		// shown through the wait time that setupAnimation_Frame adds to
				    		// m_animateTimeMax.
				    		if (writeTime >= 0 && writeTime < m_animationLengthMillisecs)
				    		{
				    			//both are ints, so we'll round it
				    			int frameNum = (int)(writeTime * m_animateFrameDrawableIDs.length / m_animationLengthMillisecs);
				    			
				    			// frameNum is writeTime times frame count divided by length with
				    			// integer truncation: 4 frames over 400 ms at writeTime 260 gives
				    			// 1040 over 400, frame 2.
				    			if (frameNum < 0)
				    			{
				    				frameNum = 0;
				    			}
				    			if (frameNum >= m_animateFrameDrawableIDs.length)
				    			{
				    				frameNum = m_animateFrameDrawableIDs.length-1;
				    			}
				    			
								if (m_animateFrameType == ANIMATION_FRAME_BASE)
								{
									loadCellImage(BITMAP_IMAGE_BASE, cell.id, m_animateFrameDrawableIDs[frameNum], -1, true, null, null);							
								}
								else if (m_animateFrameType == ANIMATION_FRAME_HIGHLIGHT)
								{
									loadCellImage(BITMAP_IMAGE_HIGHLIGHT, cell.id, m_animateFrameDrawableIDs[frameNum], -1, true, null, null);							
								}
								else
								{
									// Passing -1 as the float type means a floater frame also sets
									// the cell's floaterTypeID to -1, which selectPieceFromPointer
									// treats as no piece.
									loadCellImage(BITMAP_IMAGE_FLOATER, cell.id, m_animateFrameDrawableIDs[frameNum], -1, true, null, null);
								}
				    		}
						}
					}
				}
				else if (m_animationType == ANIMATION_ALPHA)
				{
					final float alphaRange = (float)m_animateAlphaEnd - m_animateAlphaStart;
					
					// The alpha moves in a straight line with the clamped pctTime, so it holds at
					// the end value once the time has passed. For example, 0 to 255 with 500 of
					// 1000 ms passed gives 127. When the direction is -1, the same step is taken
					// back down from the end value.
					final int deltaTime = (int)(alphaRange * pctTime);
					
					int useAlpha = m_animateAlphaStart + (m_animationDirection == -1 ? (int)alphaRange - deltaTime : deltaTime);
		    				
					for (int x = 0; x < importantCells.length; x++)
					{
						GridCellBase cell = importantCells[x];
						
						if (cell.beingAnimated == true)
						{
							if (m_animateFrameType == ANIMATION_FRAME_BASE)
							{
								// The alpha is stored on the cell and applied through mPaint when
								// onDraw draws that layer.
								cell.baseAlpha = (short)useAlpha;
							}
							else if (m_animateFrameType == ANIMATION_FRAME_EXTRA)
							{
								cell.extraAlpha = (short)useAlpha;
							}
							else
							{
								cell.floaterAlpha = (short)useAlpha;
							}
				    		// Alpha changes do not move the cell, so the dirty area is just its
				    		// resting rectangle.
				    		final AreaToDraw lDrawRect = new AreaToDraw();
				    		lDrawRect.setRect(new Rect(importantCells[x].posX, importantCells[x].posY, importantCells[x].posX + importantCells[x].sizeX, importantCells[x].posY + importantCells[x].sizeY));
				    		lDrawRect.addGridCell(importantCells[x]);
				    		updateFrameDrawData(lDrawRect);
						}
					}
				}
				else if (m_animationType == ANIMATION_SCALE)
				{			
					// Scale changes linearly with clamped time, not eased: 1 to 2 at pct 0.25
					// gives 1.25. onDraw applies it about the cell centre in the animated-floater
					// pass.
					final float scaleX = (m_animateScaleEndX - m_animateScaleStartX) * pctTime + m_animateScaleStartX;
					final float scaleY = (m_animateScaleEndY - m_animateScaleStartY) * pctTime + m_animateScaleStartY;
					
					for (int x = 0; x < importantCells.length; x++)
					{
						GridCellBase cell = importantCells[x];
						
						if (cell.beingAnimated == true)
						{
							cell.scaleX = scaleX;
							cell.scaleY = scaleY;
			
							// The dirty area is the unscaled cell rectangle plus the shadow
							// margin.
							AreaToDraw lDrawRect = new AreaToDraw();
				    		lDrawRect.setRect(new Rect(importantCells[x].posX, 
				    				importantCells[x].posY, 
				    				importantCells[x].posX + importantCells[x].sizeX + GetShadowExtraSize(importantCells[x]), 
				    				importantCells[x].posY + importantCells[x].sizeY + GetShadowExtraSize(importantCells[x])));
				    		
				    		lDrawRect.addGridCell(importantCells[x]);
				    		updateFrameDrawData(lDrawRect);
						}
					}
				}
				
				// The next tick is scheduled only on this branch, so the animation keeps stepping
				// until it is done.
				if (mRedrawHandler != null)
				{
					mRedrawHandler.sendRedrawMessage();
				}
			}
	    	
	    	// Setting done after the step means the final position is drawn before the completion
	    	// branch runs on the next tick.
	    	if (m_animateTimePassed >= m_animateTimeMax)
	    	{
	    		m_animateDone = true;
	    	}
		}
	}
            
    
    /**
     * Sets a cell's image index like loadCellImage but queues no dirty area; it only calls
     * invalidate, so unless a full repaint is pending onDraw does not repaint that cell. There is
     * no custom-bitmap path here.
     */
    public void loadCellImage_SkipAddingFrameData(final int imageType, final int cellID, final int drawableID, final int floatType, final boolean invalidateView, Bitmap.Config bitmapConfig)
    {    
    	// Cache hits match on drawable id alone, so the config and size of the first load of a
    	// drawable are kept for every later cell that uses it.
    	if (bitmapConfig == null)
    	{
    		bitmapConfig = Bitmap.Config.ARGB_8888;
    	}
    	
    	int bitmapIndex = -1;
    	
    	// A drawable id of -1 leaves the index at -1, which clears the layer.
    	if (drawableID != -1)
    	{
	    	bitmapIndex = getBitmapIndex(cellID, drawableID, bitmapConfig, imageType == BITMAP_IMAGE_EXTRA, imageType == BITMAP_IMAGE_CUSTOM);
    	}
    	
    	final GridCellBase cell = getCell(cellID);
    	
    	if (cell != null)
    	{
    		setImageId(imageType, cell, bitmapIndex, floatType);
    	
            if (invalidateView == true)
            {
            	invalidate();
            }
    	}
    }
    
    /**
     * Storing -1 changes the index, so loadCellImage queues the cell's area and the old image is
     * erased on the next draw; returns the cell or null for an unknown id.
     */
    public GridCellBase clearCellImage(final int imageType, final int cellID, boolean invalidateView)
    {
    	return loadCellImage(imageType, cellID, -1, -1, invalidateView, null, null);
    }
    
    /**
     * Every cell is visited, and the full repaint makes whatever the per-cell clear changed
     * visible.
     */
    public void clearGridCellTempData()
    {
		for (int y = 0; y < gridDefinition.length; y++)
		{
			for (int x = 0; x < gridDefinition[y].length; x++)
			{
				gridDefinition[y][x].clearGridCell_Temporary();
			}
		}
		
		updateFrameDrawData(null);
    }
    
    /**
     * Resolves a bitmap index, either cropping a supplied bitmap or rendering the drawable at the
     * cell's size, and stores it on the chosen layer. Only when the index actually changed and no
     * full repaint is pending does it queue a dirty area for that layer; an unchanged index costs
     * nothing beyond an optional invalidate. Returns the cell, or null when the id is unknown.
     */
    public GridCellBase loadCellImage(final int imageType, final int cellID, final int drawableID, final int floatType, final boolean invalidateView, Bitmap.Config bitmapConfig, final Bitmap optionalCustomSizedBitmap)
    {
    	if (bitmapConfig == null)
    	{
    		bitmapConfig = Bitmap.Config.ARGB_8888;
    	}
    	
    	int bitmapIndex = -1;
    	
    	if (drawableID != -1)
    	{
			// The supplied bitmap is cropped to the cell's extra size, since true is passed as the
			// extra flag.
			if (optionalCustomSizedBitmap != null)
			{
				bitmapIndex = getBitmapIndex_Custom(cellID, drawableID, true, optionalCustomSizedBitmap);
			}
			else
			{
				bitmapIndex = getBitmapIndex(cellID, drawableID, bitmapConfig, imageType == BITMAP_IMAGE_EXTRA, imageType == BITMAP_IMAGE_CUSTOM);
			}
    	}
    	
    	final GridCellBase cell = getCell(cellID);
    	
    	if (cell != null)
    	{
    		if (setImageId(imageType, cell, bitmapIndex, floatType) == true)
    		{
		        // While a full repaint is pending a per-cell area would be dropped anyway, so none
		        // is built.
		        if (mFrameDrawData.getRenderAll() == false)
		        {
		        	// Extra and custom images use their own size and shift; every other layer uses
		        	// the cell rectangle plus shadow.
		        	if (imageType == BITMAP_IMAGE_EXTRA)
		        	{
		        		addCellToFrameDrawData(cell.posX + cell.extraShiftX,
		        									cell.posY + cell.extraShiftY,
		        									cell.posX + cell.extraSizeX + cell.extraShiftX,
		        									cell.posY + cell.extraSizeY + cell.extraShiftY,
		        									cell);
		        	}
		        	else if (imageType == BITMAP_IMAGE_CUSTOM)
		        	{
		        		addCellToFrameDrawData(cell.posX + cell.customShiftX,
													cell.posY + cell.customShiftY,
													cell.posX + cell.customSizeX + cell.customShiftX,
													cell.posY + cell.customSizeY + cell.customShiftY,
													cell);		        		
		        	}
		        	else
		        	{
		        		addCellToFrameDrawData(cell.posX, cell.posY, cell.posX + cell.sizeX + GetShadowExtraSize(cell), cell.posY + cell.sizeY + GetShadowExtraSize(cell), cell);
		        	}
    		    }
    		}
    		else
    		{
    	        if (invalidateView == true)
    	        {
    	        	invalidate();
    	        }
    		}
    	}
    	return cell;
    }

    /**
     * Builds a full-board bitmap for one slot by stretching a drawable to the grid size, once per
     * slot: a slot that is already filled returns early.
     */
    public void loadFullViewImage(final int imageType, final int drawableID)
    {
    	// The first three cases fall through and all test mBitmapBackground, so whichever
    	// background kind loads first fills it and later requests for any of the three return
    	// here.
    	switch (imageType)
    	{
    		case BITMAP_BACKGROUND:
    			if (mBitmapBackground != null)
    			{
    				return;
    			}
    		case BITMAP_BACKGROUND_LOWQUAL:
    			if (mBitmapBackground != null)
    			{
    				return;
    			}
    		case BITMAP_BACKGROUND_NOALPHA:
    			if (mBitmapBackground != null)
    			{
    				return;
    			}
    			break;
    		case BITMAP_BACKGROUND_2:
    			if (mBitmapBackground2 != null)
    			{
    				return;
    			}
    			break;
    		case BITMAP_FOREGROUND:
    		case BITMAP_FOREGROUND_LOWQUAL:
    			if (mBitmapForeground != null)
    			{
    				return;
    			}
    			break;
    		default:
    			break;
    	}
    	
    	// The bitmap is built only while no foreground exists, so once a foreground is loaded
    	// later background requests do nothing.
    	if (mBitmapForeground == null)
    	{
	    	final Drawable drawable = getContext().getResources().getDrawable(drawableID);	    	    	
	    	final Bitmap bitmap;
	    	final Canvas canvas;
	    	
	    	// Needs refreshGridPositions to have run: before layout both sizes are 0 and
	    	// Bitmap.createBitmap rejects a zero size. When rotated, the layout width lies along
	    	// screen Y, so the sizes are swapped.
	    	int lWidth = mGridWidth;
	    	int lHeight = mGridHeight;
	    	
	    	if (mRotate90Degrees == true)
	    	{
	    		lWidth = mGridHeight;
	    		lHeight = mGridWidth;
	    	}
	    	
	    	switch (imageType)
	    	{
	    		case BITMAP_BACKGROUND_NOALPHA:
	    			// RGB_565 has no alpha channel; the low-quality kinds and the foreground use
	    			// ARGB_4444, the full background and second background ARGB_8888. Unknown
	    			// kinds fall to the foreground slot.
	    			mBitmapBackground = Bitmap.createBitmap(lWidth, lHeight, Bitmap.Config.RGB_565);
	    			bitmap = mBitmapBackground;
	    			canvas = new Canvas(bitmap);
	    			break;
	    		case BITMAP_BACKGROUND_LOWQUAL:
	    			mBitmapBackground = Bitmap.createBitmap(lWidth, lHeight, Bitmap.Config.ARGB_4444);
	    			bitmap = mBitmapBackground;
	    			canvas = new Canvas(bitmap);
	    			break;
	    		case BITMAP_FOREGROUND_LOWQUAL:
	    			mBitmapForeground = Bitmap.createBitmap(lWidth, lHeight, Bitmap.Config.ARGB_4444);
	    			bitmap = mBitmapForeground;
	    			canvas = new Canvas(bitmap);
	    			break;
	    		case BITMAP_FOREGROUND:
	    		default:
	    			mBitmapForeground = Bitmap.createBitmap(lWidth, lHeight, Bitmap.Config.ARGB_4444);
	    			bitmap = mBitmapForeground;
	    			canvas = new Canvas(bitmap);
	    			break;
	    		case BITMAP_BACKGROUND_2:
	    			mBitmapBackground2 = Bitmap.createBitmap(lWidth, lHeight, Bitmap.Config.ARGB_8888);
	    			bitmap = mBitmapBackground2;
	    			canvas = new Canvas(bitmap);
	    			break;
	    		case BITMAP_BACKGROUND:
	    			mBitmapBackground = Bitmap.createBitmap(lWidth, lHeight, Bitmap.Config.ARGB_8888);
	    			bitmap = mBitmapBackground;
	    			canvas = new Canvas(bitmap);
	    			break;
	    	}
	    	
	        // The drawable is stretched to fill the bitmap without keeping its aspect ratio.
	        drawable.setBounds(0, 0, lWidth, lHeight);
	    	drawable.draw(canvas);
    	}
    }
    
	public void wakeupUISpecific()
    {}
    
	/**
	 * Called after the offscreen buffer is rebuilt and before the grid is laid out, so the
	 * subclass can set mRotate90Degrees or estates for the new size.
	 */
	public abstract void onSizeChangedSpecific(int w, int h);
	
    @Override
    protected void onSizeChanged(final int w, final int h, final int oldWidth, final int oldHeight)
    {
    	// Size changes before initialisation are ignored entirely, including the stored control
    	// size, so getSizeSet stays false.
    	if (mViewInitialised == true)
    	{
	        setLayerType(View.LAYER_TYPE_HARDWARE, null);
	    	
	    	//width is in pixels
	    	mControlWidth = w;
	    	// Stored in pixels; onDraw uses these for the full-view repaint rect.
	    	mControlHeight = h;
	    	
	    	// Reset on every resize, so a rotated layout has to be turned back on in
	    	// onSizeChangedSpecific, which runs before refreshGridPositions reads the flag.
	    	mRotate90Degrees = false;
	    	
	    	// The offscreen buffer always matches the view; the old one is recycled before its
	    	// replacement is made.
	    	if (mMainBuffer != null)
	    	{
	    		mMainBuffer.recycle();
	        	mMainBuffer = Bitmap.createBitmap(mControlWidth, mControlHeight, Bitmap.Config.ARGB_8888);
	            mMainBufferCanvas = new Canvas(mMainBuffer);
	    	}
	    	else
	    	{
	    		mMainBuffer = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
	            mMainBufferCanvas = new Canvas(mMainBuffer);
	    	}	
	        
	        setFocusable(true);
	
	        // Order: subclass setup, then layout (which also drops cached bitmaps), then the board
	        // refresh, which redraws the board at the new size.
	        onSizeChangedSpecific(w, h);
	        refreshGridPositions(w,h);
	        refreshBoardState(false);			//just resize so straight up sync.
	    	
	    	//only wake up on a resize, not on the first layout
	    	if (oldWidth != 0 && oldHeight != 0)
	    	{
	    		wakeupUISpecific();
	    	}
	    	
			// The activity hears about every resize of an initialised view, including the first.
			mActivityHandler.sendMessage(mActivityHandler.obtainMessage(MESSAGE_VIEW_RESIZED));
    	}
    }
    
    /**
     * Moves a cell's resting position and queues one dirty rect covering both the old and new
     * rectangles, so the vacated area and the new one are repainted together. Example: a 50 by 50
     * cell moved from (100,100) to (150,100) queues (100,100)-(200,150). Nothing happens when the
     * position is unchanged.
     */
    public void updateCellPosition(final GridCellBase cell, final int x, final int y)
    {
    	if (x != cell.posX || y != cell.posY)
    	{
    		int newMinX;
    		int newMinY;
    		int newMaxX = (x + cell.sizeX);
    		int newMaxY = (y + cell.sizeY);
    		
    		// New minima are capped at 9999 and new maxima floored at 0 before being widened by
    		// the old rectangle.
    		if (x < 9999)
    		{
    			newMinX = x;
    		}
    		else
    		{
    			newMinX = 9999;
    		}
    		
    		if (y < 9999)
    		{
    			newMinY = y;
    		}
    		else
    		{
    			newMinY = 9999;
    		}
    		
    		if (newMaxX <= 0)
    		{
    			newMaxX = 0;
    		}
    		
    		if (newMaxY <= 0)
    		{
    			newMaxY = 0;
    		}
    		
    		int minX = cell.posX;
    		int minY = cell.posY;
    		int maxX = (cell.posX + cell.sizeX);
    		int maxY = (cell.posY + cell.sizeY);
    		
    		if (minX < newMinX)
    		{
    			newMinX = minX;
    		}
    		
    		if (minY < newMinY)
    		{
    			newMinY = minY;
    		}
    		
    		if (maxX > newMaxX)
    		{
    			newMaxX = maxX;
    		}
    		
    		if (maxY > newMaxY)
    		{
    			newMaxY = maxY;
    		}

    		AreaToDraw lDrawRect = new AreaToDraw();		        			
    		lDrawRect.setRect(new Rect(newMinX, 
    									newMinY, 
    									newMaxX, 
    									newMaxY));	
    		lDrawRect.addGridCell(cell);
    		updateFrameDrawData(lDrawRect);
    		
    		// The position is written after the area is queued, and stored as short.
    		cell.posX = (short)x;
    		cell.posY = (short)y;    		
    	}
	}
    	
    /**
     * Wraps one rectangle and its cell into a new AreaToDraw, so onDraw repaints that cell inside
     * the rectangle.
     */
    public void addCellToFrameDrawData(final int left, final int top, final int right, final int bottom, final GridCellBase cell)
    {
		AreaToDraw lDrawRect = new AreaToDraw();		        			
		lDrawRect.setRect(new Rect(left, 
				top, 
				right, 
				bottom));	
		lDrawRect.addGridCell(cell);
		updateFrameDrawData(lDrawRect);    	
    }
    
    /**
     * invalidate schedules onDraw. A null area requests a full repaint, which drops queued areas;
     * areas added while a full repaint is pending are ignored because it covers them.
     */
    public void updateFrameDrawData(final AreaToDraw inputArea)
    {
    	invalidate();
    	
    	if (inputArea == null)
    	{
    		mFrameDrawData.setRenderAll();
    	}
    	else
    	{
    		mFrameDrawData.addRectToDraw(inputArea);
    	}
    }
    
    /**
     * True once an initialised view has received a nonzero width.
     */
    public boolean getSizeSet()
    {
    	if (mControlWidth != 0)
    	{
    		return true;
    	}
    	return false;
    }
    
    /**
     * Read by getRenderHighlights, so highlights show only while focused.
     */
    protected boolean mHasFocus = false;
    
    @Override
    protected void onFocusChanged(final boolean gainFocus, final int direction, final Rect previouslyFocusedRect)
    {
    	super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
    	mHasFocus = gainFocus;
		// Focus changes switch highlights on or off across the board, so the whole view is
		// repainted.
		updateFrameDrawData(null);
    }
    
    
    // This constant indicates an invalid pointer
    public static final int INVALID_POINTER_ID = -1;

    /**
     * Stops the current animation without its completion path (no move commit, no activity
     * message) by removing pending ticks, returns to gameplay, and clears the animation flag and
     * floater shift of every important cell. Rotation, scale and alpha are left as they are. The
     * handler itself is kept, so new animations can start.
     */
    public void clearAllDraggingAndAnimation()
    {
        if (mRedrawHandler != null)
        {
        	mRedrawHandler.removeCallbacksAndMessages(null);
        }
        
    	viewAccessMode = MODE_GAMEPLAY;
    	m_movesMadeThisDrag = 0;
        
        mPieceSelected = false;
        
        // A full repaint is requested only when some cell was animated or displaced.
        boolean postIt = false;

    	for (int x = 0; x < importantCells.length; x++)
    	{
    		GridCellBase cell = importantCells[x];
        	if (cell.beingAnimated == true || cell.floaterShiftX != 0 || cell.floaterShiftY != 0)
        	{
        		postIt = true;
        	}
    		
    		cell.beingAnimated = false;
    		cell.floaterShiftX = 0;
    		cell.floaterShiftY = 0;
    	}
        
    	if (postIt == true)
    	{
    		updateFrameDrawData(null);
    	}
    }
    
    /**
     * Clears the flag alone: shifts stay and no repaint is queued.
     */
    public void clearBeingAnimated()
    {
    	for (int x = 0; x < importantCells.length; x++)
    	{
    		importantCells[x].beingAnimated = false;
    	}             	
    }
    
    protected int mActivePointerId = INVALID_POINTER_ID;

	//selection of pieces
    public short mHighlightedID = -1;
    /**
     * True while the highlighted piece is selected; onDraw draws highlights at full alpha when it
     * is set and at half alpha when not.
     */
    protected boolean mPieceSelected = false;
    protected short mDragStartX;
    protected short mDragStartY;
    /**
     * Chooses what mHighlightedID holds: the floater type id, with every cell of that type flagged
     * for animation, or the cell id, with just that cell flagged. onDraw compares mHighlightedID
     * against floaterTypeID in both modes.
     */
    protected boolean mFloaterTypeBasedMovement = false;

    //base movement function - may be inherited by the game class. Will attempt to set a highlighted cell based on the current location.
    public boolean selectPieceFromPointer(final short pointerX, final short pointerY)
    {
    	// After game over this returns false without touching the current selection.
    	if (isGameOver() == true)
    	{
    		return false;
    	}

    	// The selection is cleared first, then the cell under the pointer is picked; a cell counts
    	// as a piece only when its floaterTypeID is not -1. On success the drag start is recorded
    	// and setDragShift zeroes the shift of the flagged cells, queuing their areas; returns
    	// whether a piece was selected.
    	mHighlightedID = -1;
    	mPieceSelected = false;
    	
        GridCellBase cell = getCellFromPointer(pointerX, pointerY);
        
        if (cell != null && cell.floaterTypeID != -1)
        {
        	if (mFloaterTypeBasedMovement == true)
        	{
        		mHighlightedID = cell.floaterTypeID;
        		setBeingAnimated_FloatType(cell.floaterTypeID);
        	}
        	else
        	{
        		mHighlightedID = cell.id;
        		setBeingAnimated_CellID(mHighlightedID);
        	}
        	
        	m_movesMadeThisDrag = 0;
            
            mPieceSelected = true;
    		mDragStartX = pointerX;
    		mDragStartY = pointerY;
            setDragShift(0, 0, 0, false);
            return true;
        }
        return false;
    }
    
    /**
     * When false, moves and releases are not passed to the game and a pressed piece stays selected
     * without the legal-target check.
     */
    protected boolean mDraggingAllowed = true;						//ignore all drag commands
    protected boolean mKeepSelectionAfterPointerPress = false;	//override default to keep selection on mouse down
    
    /**
     * Returned whenever the view ignores an event. Android stops sending the rest of a gesture to
     * a view that returns false from ACTION_DOWN, so this decides whether ignored touches are
     * still claimed.
     */
    protected boolean mTouchBooleanOnConsume = true;

    @Override
    public boolean onTouchEvent(final MotionEvent event)
    {
    	// Game over blocks input only when inputNotAllowInEndGame agrees; its default is true.
    	if (isGameOver() == true && inputNotAllowInEndGame() == true)
    	{
    		return mTouchBooleanOnConsume;
    	}

    	// Time and pressure are recorded for every event, even while animating; positions are
    	// recorded only in gameplay.
    	mCurrentPointerTime = event.getEventTime();
    	mCurrentPointerPressure = event.getPressure();
    	
		if (viewAccessMode == GameBaseView.MODE_GAMEPLAY)
		{
	        mCurrentPointerX = (short)event.getX();
	        mCurrentPointerY = (short)event.getY();
	        
	        if (event.getAction() == MotionEvent.ACTION_DOWN)
	        {
	        	mPointerDownTime = mCurrentPointerTime;
	            // Clearing on every press also cancels a passive animation in progress, since it
	            // removes the pending ticks.
	            clearAllDraggingAndAnimation();
	            
	        	// A press that hits no piece leaves nothing selected and returns the ignored-event
	        	// value.
	        	if (selectPieceFromPointer((short)event.getX(), (short)event.getY()) == false)
	            {
	        		return mTouchBooleanOnConsume;
	            }

				//assume we've hit a piece, and clicked on it, see what the system wants to do.
				if (mDraggingAllowed == true)
				{
		        	// The game sees mHighlightedID, so it receives a floater type or a cell id
		        	// depending on mFloaterTypeBasedMovement. A rejected piece is deselected
		        	// unless mKeepSelectionAfterPointerPress is set.
		        	if (gameSpecificIsLegalDragTarget(mHighlightedID) == false)
		        	{
		        		if (mKeepSelectionAfterPointerPress == false)
			            {
		        			clearAllDraggingAndAnimation();
				            mHighlightedID = -1;
				            mPieceSelected = false;
			            }
		        	}
				}
	        }
	        else if (event.getAction() == MotionEvent.ACTION_MOVE)
	        {
				// Moves are forwarded only while a piece is selected.
				if (mPieceSelected == true && mHighlightedID >= 0)
				{
					if (mDraggingAllowed == true)
					{
						gameSpecificDragFunction((short)event.getX(), (short)event.getY());
					}
				}
	
	        }
	        else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
	        {
				// Up and cancel are handled alike, and the selection is not cleared here; that is
				// left to the game's finish-drag hook.
				mPointerUpTime = mCurrentPointerTime;
				
				if (mPieceSelected == true && mHighlightedID >= 0)
				{				
					if (mDraggingAllowed == true)
					{
						gameSpecificFinishDrag((short)event.getX(), (short)event.getY());
					}
				}
	        }
	        // Events handled in gameplay are always claimed, whatever the hooks returned.
	        return true;
		}
		return mTouchBooleanOnConsume;
    }
    
	/**
	 * Reset to 0 on selection and on clearAllDraggingAndAnimation; otherwise left to subclasses.
	 */
	protected int m_movesMadeThisDrag = 0;									//somewhere to store this.
	/**
	 * Called with false by animationUpdate when a non-passive animation ends, to commit the
	 * animated move.
	 */
	public abstract boolean gameSpecificMakeMove(final boolean aiMovePossible);
	
	/**
	 * Called right after the move is committed; returning false ends the chain, sends the
	 * completion message and, unless mTopLevelDealsWithEndAnimation is set, returns to gameplay.
	 */
	public abstract boolean gameSpecificGetNextAnimation();
    
	//game specific
	public abstract void refreshBoardState(final boolean aiMovePossible);
	
	/**
	 * Receives mHighlightedID after a press on a piece while dragging is allowed.
	 */
	public abstract boolean gameSpecificIsLegalDragTarget(final int targetID);

    //animations related to moves (post sync).
    protected boolean m_animationPassive = false;
    /**
     * One of the ANIMATION_ values; sent as the message what on completion. A passive animation,
     * flagged by the field above, runs during gameplay and skips the move commit and the message.
     */
    protected int m_animationType = ANIMATION_MOVE;
    /**
     * Plus or minus 1, flipped on each repeat; only the alpha branch reads it, and only the alpha
     * and scale setups reset it to 1.
     */
    protected int m_animationDirection;
    /**
     * Divides elapsed time in animationUpdate, so setups must pass a nonzero length.
     */
    protected long m_animationLengthMillisecs = 1000;
    /**
     * An ANIMATION_FRAME_ value choosing the layer that frame and alpha animations write.
     */
    protected int m_animateFrameType;
    
    /**
     * -1 repeats forever, a positive value is the number of further passes, 0 means none.
     */
    protected int m_animateRepeats = 0;

    /**
     * Set at the end of the tick that reaches m_animateTimeMax; the completion branch runs on the
     * following tick.
     */
    protected boolean m_animateDone = false;

	//move
	protected long m_animateTimeStart = 0;
	/**
	 * Elapsed milliseconds since the start or the last repeat.
	 */
	protected int m_animateTimePassed = 0;
	
	/**
	 * Floater shifts in pixels relative to the cells' resting positions; the drop type uses only
	 * the start X and the start and end Y.
	 */
	protected int m_animateMoveStartShiftX = 0;
	protected int m_animateMoveStartShiftY = 0;
	protected int m_animateMoveEndShiftX = 0;
	protected int m_animateMoveEndShiftY = 0;
	
	/**
	 * Rotation in degrees passed to Canvas.rotate through floaterRotation.
	 */
	protected float m_animateRotateStart = 0;
	protected float m_animateRotateEnd = 0;
	
	protected float m_animateMoveDropSpeedScaler = 0;
	
	//frame
	protected int[] m_animateFrameDrawableIDs;
	
	//alpha
	protected int m_animateAlphaStart = 0;
	/**
	 * Alpha bounds, applied as paint alpha from 0 to 255.
	 */
	protected int m_animateAlphaEnd = 0;
	
	//scale
	protected float m_animateScaleStartX = 0;
	/**
	 * Scale factors, 1 meaning unscaled.
	 */
	protected float m_animateScaleStartY = 0;
	protected float m_animateScaleEndX;
	protected float m_animateScaleEndY;
	
    protected Canvas mMainBufferCanvas;							//canvas onto the offscreen buffer
    /**
     * Persists between frames, so onDraw repaints only the dirty areas into it and copies regions
     * to the screen.
     */
    protected Bitmap mMainBuffer;								//offscreen buffer, composited onto the view
            
    /**
     * When true, refreshGridPositions turns the grid a quarter turn and full-view bitmaps are
     * sized and placed accordingly; onSizeChanged resets it.
     */
    protected boolean mRotate90Degrees = false;
    
    /**
     * Last pointer position in view pixels, updated only in gameplay mode.
     */
    protected short mCurrentPointerX = 0;
    protected short mCurrentPointerY = 0;
    protected long mCurrentPointerTime = 0;
    protected float mCurrentPointerPressure = 0;
    
    /**
     * Event times of the last press and release, taken from MotionEvent.getEventTime.
     */
    protected long mPointerDownTime = 0;
    protected long mPointerUpTime = 0;
    
    //for drawing
    
    protected short mBitmapCount = 0;
    /**
     * Sized by calling getMaxBitmaps during this class's field initialisation, which runs before
     * any subclass fields are set, so the override must not depend on subclass instance fields and
     * must keep returning the same value, since clearAllBitmaps loops up to it.
     */
    protected Bitmap[] mBitmapArray = new Bitmap[getMaxBitmaps()];
    /**
     * The drawable id held in each slot; it is the only key the cache lookups compare.
     */
    protected int[] mDrawableRefArray = new int[getMaxBitmaps()];
    protected short[] mCellTypeRefArray = new short[getMaxBitmaps()];
    
    /**
     * Full-board bitmaps drawn at the grid origin, the backgrounds under the cells and the
     * foreground over them.
     */
    protected Bitmap mBitmapBackground = null;
    protected Bitmap mBitmapBackground2 = null;
    protected Bitmap mBitmapForeground = null;
    
    /**
     * Capacity of the bitmap cache; once full, new drawables get index -1 and their layer is
     * cleared.
     */
    public abstract int getMaxBitmaps();
    
	/**
	 * Returns the cached slot for a drawable if one exists, whatever its size; otherwise renders
	 * the drawable at width by height into the next free slot. Returns -1 when the cache is full.
	 */
	public int getBitmapIndex(final int width, final int height, final int drawableID)
    {
    	for (int x = 0; x < mBitmapCount; x++)
    	{
    		if (mDrawableRefArray[x] == drawableID)
    		{
    			return x;
    		}
    	}
    	    	
    	if (mBitmapCount < getMaxBitmaps())
    	{
    		final Drawable drawable = getContext().getResources().getDrawable(drawableID);
	    	    	
	    	final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	    	final Canvas canvas = new Canvas(bitmap);
	    	
	        drawable.setBounds(0, 0, width, height);
	    	drawable.draw(canvas);
	    	
	    	mBitmapArray[mBitmapCount] = bitmap;
	    	mDrawableRefArray[mBitmapCount] = drawableID;
	    	mBitmapCount++;
	    	return (mBitmapCount - 1);
    	}
    	else
    	{
    		return -1;
    	}
    }
    
    /**
     * Same cache rule, but the size comes from the cell: its extra size, else its custom size,
     * else its base size. A cache hit ignores size and config, so two cells of different sizes
     * sharing a drawable get the first one's bitmap. Returns -1 when the cache is full or the cell
     * id is unknown.
     */
    public int getBitmapIndex(final int cellID, final int drawableID, final Bitmap.Config bitmapConfig, boolean extraImage, boolean customImage)
    {
    	for (int x = 0; x < mBitmapCount; x++)
    	{
    		if (mDrawableRefArray[x] == drawableID)
    		{
    			return x;
    		}
    	}

    	if (mBitmapCount < getMaxBitmaps())
    	{
    		GridCellBase cell = getCell(cellID);
    		
    		if (cell == null)
    		{
    			return -1;
    		}

    		final Drawable drawable = getContext().getResources().getDrawable(drawableID);
    		
    		short sizeX = cell.sizeX;
    		short sizeY = cell.sizeY;
    		
    		if (extraImage == true)
    		{
    			sizeX = cell.extraSizeX;
    			sizeY = cell.extraSizeY;
    		}
    		else if (customImage == true)
    		{
    			sizeX = cell.customSizeX;
    			sizeY = cell.customSizeY;
    		}
    		
	    	// Bitmap.createBitmap rejects a zero size, so the chosen cell size must already be
	    	// laid out.
	    	final Bitmap bitmap = Bitmap.createBitmap(sizeX, sizeY, bitmapConfig);
	    	final Canvas canvas = new Canvas(bitmap);
	    	
	        drawable.setBounds(0, 0, sizeX, sizeY);
	    	drawable.draw(canvas);
	    	
	    	mBitmapArray[mBitmapCount] = bitmap;
	    	mDrawableRefArray[mBitmapCount] = drawableID;
	    	mBitmapCount++;
	    	return (mBitmapCount - 1);
    	}
    	else
    	{
    		return -1;
    	}
    }
    
    /**
     * Fits a supplied bitmap to the cell by scaling it to cover the target on both axes and
     * cropping the centre; the drawable id serves only as the cache key. Example: a 400 by 200
     * source for a 100 by 100 target has ratio 2 against 1, so it is scaled to 200 by 100 and
     * cropped from x 50.
     */
    public int getBitmapIndex_Custom(final int cellID, final int drawableID, boolean extraImage, final Bitmap customBitmapSource)
    {
    	for (int x = 0; x < mBitmapCount; x++)
    	{
    		if (mDrawableRefArray[x] == drawableID)
    		{
    			return x;
    		}
    	}

    	if (mBitmapCount < getMaxBitmaps())
    	{
    		GridCellBase cell = getCell(cellID);
    		
    		if (cell == null)
    		{
    			return -1;
    		}
    		
    		short sizeX = cell.sizeX;
    		short sizeY = cell.sizeY;
    		
    		if (extraImage == true)
    		{
    			sizeX = cell.extraSizeX;
    			sizeY = cell.extraSizeY;
    		}
    		
			// The target is the extra size when extraImage is set, otherwise the base size.
			float aspectRatio = (float)customBitmapSource.getWidth() / customBitmapSource.getHeight();
			float gridRatio = (float)sizeX / sizeY;
			
			int sourceX = 0;
			int sourceY = 0;
			int drawSourceGridWidth = 0;
			int drawSourceGridHeight = 0;
			Bitmap cropBitmapInGridRatio = null;
			
			if (aspectRatio > gridRatio)
			{
				// Source wider than the target: match heights. Because sizeY times aspectRatio
				// exceeds the whole number sizeX, truncation still leaves at least sizeX pixels,
				// so the crop fits.
				drawSourceGridWidth = (int)(sizeY * aspectRatio);
				drawSourceGridHeight = sizeY;
				
				cropBitmapInGridRatio = Bitmap.createScaledBitmap(customBitmapSource, drawSourceGridWidth, drawSourceGridHeight, false);

				sourceX = (drawSourceGridWidth - sizeX) / 2;
				if (sourceX <= 0)
				{
					sourceX = 0;
				}
				sourceY = 0;
			}
			else
			{
				// Source taller or equal: match widths; the scaled height is likewise at least
				// sizeY, and the crop is centred vertically.
				drawSourceGridWidth = sizeX;
				drawSourceGridHeight = (int)(sizeX / aspectRatio);
				
				cropBitmapInGridRatio = Bitmap.createScaledBitmap(customBitmapSource, drawSourceGridWidth, drawSourceGridHeight, false);
				
				sourceX = 0;
				sourceY = (drawSourceGridHeight - sizeY) / 2;
				if (sourceY <= 0)
				{
					sourceY = 0;
				}
			}
			
			// Copies exactly sizeX by sizeY from the scaled bitmap at the centred offset.
			Bitmap bitmap = Bitmap.createBitmap(cropBitmapInGridRatio, sourceX, sourceY, sizeX, sizeY, null, false);	    	
	    	
	    	
	    	mBitmapArray[mBitmapCount] = bitmap;
	    	mDrawableRefArray[mBitmapCount] = drawableID;
	    	mBitmapCount++;
	    	return (mBitmapCount - 1);
    	}
    	else
    	{
    		return -1;
    	}
    }
    
    /**
     * When true, onDraw draws each cell's custom image under its floater; a subclass returning
     * false takes over drawing custom images.
     */
    public boolean UsingDefaultCustomCellRendering()
    {
    	return true;
    }

    /**
     * Called once per dirty area with the clip set, after the backgrounds and before any cell
     * layer.
     */
    public void DrawDropShadows_Specific(AreaToDraw inputArea, Canvas canvas)
    {}
    
    /**
     * Called once per dirty area after every cell layer and before the foreground.
     */
    public void DrawFinal_Specific(AreaToDraw inputArea, Canvas canvas)
    {}
    
    /**
     * Called once per onDraw after every area has its cell list and before painting; cells are
     * painted in list order.
     */
    public void SortGridCells_Specific()
    {}
    
    /**
     * Extra pixels added to the right and bottom of a cell's rectangle in dirty areas, hit-testing
     * for repaint and compositing; 0 by default.
     */
    public int GetShadowExtraSize(GridCellBase cell)
    {
    	return 0;
    }
    
    /**
     * A dirty rectangle plus the cells to repaint inside it. An inactive area has been merged into
     * another by consolidateAreas and is skipped when drawing.
     */
    public static class AreaToDraw
    {
    	/**
    	 * Starts active and is reactivated by setRect and clear.
    	 */
    	private boolean mActive = true;
    	private Rect mRect = new Rect();
    	private List<GridCellBase> mGridCellsToDraw = new ArrayList<GridCellBase>();
    	
    	public boolean isActive()
    	{
    		return mActive;
    	}
    	
    	public void setActive(final boolean newState)
    	{
    		mActive = newState;
    	}
    	
    	public Rect getRect()
    	{
    		return mRect;
    	}
    	
    	/**
    	 * Keeps the passed Rect itself, not a copy, so later changes to that Rect change this
    	 * area; consolidateAreas relies on this when it unions in place.
    	 */
    	public void setRect(final Rect rectToCopy)
    	{
    		mRect = rectToCopy;
    		mActive = true;
    	}
    	
    	public List<GridCellBase> getGridCellsToDraw()
    	{
    		return mGridCellsToDraw;
    	}
    	
    	/**
    	 * Duplicates are skipped with a linear contains check, so adding is linear in the list
    	 * size.
    	 */
    	public void addGridCell(final GridCellBase cellToRegister)
    	{
    		if (mGridCellsToDraw.contains(cellToRegister) == false)
    		{
    			mGridCellsToDraw.add(cellToRegister);
    		}    		
    	}
    	
    	/**
    	 * Empties the Rect currently held in place, which may be a shared one such as
    	 * mRect_WholeView; onDraw sets that Rect again straight after.
    	 */
    	public void clear()
    	{
    		mGridCellsToDraw.clear();
    		mRect.setEmpty();
    		mActive = true;
    	}
    }
    
    /**
     * Repaint requests gathered between frames: either a full-view flag or a list of areas. onDraw
     * reads them and renderingDone resets them.
     */
    public static class FrameDrawData
    {
    	private boolean mRenderWholeView = false;
    	private List<AreaToDraw> mAreasToDraw = new ArrayList<AreaToDraw>(); 
    	
    	/**
    	 * Adds even while a full repaint is flagged; onDraw uses it to insert its single full-view
    	 * area.
    	 */
    	public void addAreaToDraw_ForceFullScreen(final AreaToDraw areaToDraw)
    	{
    		mAreasToDraw.add(areaToDraw);
    	}
    	
    	/**
    	 * Dropped while a full repaint is flagged, since that repaint covers it.
    	 */
    	public void addRectToDraw(final AreaToDraw areaToDraw)
    	{
    		if (getRenderAll() == false)
    		{
    			mAreasToDraw.add(areaToDraw);
    		}
    	}
    	
    	public boolean getRenderAll()
    	{
    		return mRenderWholeView;
    	}
    	
    	/**
    	 * Queued areas are discarded because the full repaint replaces them.
    	 */
    	public void setRenderAll()
    	{
    		mRenderWholeView = true;
			clearAreasToDraw();
    	}
    	
    	/**
    	 * Called at the end of every onDraw, so areas queued during drawing are discarded too.
    	 */
    	public void renderingDone()
    	{
    		mRenderWholeView = false;			//task complete, tag us for further updates
			clearAreasToDraw();
    	}
    	
    	public List<AreaToDraw> getAreasToDraw()
    	{
    		return mAreasToDraw;
    	}
    	
    	public void clearAreasToDraw()
    	{
    		mAreasToDraw.clear();
    	}
    	
    	/**
    	 * Merges overlapping areas into the earlier one, uniting rectangles and cell lists and
    	 * deactivating the later one. Merging can create new overlaps, so passes repeat until one
    	 * merges nothing. Example: A(0,0,10,10), B(20,0,30,10), C(5,0,25,10): pass one merges C
    	 * into A, giving (0,0,25,10); pass two then merges B.
    	 */
    	public void consolidateAreas()
    	{
	    	//consolidate areas that collide.
	    	if (mAreasToDraw.size() > 1)
	    	{
				// Inactive areas stay in the list; only the active flag removes them from drawing.
				boolean done = false;
				
				while (done == false)
				{				
					done = true;
					
					for (int x = 0; x < mAreasToDraw.size(); x++)
					{
						AreaToDraw lDrawRect1 = mAreasToDraw.get(x);
	
						if (lDrawRect1.isActive() == true)
						{
							for (int x1 = x+1; x1 < mAreasToDraw.size(); x1++)
							{
								AreaToDraw lDrawRect2 = mAreasToDraw.get(x1);
								
								if (lDrawRect2.isActive() == true)
								{
									Rect rect1 = lDrawRect1.getRect();									
									Rect rect2 = lDrawRect2.getRect();
									
									// Rect.intersects needs a real overlap, so areas that only
									// share an edge stay separate.
									if (Rect.intersects(rect1, rect2) == true)
									{
										rect1.union(rect2);
										lDrawRect1.setRect(rect1);
										
										//consolidate the cells we wish to draw
										for (int y = 0; y < lDrawRect2.getGridCellsToDraw().size(); y++)
										{
											lDrawRect1.addGridCell(lDrawRect2.getGridCellsToDraw().get(y));
										}										
										lDrawRect2.setActive(false);
										
										done = false;
									}					    		
								}
							}
						}
					}
				}
	    	}
    	}    	
    }
    
    /**
     * Shared by every method that queues repaints and emptied by onDraw.
     */
    public FrameDrawData mFrameDrawData = new FrameDrawData();
    
    /**
     * A preallocated pool of rectangles used each frame to copy regions of the offscreen buffer
     * onto the view without allocating; initialise must run before use, and refreshGridPositions
     * does this.
     */
    public static class RectCollection
    {
    	private Rect[] mRectsToDraw = null;
    	private int mRectCount = 0;
    	
    	public void initialise(final int regionsToStore)
    	{
    		mRectCount = 0;
    		// Room for two rectangles per cell (cell and custom image) plus 10 extra; rectangles
    		// added beyond capacity are dropped.
    		int rectsToStore = (regionsToStore * 2) + 10;
    		mRectsToDraw = new Rect[rectsToStore];
    		
    		for (int x = 0; x < rectsToStore; x++)
    		{
    			mRectsToDraw[x] = new Rect();
    		}
    	}
    	
    	/**
    	 * Adds the cell's floater-shifted rectangle plus shadow, and a second rectangle for the
    	 * custom image when the cell has one.
    	 */
    	public void addCellRect(final GridCellBase cell, final int shadowSize)
    	{
    		if (mRectCount < mRectsToDraw.length)
    		{
    			if (mRectsToDraw[mRectCount] != null)
    			{
	    			mRectsToDraw[mRectCount].set(cell.posX + cell.floaterShiftX, 
										cell.posY + cell.floaterShiftY, 
										cell.posX + cell.floaterShiftX + cell.sizeX + shadowSize, 
										cell.posY + cell.floaterShiftY + cell.sizeY + shadowSize);
	    			
	    			mRectCount++;
	    			
	    			if (cell.customImageID != -1 && mRectCount < mRectsToDraw.length)
	    			{
	    				mRectsToDraw[mRectCount].set(cell.posX + cell.floaterShiftX + cell.customShiftX, 
														cell.posY + cell.floaterShiftY + cell.customShiftY, 
														cell.posX + cell.floaterShiftX + cell.customShiftX + cell.customSizeX, 
														cell.posY + cell.floaterShiftY + cell.customShiftY + cell.customSizeY);
		    			mRectCount++;
	    			}
    			}
    		}
    	}
    	
    	/**
    	 * Copies the values of the given Rect into a pool slot, so the caller keeps ownership of
    	 * its own Rect.
    	 */
    	public void addManualRect(final Rect inputRect)
    	{
    		if (mRectCount < mRectsToDraw.length)
    		{
    			if (mRectsToDraw[mRectCount] != null)
    			{
	    			mRectsToDraw[mRectCount].set(inputRect);
	    			mRectCount++;
    			}
    		}
    	}
    	
    	/**
    	 * Only the count resets; the Rect objects are reused.
    	 */
    	public void clear()
    	{
    		mRectCount = 0;
    	}
    	
    	/**
    	 * Returns null for indexes at or beyond the current count.
    	 */
    	public Rect getRect(final int idx)
    	{
    		if (idx >= mRectCount)
    		{
    			return null;
    		}
    		if (idx < mRectsToDraw.length)
    		{
    			return mRectsToDraw[idx];
    		}
    		return null;
    	}
    	
    	public int getRectCount()
    	{
    		return mRectCount;
    	}
    	
    	/**
    	 * Same repeat-until-stable merging as consolidateAreas, but merged rectangles are emptied
    	 * rather than flagged, and empty ones are skipped both here and when compositing.
    	 */
    	public void consolidateRects()
    	{
	    	//consolidate areas that collide.
	    	if (mRectCount > 1)
	    	{
				boolean done = false;
				
				while (done == false)
				{				
					done = true;
					
					for (int x = 0; x < mRectCount; x++)
					{
						Rect lDrawRect1 = mRectsToDraw[x];
	
						if (lDrawRect1.isEmpty() == false)
						{
							for (int x1 = x+1; x1 < mRectCount; x1++)
							{
								Rect lDrawRect2 = mRectsToDraw[x1];
								
								if (lDrawRect2.isEmpty() == false)
								{
									if (Rect.intersects(lDrawRect1, lDrawRect2) == true)
									{
										lDrawRect1.union(lDrawRect2);
										
										lDrawRect2.setEmpty();
										
										done = false;
									}					    		
								}
							}
						}
					}
				}
	    	}    		
    	}
    }
    
    /**
     * Refilled on every onDraw.
     */
    public RectCollection mRenderRectCollection = new RectCollection();
    /**
     * Scratch rectangle reused by onDraw to avoid allocating per cell.
     */
    public Rect mRectTemp = new Rect();
    
    /**
     * Three phases: decide the dirty areas and the cells in each, repaint each active area into
     * the offscreen buffer under a clip, then copy merged rectangles of the buffer onto the view
     * canvas and reset the requests.
     */
    @Override
    public void onDraw(final Canvas canvas)
    {
    	// Before initialisation and a defined grid, pending requests are thrown away rather than
    	// kept for later.
    	if (mViewInitialised == false || gridDefinition == null || importantCells == null)
    	{
        	mFrameDrawData.renderingDone();			//nothing to do here, no rect defined, so ignore the request.

    		return;
    	}
    	
    	// Highlight settings are read once per frame so the subclass answers stay consistent
    	// across areas.
    	final boolean renderHighlights = getRenderHighlights();
    	getRenderHighlightsOnAnim();
    	final boolean renderHighlightsLast = getRenderHighlightsLast();
    	final boolean renderHighlightsAlways = getRenderHighlightsAlways();
    	
    	final boolean ignoreSelectedPieceForHighlights = getIgnoreSelectedPieceForHighlights();
    	
    	// mPaint is shared, so its alpha is reset here and before each draw.
    	mPaint.setAlpha(255);
    	
        // A full repaint uses one area covering the view that lists only the important cells, so
        // cells with id -1 are not drawn in this path.
        if (mFrameDrawData.getRenderAll() == true)
        {
        	mAreaToDraw_RenderAll.clear();
        	mAreaToDraw_RenderAll.setActive(true);
        	mRect_WholeView.set(0, 0, mControlWidth, mControlHeight);
        	mAreaToDraw_RenderAll.setRect(mRect_WholeView);
			
			for (int x = 0; x < importantCells.length; x++)
			{
				GridCellBase cell = importantCells[x];
				
				mAreaToDraw_RenderAll.addGridCell(cell);
			}
        	
    		mFrameDrawData.clearAreasToDraw();
        	mFrameDrawData.addAreaToDraw_ForceFullScreen(mAreaToDraw_RenderAll);
        }
        else
        {
        	// For partial repaints, overlapping areas are merged first, so each cell is drawn once
        	// per merged area.
        	mFrameDrawData.consolidateAreas();
        	
			for (int x = 0; x < mFrameDrawData.getAreasToDraw().size(); x++)
			{
				final AreaToDraw lDrawRect = mFrameDrawData.getAreasToDraw().get(x);
				
		        // Each area also collects every grid cell, including id -1 cells, whose resting
		        // rectangle plus shadow overlaps it, because the area is cleared before painting
		        // and neighbours reaching into it must be painted again.
		        for (int y = 0; y < gridDefinition.length; y++)
				{
					for (int z = 0; z < gridDefinition[y].length; z++)
					{
						GridCellBase cell = gridDefinition[y][z];
						
						//found a tile, now is it in the rect?
						mRectTemp.set(cell.posX, cell.posY, cell.posX + cell.sizeX + GetShadowExtraSize(cell), cell.posY + cell.sizeY + GetShadowExtraSize(cell));
			            if (Rect.intersects(lDrawRect.getRect(), mRectTemp) == true)
			            {
			            	//yes then don't get rid of this cell either.
			            	lDrawRect.addGridCell(cell);
			            }
					}
				}
			}
        }
        
        // Sorting happens after lists are complete so the subclass can order cells before
        // painting.
        SortGridCells_Specific();
        
        for (int x = 0; x < mFrameDrawData.getAreasToDraw().size(); x++)
        {
        	AreaToDraw lDrawRect = mFrameDrawData.getAreasToDraw().get(x);
        	
        	// Areas merged into another were deactivated and are skipped.
        	if (lDrawRect.isActive() == true)
        	{
	            //clip
	            mMainBufferCanvas.save();
	            // Everything up to the matching restore, including the clear, is confined to this
	            // area.
	            mMainBufferCanvas.clipRect(lDrawRect.getRect());	//ensure we only update the necessary areas
	            
	            //clear this rect
	            mClearPaint.setColor(Color.TRANSPARENT);
	            // The CLEAR transfer mode erases the area to transparent, so whatever is not
	            // repainted stays see-through in the buffer.
	            mClearPaint.setXfermode(mPdxferMode);
	            mMainBufferCanvas.drawRect(lDrawRect.getRect(), mClearPaint);
	            mClearPaint.setXfermode(null);                    

            	mPaint.setAlpha(255);
            	
		        // The full-board bitmaps are drawn at the grid origin and clipped to the area, so
		        // only their overlapping part is redrawn.
		        if (mBitmapBackground != null)
		        {
		        	// When rotated the board origin is taken from the first cell of the last row,
		        	// otherwise from cell [0][0].
		        	if (mRotate90Degrees == true)
		        	{
		        		mMainBufferCanvas.drawBitmap(mBitmapBackground, gridDefinition[gridDefinition.length - 1][0].posX, gridDefinition[gridDefinition.length - 1][0].posY, mPaint);
		        	}
		        	else
		        	{
		        		mMainBufferCanvas.drawBitmap(mBitmapBackground, gridDefinition[0][0].posX, gridDefinition[0][0].posY, mPaint);
		        	}
		        }
		        
		        if (mBitmapBackground2 != null)
		        {
		        	if (mRotate90Degrees == true)
		        	{
		        		mMainBufferCanvas.drawBitmap(mBitmapBackground2, gridDefinition[gridDefinition.length - 1][0].posX, gridDefinition[gridDefinition.length - 1][0].posY, mPaint);
		        	}
		        	else
		        	{
		        		mMainBufferCanvas.drawBitmap(mBitmapBackground2, gridDefinition[0][0].posX, gridDefinition[0][0].posY, mPaint);
		        	}
		        }

		        //draw objects in terms of layers
		        
		        //generate the dropshadows
		        
		        DrawDropShadows_Specific(lDrawRect, mMainBufferCanvas);
		        
		        //draw images for all the active layers
				for (int y = 0; y < lDrawRect.getGridCellsToDraw().size(); y++)
				{
					// Layers go in passes: base images of every listed cell, then resting
					// floaters, then animated or forced-last floaters with overlays, so moving
					// pieces paint over resting ones.
					GridCellBase cell = lDrawRect.getGridCellsToDraw().get(y);
					
					// Base images are drawn at the resting position, ignoring floater shift.
					if (cell.baseImageID >= 0)
					{
		            	mPaint.setAlpha(cell.baseAlpha);
		        		mMainBufferCanvas.drawBitmap(mBitmapArray[cell.baseImageID], cell.posX, cell.posY, mPaint);												
					}
				}
		        
				for (int y = 0; y < lDrawRect.getGridCellsToDraw().size(); y++)
				{
					GridCellBase cell = lDrawRect.getGridCellsToDraw().get(y);
					
					if (cell.floaterImageID >= 0)
					{
						// Resting floaters only; animated and forced-last floaters are drawn in
						// the next pass.
						if (cell.beingAnimated == false && cell.forceRenderLast == false)
						{
							// Fixed rotation turns the canvas about the cell centre, including
							// floater shift, and is restored after this cell's layers.
							if (cell.floaterRotation_Fixed != 0)
							{
					    		mMainBufferCanvas.save();
				    			mMainBufferCanvas.rotate(cell.floaterRotation_Fixed, cell.posX + cell.floaterShiftX + (cell.sizeX / 2), cell.posY + cell.floaterShiftY + (cell.sizeY / 2));
							}
							
							//draw the custom pics first, or they overwrite the highlights.
							if (UsingDefaultCustomCellRendering() == true)
							{
								if (cell.customImageID >= 0)
								{
					            	mPaint.setAlpha(255);
					        		mMainBufferCanvas.drawBitmap(mBitmapArray[cell.customImageID], cell.posX + cell.floaterShiftX + cell.customShiftX, cell.posY + cell.floaterShiftY + cell.customShiftY, mPaint);										
								}
							}
							
							// Highlights are drawn only when enabled for this frame and either the
							// cell's floater type matches mHighlightedID or highlights are shown
							// always; here they go under the floater, at full alpha when selected
							// and half alpha otherwise.
							if (renderHighlights == true && renderHighlightsLast == false && cell.highlightImageID >= 0)
							{
								if (cell.floaterTypeID == mHighlightedID || renderHighlightsAlways == true)
								{
				                	if (mPieceSelected == true)
				                	{
				                    	mPaint.setAlpha(255);
				                	}
				                	else
				                	{
				                		mPaint.setAlpha(128);
				                	}
				            		mMainBufferCanvas.drawBitmap(mBitmapArray[cell.highlightImageID], cell.posX + cell.floaterShiftX, cell.posY + cell.floaterShiftY, mPaint);										
								}
							}
							
				            mPaint.setAlpha(cell.floaterAlpha);
				    		mMainBufferCanvas.drawBitmap(mBitmapArray[cell.floaterImageID], cell.posX + cell.floaterShiftX, cell.posY + cell.floaterShiftY, mPaint);										
							
							if (cell.extraImageID >= 0)
							{
								// A failure drawing the extra image is caught so the remaining
								// layers and cells still draw.
								try
								{
					            	mPaint.setAlpha(cell.extraAlpha);
					        		mMainBufferCanvas.drawBitmap(mBitmapArray[cell.extraImageID], cell.posX + cell.floaterShiftX + cell.extraShiftX, cell.posY + cell.floaterShiftY + cell.extraShiftY, mPaint);										
								}
								catch (Throwable t)
								{
									cell.extraImageID = cell.extraImageID;
								}
							}
				            
							// Highlights drawn last go over the floater and extra image;
							// ignoreSelectedPieceForHighlights keeps them at full alpha even
							// without a selection.
							if (renderHighlights == true && renderHighlightsLast == true && cell.highlightImageID >= 0)
							{
								if (cell.floaterTypeID == mHighlightedID || renderHighlightsAlways == true)
								{
				                	if (mPieceSelected == false && ignoreSelectedPieceForHighlights == false)
				                	{
				                		mPaint.setAlpha(128);
				                	}
				                	else
				                	{
				                    	mPaint.setAlpha(255);
				                	}
				                	
				                	mMainBufferCanvas.drawBitmap(mBitmapArray[cell.highlightImageID], cell.posX + cell.floaterShiftX, cell.posY + cell.floaterShiftY, mPaint);
								}
							}

							if (cell.floaterRotation_Fixed != 0)
							{
								mMainBufferCanvas.restore();
							}
						}
					}
				}
				
				for (int y = 0; y < lDrawRect.getGridCellsToDraw().size(); y++)
				{
					GridCellBase cell = lDrawRect.getGridCellsToDraw().get(y);
					
					if (cell.floaterImageID >= 0)
					{
						// Animated and forced-last floaters are drawn after every resting floater
						// so they appear on top.
						if (cell.beingAnimated == true || cell.forceRenderLast == true)
						{
							// The canvas is saved only when rotation or scale is in use, and the
							// same test guards the restore so saves and restores stay paired; both
							// pivot on the shifted cell centre.
							if (cell.floaterRotation != 0 || cell.scaleX != 1 || cell.scaleY != 1)
							{
					    		mMainBufferCanvas.save();

					    		if (cell.floaterRotation != 0)
					    		{
					    			mMainBufferCanvas.rotate(cell.floaterRotation, cell.posX + cell.floaterShiftX + (cell.sizeX / 2), cell.posY + cell.floaterShiftY + (cell.sizeY / 2));
					    		}
					    		if (cell.scaleX != 1 || cell.scaleY != 1)
					    		{
					    			mMainBufferCanvas.scale(cell.scaleX, cell.scaleY, cell.posX + cell.floaterShiftX + (cell.sizeX / 2), cell.posY + cell.floaterShiftY + (cell.sizeY / 2));
					    		}
							}
							
							//draw the custom pics first, or they overwrite the highlights.
							if (UsingDefaultCustomCellRendering() == true)
							{
								if (cell.customImageID >= 0)
								{
					            	mPaint.setAlpha(255);
					        		mMainBufferCanvas.drawBitmap(mBitmapArray[cell.customImageID], cell.posX + cell.floaterShiftX + cell.customShiftX, cell.posY + cell.floaterShiftY + cell.customShiftY, mPaint);										
								}
							}
							
							if (renderHighlights == true && renderHighlightsLast == false && cell.highlightImageID >= 0)
							{
								if (cell.floaterTypeID == mHighlightedID || renderHighlightsAlways == true)
								{
				                	if (mPieceSelected == true)
				                	{
				                    	mPaint.setAlpha(255);
				                	}
				                	else
				                	{
				                		mPaint.setAlpha(128);
				                	}
				            		mMainBufferCanvas.drawBitmap(mBitmapArray[cell.highlightImageID], cell.posX + cell.floaterShiftX, cell.posY + cell.floaterShiftY, mPaint);										
								}
							}
							
				            mPaint.setAlpha(cell.floaterAlpha);
				    		mMainBufferCanvas.drawBitmap(mBitmapArray[cell.floaterImageID], cell.posX + cell.floaterShiftX, cell.posY + cell.floaterShiftY, mPaint);										
							
							if (cell.extraImageID >= 0)
							{
								try
								{
					            	mPaint.setAlpha(cell.extraAlpha);
					        		mMainBufferCanvas.drawBitmap(mBitmapArray[cell.extraImageID], cell.posX + cell.floaterShiftX + cell.extraShiftX, cell.posY + cell.floaterShiftY + cell.extraShiftY, mPaint);										
								}
								catch (Throwable t)
								{
									cell.extraImageID = cell.extraImageID;
								}
							}
				            	
							if (renderHighlights == true && renderHighlightsLast == true && cell.highlightImageID >= 0)
							{
								if (cell.floaterTypeID == mHighlightedID || renderHighlightsAlways == true)
								{
				                	if (mPieceSelected == false && ignoreSelectedPieceForHighlights == false)
				                	{
				                		mPaint.setAlpha(128);
				                	}
				                	else
				                	{
				                    	mPaint.setAlpha(255);
				                	}
				                	
				                	mMainBufferCanvas.drawBitmap(mBitmapArray[cell.highlightImageID], cell.posX + cell.floaterShiftX, cell.posY + cell.floaterShiftY, mPaint);
								}
							}
					        
							if (cell.floaterRotation != 0 || cell.scaleX != 1 || cell.scaleY != 1)
							{
								mMainBufferCanvas.restore();
							}
						}
					}
					
					//draw the overlays last
					if (cell.overlayImageID >= 0)
					{
		            	// Overlays are drawn for every listed cell in this pass, at the resting
		            	// position with their own alpha, after that cell's animated floater.
		            	mPaint.setAlpha(cell.overlayAlpha);
		        		mMainBufferCanvas.drawBitmap(mBitmapArray[cell.overlayImageID], cell.posX, cell.posY, mPaint);										
					}
				}
				
				// The subclass draws last inside the area, before the foreground covers it.
				DrawFinal_Specific(lDrawRect, mMainBufferCanvas);
				
				// The foreground goes over every cell layer inside this area.
				if (mBitmapForeground != null)
		        {
			        mPaint.setAlpha(255);
		        	if (mRotate90Degrees == true)
		        	{
		        		mMainBufferCanvas.drawBitmap(mBitmapForeground, gridDefinition[gridDefinition.length-1][0].posX, gridDefinition[gridDefinition.length-1][0].posY, mPaint);
		        	}
		        	else
		        	{
		        		mMainBufferCanvas.drawBitmap(mBitmapForeground, gridDefinition[0][0].posX, gridDefinition[0][0].posY, mPaint);
		        	}
		        }
				
		        //release the clip rect
		        mMainBufferCanvas.restore();
        	}
        }    

        
        //now we've drawn on the internal buffer, we composite it onto the main canvas
        
        //build a list of rects to draw
        mRenderRectCollection.clear();
        
        // When any full-board bitmap exists, the board rectangle is copied to the screen on every
        // frame, whether or not it was dirty.
        if (mBitmapBackground != null || mBitmapBackground2 != null || mBitmapForeground != null)
        {
        	// The origin row follows the rotation, matching where onDraw painted the board
        	// bitmaps.
        	int cellDefY = 0;
        	if (mRotate90Degrees == true)
        	{
        		cellDefY = gridDefinition.length - 1;
        	}
        	
        	if (mBitmapBackground != null)
        	{
	        	mBoardRect.set(gridDefinition[cellDefY][0].posX, 
	    					gridDefinition[cellDefY][0].posY, 
	    					gridDefinition[cellDefY][0].posX + mBitmapBackground.getWidth(), 
	    					gridDefinition[cellDefY][0].posY + mBitmapBackground.getHeight());
        	}
        	else if (mBitmapBackground2 != null)
        	{
	        	mBoardRect.set(gridDefinition[cellDefY][0].posX, 
						gridDefinition[cellDefY][0].posY, 
						gridDefinition[cellDefY][0].posX + mBitmapBackground2.getWidth(), 
						gridDefinition[cellDefY][0].posY + mBitmapBackground2.getHeight());
        	}
        	else //foreground
        	{
	        	mBoardRect.set(gridDefinition[cellDefY][0].posX, 
						gridDefinition[cellDefY][0].posY, 
						gridDefinition[cellDefY][0].posX + mBitmapForeground.getWidth(), 
						gridDefinition[cellDefY][0].posY + mBitmapForeground.getHeight());
        	}
        	// addManualRect copies the values, so mBoardRect can be reused next frame.
        	mRenderRectCollection.addManualRect(mBoardRect);
        }
        
        // A subclass returning true from boardCoversAllRendering means the board rectangle alone
        // is copied.
        if (boardCoversAllRendering() == false)
        {
            // In a full repaint there are no queued areas, so only the board and cell rectangles
            // are copied.
            if (mFrameDrawData.getRenderAll() == false)
            {
            	for (int x = 0; x < mFrameDrawData.getAreasToDraw().size(); x++)
            	{
            		final AreaToDraw lDrawRect = mFrameDrawData.getAreasToDraw().get(x);
        			mRenderRectCollection.addManualRect(lDrawRect.getRect());
            	}
            }    

        	// Every important cell with any image set is copied on every frame, at its
        	// floater-shifted position plus shadow, besides the dirty areas.
        	for (int x = 0; x < importantCells.length; x++)
			{
				GridCellBase cell = importantCells[x];
				if (cell.floaterImageID != -1 || cell.highlightImageID != -1 || cell.overlayImageID != -1 || cell.overlay2ImageID != -1 || cell.extraImageID != -1 || cell.baseImageID != -1 || cell.customImageID != -1)
				{
					mRenderRectCollection.addCellRect(cell, GetShadowExtraSize(cell));
				}
			}
        }
        
        //consolidate anything that gobbles up something else. Check against all the current rects.
		//setting an existing rect to be 0 size discounts it from the draw list.
        
        mRenderRectCollection.consolidateRects();        
        
        //now render the consolidated regions.
        
        final int canvasHeight = mMainBuffer.getHeight();
        final int canvasWidth = mMainBuffer.getWidth();
        
        // Rectangles emptied by consolidateRects are skipped.
        for (int x = 0; x < mRenderRectCollection.getRectCount(); x++)
        {
        	Rect lRect = mRenderRectCollection.getRect(x);
        	
			if (lRect.isEmpty() == false)
			{
				// Each rectangle is trimmed to the buffer so the copy stays inside it.
				lRect.intersect(0, 0, canvasWidth, canvasHeight);
				
				canvas.save();
				canvas.clipRect(lRect);
				// Same source and destination rectangle, so the region is copied one to one from
				// buffer to screen.
				canvas.drawBitmap(mMainBuffer, lRect, lRect, null);			
				canvas.restore();
			}
        }
    	
    	// Clears the full-view flag and the queued areas, including any queued during this draw.
    	mFrameDrawData.renderingDone();
    }
    
    /**
     * Default false: dirty areas and occupied cells are copied as well as the board.
     */
    public boolean boardCoversAllRendering()
    {
    	return false;
    }
    
	/**
	 * When true, highlights are drawn over the floater and extra image instead of under.
	 */
	public boolean getRenderHighlightsLast()
    {
    	return false;
    }
    
	/**
	 * When true, highlights are drawn on every cell that has one, not only the highlighted type.
	 */
	public boolean getRenderHighlightsAlways()
    {
    	return false;
    }
    
	public boolean getRenderHighlightsOnAnim()
    {
    	return false;
    }
    
    /**
     * Highlights show only when the view is focused and not in touch mode, that is after key or
     * trackball input.
     */
    public boolean getRenderHighlights()
    {
    	if (isInTouchMode() == false && mHasFocus == true)
    	{
    		return true;
    	}
    	return false;
    }
    
	/**
	 * When true, highlights drawn last stay at full alpha even with no piece selected.
	 */
	public boolean getIgnoreSelectedPieceForHighlights()
    {
    	return false;
    }
	
    /**
     * Shared by every draw in onDraw; its alpha carries over between calls, so it is set before
     * each draw.
     */
    protected final Paint mPaint = new Paint();
    protected final Paint mClearPaint = new Paint();

    /**
     * Created during construction with the no-argument Handler constructor, so it runs
     * animationUpdate on the constructing thread's Looper.
     */
    protected RefreshHandler mRedrawHandler = new RefreshHandler();
	protected Handler mActivityHandler;				//we signal the activity that an anim has finished / another event

    /**
     * CLEAR mode erases pixels to transparent when used with mClearPaint.
     */
    protected PorterDuffXfermode mPdxferMode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
    
    /**
     * Reused for every full repaint; it holds mRect_WholeView by reference.
     */
    public AreaToDraw mAreaToDraw_RenderAll = new AreaToDraw();
    public Rect mRect_WholeView = new Rect();
    /**
     * Reused each frame for the board region copied to the screen.
     */
    public Rect mBoardRect = new Rect();
    
    
    /**
     * Called on release or cancel with a piece selected and dragging allowed; onTouchEvent ignores
     * the result.
     */
    public abstract int gameSpecificFinishDrag(final short pointerX, final short pointerY);
    
    /**
     * Called for each move with a piece selected and dragging allowed; onTouchEvent ignores the
     * result.
     */
    public abstract int gameSpecificDragFunction(final short pointerX, final short pointerY);
    
	public abstract boolean isGameOver();

	/**
	 * Returns the first cell in row-major order whose resting rectangle contains the point, using
	 * half-open bounds, or null; it checks every grid cell, including id -1 cells.
	 */
	public GridCellBase getCellFromPointer(final short pointerX, final short pointerY)
    {
        // Reset so a miss leaves no stale percentages.
        m_selectionPctX = 0;
        m_selectionPctY = 0;

    	//find highlit piece
		for (int y = 0; y < gridDefinition.length; y++)
		{
			for (int x = 0; x < gridDefinition[y].length; x++)
			{
				GridCellBase cell = gridDefinition[y][x];
				if (pointerX >= cell.posX && pointerX < (cell.posX + cell.sizeX) && pointerY >= cell.posY && pointerY < (cell.posY + cell.sizeY))
				{
                    // Percent position within the hit cell: 30 px into a 60 px cell gives 50.
                    m_selectionPctX = (short)((pointerX - cell.posX) * 100 / cell.sizeX);
                    m_selectionPctY = (short)((pointerY - cell.posY) * 100 / cell.sizeY);

                    return cell;
				}
			}
		}
		return null;
    }

    protected int m_relativeX_Closest = 0;
    protected int m_relativeY_Closest = 0;
	
	/**
	 * Returns the cell whose centre is nearest the point by squared distance, and stores the
	 * centre minus the pointer in the _Closest fields.
	 */
	public GridCellBase getCellFromPointer_Closest(final short pointerX, final short pointerY)
    {
    	//find highlit piece
    	GridCellBase closestPiece = gridDefinition[0][0];
    	
    	m_relativeX_Closest = 0;
    	m_relativeY_Closest = 0;
    	
    	// Starting threshold: if no centre is within about 10000 px, cell [0][0] is returned with
    	// zero offsets.
    	long leastdistsqr = 99999999;
    	
		for (int y = 0; y < gridDefinition.length; y++)
		{
			for (int x = 0; x < gridDefinition[y].length; x++)
			{
				GridCellBase cell = gridDefinition[y][x];
				int targetpX = cell.posX + cell.sizeX / 2;
				int targetpY = cell.posY + cell.sizeY / 2;

				
				int dx = targetpX - pointerX;
				int dy = targetpY - pointerY;
				
				// Squared distance avoids a square root; only the ordering matters.
				long newdsq = dx*dx + dy*dy;
				
				if (newdsq < leastdistsqr)
				{
					leastdistsqr = newdsq;
					closestPiece = cell;
					m_relativeX_Closest = dx;
					m_relativeY_Closest = dy;
				}
				
			}
		}
    	
		return closestPiece;
    }
	
    /**
     * Linear search by id in row-major order; the first match wins and null means unknown. Every
     * per-cell id method goes through this, so each costs a scan of the grid.
     */
    public GridCellBase getCell(final int ID)
    {
		for (int y = 0; y < gridDefinition.length; y++)
		{
			for (int x = 0; x < gridDefinition[y].length; x++)
			{
				GridCellBase cell = gridDefinition[y][x];
				
				if (cell.id == ID)
				{
					return cell;
				}
			}
		}
		return null;
    }
    
	/**
	 * Returns null outside the grid, so callers can probe neighbours without their own range
	 * checks.
	 */
	public GridCellBase getCellFromGridPos(final int gridX, final int gridY)
    {
		if (gridY < gridDefinition.length && gridY >= 0)
		{
			if (gridX < gridDefinition[gridY].length && gridX >= 0)
			{
				return gridDefinition[gridY][gridX];
			}
		}
		
		return null;
    }
    
    /**
     * Stores a bitmap index on one image layer of the cell and returns true only when the index
     * changed; loadCellImage uses that answer to decide whether to queue a repaint.
     */
    public boolean setImageId(final int imageKind, final GridCellBase cell, final int bitmapIndex, final int floatType)
    {
    	short oldID = -1;
    	
    	switch (imageKind)
		{
    		case BITMAP_IMAGE_BASE:
    			oldID = cell.baseImageID;
    			break;
    		case BITMAP_IMAGE_OVERLAY:
    			oldID = cell.overlayImageID;
    			break;
    		case BITMAP_IMAGE_OVERLAY2:
    			oldID = cell.overlay2ImageID;
    			break;
    		case BITMAP_IMAGE_FLOATER:
    			oldID = cell.floaterImageID;
    			break;
    		case BITMAP_IMAGE_HIGHLIGHT:
    			oldID = cell.highlightImageID;
    			break;
    		default:
    			oldID = cell.customImageID;
    			break;
    		case BITMAP_IMAGE_EXTRA:
    			oldID = cell.extraImageID;
    			break;
		}
    	
    	// The floater type is written even when the index is unchanged, so it can change without
    	// triggering a repaint.
    	if (imageKind == BITMAP_IMAGE_FLOATER)
		{
    		cell.floaterTypeID = (short)floatType;
		}
    	
    	// Equal indexes leave the cell as it was apart from the floater type.
    	if (bitmapIndex != oldID)
    	{
	    	switch (imageKind)
			{
	    		case BITMAP_IMAGE_BASE:
	    			cell.baseImageID = (short)bitmapIndex;
	    			break;
	    		case BITMAP_IMAGE_OVERLAY:
	    	    	cell.overlayImageID = (short)bitmapIndex;
	    			break;
	    		case BITMAP_IMAGE_OVERLAY2:
	    	    	cell.overlay2ImageID = (short)bitmapIndex;
	    			break;
	    		case BITMAP_IMAGE_FLOATER:
	    	    	cell.floaterImageID = (short)bitmapIndex;
	    	    	
	    	    	//ensure the floater isn't transparent
	    	    	if (bitmapIndex != -1)
	    	    	{
			        	cell.floaterAlpha = 255;
	    	    	}
	    			break;
	    		default:
	    			cell.customImageID = (short)bitmapIndex;
	    			break;
	    		case BITMAP_IMAGE_HIGHLIGHT:
	    	    	cell.highlightImageID = (short)bitmapIndex;
	    			break;
	    		case BITMAP_IMAGE_EXTRA:
	    	    	cell.extraImageID = (short)bitmapIndex;
	    			break;
			}
	    	return true;
    	}
    	else
    	{
    		return false;
    	}
    }
    
    /**
     * Searches only importantCells, so a cell whose id was -1 at defineGrid is not found even
     * after setGridIDs.
     */
    public GridCellBase getCellOfCellID(final short cellID)
    {
    	for (int x = 0; x < importantCells.length; x++)
    	{
    		if (importantCells[x].id == cellID)
    		return importantCells[x];
    	}
    	
    	return null;
    }
    
    /**
     * Returns the first important cell with that floater type, in row-major order.
     */
    public GridCellBase getCellOfFloaterID(final short floaterID)
    {
    	for (int x = 0; x < importantCells.length; x++)
    	{
    		if (importantCells[x].floaterTypeID == floaterID)
    		return importantCells[x];
    	}
    	
    	return null;
    }
    
    
    /**
     * Builds the cell array from parallel arrays that must share the ids array's shape, then
     * collects the cells with a real id into importantCells. It neither lays out nor loads
     * bitmaps; estates must be set before refreshGridPositions, which divides by their sums.
     */
    public void defineGrid(final short[][] ids, final short imageIDs[][], final short backImageIDs[][])
    {
    	gridDefinition = new GridCellBase[ids.length][];
    	
		for (int y = 0; y < ids.length; y++)
		{
			gridDefinition[y] = new GridCellBase[ids[y].length];
		}
    	
		for (int y = 0; y < ids.length; y++)
		{
			for (int x = 0; x < ids[y].length; x++)
			{
				gridDefinition[y][x] = new GridCellBase(ids[y][x], (short)x, (short)y, imageIDs[y][x], backImageIDs[y][x]);
			}
		}
		
		//count how many cells are of importance
		int importantCellCount = 0;
		
		for (int y = 0; y < gridDefinition.length; y++)
		{
			for (int x = 0; x < gridDefinition[y].length; x++)
			{
				if (gridDefinition[y][x].id != -1)
				{
					importantCellCount++;
				}
			}
		}
		
		// Counted first so the array is sized exactly.
		importantCells = new GridCellBase[importantCellCount];
		int cellObjWrite = 0;
		
		for (int y = 0; y < gridDefinition.length; y++)
		{
			for (int x = 0; x < gridDefinition[y].length; x++)
			{
				GridCellBase cell = gridDefinition[y][x];
				if (cell.id != -1)
				{
					importantCells[cellObjWrite] = cell;
					cellObjWrite++;
				}
			}
		}
    }
    
    
    /**
     * Overwrites ids in place; importantCells and the screen are not updated.
     */
    public void setGridIDs(final short data[][])
    {
		for (int y = 0; y < gridDefinition.length; y++)
		{
			for (int x = 0; x < gridDefinition[y].length; x++)
			{
				gridDefinition[y][x].id = data[y][x];
			}
		}

    }
    
    /**
     * Writes bitmap cache indexes straight into the floater layer without queuing a repaint;
     * values must be valid mBitmapArray indexes or -1.
     */
    public void setGridFloatImages(final short data[][])
    {
		for (int y = 0; y < gridDefinition.length; y++)
		{
			for (int x = 0; x < gridDefinition[y].length; x++)
			{
				gridDefinition[y][x].floaterImageID = data[y][x];
			}
		}    	
    }
    
    /**
     * Same as setGridFloatImages for the base layer.
     */
    public void setGridBackImages(final short data[][])
    {
		for (int y = 0; y < gridDefinition.length; y++)
		{
			for (int x = 0; x < gridDefinition[y].length; x++)
			{
				gridDefinition[y][x].baseImageID = data[y][x];
			}
		}    	
    }
    
    /**
     * Takes effect at the next refreshGridPositions.
     */
    public void setGridEstateX(final short data[][])
    {
		for (int y = 0; y < gridDefinition.length; y++)
		{
			for (int x = 0; x < gridDefinition[y].length; x++)
			{
				gridDefinition[y][x].estateX = data[y][x];
			}
		}    	
    }
    
    public void setGridEstateY(final short data[][])
    {
		for (int y = 0; y < gridDefinition.length; y++)
		{
			for (int x = 0; x < gridDefinition[y].length; x++)
			{
				gridDefinition[y][x].estateY = data[y][x];
			}
		}    	
    }

	protected short m_selectionPctX = 0; 			//what % of the highlighted tile did the user take their selection from.
	protected short m_selectionPctY = 0;
    
    /**
     * Default true: touches are ignored once isGameOver reports true.
     */
    public boolean inputNotAllowInEndGame()
    {
    	return true;
    }
    
    public int getViewAccessMode()
    {
    	return viewAccessMode;
    }
    
    /**
     * Sets the mode without touching animations or repaints.
     */
    public void setViewAccessMode(final int mode)
    {
    	viewAccessMode = mode;
    }
    
    /**
     * When true, the view stays in MODE_ANIMATING after a non-passive animation ends and sends its
     * message, so input stays blocked until the activity changes the mode.
     */
    protected boolean mTopLevelDealsWithEndAnimation = false;

    /**
     * Called when a non-passive animation ends with nothing chained, unless
     * mTopLevelDealsWithEndAnimation is set.
     */
    public abstract void postAnimationRefreshBoardState(final boolean complexStart);

	/**
	 * When true, the end of a passive animation calls refreshBoardState.
	 */
	protected boolean mAutoRefreshAfterPassiveAnim = false;
    
    public boolean hasViewBeenInitialised()
    {
    	return mViewInitialised;
    }
    
    /**
     * Animates the source cell's floater from its own position to the destination cell, easing the
     * rotation from start to end. Example: source at (60,0) and destination at (180,0) give an end
     * shift of 120,0.
     */
    public void setupAnimation_Auto(final int fromCellID, final int toCellID, float rotateStart, float rotateEnd, final int lengthMillisecs)
    {
    	// The source is flagged even if an id is unknown and nothing else is set up.
    	setBeingAnimated_CellID(fromCellID);
    	
    	GridCellBase selectedPiece = this.getCell(fromCellID);
    	GridCellBase destination = this.getCell(toCellID);
    	
    	if (selectedPiece != null && destination != null)
    	{
			viewAccessMode = GameBaseView.MODE_ANIMATING;
			
			m_animationPassive = false;
			m_animationType = ANIMATION_MOVE;
			m_animationLengthMillisecs = lengthMillisecs;
					
			//set up the animation based upon where the object is coming from / going to.
			
			m_animateTimePassed = 0;
			m_animateTimeStart = SystemClock.elapsedRealtime();
			m_animateRepeats = 0;
			
			m_animateMoveStartShiftX = 0;
			m_animateMoveStartShiftY = 0;
			
			m_animateMoveEndShiftX = (destination.posX - selectedPiece.posX);
			m_animateMoveEndShiftY = (destination.posY - selectedPiece.posY);
			
			m_animateRotateStart = rotateStart;
			m_animateRotateEnd = rotateEnd;
			
			// Presetting the rotation makes the first frame match the start angle.
			selectedPiece.floaterRotation = rotateStart;
			
			// Ends when elapsed time reaches the length.
			m_animateTimeMax = (int)m_animationLengthMillisecs;
			m_animateDone = false;
			
			if (mRedrawHandler != null)
			{
				mRedrawHandler.sendRedrawMessage();
			}
    	}
    }
    
    /**
     * Same move without rotation arguments: m_animateRotateStart and m_animateRotateEnd keep their
     * last values and animationUpdate still applies them.
     */
    public void setupAnimation_Auto(final int fromCellID, final int toCellID, final int lengthMillisecs)
    {
    	setBeingAnimated_CellID(fromCellID);
    	
    	GridCellBase selectedPiece = this.getCell(fromCellID);
    	GridCellBase destination = this.getCell(toCellID);
    	
    	if (selectedPiece != null && destination != null)
    	{
			viewAccessMode = GameBaseView.MODE_ANIMATING;
			
			m_animationPassive = false;
			m_animationType = ANIMATION_MOVE;
			m_animationLengthMillisecs = lengthMillisecs;
					
			//set up the animation based upon where the object is coming from / going to.
			
			m_animateTimePassed = 0;
			m_animateTimeStart = SystemClock.elapsedRealtime();
			m_animateRepeats = 0;
			
			m_animateMoveStartShiftX = 0;
			m_animateMoveStartShiftY = 0;
			
			m_animateMoveEndShiftX = (destination.posX - selectedPiece.posX);
			m_animateMoveEndShiftY = (destination.posY - selectedPiece.posY);
			
			m_animateTimeMax = (int)m_animationLengthMillisecs;
			m_animateDone = false;
			
			if (mRedrawHandler != null)
			{
				mRedrawHandler.sendRedrawMessage();
			}
    	}
    }
    
    /**
     * Drops the source cell's floater by the vertical difference to the destination; the
     * horizontal difference is stored but the drop branch keeps X at the start shift.
     */
    public void setupAnimation_Drop_Auto(final int fromCellID, final int toCellID, final float dropSpeed, final int lengthMillisecs)
    {
    	setBeingAnimated_CellID(fromCellID);
    	
    	GridCellBase selectedPiece = this.getCell(fromCellID);
    	GridCellBase destination = this.getCell(toCellID);

    	if (selectedPiece != null && destination != null)
    	{
			viewAccessMode = GameBaseView.MODE_ANIMATING;
			
			m_animationPassive = false;
			m_animationType = ANIMATION_MOVE_DROP;
			m_animationLengthMillisecs = lengthMillisecs;
					
			//set up the animation based upon where the object is coming from / going to.
			
			m_animateTimePassed = 0;
			m_animateTimeStart = SystemClock.elapsedRealtime();
			m_animateRepeats = 0;
			
			m_animateMoveStartShiftX = 0;
			m_animateMoveStartShiftY = 0;
			
			m_animateMoveEndShiftX = (destination.posX - selectedPiece.posX);
			m_animateMoveEndShiftY = (destination.posY - selectedPiece.posY);
			
			//each cell is let go from x,y and drops to the y position at a squared velocity.
			
			m_animateTimeMax = 10000;	//let it ease as much as they like, we will terminate when all have landed.
			m_animateMoveDropSpeedScaler = dropSpeed;
			m_animateDone = false;
			
			if (mRedrawHandler != null)
			{
				mRedrawHandler.sendRedrawMessage();
			}
    	}
    }
    
    /**
     * Drops every cell already flagged for animation using shared start and end shifts; callers
     * flag the cells first, and may give per-cell millisecond delays through
     * setFrameAnimOffset_CellID.
     */
    public void setupAnimation_Drop(final int startX, final int startY, final int endX, final int endY, final float dropSpeed, final int lengthMillisecs)
    {
    	viewAccessMode = GameBaseView.MODE_ANIMATING;
		
    	m_animationPassive = false;
		m_animationType = ANIMATION_MOVE_DROP;
		m_animationLengthMillisecs = lengthMillisecs;
				
		//set up the animation based upon where the object is coming from / going to.
		
		m_animateTimePassed = 0;
		m_animateTimeStart = SystemClock.elapsedRealtime();
		m_animateRepeats = 0;
		
		m_animateMoveStartShiftX = startX;
		m_animateMoveStartShiftY = startY;
		
		m_animateMoveEndShiftX = endX;
		m_animateMoveEndShiftY = endY;
		
		//each cell is let go from x,y and drops to the y position at a squared velocity.
		
		m_animateTimeMax = 10000;	//let it ease as much as they like, we will terminate when all have landed.
		m_animateMoveDropSpeedScaler = dropSpeed;
		m_animateDone = false;
		
		if (mRedrawHandler != null)
		{
			mRedrawHandler.sendRedrawMessage();
		}    	
    }
    
    /**
     * Animates every flagged cell by its own animShift; set that first with one of the
     * setBeingAnimated_ helpers.
     */
    public void setupAnimation_Multi(final int lengthMillisecs)
    {
    	viewAccessMode = GameBaseView.MODE_ANIMATING;
		
		m_animationPassive = false;
		m_animationType = ANIMATION_MOVE_MULTI;
		m_animationLengthMillisecs = lengthMillisecs;
				
		//set up the animation based upon where the object is coming from / going to.
		
		m_animateTimePassed = 0;
		m_animateTimeStart = SystemClock.elapsedRealtime();
		m_animateTimeMax = (int)m_animationLengthMillisecs;
		m_animateDone = false;
		m_animateRepeats = 0;
	
		if (mRedrawHandler != null)
		{
			mRedrawHandler.sendRedrawMessage();
		}    		
    }
    
    /**
     * As setupAnimation_Multi with staggered starts: per-cell delays are in hundredths of the
     * length, and the very large limit leaves the end to the all-done check.
     */
    public void setupAnimation_Multi_Offset(final int lengthMillisecs)
    {
    	viewAccessMode = GameBaseView.MODE_ANIMATING;
		
		m_animationPassive = false;
		m_animationType = ANIMATION_MOVE_MULTI_OFFSET;
		m_animationLengthMillisecs = lengthMillisecs;
				
		//set up the animation based upon where the object is coming from / going to.
		
		m_animateTimePassed = 0;
		m_animateTimeStart = SystemClock.elapsedRealtime();
		m_animateTimeMax = 9999999;
		m_animateDone = false;
		m_animateRepeats = 0;
	
		if (mRedrawHandler != null)
		{
			mRedrawHandler.sendRedrawMessage();
		}    		
    }

    /**
     * As setupAnimation_Multi but each cell's shift runs from its animStart; pairs with
     * setBeingAnimated_FromTo_Reverse and setBeingAnimated_FromXYToXY.
     */
    public void setupAnimation_Multi_Shift(final int lengthMillisecs)
    {
    	viewAccessMode = GameBaseView.MODE_ANIMATING;
		
		m_animationPassive = false;
		m_animationType = ANIMATION_MOVE_MULTI_SHIFT;
		m_animationLengthMillisecs = lengthMillisecs;
				
		//set up the animation based upon where the object is coming from / going to.
		
		m_animateTimePassed = 0;
		m_animateTimeStart = SystemClock.elapsedRealtime();
		m_animateTimeMax = (int)m_animationLengthMillisecs;
		m_animateDone = false;
		m_animateRepeats = 0;
	
		if (mRedrawHandler != null)
		{
			mRedrawHandler.sendRedrawMessage();
		}    		
    }

    /**
     * Moves every flagged cell together from the start shift by the end shift while easing
     * rotation from start to end; flag the cells first.
     */
    public void setupAnimation(final int startX, final int startY, final int endX, final int endY, float rotateStart, float rotateEnd, final int lengthMillisecs)
    {    	
    	viewAccessMode = GameBaseView.MODE_ANIMATING;
		
    	m_animationPassive = false;
		m_animationType = ANIMATION_MOVE;
		m_animationLengthMillisecs = lengthMillisecs;
				
		//set up the animation based upon where the object is coming from / going to.
		
		m_animateTimePassed = 0;
		m_animateTimeStart = SystemClock.elapsedRealtime();
		m_animateRepeats = 0;
		
		m_animateMoveStartShiftX = startX;
		m_animateMoveStartShiftY = startY;
		
		m_animateMoveEndShiftX = endX;
		m_animateMoveEndShiftY = endY;
		
		m_animateRotateStart = rotateStart;
		m_animateRotateEnd = rotateEnd;
		
		m_animateTimeMax = (int)m_animationLengthMillisecs;
		m_animateDone = false;
		
		if (mRedrawHandler != null)
		{
			mRedrawHandler.sendRedrawMessage();
		}
    }

    /**
     * Steps through drawable frames on the flagged cells; passive runs keep the view in gameplay
     * so input continues.
     */
    public void setupAnimation_Frame(final int frameIDs[], final int waitTimeMillisecs, final int frameType, final int repeats, final int lengthMillisecs, boolean animationPassive)
    {
		m_animationPassive = animationPassive;
		
		if (animationPassive == false)
		{
			viewAccessMode = GameBaseView.MODE_ANIMATING;
		}
		else
		{
			viewAccessMode = GameBaseView.MODE_GAMEPLAY;
		}
		
		m_animationType = ANIMATION_FRAME;
		m_animateFrameType = frameType;
		m_animationLengthMillisecs = lengthMillisecs;
	    m_animateRepeats = repeats;
				
		//set up the animation based upon where the object is coming from / going to.
		
		m_animateTimePassed = 0;
		m_animateTimeStart = SystemClock.elapsedRealtime();
		m_animateDone = false;
		
		// The wait is added to the limit, so after the last frame the animation holds for the wait
		// time before ending or repeating.
		m_animateTimeMax = lengthMillisecs + waitTimeMillisecs;
		m_animateFrameDrawableIDs = frameIDs;
		
		// Running one update now shows the first frame at once and, through the animating branch,
		// schedules the first tick.
		animationUpdate();
    }
    
    /**
     * Fades one layer of the flagged cells from start to end alpha; resetting the direction to 1
     * makes the first pass run from start to end.
     */
    public void setupAnimation_Alpha(final int startAlpha, final int endAlpha, final int frameType, final int repeats, final int lengthMillisecs, boolean animationPassive)
    {
		m_animationPassive = animationPassive;
		
		if (animationPassive == false)
		{
			viewAccessMode = GameBaseView.MODE_ANIMATING;
		}
		else
		{
			viewAccessMode = GameBaseView.MODE_GAMEPLAY;
		}
		
		m_animationType = ANIMATION_ALPHA;
		m_animateFrameType = frameType;
		m_animationLengthMillisecs = lengthMillisecs;
		m_animateTimeMax = (int)m_animationLengthMillisecs;
	    m_animateRepeats = repeats;
	    m_animationDirection = 1;
	    
		//set up the animation based upon where the object is coming from / going to.
		
		m_animateTimePassed = 0;
		m_animateDone = false;
		m_animateTimeStart = SystemClock.elapsedRealtime();
		
		m_animateAlphaStart = startAlpha;
		m_animateAlphaEnd = endAlpha;

		animationUpdate();
    }
    
    /**
     * Scales the flagged floaters linearly from start to end about their centres, with repeats
     * forced off; passive runs keep gameplay input.
     */
    public void setupAnimation_Scale(final float scaleStartX, final float scaleStartY, final float scaleEndX, final float scaleEndY, final int lengthMillisecs, boolean animationPassive)
    {
		m_animationPassive = animationPassive;
		
		if (animationPassive == false)
		{
			viewAccessMode = GameBaseView.MODE_ANIMATING;
		}
		else
		{
			viewAccessMode = GameBaseView.MODE_GAMEPLAY;
		}
		
		m_animationType = ANIMATION_SCALE;
		m_animationLengthMillisecs = lengthMillisecs;
		m_animateTimeMax = (int)m_animationLengthMillisecs;
	    m_animateRepeats = 0;	//no repeat please
	    m_animationDirection = 1;
	    
		//set up the animation based upon where the object is coming from / going to.
		
		m_animateTimePassed = 0;
		m_animateDone = false;
		m_animateTimeStart = SystemClock.elapsedRealtime();
		
		m_animateScaleStartX = scaleStartX;
		m_animateScaleStartY = scaleStartY;

		m_animateScaleEndX = scaleEndX;
		m_animateScaleEndY = scaleEndY;

		animationUpdate();
    }
    
    /**
     * Stores a per-cell delay as a short; its unit depends on the animation: milliseconds added
     * for frames, milliseconds subtracted for drops, hundredths of the length for multi-offset
     * moves.
     */
    public void setFrameAnimOffset_CellID(final int cellID, final int offsetTime)
    {
    	GridCellBase cell = this.getCell(cellID);
    	
    	if (cell != null)
    	{
    		cell.frameAnimOffsetTime = (short)offsetTime;
    	}
    }
    
    /**
     * Only sets the flag; clearBeingAnimated or clearAllDraggingAndAnimation clear it.
     */
    public void setBeingAnimated_CellID(final int cellID)
    {
    	GridCellBase cell = this.getCell(cellID);
    	
    	if (cell != null)
    	{
    		cell.beingAnimated = true;
    	}
    }

    /**
     * Starts from the cell's current position with a shift to the target point; under
     * ANIMATION_MOVE_MULTI the floater ends at that point.
     */
    public void setBeingAnimated_FromToXY(final int cellID, final int toX, final int toY)
    {
    	GridCellBase cell = this.getCell(cellID);
    	
    	if (cell != null)
    	{
    		cell.beingAnimated = true;
    		
			cell.animStartX = cell.posX;
			cell.animStartY = cell.posY;
			
			cell.animShiftX = (short)(toX - cell.animStartX);
			cell.animShiftY = (short)(toY - cell.animStartY);
    	}
    }
    
    /**
     * Moves the resting position to the given point at once and sets the shift back to the old
     * position, so under ANIMATION_MOVE_MULTI the floater travels from the point to where the cell
     * was. The resting position stays at the point afterwards.
     */
    public void setBeingAnimated_FromToXY_Reverse(final int cellID, final int fromX, final int fromY)
    {
    	GridCellBase cell = this.getCell(cellID);
    	
    	if (cell != null)
    	{
    		cell.beingAnimated = true;
    		
			cell.animStartX = (short)fromX;
			cell.animStartY = (short)fromY;

			cell.animShiftX = (short)(cell.posX - cell.animStartX);
			cell.animShiftY = (short)(cell.posY - cell.animStartY);
			
			cell.posX = cell.animStartX;
			cell.posY = cell.animStartY;
    	}
    }
    
    /**
     * Sets start and shift directly without moving the cell. Under ANIMATION_MOVE_MULTI_SHIFT the
     * start acts as an offset from the cell's resting position; under ANIMATION_MOVE_MULTI only
     * the shift (to minus from) is used.
     */
    public void setBeingAnimated_FromXYToXY(final int cellID, final int fromX, final int fromY, final int toX, final int toY)
    {
    	GridCellBase cell = this.getCell(cellID);
    	
    	if (cell != null)
    	{
    		cell.beingAnimated = true;
    		
			cell.animStartX = (short)fromX;
			cell.animStartY = (short)fromY;
			
			cell.animShiftX = (short)(toX - cell.animStartX);
			cell.animShiftY = (short)(toY - cell.animStartY);
    	}
    }
    
    /**
     * Flags the from cell with a shift equal to the gap between the two cells' resting positions.
     */
    public void setBeingAnimated_FromTo(final int fromID, final int toID)
    {
    	GridCellBase fromCell = this.getCell(fromID);
    	GridCellBase toCell = this.getCell(toID);
    	
    	if (fromCell != null && toCell != null)
    	{
    		fromCell.beingAnimated = true;
    		
			fromCell.animStartX = fromCell.posX;
			fromCell.animStartY = fromCell.posY;
			
			fromCell.animShiftX = (short)(toCell.posX - fromCell.animStartX);
			fromCell.animShiftY = (short)(toCell.posY - fromCell.animStartY);
    	}
    }
    
    /**
     * Flags the to cell with a start offset pointing at the from cell and a shift back to zero.
     * Example: from at (0,0), to at (120,0) gives animStart -120 and animShift 120, so under
     * ANIMATION_MOVE_MULTI_SHIFT the floater moves from the from cell to its own place.
     */
    public void setBeingAnimated_FromTo_Reverse(final int fromID, final int toID)
    {
    	GridCellBase fromCell = this.getCell(fromID);
    	GridCellBase toCell = this.getCell(toID);
    	
    	if (fromCell != null && toCell != null)
    	{
    		toCell.beingAnimated = true;
    		
			toCell.animStartX = (short)(fromCell.posX - toCell.posX);
			toCell.animStartY = (short)(fromCell.posY - toCell.posY);
			
			toCell.animShiftX = (short)-toCell.animStartX;
			toCell.animShiftY = (short)-toCell.animStartY;
    	}
    }
    
    /**
     * Flags cells with the matching floater type and clears the flag on every other important
     * cell.
     */
    public void setBeingAnimated_FloatType(final short floatType)
    {
    	for (int x = 0; x < importantCells.length; x++)
    	{
    		GridCellBase cell = importantCells[x];
    		cell.beingAnimated = (cell.floaterTypeID == floatType);
    	}
    }
    
    /**
     * Moves one cell's floater and queues a single dirty rect covering both its old and new
     * shifted rectangles plus shadow. Nothing happens unless the cell is flagged or forceAnim is
     * set.
     */
    public void setDragShift_Single(final GridCellBase cell, int shiftX, int shiftY, boolean forceAnim)
    {
		if (cell.beingAnimated == true || forceAnim)
    	{
        	int minX = cell.posX + cell.floaterShiftX;
        	int minY = cell.posY + cell.floaterShiftY;
        	int maxX = (cell.posX + cell.floaterShiftX + cell.sizeX + GetShadowExtraSize(cell));
        	int maxY = (cell.posY + cell.floaterShiftY + cell.sizeY + GetShadowExtraSize(cell));
        	
        	//shrink the frame we're working on to ensure it fits the mould
        	if (minX >= 9999)
        	{
        		minX = 9999;
        	}
        	if (minY >= 9999)
        	{
        		minY = 9999;
        	}
        	
        	if (maxX <= 0)
        	{
        		maxX = 0;
        	}
        	if (maxY <= 0)
        	{
        		maxY = 0;
        	}
    		
        	cell.floaterShiftX = shiftX;
        	cell.floaterShiftY = shiftY;

            int newMinX = cell.posX + cell.floaterShiftX;
            int newMinY = cell.posY + cell.floaterShiftY;
            int newMaxX = cell.posX + cell.floaterShiftX + cell.sizeX + GetShadowExtraSize(cell);
            int newMaxY = cell.posY + cell.floaterShiftY + cell.sizeY + GetShadowExtraSize(cell);

            if (newMinX < minX)
            {
            	minX = newMinX;
            }

            if (newMinY < minY)
            {
            	minY = newMinY;
            }

            if (newMaxX > maxX)
            {
            	maxX = newMaxX;
            }
            
            if (newMaxY > maxY)
            {
            	maxY = newMaxY;
            }

	        // One area for old and new positions repaints the vacated pixels and the new ones
	        // together.
	        addCellToFrameDrawData(minX, minY, maxX, maxY, cell);
    	}
    }

    /**
     * Applies the same shift and rotation to every flagged cell, queuing for each the union of its
     * old and new areas.
     */
    public void setDragShift(int offX, int offY, final float rotateValue, final boolean rotateTiles)
    {
    	for (int x = 0; x < importantCells.length; x++)
    	{
    		GridCellBase cell = importantCells[x];
    		
    		if (cell.beingAnimated == true)
    		{
    			int drawX = cell.posX;
    			int drawY = cell.posY;
	        	int drawWidth = cell.sizeX + GetShadowExtraSize(cell);
	        	int drawHeight = cell.sizeY + GetShadowExtraSize(cell);
	        	
	        	if (rotateTiles)
	        	{
	        		//rotated tiles grow, so cover a square big enough to hold them
	        		if (drawWidth <= drawHeight)
	        		{
	        			drawWidth = drawHeight;
	        		}
	        		
	        		// The area grows to 10/7 of the larger side, centred on the cell: a 70 px cell
	        		// gets a 100 px square starting 15 px further up and left.
	        		drawWidth *= 10;
	        		drawWidth /= 7;	
	        		
	        		drawX -= (drawWidth - cell.sizeX) / 2;
	        		drawY -= (drawWidth - cell.sizeY) / 2;
	        		drawHeight = drawWidth;
	        	}
	        	
	        	//area covered at the current shift
	        	int minX = drawX + cell.floaterShiftX;
	        	// The old area uses the shift before it is overwritten below.
	        	int minY = drawY + cell.floaterShiftY;
	        	int maxX = minX + drawWidth;
	        	int maxY = minY + drawHeight;
	    		
	        	if (minX >= 9999)
	        	{
	        		minX = 9999;
	        	}
	        	if (minY >= 9999)
	        	{
	        		minY = 9999;
	        	}

	        	if (maxX <= 0)
	        	{
	        		maxX = 0;
	        	}
	        	if (maxY <= 0)
	        	{
	        		maxY = 0;
	        	}
	    		
	        	// Shift and rotation are written between the two area calculations, so the queued
	        	// rect covers both positions.
	        	cell.floaterShiftX = offX;
	        	cell.floaterShiftY = offY;

	        	cell.floaterRotation = rotateValue;
	        	
	        	//area covered at the new shift
	        	int newMinX = drawX + offX;
	        	int newMinY = drawY + offY;
	        	int newMaxX = newMinX + drawWidth;
	        	int newMaxY = newMinY + drawHeight;
	    		
	    		if (newMinX < minX)
	    		{
	    			minX = newMinX;
	    		}
	    		if (newMinY < minY)
	    		{
	    			minY = newMinY;
	    		}
	    		if (newMaxX > maxX)
	    		{
	    			maxX = newMaxX;
	    		}
	    		if (newMaxY > maxY)
	    		{
	    			maxY = newMaxY;
	    		}
	        	
		        addCellToFrameDrawData(minX, minY, maxX, maxY, cell);
    		}
    	}
    }
    
    /**
     * Flips the selection only when something is highlighted, and returns the resulting state. No
     * repaint is queued, though highlight alpha in onDraw depends on it.
     */
    public boolean toggleSelectPiece()
    {
    	if (mHighlightedID >= 0)
    	{
    		mPieceSelected = !mPieceSelected;
    	}
    	
    	return mPieceSelected;
    }
    
    /**
     * Internal message for RefreshHandler; it shares its value with
     * MESSAGE_ANIMATION_COMPLETE_MOVE_MULTI, but the two go to different handlers.
     */
    public final static int MESSAGE_REFRESH = 5;
    
    /**
     * Inner, non-static class, so each message calls animationUpdate on its own view.
     */
    class RefreshHandler extends Handler
    {
	    @Override
	    public void handleMessage(Message msg)
	    {
	    	if (msg.what == MESSAGE_REFRESH)
	    	{
	    		animationUpdate();	    			
	    	}
	    }
	
	    public void sendRedrawMessage()
	    {
	    	// Removing the pending tick first keeps at most one queued, so repeated calls within a
	    	// frame do not speed the animation up.
	    	removeMessages(MESSAGE_REFRESH);
	    	// 1000 / 60 is 16 in integer division, so ticks come about 16 ms apart, roughly 60 a
	    	// second.
	    	sendMessageDelayed(obtainMessage(MESSAGE_REFRESH), 1000 / 60);
	    }
    }

    
    public long onDrawTimingsArray_LastTime = 0;
    public long onDrawTimingsArray_StartTime = 0;
    public long onDrawTimings_FrameCount = 0;
    public long onDrawTimings_TotalTime = 0;
    public long onDrawTimingsArray[] = new long[20];
	
    /**
     * Marks the start of a frame for the timing buckets and counts the frame.
     */
    public void onDrawTimings_StartOfFrame()
    {
    	onDrawTimingsArray_LastTime = SystemClock.elapsedRealtime();
    	onDrawTimingsArray_StartTime = onDrawTimingsArray_LastTime;
    	
    	onDrawTimings_FrameCount++;
    }
    
    /**
     * Adds the time since the last mark to bucket id, which must be 0 to 19, and moves the mark
     * forward.
     */
    public void onDrawTimings_update(final int id)
    {
    	final long currentTime = SystemClock.elapsedRealtime();
    	
    	onDrawTimingsArray[id] += currentTime - onDrawTimingsArray_LastTime;
    	
    	onDrawTimingsArray_LastTime = currentTime;
    }
    
    /**
     * Logs each bucket's share of the summed bucket time as a whole percent, for example 30 ms of
     * 120 ms is 25, then the average total frame time in milliseconds.
     */
    public void onDrawTimings_output()
    {
    	onDrawTimings_TotalTime += SystemClock.elapsedRealtime() - onDrawTimingsArray_StartTime;

    	long totalTime = 0;
    	
    	for (int x = 0; x < 20; x++)
    	{
    		totalTime += onDrawTimingsArray[x];
    	}

    	for (int x = 0; x < 20; x++)
    	{
    		Log.i("AI", "=== onDrawTimings " + String.valueOf(x) + ": " + ((onDrawTimingsArray[x] * 100) / totalTime) + "%");
    	}
    	
    	Log.i("AI", "=== onDrawTimings Average Frame Time = " + String.valueOf(onDrawTimings_TotalTime / onDrawTimings_FrameCount));
    }
}
