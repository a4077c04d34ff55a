import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.microemu.DisplayAccess;
import org.microemu.EmulatorContext;
import org.microemu.Injected;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.MIDletResourceLoader;
import org.microemu.app.util.MIDletThread;
import org.microemu.app.util.MIDletTimer;
import org.microemu.app.util.MIDletTimerTask;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.log.Logger;

/**
 * Starts GloftPG073D in-process as org.microemu.app.Headless.main does (memory RMS, default device),
 * once per JVM. MicroEmulator loads the MIDlet through its own instrumenting class loader (it
 * rewrites Class.getResourceAsStream, which the game's packs need, and new Thread), so Game's
 * statics are reached by reflection through that loader.
 */
final class MidletHarness {
	/**
	 * Every wait gives up after 20 seconds.
	 */
	static final long TIMEOUT_MS = 20000;
	/** Everything written to System.err, plus throwables MicroEmulator logs or threads do not catch. */
	private static final ByteArrayOutputStream err = new ByteArrayOutputStream();
	/** Every value Game.nextState took, in order, sampled every 2 ms (a state lasts >= one 83 ms frame). */
	static final List<Integer> states = Collections.synchronizedList(new ArrayList<Integer>());
	/** The URLs the MIDlet asked the platform to open. */
	static final List<String> platformRequests = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Set once by start; every reflective read of Game goes through it.
	 */
	private static ClassLoader loader;
	/**
	 * Shared between a test thread and the painting thread: the request flag and the frame that
	 * answers it.
	 */
	private static volatile boolean grabRequested;
	private static volatile int[] grabbed;

	static {
		// Set in the static initializer, before any AWT class is loaded, because AWT reads it only
		// once.
		System.setProperty("java.awt.headless", "true");
	}

	static synchronized ClassLoader start() throws Exception {
		// Only the first call boots; later calls return the same loader, so the MIDlet and its
		// statics last for the whole JVM.
		if (loader != null)
			return loader;
		PrintStream tee = new PrintStream(new TeeStream(System.err, err), true);
		System.setErr(tee); // the game's own printStackTrace calls are not redirected by MicroEmulator
		Logger.removeAllAppenders(); // keep the build log quiet; throwables still go to the tee
		Logger.addAppender(e -> {
			if (e.getThrowable() != null)
				e.getThrowable().printStackTrace(tee);
		});
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> e.printStackTrace(tee));
		Headless headless = new Headless();
		// Headless keeps its emulator and context in private fields, which are reached by
		// reflection.
		Common emulator = (Common) field(headless, "emulator");
		EmulatorContext context = (EmulatorContext) field(headless, "context");
		context.getDisplayComponent().addDisplayRepaintListener(image -> {
			if (grabRequested) { // runs on the painting thread right after the frame was drawn
				// getData would grab the pixels once and keep returning that first frame
				java.awt.image.BufferedImage shown = (java.awt.image.BufferedImage) ((J2SEMutableImage) image).getImage();
				// The pixels are copied before the request is cleared, and a waiting test only
				// proceeds once grabbed is set.
				grabbed = shown.getRGB(0, 0, shown.getWidth(), shown.getHeight(), null, 0, shown.getWidth());
				grabRequested = false;
			}
		});
		Field contextField = Common.class.getDeclaredField("emulatorContext");
		contextField.setAccessible(true);
		// A proxy over the real context records each platformRequest URL, then forwards every call
		// unchanged.
		contextField.set(emulator, Proxy.newProxyInstance(EmulatorContext.class.getClassLoader(), new Class<?>[] { EmulatorContext.class }, (proxy, method, args) -> {
			if (method.getName().equals("platformRequest"))
				platformRequests.add((String) args[0]);
			return method.invoke(context, args);
		}));
		// The arguments Headless would parse: memory RMS, the JAD for the MIDlet's properties, and
		// the MIDlet's jar.
		emulator.initParams(new ArrayList<Object>(Arrays.asList("--rms", "memory", "--propertiesjad", "GloftPG073D.jad", "GloftPG073D")),
				new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
		Thread sampler = new Thread(MidletHarness::sampleStates, "state sampler");
		sampler.setDaemon(true);
		sampler.start(); // before the MIDlet starts, so that state 0 is seen
		emulator.initMIDlet(true);
		// The MIDlet's own instrumenting loader; Game must be loaded through it to see the live
		// statics.
		loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
		return loader;
	}

