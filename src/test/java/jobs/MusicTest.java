/*
 * Plays a one-note MIDI file written with javax.sound.midi and checks the music object's player,
 * volume and url between resumes. It then hides the canvas and shows it again.
 */
package jobs;

import static jobs.Asm.I;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

import org.junit.Test;

/** Play, stop and set the volume of MIDI music; hiding the canvas runs pass.scr. */
public class MusicTest extends PhoneTest {
	@Test
	public void musicPlaysStopsAndGoesOnAfterTheCanvasWasHidden() throws Exception {
		phone.file("music/theme.mid", midi());
		// The second play of the same url is followed by volume 130 and a stop before the next
		// done.
		run(new Asm().op(95, I, "/music/theme.mid", I, 60, I, -1).done()
				.op(95, I, "/music/theme.mid", I, 60, I, -1).op(97, I, 130).op(96).done().done());
		Object music = Phone.get(phone.engine(), "context.music");
		assertEquals(Player.STARTED, ((Player) Phone.get(music, "player")).getState());
		assertEquals(60, Phone.get(music, "volume"));
		Player first = (Player) Phone.get(music, "player");

		// Playing the url again closed the first player. The new one is stopped at PREFETCHED, and
		// 130 is held as 100.
		phone.resume();
		assertEquals(Player.CLOSED, first.getState());
		assertEquals("/music/theme.mid", Phone.get(music, "currentUrl"));
		assertEquals(100, Phone.get(music, "volume"));
		Player player = (Player) Phone.get(music, "player");
		assertEquals(Player.PREFETCHED, player.getState());

		Object canvas = phone.displayAccess().getCurrent();
		phone.displayAccess().setCurrent(new Form("away"));
		// Polls until a started player other than the stopped one appears.
		Phone.waitFor("pass.scr", () -> {
			Player replaced = (Player) Phone.get(music, "player");
			return replaced != null && replaced != player && replaced.getState() == Player.STARTED;
		});
		phone.displayAccess().setCurrent((Displayable) canvas);
		phone.resume();
		assertEquals((byte) 0, Phone.call(phone.type("unnamed.KeyHistory"), "lastKey", false));
	}

	/** One note, a quarter of a second long. */
	private static byte[] midi() throws Exception {
		// At 4 ticks per quarter note and the default 120 beats a minute, the note off at tick 2
		// comes after 0.25 s.
		Sequence sequence = new Sequence(Sequence.PPQ, 4);
		Track track = sequence.createTrack();
		track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, 60, 64), 0));
		track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, 60, 0), 2));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// File type 0 writes a single-track standard MIDI file.
		MidiSystem.write(sequence, 0, out);
		return out.toByteArray();
	}
}
