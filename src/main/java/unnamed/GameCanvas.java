/*
 * Hosts the game's display and main loop. The constructor builds the shared GameContext, a
 * PayConfig checker and the ScriptEngine, then starts a thread on run(). Input events go straight
 * to game.state, and paint copies game.images' back buffer to the screen. The loop thread and the
 * show and hide callbacks coordinate only through the top entry of KeyHistory, whose values 1 to 4
 * each select a branch.
 */
package unnamed;

import Ast2Lib.Ast2Game.GameLet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas implements Runnable {


	public GameContext game;

	public ScriptEngine screens;

	public static GameCanvas instance;
	
	public PayConfig scoreChecker;
	


	public GameCanvas() {
		instance = this;
		game = new GameContext(GameLet.instance, instance);
		scoreChecker = new PayConfig();
		if (Screen.keyCodeC > 0 && Screen.keyCodeB == 0) {
			setFullScreenMode(true);
		}
		screens = new ScriptEngine(GameLet.instance, this, game);
		// The thread starts last, so run() finds game and screens already assigned.
		new Thread(this).start();
	}


	public void showNotify() {
		// run() pushes 2 as it opens pass.scr; only while 2 is on top does showing the canvas call
		// shiftKeys.
		if (KeyHistory.lastKey(false) == 2) {
			KeyHistory.shiftKeys();
		}
	}


	public void hideNotify() {
		// While the top entry is 4, hiding changes nothing. Otherwise the music is released and 1 is
		// pushed, which run() turns into the pass.scr page.
		if (KeyHistory.lastKey(false) == 4) {
			return;
		}
		game.music.release();
		KeyHistory.pushKey((byte) 1);
	}


	public void paint(Graphics g) {
		if (KeyHistory.lastKey(false) == 4) {
			return;
		}
		game.images.createBuffer();
		g.setClip(0, 0, 320, 320);
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, Screen.width, Screen.height);
		// advance() steps the motion offsets once per paint, so in motion modes the buffer's drawn
		// position changes from frame to frame.
		game.images.advance();
		g.drawImage(game.images.buffer, game.images.offsetX, game.images.offsetY, 0);
	}


	public void keyPressed(int keyCode) {
		game.state.onKeyPressed(keyCode);
	}


	public void keyReleased(int keyCode) {
		game.state.onKeyReleased(keyCode);
	}


	public void pointerPressed(int x, int y) {
		game.state.onPointerPressed(x, y);
	}


	public void pointerDragged(int x, int y) {
		game.state.onPointerDragged(x, y);
	}


	public void pointerReleased(int x, int y) {
		game.state.onPointerReleased(x, y);
	}

	long lastFrameTime = 0;


	public void run() {
		lastFrameTime = System.currentTimeMillis();
		while (KeyHistory.lastKey(false) != 3) {
			// While 4 is on top, each pass skips runLoop and frame limiting: whether script value
			// 1 is unlocked is written as 1 or 0 into operand 0, then the script advances.
			if (KeyHistory.lastKey(false) == 4) {
				int pass = scoreChecker.isUnlocked(screens.readValue(1)) ? 1 : 0;
				KeyHistory.shiftKeys();
				screens.writeOperand(0, pass);
				screens.advance();
				continue;
			}
			if (KeyHistory.lastKey(false) == 1) {
				KeyHistory.shiftKeys();
				KeyHistory.pushKey((byte) 2);
				screens.pushPage(screens.openPage("pass.scr"));
			}
			screens.runLoop();
			// serviceRepaints blocks until paint has run, so the frame is on screen before the
			// flag is cleared.
			if (screens.quitRequested) {
				repaint();
				serviceRepaints();
				screens.quitRequested = false;
			}
			limitFrameRate();
		}
		GameLet.instance.destroyApp(true);
		GameLet.instance.notifyDestroyed();
	}

	long frameTime = 0;


	public synchronized void limitFrameRate() {
		// game.minFrameTime is in ms. For example, with minFrameTime 50 and a 20 ms frame, the
		// thread sleeps 30 ms; slower frames only yield.
		frameTime = System.currentTimeMillis() - lastFrameTime;
		if (frameTime < game.minFrameTime) { // Is a frame done early?
			try {
				Thread.sleep(game.minFrameTime - frameTime); // Limit animation
															// rate
			} catch (Exception e) {
			}
		} else {
			try {
				Thread.sleep(0);
			} catch (Exception e) {
			}
		}
		lastFrameTime = System.currentTimeMillis();
	}
}