	private static void sampleStates() {
		try {
			Field nextState = null;
			// Polls every 2 ms on a daemon thread; starting last at MIN_VALUE lets the first real
			// value be recorded.
			for (int last = Integer.MIN_VALUE;; Thread.sleep(2)) {
				// The field is looked up once the MIDlet exists; until then nothing is recorded.
				if (nextState == null && MIDletBridge.getCurrentMIDlet() != null) {
					nextState = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass("Game").getDeclaredField("nextState");
					nextState.setAccessible(true);
				}
				int s = nextState == null ? last : nextState.getInt(null);
				if (s != last)
					states.add(last = s);
			}
		} catch (Exception e) {
			e.printStackTrace(); // sampling stops; waits on states time out, showing this trace
		}
	}

	/** A second, unstarted copy of the game classes (own statics, same instrumentation and resources). */
	static ClassLoader freshLoader() throws Exception {
		MIDletClassLoader fresh = new MIDletClassLoader(MidletHarness.class.getClassLoader());
		fresh.addClassURL("GloftPG073D");
		// The emulator's runtime classes are excluded from preprocessing, so only the game's
		// classes are rewritten.
		for (Class<?> c : new Class<?>[] { Injected.class, MIDletThread.class, MIDletTimer.class, MIDletTimerTask.class })
			fresh.disableClassPreporcessing(c);
		// Set only if unset, so an existing resource loader is left as it is.
		if (MIDletResourceLoader.classLoader == null)
			MIDletResourceLoader.classLoader = fresh;
		return fresh;
	}

	/**
	 * Stack traces written so far that pass through a game class (a class of the default package),
	 * except the sound failures of a machine without an audio device.
	 */
	static List<String> gameTraces() {
		List<String> traces = new ArrayList<String>();
		String text;
		synchronized (err) {
			text = err.toString();
		}
		// Splits at each newline that is not followed by indentation or "Caused by", so a trace
		// stays one piece with its frames and causes.
		for (String trace : text.split("\\n(?![\\t ]|Caused by)"))
			if (trace.matches("(?s).*\\n\\s+at [\\w$]+\\.[\\w$<>]+\\(.*") && !trace.matches("(?s).*(javax\\.sound|Can not open line).*"))
				traces.add(trace);
		return traces;
	}

	private static final class TeeStream extends OutputStream {
		private final OutputStream a, b;

		TeeStream(OutputStream a, OutputStream b) {
			this.a = a;
			this.b = b;
		}

		@Override
		public void write(int c) throws IOException {
			a.write(c);
			// The lock on b is the one gameTraces takes, so a read never sees half of a write.
			synchronized (b) {
				b.write(c);
			}
		}

		@Override
		public void write(byte[] buf, int off, int len) throws IOException {
			a.write(buf, off, len);
			synchronized (b) {
				b.write(buf, off, len);
			}
		}
	}

