package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * All moving sprites of one scene, kept as parallel arrays indexed by sprite number, each
 * spriteCount long. groupCounts is the exception: it has three entries, one per animType group.
 * Each sprite follows its own waypoint list in frameSequences.
 */
public class AnimatedSprite {
	public int[] spriteIds, xPositions, yPositions,
			groupCounts, frameTimers, frameIndices, 
			roleIds, spriteRefs, roleKeys;
	public Rect[] frameRects;
	public RecordHeader[][] frameSequences;
	public int spriteCount, sceneId;
	public String[] onStartScripts;
	public String[] onEndScripts;
	public String[] onHitScripts;
	public String[] onTouchScripts;
	public boolean[] forwardFlags;
	public boolean[] finishedFlags;
	public boolean[] activeFlags;
	public byte[] stateFlags;
	public byte[] hitFlags;
	public byte[] animFlags;
	public TileMap listener;

	public AnimatedSprite(DataInputStream input, int sceneId) {
		this.sceneId = sceneId;
		loadSprites(input);
	}

	public Rect getSpriteAt(int index) {
		ActionPlayer sprite = GameCanvas.instance.game.cache
				.find(spriteRefs[index]);
		return sprite.getHitBox(xPositions[index], yPositions[index]);
	}

	/**
	 * Draws only the sprites of one animType group, which sit in one contiguous index range. A
	 * sprite is drawn when it is active and its frame rectangle, shifted by its position, overlaps
	 * the clip. It is drawn relative to the clip origin.
	 */
	public void drawInClip(byte animType, Graphics graphics, int clipX, int clipY,
			int clipW, int clipH) {
		int start = getGroupStart(animType);
		int end = start + groupCounts[animType];
		ActionPlayer anim = null;
		for (int i = start; i < end; i++) {
			anim = GameCanvas.instance.game.cache.find(spriteRefs[i]);
			if (activeFlags[i] && MathUtil.intersectsCoords(clipX, clipY, clipW, clipH,
					xPositions[i] + frameRects[i].x, yPositions[i]
							+ frameRects[i].y, frameRects[i].width,
					frameRects[i].height)) {
				anim.draw(graphics, xPositions[i] - clipX, yPositions[i]
						- clipY);
			}
		}
	}

	/**
	 * Groups are stored back to back in order 0, 1, 2, so a group starts after the sum of the
	 * earlier counts. With groupCounts {3, 2, 4}, group 2 starts at 5 and covers 5 to 8. Any other
	 * type starts at 0.
	 */
	public int getGroupStart(byte animType) {
		int start = 0;
		switch (animType) {
		case 0:
			break;
		case 1:
			start = groupCounts[0];
			break;
		case 2:
			start = groupCounts[0] + groupCounts[1];
			break;
		}
		return start;
	}

	/**
	 * Only sprites without a role (roleIds below zero) are drawn here; a missing player is
	 * skipped.
	 */
	public void drawIfVisible(int index, Graphics graphics, int cameraX,
			int cameraY) {
		if (activeFlags[index] && roleIds[index] < 0) {
			ActionPlayer anim = GameCanvas.instance.game.cache
					.find(spriteRefs[index]);
			if (anim != null) {
				anim.draw(graphics, xPositions[index] - cameraX,
						yPositions[index] - cameraY);
			}
		}
	}

	public void setListener(TileMap listener) {
		this.listener = listener;
	}

