/*
 * Keeps ActionPlayer instances keyed by animation id, with the action id bounded by capacity, and
 * drives their playback. getOrCreate and load fill the table, and draw renders one player per call
 * while counting down its loops. save writes each player's action id, initial animation, animation
 * index and loop flag in the same order that load reads them back. clear releases every player and
 * leaves the table null.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public class AnimationTable {
	
	public Hashtable table;
	public int capacity;
	public boolean hit = false;
	
	public AnimationTable(int capacity) {
		this.capacity = capacity;
		this.table = new Hashtable();
	}
	
	/**
	 * Returns null for an action id outside 0..capacity-1. A stored player without frame data
	 * stays in the table, and a fresh player that is not stored is returned instead.
	 */
	public ActionPlayer getOrCreate(int animId, int actionId) {
		if (actionId < 0 || actionId >= this.capacity) {
			return null;
		}
		
		Integer key = new Integer(animId);
		if (table.containsKey(key)) {
			ActionPlayer existing = (ActionPlayer) table.get(key);
			if (existing != null && existing.frameData != null) {
				return existing;
			}
			return new ActionPlayer(actionId, animId);
		} else {
			ActionPlayer created = new ActionPlayer(actionId, animId);
			table.put(key, created);
			return created;
		}
	}
	
	public void update(int animId, int startFrame, int endFrame) {
		Integer key = new Integer(animId);
		if (table.containsKey(key)) {
			((ActionPlayer) table.get(key)).offsetFrames(startFrame, endFrame);
		}
	}
	
	public void remove(int animId) {
		Integer key = new Integer(animId);
		if (table.containsKey(key)) {
			((ActionPlayer) table.get(key)).release();
			table.remove(key);
		}
	}
	
	/**
	 * remainingLoops selects the mode. At -1 each call draws and advances. At 0 the frame is drawn
	 * frozen. A positive count draws, then counts down each time update reports a finished cycle,
	 * and at the last count the player is marked finished and parked on its final frame. A
	 * frameIndex of -1 resets the player instead of drawing. Returns the updated count, so 2
	 * becomes 1 after one cycle.
	 */
	public int draw(Graphics g, int animId, int x, int y, int frameIndex, int remainingLoops) {
		hit = false;
		Integer key = new Integer(animId);
		ActionPlayer player = (ActionPlayer) table.get(key);
		if (player == null) {
			return 0;
		}
		
		if (frameIndex == -1) {
			player.finished = false;
			player.frameIndex = 0;
			return remainingLoops;
		}
		
		// A new positive count restarts a player that an earlier countdown left finished.
		if (remainingLoops != 0 && player.finished) {
			player.finished = false;
			player.frameIndex = 0;
		}
		
		if (player != null) {
			player.setAnimation(frameIndex, true);
			// hit reflects the frame before this call draws or advances.
			hit = player.isCurrentFrameActive();
			switch (remainingLoops) {
				case -1:
					player.draw(g, x, y);
					break;
				case 0:
					player.drawNoAdvance(g, x, y);
					break;
				default:
					player.drawNoAdvance(g, x, y);
					if (player.update() && --remainingLoops == 0) {
						player.finished = true;
						player.seekToEnd();
					}
				break;
			}
		}
		return remainingLoops;
	}
	
	public ActionPlayer find(int animId) {
		Integer key = new Integer(animId);
		if (table.containsKey(key)) {
			return (ActionPlayer) table.get(key);
		}
		return null;
	}
	
	public void clear() {
		Enumeration players = table.elements();
		while (players.hasMoreElements()) {
			((ActionPlayer) players.nextElement()).release();
		}
		table.clear();
		table = null;
	}
	
	public void save(DataOutputStream out) throws IOException {
		out.writeInt(table.size());
		Enumeration players = table.elements();
		while (players.hasMoreElements()) {
			ActionPlayer player = (ActionPlayer) players.nextElement();
			out.writeInt(player.actionId);
			out.writeInt(player.initialAnim);
			out.writeInt(player.animIndex);
			out.writeBoolean(player.loop);
		}
	}
	
	public void load(DataInputStream in) throws IOException {
		int count = in.readInt();
		ActionPlayer player = null;
		int actionId = 0;
		int animId = 0;
		int animIndex = 0;
		boolean loop = false;
		int i = 0;
		while (i < count) {
			actionId = in.readInt();
			animId = in.readInt();
			animIndex = in.readInt();
			loop = in.readBoolean();
			player = getOrCreate(animId, actionId);
			player.setAnimation(animIndex, loop);
			++i;
		}
	}

}
