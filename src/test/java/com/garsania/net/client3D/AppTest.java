/*
 * Starts the whole program once through App.main, records every log message as "category message"
 * in a shared list, and drives the windows from the test thread by running clicks, typed commands
 * and dialog buttons on the Swing event thread. Private fields of App and its viewer are read by
 * reflection to check the Renderer and the Client. Before each test the event queue is drained and
 * then the log is emptied, so prefix counts see only that test's messages. All tests share one
 * App, so whatever one leaves behind (test mode, a connection, a style) is what the next starts
 * with; the style tests set basic again at their end.
 */
package com.garsania.net.client3D;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.media.opengl.GLAutoDrawable;
import javax.media.opengl.GLCanvas;
import javax.media.opengl.GLEventListener;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.garsania.net.client3D.Creature.ModelType;

/** The program as a user has it: App started as main starts it, driven through its windows. */
public class AppTest {

	/**
	 * The App frame, found among the open Frames once main has returned; it stays null if none is
	 * an App, and then every helper fails.
	 */
	private static App app;
	/**
	 * The listener adds to this list on the event thread while tests read it on the test thread,
	 * so each access synchronizes on the list itself.
	 */
	private static final List<String> log = new ArrayList<String>();

	@BeforeClass
	public static void start() throws Exception {
		// Added before App.main, so messages logged while the windows are built are recorded too.
		Log.getInstance().addLoggerListener(new ILogListener() {
			public void onMessage(String category, String message) {
				synchronized (log) {
					log.add(category + " " + message);
				}
			}
		});
		App.main(new String[0]);
		for (Frame f : Frame.getFrames()) {
			if (f instanceof App) app = (App) f;
		}
	}

	@Before
	public void clearLog() throws Exception {
		// Drained before clearing, so messages queued by the previous test with invokeLater are
		// delivered now and not counted in this one.
		idle();
		synchronized (log) {
			log.clear();
		}
	}

	// --- helpers ---