	/**
	 * Advances every active sprite without a role by one tick. A sprite is either travelling
	 * toward its next waypoint at 4 pixels a tick or waiting at one (finishedFlags). forwardFlags
	 * true means walking toward higher waypoint indices.
	 */
	public void updateAnimations() {
		RecordHeader frame = null;
		RecordHeader nextFrame = null;
		int nextIndex = 0;
		if (spriteCount == 0) {
			return;
		}
		for (int i = 0; i < spriteCount; i++) {
			if (roleIds[i] >= 0 || !activeFlags[i]) {
				continue;
			}
			// A single waypoint means the sprite never moves.
			int frameCount = frameSequences[i].length;
			if (frameCount == 1) {
				continue;
			}
			frame = frameSequences[i][frameIndices[i]];
			if (finishedFlags[i]) {
				// The wait is counted in steps of 8 ticks. A waypoint whose wait is 2 holds the
				// sprite until the timer reaches 16.
				frameTimers[i]++;
				if (frameTimers[i] >> 3 >= frame.wait) {
					frameTimers[i] = 0;
					if (forwardFlags[i]) {
						// At the last waypoint the path either loops or turns back. It loops when
						// the first waypoint lies inside the 16 by 16 box at the last one, and the
						// sprite continues forward from index 0. Otherwise it walks back down the
						// list.
						if (frameIndices[i] >= frameCount - 1) {
							if (MathUtil.intersectsCoords(frameSequences[i][0].offsetX,
									frameSequences[i][0].offsetY, 1, 1,
									frameSequences[i][frameCount - 1].offsetX,
									frameSequences[i][frameCount - 1].offsetY,
									16, 16)) {
								frameIndices[i] = 0;
								forwardFlags[i] = true;
							} else {
								forwardFlags[i] = false;
							}
						}
					} else {
						// Walking back and reaching index 0 turns it forward again. These two
						// turns keep nextIndex inside the list.
						if (frameIndices[i] == 0) {
							forwardFlags[i] = true;
						}
					}
					finishedFlags[i] = false;
				}
			} else {
				if (forwardFlags[i]) {
					nextIndex = frameIndices[i] + 1;
				} else {
					nextIndex = frameIndices[i] - 1;
				}
				nextFrame = frameSequences[i][nextIndex];
				// Going forward, the current waypoint's direction gives the leg: 0 up, 1
				// down, 2 left, 3 right. On arrival or overshoot both coordinates snap to the
				// waypoint and the sprite starts waiting there.
				if (forwardFlags[i]) {
					switch (frame.direction) {
					case 0:
						yPositions[i] -= 4;
						if (yPositions[i] <= nextFrame.offsetY) {
							yPositions[i] = frameSequences[i][nextIndex].offsetY;
							xPositions[i] = frameSequences[i][nextIndex].offsetX;
							frameIndices[i] = nextIndex;
							finishedFlags[i] = true;
						}
						break;
					case 1:
						yPositions[i] += 4;
						if (yPositions[i] >= nextFrame.offsetY) {
							yPositions[i] = frameSequences[i][nextIndex].offsetY;
							xPositions[i] = frameSequences[i][nextIndex].offsetX;
							frameIndices[i] = nextIndex;
							finishedFlags[i] = true;
						}
						break;
					case 2:
						xPositions[i] -= 4;
						if (xPositions[i] <= nextFrame.offsetX) {
							yPositions[i] = frameSequences[i][nextIndex].offsetY;
							xPositions[i] = frameSequences[i][nextIndex].offsetX;
							frameIndices[i] = nextIndex;
							finishedFlags[i] = true;
						}
						break;
					case 3:
						xPositions[i] += 4;
						if (xPositions[i] >= nextFrame.offsetX) {
							yPositions[i] = frameSequences[i][nextIndex].offsetY;
							xPositions[i] = frameSequences[i][nextIndex].offsetX;
							frameIndices[i] = nextIndex;
							finishedFlags[i] = true;
						}
						break;
					}
				} else {
					// Going back, the leg is the one that led into nextFrame, so its direction is
					// read and inverted.
					switch (nextFrame.direction) {
					case 0:
						yPositions[i] += 4;
						if (yPositions[i] >= nextFrame.offsetY) {
							yPositions[i] = frameSequences[i][nextIndex].offsetY;
							xPositions[i] = frameSequences[i][nextIndex].offsetX;
							frameIndices[i] = nextIndex;
							finishedFlags[i] = true;
						}
						break;
					case 1:
						yPositions[i] -= 4;
						if (yPositions[i] <= nextFrame.offsetY) {
							yPositions[i] = frameSequences[i][nextIndex].offsetY;
							xPositions[i] = frameSequences[i][nextIndex].offsetX;
							frameIndices[i] = nextIndex;
							finishedFlags[i] = true;
						}
						break;
					case 2:
						xPositions[i] += 4;
						if (xPositions[i] >= nextFrame.offsetX) {
							yPositions[i] = frameSequences[i][nextIndex].offsetY;
							xPositions[i] = frameSequences[i][nextIndex].offsetX;
							frameIndices[i] = nextIndex;
							finishedFlags[i] = true;
						}
						break;
					case 3:
						xPositions[i] -= 4;
						if (xPositions[i] <= nextFrame.offsetX) {
							yPositions[i] = frameSequences[i][nextIndex].offsetY;
							xPositions[i] = frameSequences[i][nextIndex].offsetX;
							frameIndices[i] = nextIndex;
							finishedFlags[i] = true;
						}
						break;
					}
				}
			}
			// A sprite with stateFlags 1 that touches an active sprite of the listener raises the
			// cache's hit flag, the hit opcode 48 reports, and is switched off. Without a
			// listener nothing is checked.
			ActionPlayer anim = GameCanvas.instance.game.cache
					.find(spriteRefs[i]);
			if (stateFlags[i] == 1 && listener != null
					&& listener.hitsActiveSprite(anim.getHitBox(xPositions[i],
							yPositions[i]))) {
				GameCanvas.instance.game.cache.hit = true;
				activeFlags[i] = false;
			}
		}
	}

