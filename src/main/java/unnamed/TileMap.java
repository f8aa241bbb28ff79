/*
 * Loads a tile map from a resource and shows it through a wrapping off-screen buffer that is one
 * tile larger each way than the screen rounded up to whole tiles. computeScroll turns a point into
 * a target tile origin and a target scroll position, beginScroll picks directions toward them, and
 * stepScroll moves the scroll a few pixels per frame, drawing each newly exposed row or column
 * into the buffer slot that wrapped. paint advances the scroll, blits the buffer four times to
 * cover the wrap, then draws the layers and a y-sorted draw queue rebuilt each frame. bindEntities
 * and unbindEntities register map entities with the ScriptEngine context.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap
{
	/**
	 * Map tile shown at buffer slot (offsetX, offsetY); the buffer holds tiles from here,
	 * bufferTilesAcross wide and bufferTilesDown tall.
	 */
	public int tileX;
	public int tileY;
	public int tempX;
	public int tempY;
	/**
	 * Pixel slot in the circular buffer where column tileX and row tileY are drawn; stepScroll
	 * moves it one tile per tile step and wraps it.
	 */
	public int offsetX;
	public int offsetY;
	/**
	 * Map pixel shown at the screen's top-left corner, changed by stepSize each frame while
	 * scrolling.
	 */
	public int scrollX;
	public int scrollY;
	public int tileWidth;
	public int tileHeight;
	/**
	 * Pixels moved per frame; beginScroll resets it to defaultStep before each move.
	 */
	public int stepSize;
	public int pendingIndex;
	/**
	 * While shaking, paint jitters the view and takes 80 from shakeAmount each frame, stopping at
	 * 0.
	 */
	public boolean shaking;
	public int shakeAmount;
	public byte moveMode;
	public Hashtable activeSprites;
	public Hashtable inactiveSprites;
	public SortedNode drawQueue;
	public AnimatedSprite entities;
	public boolean drawEntities;
	public int hitIndex;

	/**
	 * Direction codes: 0 idle, 1 one tile toward smaller coordinates, 2 one tile toward larger
	 * ones, 3 a pixel glide back from the far edge, 4 a pixel glide toward it.
	 */
	public int dirX;
	/**
	 * stepsX is the number of frames per tile step; stepCountX counts the frames done for the
	 * current tile.
	 */
	public int stepsX;
	public int stepCountX;
	public int dirY;
	public int stepsY;
	public int stepCountY;

	/**
	 * Set by computeScroll: the tile origin the buffer should reach and the pixel scroll the
	 * screen should end at.
	 */
	public int targetTileX ;
	public int targetTileY ;
	public int targetPixelX;
	public int targetPixelY;
	/**
	 * chooseStep only stores a divisor of tileWidth here; the constructor and jumpTo set 8.
	 */
	public int defaultStep ;

	public int lastTileX ;
	public int lastTileY ;

	/**
	 * Index of the entity last hit in hitsEntity.
	 */
	public int matchedIndex = 0;

	int reserved = 2;

	/**
	 * Returns a step that divides tileWidth, so a tile move ends exactly on a tile edge, and
	 * stores it as defaultStep; a negative value keeps the current defaultStep and values above
	 * tileWidth are clamped. Example with tileWidth 16 and 6: 16 % 6 = 4, 16 % 5 = 1, 16 % 4 = 0,
	 * so 4 is used and a tile takes 4 frames.
	 */
	public int chooseStep(int preferredStep)
	{
		if (preferredStep < 0)
		{
			return defaultStep;
		}
		if (preferredStep > tileWidth)
		{
			preferredStep = tileWidth;
		}
		if (tileWidth % preferredStep != 0)
		{
			do
			{
				preferredStep--;
			}

			while (tileWidth % preferredStep != 0);
		}
		defaultStep = preferredStep;

		return defaultStep;
	}

	/**
	 * Starts with scrolling idle and an 8-pixel step, then loadMap reads the map and builds the
	 * buffer.
	 */
	public TileMap(int mapId)
	{
		stepSize = 8;
		pendingIndex = -1;
		shaking = false;
		shakeAmount = 0;
		moveMode = 0;
		drawEntities = true;
		hitIndex = -1;

		dirX = 0;
		stepsX = 0;
		stepCountX = 0;
		dirY = 0;
		stepsY = 0;
		stepCountY = 0;

		targetTileX = 0;
		targetTileY = 0;
		targetPixelX = 0;
		targetPixelY = 0;
		defaultStep = 8;
		lastTileX = 0;
		lastTileY = 0;
		matchedIndex = 0;

		spawnX = 0;
		spawnY = 0;

		scrollLocked = false;

		frozen = false;
		loadMap(mapId);
	}

	public void loadMap(int mapId)
	{
		mapPath = "/maps/"+mapId;

		// mapId must be set before readHeader, which passes it to the AnimatedSprite constructor.
		this.mapId = mapId;

		dirX = 0;
		stepsX = 0;
		stepCountX = 0;

		dirY = 0;
		stepsY = 0;
		stepCountY = 0;

		targetTileX = 0;
		targetTileY = 0;
		targetPixelX = 0;
		targetPixelY = 0;
		lastTileX = 0;
		lastTileY = 0;

		DataInputStream stream=DataUtil.openResource(mapPath);

		readHeader(stream);

		DataUtil.close(stream);

		// Replaces the role tables and draw queue, dropping references to any from an earlier
		// load.
		initCollections();

		// Screen size is rounded up to whole tiles and one extra tile is added each way, so a row
		// or column can be drawn before it scrolls into view. Example: width 250 with 16-pixel
		// tiles gives 16 tiles, viewWidth 256, bufferWidth 272 and 17 tiles across.
		int tileWindowHeight = Screen.height / tileHeight;
		if (Screen.height % tileHeight != 0)
		{
			tileWindowHeight++;
		}
		int tileWindowWidth = Screen.width / tileWidth;

		if (Screen.width % tileWidth != 0)
		{
			tileWindowWidth++;
		}
		viewWidth = tileWindowWidth * tileWidth;
		viewHeight = tileWindowHeight * tileHeight;
		bufferWidth = viewWidth + tileWidth;
		bufferHeight = viewHeight + tileHeight;

		bufferTilesAcross = bufferWidth / tileWidth;
		bufferTilesDown = bufferHeight / tileHeight;

		buffer = Image.createImage(bufferWidth, bufferHeight);
		bufferGraphics = buffer.getGraphics();
	}

	/**
	 加载所用的图像
	 */
	public void loadTileImages()
	{
		//将数组内的值，右移一定位数，取出前面的8bit
		for (int index = 0; index < tileData.length; ++index)
		{
			ImageSet.loadImage(((tileData[index] & 0xFF000000) >>> 24));
		}
	}
	/**
	卸载所用的图像
	 */
	public void releaseTileImages()
	{
		for (int index = 0; index < tileData.length; ++index)
		{
			ImageSet.releaseImage(((tileData[index] & 0xFF000000) >>> 24));
		}
	}

	/**
	 * Arguments are row first. Centres the target on that tile with an 8-pixel step and redraws
	 * the whole buffer at the computed target origin, so the tile origin moves at once instead of
	 * scrolling there.
	 */
	public void jumpTo(int tileY, int tileX)
	{
		defaultStep = 8;
		stepSize = 8;

		computeScroll(tileX * tileWidth, tileY * tileHeight, 8);

		redrawAt(this.targetTileY, this.targetTileX);
	}

	/**
	 以计算好的地图位移卷轴，进行重新绘制
	 */
	public void redrawAt(int tileY, int tileX)
	{
		// Redraws the whole buffer with the given tile origin at slot (0, 0), loading the tile
		// images first; the scroll is set to that tile origin's pixel position.
		bufferGraphics.setColor(0);
		bufferGraphics.fillRect(0, 0, bufferWidth, bufferHeight);
		loadTileImages();

		this.tileX = tileX;
		this.tileY = tileY;
		tempY = 0;
		tempX = 0;

		scrollX = this.tileX * tileWidth;
		scrollY = this.tileY * tileHeight;

		// When the vertical target was clamped to the bottom edge, the scroll starts there rather
		// than on the tile boundary.
		if ((targetPixelY != scrollY) && (targetPixelY == mapHeight - Screen.height))
		{
			scrollY = mapHeight - Screen.height;
			stepSize = this.defaultStep;
		}
		offsetX = 0;
		offsetY = 0;

		int lowerBoundY = bufferTilesDown;

		for (int i = 0; i < lowerBoundY; ++i)
		{
			drawRowSegment(offsetX, offsetY + i * tileHeight, this.tileY + i, this.tileX, bufferTilesAcross);
		}
		updateDrawQueue();
	}

	/**
	 * Images are released before tileData is cleared because releaseTileImages reads it.
	 */
	public void dispose()
	{
		if (tileData != null)
		{
			releaseTileImages();
		}

		if (drawQueue != null)
		{
			drawQueue.clearList();
		}
		drawQueue = null;
		tileData = null;

		if (tileLayer != null)
		{
			tileLayer.dispose();
		}
		tileLayer = null;

		if (decorLayer != null)
		{
			decorLayer.dispose();
		}
		decorLayer = null;

		if (objectLayer != null)
		{
			objectLayer.dispose();
		}
		objectLayer = null;

		if (blockers != null)
		{
			blockers.clear();
		}
		blockers = null;

		if (triggers != null)
		{
			triggers.clear();
		}
		triggers = null;

		if (activeSprites != null)
		{
			activeSprites.clear();
		}
		activeSprites = null;

		if (sprites != null)
		{
			for (int index = 0; index < sprites.length; ++index)
			{
				sprites[index].release();
				sprites[index] = null;
			}
		}
		sprites = null;
		// Called before entities is cleared because it reads the entities arrays.
		unbindEntities();

		if (entities != null)
		{
			entities.releaseResources();
		}
		entities = null;
	}

	/**
	 * Draws one map row into the buffer at yOffset, starting with map column startTile at xOffset
	 * and wrapping x to 0 when it reaches bufferWidth. Rows past the map are skipped and the count
	 * is cut at the last column. Example: bufferWidth 272, tileWidth 16 and xOffset 240 place
	 * tiles at 240, 256, then 0.
	 */
	public void drawRowSegment(int xOffset, int yOffset, int row, int startTile, int tileCount)
	{
		if (row >= rows)
		{
			return;
		}

		if (tileCount + startTile > columns)
		{
			tileCount = columns - startTile;
		}
		int tileIndex = row * columns + startTile;
		int currentImage = -1;
		int prevImage = 0;

		for (int i = 0; i < tileCount; ++i, xOffset += tileWidth, ++tileIndex)
		{
			if (xOffset >= bufferWidth)
			{
				xOffset = 0;
			}
			int tileIndex2 = tileData[tileIndex];
			currentImage = (tileIndex2 & 0xFF000000) >>> 24;

			if (currentImage >= 0)
			{
				// The top byte picks the image and the next byte the frame within it.
				ImageSet.drawFrame(bufferGraphics, currentImage, (tileIndex2 & 0x00FF0000) >>> 16, xOffset, yOffset, tileWidth, tileHeight, 0);
			}
		}
	}

	/**
	 * Column version of drawRowSegment: steps down one map row (columns entries) per tile and
	 * wraps y to 0 at bufferHeight.
	 */
	public void drawColumnSegment(int xPos, int yPos, int column, int startTile, int tileCount)
	{
		if (column >= columns)
		{
			return;
		}
		if (tileCount + startTile > rows)
		{
			tileCount = rows - startTile;
		}
		int i = startTile * columns + column;
		int currentImage = -1;
		int prevImage = 0;
		for (int j = 0; j < tileCount; yPos += tileHeight, ++j, i += columns)
		{
			if (yPos >= bufferHeight)
			{
				yPos = 0;
			}
			int imageId = tileData[i];
			currentImage = (imageId & 0xFF000000) >>> 24;
			if (currentImage >= 0)
			{
				ImageSet.drawFrame(bufferGraphics, currentImage, (imageId & 0x00FF0000) >>> 16, xPos, yPos, tileWidth, tileHeight, 0);
			}
		}
	}

	/**
	 * Converts a pixel to its tile by integer division, e.g. (40, 70) with 16-pixel tiles is row
	 * 4, column 2.
	 */
	public boolean isBlockedPixel(int pixelX, int pixelY)
	{
		int row = pixelY / tileHeight;
		int col = pixelX / tileWidth;

		return isBlockedTile(row, col);
	}

	/**
	 * A tile blocks when its low byte is non-zero; an index past the end of tileData also counts
	 * as blocked.
	 */
	public boolean isBlockedTile(int row, int col)
	{
		int index = row * columns + col;
		//data存放的是碰撞影格的資料
		if (index >= tileData.length)
		{
			return true;
		}
		return (tileData[index] & 0x000000FF) > 0;
	}

	/**
	 * True on the first blocker rectangle overlapping the given box.
	 */
	public boolean overlapsBlocker(int x, int y, int w, int h)
	{
		int total = blockers.count;
		//rects存放矩形區域的資料
		for (int i = 0; i < total; ++i)
		{
			if (MathUtil.intersectsCoords(x, y, w, h, blockers.rects[i].x, blockers.rects[i].y, blockers.rects[i].width, blockers.rects[i].height))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Only active entities without a role (roleIds < 0) count. The first hit stores its index
	 * in matchedIndex, which otherwise keeps its previous value.
	 */
	public boolean hitsEntity(Rect rect)
	{
		/*
		 检查传入的物件(例如玩家)是否击中了场景中的物件
		 */
		if (rect == null)
		{
			return false;
		}
		 int entityCount = entities.spriteCount;

		for (int i = 0; i < entityCount; ++i)
		{
			if ((entities.activeFlags[i]) && (entities.roleIds[i] < 0))
			{
				 Rect spriteRect = entities.getSpriteAt(i);
				if (spriteRect == null)
				{
					continue;
				}
				if (MathUtil.intersects(rect, spriteRect))
				{
					matchedIndex = i;
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns the roleType of the first other role whose frame overlaps the target's frame placed
	 * at (screenX, screenY), or -1. Active roles are checked first, looked up by keys 0 to
	 * size()-1, then inactive ones in table order.
	 */
	public int findSpriteId(Role target, int screenX, int screenY, boolean recordHit)
	{
		 int count = activeSprites.size();

		 Rect targetBounds = target.sprite.getFrameRect(screenX, screenY);
		 Rect otherBounds = null;

		 int roleType = -1;

		for (int i = 0; i < count; ++i)
		{
			Role other = ((Role)this.activeSprites.get(new Integer(i)));

			if ((other == target) || (other.sprite == null))
			{
				continue;
			}
			otherBounds = other.sprite.getFrameRect(other.posX, other.posY);

			if (otherBounds == null)
			{
				continue;
			}
			// Only the other role's rect is moved up by its own height before the overlap test;
			// targetBounds is not shifted.
			otherBounds.y -= otherBounds.height;

			if (MathUtil.intersects(targetBounds, otherBounds))
			{
				roleType = other.roleType;
				targetBounds = null;
				otherBounds = null;
				other = null;

				return roleType;
			}
			otherBounds = null;
			other = null;
		}
		 Enumeration roles = inactiveSprites.elements();

		while (roles.hasMoreElements())
		{
			 Role other1 = ((Role)roles.nextElement());

			if ((other1 == target) || (other1.sprite == null))
			{
				continue;
			}
			otherBounds = other1.sprite.getFrameRect(other1.posX, other1.posY);

			if (otherBounds == null)
			{
				continue;
			}

			otherBounds.y -= otherBounds.height;

			if (MathUtil.intersects(targetBounds, otherBounds))
			{
				roleType = other1.roleType;
				if (recordHit)
				{
					// hitIndex is set only for inactive roles, and only when recordHit is set.
					this.hitIndex = other1.roleType;
				}
				targetBounds = null;
				otherBounds = null;
				other1 = null;

				return roleType;
			}
			otherBounds = null;
			other1 = null;
		}
		targetBounds = null;

		return roleType;
	}

	/**
	 * Active-table version of the overlap test, with unshifted frame rects; true on the first
	 * overlap.
	 */
	public boolean hitsActiveSprite( Rect rect)
	{
		 int count = activeSprites.size();
		 Rect spriteRect = null;
		 Role role = null;
		for (int i = 0; i < count; ++i, role = null)
		{
			role = ((Role)activeSprites.get(new Integer(i)));
			spriteRect = role.sprite.getFrameRect(role.posX, role.posY);

			if (MathUtil.intersects(rect, spriteRect))
			{
				spriteRect = null;
				role = null;
				return true;
			}
			spriteRect = null;
			role = null;
		}
		spriteRect = null;
		role = null;
		return false;
	}

	/**
	 * When both axes are idle, picks the next move and returns true if it set a direction. Away
	 * from the target tile it starts a one-tile step per axis; at the target tile it only starts a
	 * pixel glide toward or back from the far edge, in the cases tested below. Does nothing while
	 * frozen.
	 */
	public boolean beginScroll()
	{
		if (frozen)
		{
			return false;
		}
		boolean scrolling = false;
		if ((dirX == 0) && (dirY == 0))
		{
			if ((tileX == targetTileX) && (tileY == targetTileY))
			{
				if ((targetPixelY != scrollY) && (targetPixelY == mapHeight - Screen.height))
				{
					dirY = 4;
					stepSize = defaultStep;
					scrolling = true;
				}
				else if ((targetPixelY != scrollY) && (scrollY == mapHeight - Screen.height) && (mapHeight - Screen.height >= 0))
				{
					dirY = 3;
					stepSize = defaultStep;
					scrolling = true;
				}

				if ((targetPixelX != scrollX) && (targetPixelX == mapWidth - Screen.width))
				{
					dirX = 4;
					stepSize = defaultStep;
					scrolling = true;
				}
				else if ((targetPixelX != scrollX) && (scrollX == mapWidth - Screen.width) && (mapWidth - Screen.width >= 0))
				{
					dirX = 3;
					stepSize = defaultStep;
					scrolling = true;
				}
			}
			else
			{
				// Example: tileWidth 16 and defaultStep 4 give stepsX 4, so each tile step takes
				// four frames.
				stepSize = defaultStep;
				stepsX = (tileWidth / stepSize);
				stepsY = (tileHeight / stepSize);
				stepCountX = 0;
				stepCountY = 0;

				if (tileX > targetTileX)
				{
					dirX = 1;
					scrolling = true;
				}
				else if (tileX < targetTileX)
				{
					dirX = 2;
					scrolling = true;
				}

				if (tileY > targetTileY)
				{
					dirY = 1;
					scrolling = true;
				}
				else if (tileY < targetTileY)
				{
					dirY = 2;
					scrolling = true;
				}
			}
		}
		return scrolling;
	}

	/**
	 * Row first, in tiles; clears scrollLocked and centres the scroll target on that tile's
	 * top-left pixel.
	 */
	public void scrollTo(int destY, int destX, int preferredStep)
	{
		if (frozen)
		{
			return;
		}
		scrollLocked = false;

		computeScroll(destX * tileWidth, destY * tileHeight, preferredStep);
	}

	/**
	 * Sets the target tile origin so the point sits mid-view and the target scroll so it sits
	 * mid-screen, both clamped to the map. Example: screen 240 wide, 16-pixel tiles, bufferWidth
	 * 256, 40 columns, mapWidth 640, posX 600: tile (600 - 120) / 16 = 30, pixel 600 - 120 = 480,
	 * and 480 + 240 > 640 gives 400; 30 + 16 > 40 gives tile 25.
	 */
	public void computeScroll(int posX, int posY, int preferredStep)
	{
		if (frozen)
		{
			return;
		}
		preferredStep = chooseStep(preferredStep);

		// bufferWidth minus one tile equals viewWidth, so this subtracts half the view.
		targetTileX = ((posX- ((bufferWidth-tileWidth)>>1)) / tileWidth);
		targetTileY = (( posY-((bufferHeight-tileHeight)>>1)) / tileHeight);

		targetPixelX = (posX);
		targetPixelY = (posY);

		targetPixelX -= (Screen.width >> 1);
		targetPixelY -= (Screen.height >> 1);

		if (targetPixelX + Screen.width > mapWidth)
		{
			targetPixelX = (mapWidth - Screen.width);
		}
		else
		{
			// Unless clamped at the far edge, the pixel target is snapped to the target tile
			// column.
			targetPixelX = (targetTileX * tileWidth);
		}
		if (targetPixelY + Screen.height > mapHeight)
		{
			targetPixelY = (mapHeight - Screen.height);
		}
		else
		{
			targetPixelY = (targetTileY * tileHeight);
		}

		if (targetPixelX < 0)
		{
			targetPixelX = 0;
		}
		if (targetPixelY < 0)
		{
			targetPixelY = 0;
		}

		if (targetTileX < 0)
		{
			targetTileX = 0;
		}
		if (targetTileY < 0)
		{
			targetTileY = 0;
		}

		// The origin may sit one tile past columns - bufferTilesAcross; the buffer's last column
		// then lies beyond the map, and drawColumnSegment and drawRowSegment skip it.
		if (targetTileX + bufferTilesAcross > columns)
		{
			targetTileX = (columns - bufferTilesAcross + 1);
		}
		if (targetTileY + bufferTilesDown > rows)
		{
			targetTileY = (rows - bufferTilesDown + 1);
		}
	}

	/**
	 * True while an axis has a direction or the tile origin has not reached its target.
	 */
	public boolean isScrolling()
	{
		return (dirX != 0) || (dirY != 0) || ((tileX != targetTileX) || (tileY != targetTileY));
	}

	/**
	 * Advances each axis one step per call. For directions 1 and 2 the first step of a tile draws
	 * a column or row, and after stepsX (or stepsY) steps the axis goes idle. Returns true only
	 * while a tile step is part-way; the glides 3 and 4 never set it.
	 */
	public boolean stepScroll()
	{
		boolean scrolling = false;

		switch (dirX)
		{
			case 0:
			break;

			case 1:
				if (scrollX == 0)
				{
					dirX = 0;
				}
				else
				{
					// Moving left, the slot one tile before offsetX (wrapping to the last slot)
					// becomes the new origin and receives the column entering at the left.
					if (stepCountX == 0)
					{
						offsetX -= tileWidth;

						if (offsetX < 0)
						{
							offsetX = (bufferWidth - tileWidth);
						}
						tileX -= 1;
						drawColumnSegment(offsetX, offsetY, tileX, tileY, bufferTilesDown);
					}
					scrollX -= stepSize;
					stepCountX += 1;

					if (stepCountX == stepsX)
					{
						dirX = 0;
					}
					else
					{
						scrolling = true;
					}
				}
			break;

			case 2:
				if (scrollX + Screen.width - tileWidth >= mapWidth)
				{
					dirX = 0;
				}
				else
				{
					if (stepCountX == 0)
					{
						// Moving right, redraws column tileX + bufferTilesAcross - 1 into the slot
						// just before offsetX, wrapping to the last slot, which is where that
						// column sits in the circular buffer.
						if (offsetX - tileWidth < 0)
						{
							drawColumnSegment(bufferWidth - tileWidth, offsetY, tileX + bufferTilesAcross - 1, tileY, bufferTilesDown);
						}
						else
						{
							drawColumnSegment(offsetX - tileWidth, offsetY, tileX + bufferTilesAcross - 1, tileY, bufferTilesDown);
						}

					}
					scrollX += stepSize;
					stepCountX += 1;

					if (stepCountX == stepsX)
					{
						offsetX += tileWidth;

						// Only values above bufferWidth wrap, to tileWidth; with bufferWidth 256
						// and 16-pixel tiles, 256 is kept and 272 becomes 16, each the same slot
						// modulo bufferWidth.
						if (offsetX > bufferWidth)
						{
							offsetX = tileWidth;
						}
						dirX = 0;
						tileX += 1;
					}
					else
					{
						scrolling = true;
					}
				}
			break;

			// Glide back: moves left until scrollX reaches mapWidth - (bufferTilesAcross - 1) *
			// tileWidth, then stops there.
			case 3:
				scrollX -= stepSize;
				if (scrollX <= mapWidth - bufferTilesAcross * tileWidth + tileWidth)
				{
					scrollX = (mapWidth - bufferTilesAcross * tileWidth + tileWidth);
					dirX = 0;
				}
			break;

			// Glide to the far edge: moves right until the screen's right side meets the map's,
			// then stops exactly there.
			case 4:
				scrollX += stepSize;
				if (scrollX >= mapWidth - Screen.width)
				{
					scrollX = (mapWidth - Screen.width);
					dirX = 0;
				}
				break;
		}
		switch (dirY)
		{
			case 0:
			break;

			case 1:
				if (scrollY == 0)
				{
					dirY = 0;
				}
				else
				{
					if (stepCountY == 0)
					{
						offsetY -= tileHeight;

						if (offsetY < 0)
						{
							offsetY = (bufferHeight - tileHeight);
						}
						tileY -= 1;

						drawRowSegment(offsetX, offsetY, tileY, tileX, bufferTilesAcross);
					}
					scrollY -= stepSize;
					stepCountY += 1;

					if (stepCountY == stepsY)
					{
						dirY = 0;
					}
					else
					{
						scrolling = true;
					}
				}
				break;

			case 2:
				if (scrollY + Screen.height >= mapHeight)
				{
					dirY = 0;
				}
				else
				{
					if (stepCountY == 0)
					{
						if (offsetY - tileHeight < 0)
						{
							drawRowSegment(offsetX, bufferHeight - tileHeight, tileY + bufferTilesDown - 1, tileX, bufferTilesAcross);
						}
						else
						{
							drawRowSegment(offsetX, offsetY - tileHeight, tileY + bufferTilesDown - 1, tileX, bufferTilesAcross);
						}
					}
					scrollY += stepSize;
					stepCountY += 1;

					if (stepCountY == stepsY)
					{
						offsetY += tileHeight;

						if (offsetY > bufferHeight)
						{
							offsetY = tileHeight;
						}
						dirY = 0;
						tileY += 1;
					}
					else
					{
						scrolling = true;
					}
				}
			break;

			case 3:
				scrollY -= stepSize;

				if (scrollY <= mapHeight - bufferTilesDown * tileHeight + tileHeight)
				{
					scrollY = (mapHeight - bufferTilesDown * tileHeight + tileHeight);
					dirY = 0;
				}
				break;

			case 4:
				scrollY += stepSize;
				if (scrollY >= mapHeight - Screen.height)
				{
					scrollY = (mapHeight - Screen.height);
					dirY = 0;
				}
				break;
		}
		// After a finished or absent step, beginScroll starts the next one, so repeated calls
		// chain tile steps until the target is reached.
		if (!scrolling)
		{
			beginScroll();
		}
		return scrolling;
	}

	/**
	 * Stores the role in the inactive table under index and points it at this map; an existing
	 * entry under the same index is replaced.
	 */
	public void putSprite(int index, Role sprite)
	{
		sprite.map = this;
		inactiveSprites.put(new Integer(index), sprite);
	}

	/**
	 * Clears the role's map reference before removing it; indexes not present are ignored.
	 */
	public void removeSprite(int index)
	{
		 Integer key = new Integer(index);

		if (inactiveSprites.containsKey(key))
		{
			 Role inactiveRole = ((Role)inactiveSprites.get(key));

			if (inactiveRole != null)
			{
				(inactiveRole).map = null;
				inactiveRole = null;
			}
			inactiveSprites.remove(key);
		}
	}

	/**
	 * Rebuilds the draw queue for the buffer-sized area at the current scroll, each entry holding
	 * an index, a kind flag and a sort key. Kinds: 0 object-layer items and 2 entities keyed by
	 * their bottom edge, 1 active roles and 3 inactive roles keyed by posY. Roles with negative
	 * posX are always queued.
	 */
	public void updateDrawQueue()
	{
		 SortedNode.count = 0;
		drawQueue.clearList();

		 Rect viewRect = Rect.of(scrollX, scrollY, bufferWidth, bufferHeight);

		Rect objectRect = null;
		for (int i = 0; i < objectLayer.count; ++i)
		{
			if (MathUtil.intersects(viewRect, objectLayer.getRect(i)))
			{
				objectRect = objectLayer.getRect(i);

				drawQueue.insertSorted(i, (byte)0, objectRect.y + objectRect.height);
				objectRect = null;
			}
			objectRect = null;
		}
		int entityCount = entities.spriteCount;

		for (int i = 0; i < entityCount; ++i)
		{
			if (MathUtil.intersectsCoords(scrollX, scrollY, bufferWidth, bufferHeight, entities.xPositions[i] + entities.frameRects[i].x, entities.yPositions[i] + entities.frameRects[i].y, entities.frameRects[i].width, entities.frameRects[i].height))
			{
				drawQueue.insertSorted(i, (byte)2, entities.yPositions[i] + entities.frameRects[i].y + entities.frameRects[i].height);
			}
		}

		objectRect = null;

		 Enumeration roleList = activeSprites.elements();

		while (roleList.hasMoreElements())
		{
			 Role r = ((Role)roleList.nextElement());

			 Rect bounds = r.sprite.getBounds();

			if ((r.posX < 0) || (MathUtil.intersectsCoords(viewRect.x, viewRect.y, viewRect.width, viewRect.height, r.posX + bounds.x, r.posY + bounds.y, bounds.width, bounds.height)))
			{
				drawQueue.insertSorted(r.roleType, (byte)1, r.posY);
			}
			bounds = null;
			r = null;
		}

		 Enumeration inactiveList = inactiveSprites.elements();

		while (inactiveList.hasMoreElements())
		{
			 Role r = ((Role)inactiveList.nextElement());

			if (r.sprite != null)
			{
				// Inactive roles whose sprite has no frames are activated and updated here before
				// their bounds are read.
				if (r.sprite.frames == null)
				{
					r.sprite.activateAll();
					r.updateSprite();
				}
				 Rect bounds = r.sprite.getBounds();

				if ((r.posX < 0) || (MathUtil.intersectsCoords(viewRect.x, viewRect.y, viewRect.width, viewRect.height, r.posX + bounds.x, r.posY + bounds.y, bounds.width, bounds.height)))
				{
					drawQueue.insertSorted(r.roleType, (byte)3, r.posY);
				}
			}
			r = null;
		}
		viewRect = null;
	}

	/**
	 * Walks the queue from the node after the head and draws each entry by its kind; role entries
	 * look the role up by roleType in the matching table and are skipped when absent.
	 */
	public void drawQueued(Graphics g, int offsetX, int offsetY)
	{
		 SortedNode node = drawQueue.next;

		 Role role = null;
		while (node != null)
		{
			switch (node.flags)
			{
				case 0:
					objectLayer.drawItem(node.value, g, offsetX, offsetY);
				break;

				case 1:
					case 3:
						switch (node.flags)
					{
							case 1:
								role = (Role)activeSprites.get(new Integer(node.value));
						break;

						case 3:
							role = (Role)inactiveSprites.get(new Integer(node.value));
					}

					if (role == null)
					{
						break;
					}

					// Roles draw against scrollX and scrollY rather than the offsets passed in,
					// which can differ by paint's shake.
					role.draw(g, scrollX, scrollY);
				break;

				case 2:
					entities.drawIfVisible(node.value, g, offsetX, offsetY);
			}
			node = node.next;
			role = null;
		}
	}

	/**
	 * Draw order each frame: advance the scroll, place the buffer, apply shake, clear the screen,
	 * blit the buffer, then the tile layer, the two entity groups, the queued objects and roles,
	 * and the decor layer on top; the queue is rebuilt afterwards for the next frame.
	 */
	public void paint(Graphics g, int originX, int originY)
	{
		stepScroll();

		int finalX = scrollX;
		int finalY = scrollY;

		// Buffer origin relative to the screen: e.g. tileX 12, 16-pixel tiles and scrollX 196 give
		// -4, so the buffer starts four pixels left of the screen.
		int bufferX = tileX * tileWidth - scrollX;
		int bufferY = tileY * tileHeight - scrollY;

		int shakeX = 0;
		int shakeY = 0;

		if (shaking)
		{
			// Shake moves the scroll and the buffer in opposite directions by randomRange(0, 4)
			// pixels with a random sign each; a shakeAmount of 400 lasts five frames.
			shakeX = MathUtil.randomRange(0, 4);
			shakeY = MathUtil.randomRange(0, 4);

			int chance = MathUtil.randomRange(0, 100);
			if (chance > 50)
			{
				shakeX = -shakeX;
			}

			chance = MathUtil.randomRange(0, 100);
			if (chance > 50)
			{
				shakeY = -shakeY;
			}

			finalX += shakeX;
			finalY += shakeY;
			bufferX -= shakeX;
			bufferY -= shakeY;

			shakeAmount -= 80;
			if (shakeAmount <= 0)
			{
				shakeAmount = 0;
				shaking = false;
			}
		}
		ImageSet.drawRectOrFill(g, 0, 0, Screen.width, Screen.height, 0, true);

		g.setClip(0, 0, Screen.width, Screen.height);
		// The buffer is circular, so it is drawn shifted left and up by offsetX and offsetY, then
		// again to the right, below and diagonally to fill the wrapped part. Example: offsetX 48
		// and bufferWidth 256 put the first copy at bufferX - 48 and the second at bufferX + 208,
		// exactly bufferWidth further right.
		g.drawImage(buffer, bufferX - offsetX, bufferY - offsetY, 0);

		int bufferEndX = bufferX + (bufferWidth - offsetX);
		int bufferEndY = bufferY + (bufferHeight - offsetY);

		g.drawImage(buffer, bufferEndX, bufferY - offsetY, 0);
		g.drawImage(buffer, bufferX - offsetX, bufferEndY, 0);
		g.drawImage(buffer, bufferEndX, bufferEndY, 0);

		tileLayer.drawClipped(g, finalX, finalY, bufferWidth, bufferHeight);
		entities.drawInClip((byte)0, g, finalX, finalY, bufferWidth, bufferHeight);
		entities.drawInClip((byte)1, g, finalX, finalY, bufferWidth, bufferHeight);
		drawQueued(g, finalX, finalY);
		decorLayer.drawClipped(g, finalX, finalY, bufferWidth, bufferHeight);

		if (drawEntities)
		{
			entities.updateAnimations();
		}
		updateDrawQueue();
	}

	/**
	 * Stream order: four skipped bytes, the name, map and tile sizes as shorts, one int per tile,
	 * then the three sprite layers, blockers, triggers and entities; each constructor reads its
	 * own part, so the order cannot change. Exceptions are caught and reading stops there.
	 */
	public void readHeader(DataInputStream reader)
	{
		try
		{
			reader.readByte();
			reader.readByte();
			reader.readByte();
			reader.readByte();

			mapName = DataUtil.readUtf16(reader);

			mapWidth = reader.readShort();
			mapHeight = reader.readShort();
			tileWidth = reader.readShort();
			tileHeight = reader.readShort();

			// Integer division drops partial tiles, e.g. a 650-pixel width with 16-pixel tiles
			// gives 40 columns.
			rows = mapHeight / tileHeight;
			columns = mapWidth / tileWidth;

			int tileCount = rows * columns;

			tileData = new int[tileCount];

			for (int i = 0; i < tileCount; ++i)
			{
				int tileEntry = reader.readInt();
				tileData[i] = tileEntry;
			}
			tileLayer = new SpriteSet(reader);
			decorLayer = new SpriteSet(reader);
			objectLayer = new SpriteSet(reader);
			blockers = new RectList(reader);
			triggers = new EntryTable(reader);
			entities = new AnimatedSprite(reader, mapId);
			entities.setListener(this);
		}
		catch (Exception e)
		{
		}
	}

	public void initCollections()
	{
		activeSprites = new Hashtable();
		inactiveSprites = new Hashtable();
		drawQueue = new SortedNode();
	}

	/**
	 * When the engine is restoring, only existing roles get their texts and result refreshed from
	 * the entity data; otherwise every entity gets a cache entry, and those with a role id >= 0
	 * also get a role added or updated, stored as an inactive sprite, and their start script run.
	 */
	public void bindEntities(ScriptEngine engine)
	{
		int total = entities.spriteCount;

		 Role spriteRole = null;

		if (engine.restoring)
		{
			for (int i = 0; i < total; ++i)
			{
				if (entities.roleIds[i] >= 0)
				{
					spriteRole = engine.context.roles.get(entities.roleKeys[i]);

					spriteRole.nameText = entities.onHitScripts[i];
					spriteRole.labelText = entities.onTouchScripts[i];
					// State flags 0 and 2 map to result 1, flag 1 to 0, and any other value is
					// copied.
					switch (entities.stateFlags[i])
					{
						case 0:
							case 2:
								spriteRole.data.result = 1;
						break;

						case 1:
							spriteRole.data.result = 0;
						break;

						default:
							spriteRole.data.result = entities.stateFlags[i];
					}
					spriteRole = null;
				}
			}
			return;
		}

		for (int i = 0; i < total; ++i)
		{
			if (entities.roleIds[i] < 0)
			{
				engine.context.cache.getOrCreate(entities.spriteRefs[i], entities.spriteIds[i]);
			}

			else{
				engine.context.cache.getOrCreate(entities.spriteRefs[i], entities.spriteIds[i]);
				spriteRole = engine.context.roles.addOrUpdate(entities.roleKeys[i], entities.roleIds[i], entities.xPositions[i], entities.yPositions[i], (byte)1, entities.spriteRefs[i]);
				switch (entities.stateFlags[i])
				{
					case 0:
						case 2:
							spriteRole.data.result = 1;
					break;

					case 1:
						spriteRole.data.result = 0;
					break;

					default:
						spriteRole.data.result = entities.stateFlags[i];
				}

				spriteRole.nameText = entities.onHitScripts[i];
				spriteRole.labelText = entities.onTouchScripts[i];
				putSprite(entities.roleKeys[i], spriteRole);

				 String startEntry = entities.onStartScripts[i];
				if (startEntry != null)
				{
					// Each entity's start page is run and then closed.
					engine.runFromPage(startEntry);
					engine.closePage(startEntry);
				}
				spriteRole = null;
				startEntry = null;
			}
		}
	}

	/**
	 * Undoes bindEntities on ScriptEngine.instance: removes every entity's cache entry and, for
	 * entities with a role id >= 0, the role as well; does nothing without entities.
	 */
	public void unbindEntities()
	{
		if (entities == null)
		{
			return;
		}
		ScriptEngine engine = ScriptEngine.instance;

		int total = entities.spriteCount;

		for (int i = 0; i < total; ++i)
		{
			if (entities.roleIds[i] < 0)
			{
				engine.context.cache.remove(entities.spriteRefs[i]);
			}
			else
			{
				engine.context.roles.remove(entities.roleKeys[i]);
				engine.context.cache.remove(entities.spriteRefs[i]);
			}
		}
	}

	/**
	 * One packed int per tile in row-major order: top byte image id, next byte frame, low byte
	 * collision.
	 */
	public int[] tileData;
	public SpriteSet tileLayer;
	public SpriteSet decorLayer;
	public SpriteSet objectLayer;
	public RectList blockers;
	public EntryTable triggers;
	public int columns;
	public int rows;

	public int mapWidth;
	public int mapHeight;
	/**
	 * Screen size rounded up to whole tiles.
	 */
	public int viewWidth;

	public int viewHeight;
	/**
	 * View plus one tile each way; the wrapping buffer's pixel size.
	 */
	public int bufferWidth;
	public int bufferHeight;

	public int bufferTilesAcross;
	public int bufferTilesDown;

	public Image buffer;
	public Graphics bufferGraphics;

	public String mapPath;
	public String mapName;
	/**
	 * While set, beginScroll, scrollTo and computeScroll do nothing.
	 */
	public boolean frozen;

	public int mapId;

	public Role[] sprites;

	public boolean scrollLocked;

	public int spawnX;
	public int spawnY;

}
