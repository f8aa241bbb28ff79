package jobs;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Runs the MIDlet in MicroEmulator with no window, on resources the test writes into a folder that
 * the MIDlet's class loader searches before target/classes. The engine's classes live in that
 * class loader, so the test reads them by reflection.
 */
public final class Phone {

	public final File data;
	public final List<String> requests = new ArrayList<String>();
	public final NoUiDisplayComponent display = new NoUiDisplayComponent();
	private final Common emulator;
	private boolean started;

	public Phone(File data) {
		this.data = data;
		EmulatorContext context = new EmulatorContext() {
			private final InputMethod inputMethod = new J2SEInputMethod();
			private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
			private final FontManager fontManager = new J2SEFontManager();

			public DisplayComponent getDisplayComponent() {
				return display;
			}

			public InputMethod getDeviceInputMethod() {
				return inputMethod;
			}

			public DeviceDisplay getDeviceDisplay() {
				return deviceDisplay;
			}

			public FontManager getDeviceFontManager() {
				return fontManager;
			}

			public InputStream getResourceAsStream(String name) {
				return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
			}

			public boolean platformRequest(String url) {
				requests.add(url);
				return false;
			}
		};
		emulator = new Common(context);
		List<String> params = new ArrayList<String>(Arrays.asList("--rms", "memory", "--quiet", "--appclasspath",
				data.getPath(), "Ast2Lib.Ast2Game.GameLet"));
		emulator.initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false),
				J2SEDevice.class);
	}

	/** Starts the MIDlet; again after it ended, with the same record stores. */
	public Phone start() {
		emulator.initMIDlet(true);
		waitFor("the canvas", () -> engine() != null && displayAccess().getCurrent() == get(engine(), "screen"));
		started = true;
		return this;
	}

	/** Ends the game loop the way opcode 13 does, and waits for the emulator's launcher. */
	public void stop() {
		if (started) {
			call(type("unnamed.KeyHistory"), "pushKey", (byte) 3);
			started = false;
			waitFor("the launcher", () -> MIDletBridge.getCurrentMIDlet() instanceof Launcher);
		}
	}

	public Phone file(String path, byte[] bytes) throws Exception {
		File file = new File(data, path);
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(bytes);
		out.close();
		return this;
	}

	/**
	 * /images/<id> and its frame table: a strip of square frames of the given size, one a color. The
	 * image count /images/images is the test's to write.
	 */
	public Phone image(int id, int size, int... colors) throws Exception {
		BufferedImage image = new BufferedImage(size * colors.length, size, BufferedImage.TYPE_INT_RGB);
		Bin table = new Bin().s(colors.length);
		for (int frame = 0; frame < colors.length; frame++) {
			for (int x = 0; x < size * size; x++) {
				image.setRGB(frame * size + x % size, x / size, colors[frame]);
			}
			table.s(frame * size, 0, size, size, 0, 0);
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return file("images/" + id, png.toByteArray()).file("images/" + id + "d", table.bytes());
	}

	public Phone script(String name, Asm script) throws Exception {
		return file("script/" + name, script.bytes());
	}

	/** /GM.gmp: 0, map count, action count, role slots, 0, item slots, active role key. */
	public Phone stats(int maps, int actions, int roles, int items, int activeRole) throws Exception {
		return file("GM.gmp", new Bin().i(0, maps, actions, roles, 0, items, activeRole).bytes());
	}

	public Class<?> type(String name) {
		try {
			return Class.forName(name, true, MIDletBridge.getCurrentMIDlet().getClass().getClassLoader());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	public Object engine() {
		return get(type("unnamed.ScriptEngine"), "instance");
	}

	/** Follows a dotted path of fields from an object, or from a class's statics. */
	public static Object get(Object target, String path) {
		for (String name : path.split("\\.")) {
			target = field(target, name);
		}
		return target;
	}

	public static void set(Object target, String name, Object value) {
		try {
			declared(target, name).set(target instanceof Class ? null : target, value);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	public static Object call(Object target, String name, Object... args) {
		Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
		for (Method method : type.getMethods()) {
			if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
				try {
					return method.invoke(target instanceof Class ? null : target, args);
				} catch (Exception e) {
					throw new AssertionError(e);
				}
			}
		}
		throw new AssertionError("no method " + name);
	}

	public int register(int index) {
		return ((int[]) get(engine(), "registers"))[index];
	}

	/** Waits for register 31 to be 1, which Asm.done writes. */
	public Phone waitDone() {
		waitFor("register 31", () -> register(31) == 1);
		return this;
	}

	/** Lets the script go on from Asm.done, and waits for its next one. */
	public Phone resume() {
		((int[]) get(engine(), "registers"))[31] = 0;
		return waitDone();
	}

	public static void waitFor(String what, Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 10000;
		try {
			while (!condition.call()) {
				if (System.currentTimeMillis() > end) {
					throw new AssertionError("timed out waiting for " + what);
				}
				Thread.sleep(10);
			}
		} catch (AssertionError e) {
			throw e;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	public DisplayAccess displayAccess() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** A pixel of the engine's back buffer, as 0xRRGGBB. */
	public int pixel(int x, int y) {
		int[] rgb = new int[1];
		((Image) get(engine(), "context.images.buffer")).getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	private static Object field(Object target, String name) {
		try {
			return declared(target, name).get(target instanceof Class ? null : target);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	private static Field declared(Object target, String name) {
		for (Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass(); type != null; type = type
				.getSuperclass()) {
			try {
				Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				return field;
			} catch (NoSuchFieldException e) {
			}
		}
		throw new AssertionError("no field " + name);
	}
}