	/**
	 * Same waypoint walk for one sprite, driven by the player. A step only happens when
	 * player.move in the leg's direction returns -1, and its length is player.getMoveRange()
	 * instead of 4. Unlike updateAnimations, sprites with a role are not skipped and no hit test
	 * runs.
	 */
	public void updateWithInput(TileMap listener, Role player, int index) {
		if (spriteCount == 0) {
			return;
		}
		if (player == null) {
			return;
		}
		if (index < 0 || index >= spriteCount) {
			return;
		}
		RecordHeader frame = null;
		RecordHeader nextFrame = null;
		int nextIndex = 0;
		if (!activeFlags[index]) {
			return;
		}
		int frameCount = frameSequences[index].length;
		if (frameCount == 1) {
			return;
		}
		frame = frameSequences[index][frameIndices[index]];
		if (finishedFlags[index]) {
			// While the sprite waits at a waypoint, the player's direction is set to -1.
			player.setDirection((byte) -1);
			frameTimers[index]++;
			if (frameTimers[index] >> 3 >= frame.wait) {
				frameTimers[index] = 0;
				if (forwardFlags[index]) {
					if (frameIndices[index] >= frameCount - 1) {
						if (MathUtil.intersectsCoords(frameSequences[index][0].offsetX,
								frameSequences[index][0].offsetY, 1, 1,
								frameSequences[index][frameCount - 1].offsetX,
								frameSequences[index][frameCount - 1].offsetY,
								16, 16)) {
							frameIndices[index] = 0;
							forwardFlags[index] = true;
						} else {
							forwardFlags[index] = false;
						}
					}
				} else {
					if (frameIndices[index] == 0) {
						forwardFlags[index] = true;
					}
				}
				finishedFlags[index] = false;
			}
			return;
		}
		if (forwardFlags[index]) {
			nextIndex = frameIndices[index] + 1;
		} else {
			nextIndex = frameIndices[index] - 1;
		}
		nextFrame = frameSequences[index][nextIndex];
		if (forwardFlags[index]) {
			switch (frame.direction) {
			case 0:
				if (player.move((byte) 0) == -1) {
					yPositions[index] -= player.getMoveRange();
					if (yPositions[index] <= nextFrame.offsetY) {
						yPositions[index] = frameSequences[index][nextIndex].offsetY;
						xPositions[index] = frameSequences[index][nextIndex].offsetX;
						frameIndices[index] = nextIndex;
						finishedFlags[index] = true;
					}
				}
				break;
			case 1:
				if (player.move((byte) 1) == -1) {
					yPositions[index] += player.getMoveRange();
					if (yPositions[index] >= nextFrame.offsetY) {
						yPositions[index] = frameSequences[index][nextIndex].offsetY;
						xPositions[index] = frameSequences[index][nextIndex].offsetX;
						frameIndices[index] = nextIndex;
						finishedFlags[index] = true;
					}
				}
				break;
			case 2:
				if (player.move((byte) 2) == -1) {
					xPositions[index] -= player.getMoveRange();
					if (xPositions[index] <= nextFrame.offsetX) {
						yPositions[index] = frameSequences[index][nextIndex].offsetY;
						xPositions[index] = frameSequences[index][nextIndex].offsetX;
						frameIndices[index] = nextIndex;
						finishedFlags[index] = true;
					}
				}
				break;
			case 3:
				if (player.move((byte) 3) == -1) {
					xPositions[index] += player.getMoveRange();
					if (xPositions[index] >= nextFrame.offsetX) {
						yPositions[index] = frameSequences[index][nextIndex].offsetY;
						xPositions[index] = frameSequences[index][nextIndex].offsetX;
						frameIndices[index] = nextIndex;
						finishedFlags[index] = true;
					}
				}
				break;
			}
		} else {
			switch (nextFrame.direction) {
			case 0:
				if (player.move((byte) 0) == -1) {
					yPositions[index] += player.getMoveRange();
					if (yPositions[index] >= nextFrame.offsetY) {
						yPositions[index] = frameSequences[index][nextIndex].offsetY;
						xPositions[index] = frameSequences[index][nextIndex].offsetX;
						frameIndices[index] = nextIndex;
						finishedFlags[index] = true;
					}
				}
				break;
			case 1:
				if (player.move((byte) 1) == -1) {
					yPositions[index] -= player.getMoveRange();
					if (yPositions[index] <= nextFrame.offsetY) {
						yPositions[index] = frameSequences[index][nextIndex].offsetY;
						xPositions[index] = frameSequences[index][nextIndex].offsetX;
						frameIndices[index] = nextIndex;
						finishedFlags[index] = true;
					}
				}
				break;
			case 2:
				if (player.move((byte) 2) == -1) {
					xPositions[index] += player.getMoveRange();
					if (xPositions[index] >= nextFrame.offsetX) {
						yPositions[index] = frameSequences[index][nextIndex].offsetY;
						xPositions[index] = frameSequences[index][nextIndex].offsetX;
						frameIndices[index] = nextIndex;
						finishedFlags[index] = true;
					}
				}
				break;
			case 3:
				if (player.move((byte) 3) == -1) {
					xPositions[index] -= player.getMoveRange();
					if (xPositions[index] <= nextFrame.offsetX) {
						yPositions[index] = frameSequences[index][nextIndex].offsetY;
						xPositions[index] = frameSequences[index][nextIndex].offsetX;
						frameIndices[index] = nextIndex;
						finishedFlags[index] = true;
					}
				}
				break;
			}
		}
	}