	/** Lets the event thread handle what is queued, log messages from other threads included. */
	private static void idle() throws Exception {
		// Each round waits for everything queued before it, and a task that runs can queue
		// another, such as a log message from a worker thread; three rounds let three such steps
		// in a chain finish.
		for (int i = 0; i < 3; i++) {
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
				}
			});
		}
	}

	/**
	 * Matches by prefix, so "dbg autorefresh " counts autorefresh messages whatever follows the
	 * space.
	 */
	private static int count(String prefix) {
		int n = 0;
		synchronized (log) {
			for (String line : log) {
				if (line.startsWith(prefix)) n++;
			}
		}
		return n;
	}

	private static boolean logged(String prefix) {
		return count(prefix) > 0;
	}

	private static JMenu menu(String name) {
		for (int i = 0; i < app.getJMenuBar().getMenuCount(); i++) {
			if (app.getJMenuBar().getMenu(i).getText().equals(name)) return app.getJMenuBar().getMenu(i);
		}
		throw new AssertionError("no menu " + name);
	}

	private static List<String> items(String menuName) {
		List<String> labels = new ArrayList<String>();
		for (Component c : menu(menuName).getMenuComponents()) {
			labels.add(((JMenuItem) c).getText());
		}
		return labels;
	}

	private static void click(final AbstractButton button) throws Exception {
		// The click runs on the event thread, and idle then lets the tasks and log messages it
		// queued run before the test reads any state.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				button.doClick();
			}
		});
		idle();
	}

	private static void click(String menuName, String label) throws Exception {
		for (Component c : menu(menuName).getMenuComponents()) {
			if (((JMenuItem) c).getText().equals(label)) {
				click((JMenuItem) c);
				return;
			}
		}
		throw new AssertionError("no item " + menuName + " > " + label);
	}

	private static void type(final String line) throws Exception {
		// The command line is taken to be the first JTextField in the App's component tree.
		final JTextField input = find(app, JTextField.class);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				input.setText(line);
				// Fires the field's action listeners as Enter would, so the typed line runs as a
				// command.
				input.postActionEvent();
			}
		});
		idle();
	}

	private static <T> T find(Container root, Class<T> type) {
		return find(root, type, null);
	}

	/** The first component of that type under root, and with that text if it is a button. */
	private static <T> T find(Container root, Class<T> type, String text) {
		for (Component c : root.getComponents()) {
			// The search is depth first, so the first match in component order wins; a text is
			// only compared for button types, since c is cast to AbstractButton.
			if (type.isInstance(c) && (text == null || ((AbstractButton) c).getText().equals(text))) {
				return type.cast(c);
			}
			if (c instanceof Container) {
				T found = find((Container) c, type, text);
				if (found != null) return found;
			}
		}
		return null;
	}

	private static Object field(Object o, String name) throws Exception {
		// getDeclaredField finds only fields declared by the object's own runtime class, not those
		// it inherits.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	private static Renderer renderer() throws Exception {
		// The Renderer is reached in two steps: App's viewer field, then the viewer's renderer
		// field.
		return (Renderer) field(field(app, "viewer"), "renderer");
	}

	private static Client client() throws Exception {
		return (Client) field(app, "client");
	}

	private static boolean waitFor(long millis, java.util.concurrent.Callable<Boolean> condition)
		throws Exception {
		long end = System.currentTimeMillis() + millis;
		// Polls every 50 ms until the deadline, then checks once more, so a condition that turns
		// true at the very end still passes.
		while (System.currentTimeMillis() < end) {
			if (condition.call()) return true;
			Thread.sleep(50);
		}
		return condition.call();
	}

	/** The style gets loaded, and frames go on after the creatures are drawn in it. */
	private static void drawnAndFramesGoOn(final cgfxEffect style) throws Exception {
		// Counted on the GL thread and read on the test thread, hence an AtomicInteger.
		final AtomicInteger frames = new AtomicInteger();
		GLCanvas canvas = find((Container) field(app, "viewer"), GLCanvas.class);
		canvas.addGLEventListener(new GLEventListener() {
			public void display(GLAutoDrawable d) {
				frames.incrementAndGet();
			}
			public void init(GLAutoDrawable d) {
			}
			public void reshape(GLAutoDrawable d, int x, int y, int w, int h) {
			}
			public void displayChanged(GLAutoDrawable d, boolean m, boolean c) {
			}
		});
		// Waits up to ten seconds for the style to finish loading on the GL thread.
		assertTrue(waitFor(10000, () -> style.isInitialized()));
		// Frames go on after the creatures are drawn in the new style (this listener runs last).
		final int seen = frames.get();
		// Asks for three or more frames past the count seen once the style was ready, showing that
		// drawing went on after the first frame in it.
		assertTrue(waitFor(5000, () -> frames.get() > seen + 2));
		idle();
	}

	// --- jobs ---

	@Test
	public void startOpensBothWindowsWithTheStylesAndTheViewMenu() throws Exception {
		List<String> titles = new ArrayList<String>();
		for (Frame f : Frame.getFrames()) {
			if (f.isShowing()) titles.add(f.getTitle());
		}
		assertTrue(titles.contains("Garsania 3D Client"));
		assertTrue(titles.contains("Garsania 3D View"));
		// The view's GL canvas starts drawing: Renderer.init makes the sky box.
		assertTrue(waitFor(10000, () -> renderer().getSkyBox() != null));
		List<String> menus = new ArrayList<String>();
		for (int i = 0; i < app.getJMenuBar().getMenuCount(); i++) {
			menus.add(app.getJMenuBar().getMenu(i).getText());
		}
		assertEquals(Arrays.asList("Server", "Simulation", "Style", "View", "Options"), menus);

		List<String> styles = new ArrayList<String>();
		// Each .cgfx file in res/shaders should appear in the Style menu as its name without the
		// five-character extension; both lists are sorted because their order is not compared.
		for (String file : new File("res/shaders").list()) {
			if (file.endsWith(".cgfx")) styles.add(file.substring(0, file.length() - 5));
		}
		List<String> menuStyles = items("Style");
		styles.sort(null);
		menuStyles.sort(null);
		assertEquals(styles, menuStyles);
		assertTrue(items("View").contains("World"));
	}

	@Test
	public void theLogPaneColoursCommandsAndLoggingSwitchesOffAndOn() throws Exception {
		JTextPane pane = find(app, JTextPane.class);
		type("quit first");
		StyledDocument doc = pane.getStyledDocument();
		String text = doc.getText(0, doc.getLength());
		int at = text.lastIndexOf("quit first");
		assertTrue(at >= 0);
		// A typed command appears in the log pane in green, 0/150/0, checked at its first
		// character.
		assertEquals(new Color(0, 150, 0), StyleConstants.getForeground(doc.getCharacterElement(at).getAttributes()));

		// Item 1 of Options switches logging; the first click turns it off, so "quit second" never
		// reaches the pane, and the second turns it back on.
		JMenuItem logging = (JMenuItem) menu("Options").getMenuComponent(1);
		click(logging);
		type("quit second");
		click(logging);
		type("quit third");
		text = doc.getText(0, doc.getLength());
		assertFalse(text.contains("quit second"));
		assertTrue(text.contains("quit third"));
	}

	@Test
	public void aTypedCommandRunsAndTheLineIsCleared() throws Exception {
		// The short command "c mock" enters test mode, after which View lists World and one entry
		// for each of the three example creatures.
		type("c mock");
		assertEquals(Arrays.asList("World", "Creature Stick (0, 0)", "Creature Snake (0, 1)", "Creature Tripod (0, 2)"),
			items("View"));
		assertEquals("", find(app, JTextField.class).getText());
	}

	@Test
	public void testModeShowsTheExampleWorldAndCreatures() throws Exception {
		click("Server", "Test mode");
		assertEquals(4, items("View").size());
		assertEquals(3, renderer().getCreatures().length);
		// The example world's boundaries are 1, and loading it logs no error.
		assertEquals(1, renderer().getWorld().getBoundaries());
		assertFalse(logged("err"));
	}

	@Test
	public void viewCreatureShowsACloseUpAndWorldGoesBack() throws Exception {
		click("Server", "Test mode");
		click("View", "Creature Snake (0, 1)");
		Creature[] shown = renderer().getCreatures();
		assertEquals(1, shown.length);
		assertEquals("Snake (0, 1)", shown[0].toString());
		// The close-up draws the body as built (Parts), while World goes back to the MechParts
		// model.
		assertEquals(ModelType.Parts, renderer().getModelType());

		click("View", "World");
		assertEquals(3, renderer().getCreatures().length);
		assertEquals(ModelType.MechParts, renderer().getModelType());
	}

	@Test
	public void aStyleFromTheMenuDrawsTheCreaturesAndAnUnknownOneIsReported() throws Exception {
		click("Server", "Test mode");
		click("Style", "chrome");
		final Renderer renderer = renderer();
		@SuppressWarnings("unchecked")
		cgfxEffect chrome = ((HashMap<String, cgfxEffect>) field(field(app, "viewer"), "styles")).get("chrome");
		assertSame(chrome, renderer.getStyle());
		drawnAndFramesGoOn(chrome);
		assertFalse(logged("err"));
		assertTrue(logged("dbg assigning skybox"));

		type("s nosuch");
		// An unknown style name gives a warning, and the renderer keeps the style it had.
		assertTrue(logged("wrn Style: nosuch not found"));
		assertTrue(logged("dbg basic"));
		assertSame(chrome, renderer.getStyle());
		// Set back to basic so the tests that follow start with it.
		click("Style", "basic");
	}

	@Test
	public void aStyleWithOneMatrixAndATechniqueWithoutRoleStillDraws() throws Exception {
		click("Server", "Test mode");
		// src/test/resources/partial.cgfx, named from res/shaders as the program names its styles.
		cgfxEffect partial = new cgfxEffect("../../target/test-classes/partial");
		renderer().setStyle(partial);
		drawnAndFramesGoOn(partial);
		assertFalse(logged("err"));
		click("Style", "basic");
	}

	@Test
	public void theStandInServerThroughTheMenus() throws Exception {
		final StandIn server = new StandIn();
		try {
			// Server > Connect: the dialog's host:port becomes "connect host port".
			final CountDownLatch done = new CountDownLatch(1);
			final JMenuItem connect = (JMenuItem) menu("Server").getMenuComponent(1);
			// invokeLater rather than invokeAndWait, because the click opens a modal dialog and
			// doClick returns only once it is closed; the latch marks that return.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					connect.doClick();
					done.countDown();
				}
			});
			final JDialog[] dialog = new JDialog[1];
			assertTrue(waitFor(5000, () -> {
				for (Window w : Window.getWindows()) {
					if (w instanceof JDialog && w.isShowing()) dialog[0] = (JDialog) w;
				}
				return dialog[0] != null;
			}));
			final JTextField address = find(dialog[0], JTextField.class);
			assertEquals("127.0.0.1:9009", address.getText());
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					address.setText("127.0.0.1:" + server.port);
					find(dialog[0], JButton.class, "OK").doClick();
				}
			});
			assertTrue(done.await(10, TimeUnit.SECONDS));
			idle();
			assertTrue(client().isConnected());

			click("Simulation", "Init");
			click("Simulation", "Refresh creatures");
			assertEquals(4, items("View").size());
			// Cloned so the values compared later are the ones read now.
			float[] before = renderer().getCreatures()[0].getParts(ModelType.MechParts)[0].clone();

			click("Simulation", "Start");
			// Gives the running simulation time to move the parts before they are read again.
			Thread.sleep(400);
			click("Simulation", "Refresh creatures");
			// With a delta of 0, any change in the first part's x passes.
			assertNotEquals(before[0], renderer().getCreatures()[0].getParts(ModelType.MechParts)[0][0], 0);

			// Options > Autorefresh keeps reading the creatures while it is ticked.
			JMenuItem autorefresh = (JMenuItem) menu("Options").getMenuComponent(0);
			Creature[] last = renderer().getCreatures();
			click(autorefresh);
			final Creature[] since = last;
			// A new creature array, compared by reference, shows that an automatic refresh has
			// run.
			assertTrue(waitFor(3000, () -> renderer().getCreatures() != since));
			click(autorefresh);

			// Refresh creatures while the next refresh is queued starts no second loop: once the
			// box is cleared, the one queued refresh is all that runs.
			final JMenuItem refresh = (JMenuItem) menu("Simulation").getMenuComponent(3);
			// Waits until every autorefresh message has a matching refresh, so no refresh from the
			// earlier loop is still running.
			assertTrue(waitFor(3000, () -> count("dbg refreshCreaturesAction") == count("dbg autorefresh ")));
			// All three clicks and the clearing run in one event-thread task, so nothing queued
			// can run between them and the log holds only what happens after them.
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					autorefresh.doClick();
					refresh.doClick();
					autorefresh.doClick();
					synchronized (log) {
						log.clear();
					}
				}
			});
			idle();
			assertTrue(waitFor(3000, () -> count("dbg refreshCreaturesAction") == count("dbg autorefresh false")));
			// One refresh in total shows that the click made while the next refresh was queued
			// added no second loop.
			assertEquals(1, count("dbg refreshCreaturesAction"));
			click("Simulation", "Stop");

			// A line starting with "> " is sent to the server as a raw request; here it sets the
			// water level, which the next world refresh then reads back as 3.
			type("> set /simulator/world wrldwat 3");
			click("Simulation", "Refresh world");
			assertEquals(3, renderer().getWorld().getWaterLevel(), 0);
			assertTrue(logged(">>> get /simulator/world"));
			assertTrue(logged("<<< wrldwat:3"));
			assertFalse(logged("err"));

			// An error reply is logged in err, and the program goes on.
			type("> no such request");
			assertTrue(logged("err Server: error"));
			click("Simulation", "Refresh world");
			assertNotNull(renderer().getWorld());

			click("Server", "Disconnect");
			assertFalse(client().isConnected());
			// Disconnect also clears the renderer's world and creatures.
			assertNull(renderer().getCreatures());
			assertNull(renderer().getWorld());

			// Without a view (its window could not be made), Disconnect still closes the connection.
			type("c 127.0.0.1 " + server.port);
			assertTrue(client().isConnected());
			Field viewer = App.class.getDeclaredField("viewer");
			viewer.setAccessible(true);
			Object shown = viewer.get(app);
			// The viewer is removed to check that Disconnect works without it, and put back in
			// finally so later tests keep the view.
			viewer.set(app, null);
			try {
				click("Server", "Disconnect");
				assertFalse(client().isConnected());
			} finally {
				viewer.set(app, shown);
			}
		} finally {
			server.stop();
		}
	}

	@Test
	public void aRefusedConnectionIsLoggedAndNothingIsFetched() throws Exception {
		// A port that was bound and then closed, so nothing listens on it when the connect is
		// tried.
		ServerSocket closed = new ServerSocket(0);
		int port = closed.getLocalPort();
		closed.close();
		type("connect 127.0.0.1 " + port);
		assertTrue(logged("err Couldn't connect to 127.0.0.1:" + port));
		assertFalse(client().isConnected());
		// After a failed connect no world refresh is started.
		assertFalse(logged("dbg refreshWorldAction"));
	}
}
