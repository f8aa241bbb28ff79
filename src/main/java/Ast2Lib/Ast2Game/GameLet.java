package Ast2Lib.Ast2Game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

/**
 * The MIDlet, the program's start. The first startApp builds the GameCanvas, whose thread runs the
 * scripts, and makes it current; a later startApp (after a pause) shows the same canvas again.
 */
public class GameLet extends MIDlet {

	public static GameLet instance;

	private GameCanvas canvas;

	public GameLet() {
		// GameCanvas reads instance while it is built.
		instance = this;
	}

	protected void startApp() {
		if (canvas == null) {
			canvas = new GameCanvas();
		}
		Display.getDisplay(this).setCurrent(canvas);
	}

	protected void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
	}
}