	/**
	 * End script pages are closed first, because their names are lost once onEndScripts is
	 * dropped.
	 */
	public void releaseResources() {
		for (int i = 0; i < spriteCount; i++) {
			if (onEndScripts[i] != null) {
				ScriptEngine.instance.closePage(onEndScripts[i]);
			}
		}
		spriteIds = null;
		xPositions = null;
		yPositions = null;
		animFlags = null;
		hitFlags = null;
		frameRects = null;
		frameSequences = null;
		roleIds = null;
		roleKeys = null;
		spriteRefs = null;
		onStartScripts = null;
		onEndScripts = null;
		onHitScripts = null;
		onTouchScripts = null;
	}

	/**
	 * Per sprite, the data holds: id, x, y as shorts; three flag bytes; rect x, y, w, h; role
	 * id, role key and sprite ref as shorts; four UTF-16 script names (start, end, hit, touch); a
	 * waypoint count; then the waypoints. A read error is printed and leaves the arrays partly
	 * filled.
	 */
	private void loadSprites(DataInputStream input) {
		try {
			spriteCount = input.readShort();
			spriteIds = new int[spriteCount];
			xPositions = new int[spriteCount];
			yPositions = new int[spriteCount];
			stateFlags = new byte[spriteCount];
			animFlags = new byte[spriteCount];
			hitFlags = new byte[spriteCount];
			frameRects = new Rect[spriteCount];
			groupCounts = new int[3];
			frameTimers = new int[spriteCount];
			frameIndices = new int[spriteCount];
			forwardFlags = new boolean[spriteCount];
			finishedFlags = new boolean[spriteCount];
			activeFlags = new boolean[spriteCount];
			frameSequences = new RecordHeader[spriteCount][];
			roleIds = new int[spriteCount];
			roleKeys = new int[spriteCount];
			spriteRefs = new int[spriteCount];
			onStartScripts = new String[spriteCount];
			onEndScripts = new String[spriteCount];
			onHitScripts = new String[spriteCount];
			onTouchScripts = new String[spriteCount];
			String scriptName = null;
			int startValue = -2;
			int frameCount = 0;
			for (int i = 0; i < spriteCount; i++) {
				forwardFlags[i] = true;
				activeFlags[i] = true;
				spriteIds[i] = input.readShort();
				xPositions[i] = input.readShort();
				yPositions[i] = input.readShort();
				stateFlags[i] = input.readByte();
				animFlags[i] = input.readByte();
				hitFlags[i] = input.readByte();
				// animFlags is the sprite's animType group, which drawInClip draws by.
				groupCounts[animFlags[i]]++;
				frameRects[i] = new Rect(input.readShort(), input.readShort(),
						input.readShort(), input.readShort());
				roleIds[i] = input.readShort();
				// Stored one lower, so 0 in the data becomes -1, meaning no role.
				roleIds[i]--;
				roleKeys[i] = input.readShort();
				spriteRefs[i] = input.readShort();
				// Every sprite without a ref gets its own negative key (-2, -3 and so on), so
				// these sprites never share one.
				if (spriteRefs[i] == -1) {
					spriteRefs[i] = startValue--;
				}
				scriptName = DataUtil.readUtf16(input);
				// Empty or missing names become null. Others get the .scr suffix.
				if (scriptName != null && !scriptName.equals("")) {
					onStartScripts[i] = scriptName + ".scr";
				} else {
					onStartScripts[i] = null;
				}
				scriptName = DataUtil.readUtf16(input);
				if (scriptName != null && !scriptName.equals("")) {
					onEndScripts[i] = scriptName + ".scr";
				} else {
					onEndScripts[i] = null;
				}
				scriptName = DataUtil.readUtf16(input);
				if (scriptName != null && !scriptName.equals("")) {
					onHitScripts[i] = scriptName + ".scr";
				} else {
					onHitScripts[i] = null;
				}
				scriptName = DataUtil.readUtf16(input);
				if (scriptName != null && !scriptName.equals("")) {
					onTouchScripts[i] = scriptName + ".scr";
				} else {
					onTouchScripts[i] = null;
				}
				frameCount = input.readShort();
				frameSequences[i] = new RecordHeader[frameCount];
				for (int j = 0; j < frameCount; j++) {
					frameSequences[i][j] = new RecordHeader(input);
				}
				// Each sprite needs at least one waypoint, since index 0 is read here. A positive
				// dwell on the first waypoint makes the sprite start out waiting.
				if (frameSequences[i][0].wait > 0) {
					finishedFlags[i] = true;
				}
				// The x and y read above are replaced by the first waypoint.
				xPositions[i] = frameSequences[i][0].offsetX;
				yPositions[i] = frameSequences[i][0].offsetY;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
