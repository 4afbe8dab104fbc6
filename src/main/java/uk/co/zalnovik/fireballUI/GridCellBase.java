package uk.co.zalnovik.fireballUI;

/**
 * One cell of a GameBaseView grid: its id and grid place, its estate (layout weight), its laid-out
 * position and size, the bitmap cache slots of its image layers (-1 is nothing) and the state of
 * any animation running on it.
 */
public class GridCellBase
{
	public short id;
	public short gridX;
	public short gridY;
	public short estateX;
	public short estateY;

	public short posX = 0;
	public short posY = 0;
	public short sizeX = 0;
	public short sizeY = 0;

	public short extraSizeX = 0;
	public short extraSizeY = 0;
	public short extraShiftX = 0;
	public short extraShiftY = 0;
	public short customSizeX = 0;
	public short customSizeY = 0;
	public short customShiftX = 0;
	public short customShiftY = 0;

	/**
	 * A slot of -1 draws nothing in that layer. Anything 0 or above is a bitmap cache slot.
	 */
	public short baseImageID = -1;
	public short overlayImageID = -1;
	public short overlay2ImageID = -1;
	public short floaterImageID = -1;
	public short highlightImageID = -1;
	public short extraImageID = -1;
	public short customImageID = -1;
	public short floaterTypeID = -1;

	/**
	 * Alphas run from 0 to 255, and 255 is opaque.
	 */
	public short baseAlpha = 255;
	public short overlayAlpha = 255;
	public short floaterAlpha = 255;
	public short extraAlpha = 255;

	public int floaterShiftX = 0;
	public int floaterShiftY = 0;
	public float floaterRotation = 0;
	/**
	 * clearGridCell_Temporary leaves floaterRotation_Fixed, forceRenderLast and the extra and
	 * custom sizes and shifts alone, so these survive a board refresh.
	 */
	public float floaterRotation_Fixed = 0;
	public float scaleX = 1;
	public float scaleY = 1;

	public boolean beingAnimated = false;
	public boolean forceRenderLast = false;
	public short frameAnimOffsetTime = 0;
	public short animStartX = 0;
	public short animStartY = 0;
	public short animShiftX = 0;
	public short animShiftY = 0;

	/**
	 * Position and size stay 0 until the grid is laid out.
	 */
	public GridCellBase(short id, short gridX, short gridY, short estateX, short estateY)
	{
		this.id = id;
		this.gridX = gridX;
		this.gridY = gridY;
		this.estateX = estateX;
		this.estateY = estateY;
	}

	/**
	 * Clears what a board refresh loads again: images, floater type, alphas, shifts and animation
	 * state. Id, grid place, estate, position and size stay.
	 */
	public void clearGridCell_Temporary()
	{
		baseImageID = -1;
		overlayImageID = -1;
		overlay2ImageID = -1;
		floaterImageID = -1;
		highlightImageID = -1;
		extraImageID = -1;
		customImageID = -1;
		floaterTypeID = -1;

		baseAlpha = 255;
		overlayAlpha = 255;
		floaterAlpha = 255;
		extraAlpha = 255;

		floaterShiftX = 0;
		floaterShiftY = 0;
		animStartX = 0;
		animStartY = 0;
		animShiftX = 0;
		animShiftY = 0;

		beingAnimated = false;
		frameAnimOffsetTime = 0;
		floaterRotation = 0;
		scaleX = 1;
		scaleY = 1;
	}
}
