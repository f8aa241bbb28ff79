/*
 * Plays one MIDI resource at a time through an MMAPI Player and remembers its name and loop count
 * so it can be replayed. play builds and prefetches a player but does not start it, so start must
 * follow. If start fails, restart reloads the same resource, which then waits for start again.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MidiPlayer {
	
	public Player player = null;
	public String currentUrl = null;
	public int loopCount = 0;
	public int volume = 25;
	
	/**
	 * Any current player is stopped and released first. A failed load therefore leaves no player,
	 * while the previous name and loop count are kept.
	 */
	public void play(String resource, int loops) {
		if (player != null) {
			stop();
			release();
		}
		
		// an empty name replays the last resource
		if (resource == "") {
			resource = currentUrl;
			loops = loopCount;
		}
		
		if (resource == null) {
			return;
		}
		
		try {
			InputStream stream = resource.getClass().getResourceAsStream(resource);
			player = Manager.createPlayer(stream, "audio/midi");
			player.setLoopCount(loops);
			player.prefetch();
			this.currentUrl = resource;
			this.loopCount = loops;
			setVolume(volume);
		} catch (Exception e) {
			return;
		}
	}
	
	/**
	 * Clamps to 0..100, so 130 is stored as 100. The level is kept even with no player and is
	 * applied on the next play.
	 */
	public void setVolume(int volume) {
		if (volume > 100) volume = 100;
		if (volume < 0) volume = 0;
		this.volume = volume;
		if (player == null) {
			return;
		}
		
		VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
		if (control != null) {
			control.setLevel(volume);
		}
	}
	
	public void start() {
		if (player == null) {
			return;
		}
		
		try {
			player.start();
		} catch (Exception e) {
			restart();
		}
	}
	
	public void restart() {
		if (currentUrl == null) {
			return;
		}
		
		stop();
		release();
		play(currentUrl, loopCount);
	}
	
	public void stop() {
		if (player == null) {
			return;
		}
		
		if (player.getState() == Player.STARTED) {
			try {
				player.stop();
			} catch (Exception e) {
			}
		}
	}
	
	public void release() {
		if (player == null) {
			return;
		}
		
		player.deallocate();
		player.close();
		player = null;
		System.gc();
	}

}