	/** The named field of target, a Class for statics; the field may be declared by a superclass. */
	private static Field declared(Object target, String name) throws NoSuchFieldException {
		// Walks up the superclasses; when even the last one lacks the field, its
		// NoSuchFieldException is thrown.
		for (Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();; c = c.getSuperclass())
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				if (c.getSuperclass() == null)
					throw e;
			}
	}

	static Object field(Object target, String name) throws Exception {
		return declared(target, name).get(target instanceof Class ? null : target);
	}

	/** A new c, made by its constructor that takes as many arguments. */
	static Object create(Class<?> c, Object... args) throws Exception {
		// Only the arity is matched, and the first constructor with that count is used.
		for (Constructor<?> k : c.getDeclaredConstructors())
			if (k.getParameterCount() == args.length) {
				k.setAccessible(true);
				return k.newInstance(args);
			}
		throw new NoSuchMethodException(c.getName() + " with " + args.length + " arguments");
	}

	static Object get(String cls, String name) throws Exception {
		return field(start().loadClass(cls), name);
	}

	static int intField(String cls, String name) {
		try {
			return (Integer) get(cls, name);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Calls the named method (first one with that name and arity) on target, a Class for statics.
	 * Method handles, not Method.invoke: after a few calls Method.invoke defines an accessor class
	 * under the MIDlet's class loader, which cannot see jdk.internal.reflect.
	 */
	static Object call(Object target, String name, Object... args) throws Throwable {
		boolean statics = target instanceof Class;
		Class<?> c = statics ? (Class<?>) target : target.getClass();
		for (Method m : c.getDeclaredMethods())
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				MethodHandle h = MethodHandles.lookup().unreflect(m);
				return statics ? h.invokeWithArguments(args) : h.bindTo(target).invokeWithArguments(args);
			}
		throw new NoSuchMethodException(name);
	}

	interface Check {
		boolean holds() throws Exception;
	}

	static void waitFor(String what, Check condition) throws Exception {
		long end = System.currentTimeMillis() + TIMEOUT_MS;
		// Polls every 10 ms; on a timeout the message carries the state history and the game
		// traces.
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what + "; states seen " + states + ", traces " + gameTraces());
			Thread.sleep(10);
		}
	}

	static void waitState(int state) throws Exception {
		waitFor("state " + state, () -> intField("Game", "nextState") == state);
	}

	/** Presses and releases a key through the emulator's display, which calls the Canvas key handlers. */
	static void press(int keyCode) throws InterruptedException {
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		display.keyPressed(keyCode);
		Thread.sleep(250); // three frames: the game reads keys once per frame
		display.keyReleased(keyCode); // on the same display, in case the key ended the MIDlet
		Thread.sleep(250);
	}

	/**
	 * Where the screen shows character c in the Game font fontName: the top left corners of the
	 * glyph boxes that change when that character's glyph is hidden (the placeholder glyphs all look
	 * alike), in reading order. The screen must hold still.
	 */
	static List<int[]> glyphs(String fontName, char c) throws Exception {
		Object font = get("Game", fontName);
		byte[] entries = (byte[]) field(font, "frameInfo"), widths = (byte[]) field(font, "glyphWidth"), heights = (byte[]) field(font, "glyphHeight");
		// Entries take four bytes each, so (frame start + character index) × 4 is the offset; for
		// example, 10 and 3 give 52. The entry's first byte is the glyph number.
		int entry = (((short[]) field(font, "frameStart"))[0] + (((byte[]) get("SpriteFont", "charIndex"))[c] & 0xff)) << 2;
		int[] shown = grabFrame();
		byte glyph = entries[entry];
		set(font, "glyphWidth", new byte[] { widths[glyph], widths[glyph] });
		set(font, "glyphHeight", new byte[] { heights[glyph], 0 }); // glyph 1 has no height: nothing is drawn
		// The character now points at glyph 1, which draws nothing, while the widths keep its
		// spacing.
		entries[entry] = 1;
		grabFrame(); // may have been drawing while the glyph changed
		int[] hidden = grabFrame();
		// Restored at once, so the font is altered only during the two grabs.
		entries[entry] = glyph;
		set(font, "glyphWidth", widths);
		set(font, "glyphHeight", heights);
		int width = intField("Game", "screenWidth");
		List<int[]> boxes = new ArrayList<int[]>();
		// Rows are scanned from the top, so a glyph's first changed pixel sets its box corner and
		// the rest of that box is skipped.
		next: for (int i = 0; i < shown.length; i++)
			if (shown[i] != hidden[i]) {
				int x = i % width, y = i / width;
				for (int[] box : boxes)
					if (x >= box[0] && x < box[0] + widths[glyph] && y >= box[1] && y < box[1] + heights[glyph])
						continue next;
				boxes.add(new int[] { x, y });
			}
		return boxes;
	}

	static void set(Object target, String name, Object value) throws Exception {
		declared(target, name).set(target instanceof Class ? null : target, value);
	}

	/** The next frame painted to the device display, as ARGB pixels. */
	static int[] grabFrame() throws Exception {
		// Cleared before the request, so an older frame cannot satisfy the wait.
		grabbed = null;
		grabRequested = true;
		waitFor("a painted frame", () -> grabbed != null);
		return grabbed;
	}
}
