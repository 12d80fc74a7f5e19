/*
 * Drives the program end to end through its main method, finding Swing components by type or
 * button text and touching them only on the event thread. Each test starts a window with start,
 * fills fields with typeInto and presses buttons with click, then answers the modal file chooser
 * with approve or the message dialog with answer. Every wait goes through waitFor, which polls on
 * the event thread every 50 ms for up to 60 seconds. closeWindows disposes every window after each
 * test, so that showing finds only the current test's frame and dialogs.
 */
package tim.mkgmapgui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

/**
 * Drives the program's window as a user does, with Debian's mkgmap jar.
 * Runs in target/test-work, where mkgmap writes its output.
 */
public class GuiJobsTest {
	/**
	 * The mkgmap.jar system property overrides this default path, and every test needs a working
	 * jar there.
	 */
	static final String JAR = System.getProperty("mkgmap.jar", "/usr/share/mkgmap/mkgmap.jar");
	/**
	 * An empty path resolves to the current working folder, where the tests expect mkgmap to leave
	 * its output under the map number's name.
	 */
	static final File WORK = new File("").getAbsoluteFile();

	/**
	 * Each test gets 180 seconds in all, though each single waitFor gives up after 60.
	 */
	@Rule public Timeout timeout = Timeout.seconds(180);
	/** On the working folder's file system, so that the program's rename can succeed. */
	@Rule public TemporaryFolder tmp = new TemporaryFolder(WORK);

	/**
	 * Written afresh before each test by makeOsm.
	 */
	private File _osm;

	@Before
	public void makeOsm() throws Exception {
		_osm = tmp.newFile("streets.osm");
		// Three nodes joined by one named residential way inside small bounds give mkgmap a street
		// to turn into a map.
		Files.write(_osm.toPath(), ("<?xml version='1.0' encoding='UTF-8'?>\n"
			+ "<osm version='0.6' generator='test'>\n"
			+ " <bounds minlat='51.0' minlon='0.0' maxlat='51.01' maxlon='0.01'/>\n"
			+ " <node id='1' lat='51.001' lon='0.001' version='1'/>\n"
			+ " <node id='2' lat='51.005' lon='0.005' version='1'/>\n"
			+ " <node id='3' lat='51.009' lon='0.009' version='1'/>\n"
			+ " <way id='10' version='1'><nd ref='1'/><nd ref='2'/><nd ref='3'/>\n"
			+ "  <tag k='highway' v='residential'/><tag k='name' v='Test Street'/></way>\n"
			+ "</osm>\n").getBytes(StandardCharsets.UTF_8));
	}

	@After
	public void closeWindows() {
		// Disposing every window, including any left by a failed test, keeps showing from finding
		// a stale frame or dialog later.
		for (Window w : Window.getWindows()) {
			w.dispose();
		}
	}

	@Test
	public void startOpensWindowFromJarOrFolderAndOtherwiseExplains() throws Exception {
		// Both a jar path and the folder that holds it must open the window.
		start(JAR).dispose();
		start(new File(JAR).getParent()).dispose();

		// A missing jar must print only this line and open no window.
		assertEquals("Could not find mkgmap jar file", mainErr(new File(tmp.getRoot(), "none.jar").getPath()).trim());
		assertNull(showing(JFrame.class));
		// Two arguments must print the usage text instead of starting.
		assertTrue(mainErr(JAR, JAR).contains("Usage: java -jar mkgmapgui.jar [mkgmap.jar]"));
		assertNull(showing(JFrame.class));
	}

	@Test
	public void convertWritesImgUnderChosenNameAndCloses() throws Exception {
		JFrame frame = start(JAR);
		convert(frame, "63240001", new File(tmp.getRoot(), "converted"));
		// A second start while the first runs would take over its operation.
		click(button(frame, "Convert"));
		// No dialog means the second press opened no file chooser.
		assertNull(showing(JDialog.class));

		// The frame disposes itself once the job ends, so the output is checked only after that.
		waitUntil(() -> !frame.isDisplayable());
		assertTrue(isImg(new File(tmp.getRoot(), "converted.img")));
		// The map-number file must be renamed to the chosen name, not left behind in the working
		// folder.
		assertFalse(new File(WORK, "63240001.img").exists());
	}

	@Test
	public void convertMistakes() throws Exception {
		JFrame frame = start(JAR);
		File notOsm = tmp.newFile("streets.txt");
		typeInto(field(frame, 0), notOsm.getPath());
		click(button(frame, "Convert"));
		JDialog dialog = waitForDialog();
		// With no chooser in the dialog, the input was rejected before the program asked where to
		// save.
		assertNull(find(dialog, JFileChooser.class));
		assertEquals("Selected file is not a readable osm file", answer(dialog));

		// Deleted first, so that its existence afterwards shows that this run wrote it under the
		// fallback number.
		File defaultOutput = new File(WORK, "ovm_12345678.img");
		defaultOutput.delete();
		convert(frame, "abc", new File(tmp.getRoot(), "default.img"));
		// The warning comes after the save dialog, and the job still goes on with the fallback
		// number.
		assertEquals("Couldn't turn 'abc' into a number - using '12345678' instead.", answer(waitForDialog()));

		waitUntil(() -> !frame.isDisplayable());
		assertTrue(isImg(new File(tmp.getRoot(), "default.img")));
		assertTrue(defaultOutput.exists());
	}

	@Test
	public void combineListsFilesOnceAndWritesLargerImg() throws Exception {
		// Runs the jar directly in the temporary folder to make two img inputs named after their
		// map numbers, logging to mkgmap.log.
		Process mkgmap = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-jar", JAR, "--mapname=63240002", _osm.getPath(), "--mapname=63240003", _osm.getPath())
				.directory(tmp.getRoot()).redirectErrorStream(true)
				.redirectOutput(new File(tmp.getRoot(), "mkgmap.log")).start();
		assertEquals(0, mkgmap.waitFor());
		File a = new File(tmp.getRoot(), "63240002.img"), b = new File(tmp.getRoot(), "63240003.img");
		File extra = tmp.newFile("extra.img");

		JFrame frame = start(JAR);
		// File a is added twice, so the list must hold 3 entries: a, b, extra.
		for (File f : new File[] {a, b, a, extra}) {
			click(button(frame, "Add file"));
			approve(waitForDialog(), f);
		}
		JList<?> list = find(frame, JList.class);
		assertEquals(3, onEdt(() -> list.getModel().getSize()).intValue());
		// Index 2 is extra, the last file added, so removing it leaves a and b in order.
		onEdt(() -> { list.setSelectedIndex(2); return null; });
		click(button(frame, "Remove file"));
		assertEquals(Arrays.asList(a.getName(), b.getName()),
				onEdt(() -> Arrays.asList(list.getModel().getElementAt(0), list.getModel().getElementAt(1))));

		click(button(frame, "Combine"));
		File combined = new File(tmp.getRoot(), "combined.img");
		approve(waitForDialog(), combined);
		click(button(frame, "Combine"));
		assertNull(showing(JDialog.class));

		waitUntil(() -> !frame.isDisplayable());
		assertTrue(isImg(combined));
		// The combined image must be larger than each of its two inputs.
		assertTrue(combined.length() > a.length() && combined.length() > b.length());
	}

	@Test
	public void failedRenameSaysWhereOutputIs() throws Exception {
		// Saving into the folder missing, which does not exist, makes the rename fail, so the
		// output stays here under the map number's name.
		File output = new File(WORK, "63240001.img");
		output.delete();
		JFrame frame = start(JAR);
		convert(frame, "63240001", new File(tmp.getRoot(), "missing/out.img"));

		assertEquals("Failed to rename file. Output file is still at " + output.getAbsolutePath(),
				answer(waitForDialog()));
		assertTrue(isImg(output));
		waitUntil(() -> !frame.isDisplayable());
	}

	/** Types the osm file and map number, presses Convert and saves under the given name. */
	private void convert(JFrame frame, String mapNumber, File saveAs) throws Exception {
		typeInto(field(frame, 0), _osm.getPath());
		typeInto(field(frame, 1), mapNumber);
		click(button(frame, "Convert"));
		approve(waitForDialog(), saveAs);
	}

	/** Starts the program through its main and returns its window. */
	private static JFrame start(String... args) throws Exception {
		// main may return before the window shows, so the frame is polled for.
		MkgmapGui.main(args);
		return waitFor(() -> showing(JFrame.class));
	}

	/** Runs the program's main and returns what it printed on the error stream. */
	private static String mainErr(String... args) {
		// Restored in finally, so that a main that throws does not leave later error output
		// captured.
		PrintStream err = System.err;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setErr(new PrintStream(out, true));
		try {
			MkgmapGui.main(args);
		}
		finally {
			System.setErr(err);
		}
		return out.toString();
	}

	private static boolean isImg(File f) throws Exception {
		byte[] data = Files.readAllBytes(f.toPath());
		// Reads six bytes at offset 16 as ASCII and compares them with the image signature text.
		return data.length > 22 && new String(data, 16, 6, StandardCharsets.US_ASCII).equals("DSKIMG");
	}

	private static JTextField field(Container c, int index) throws Exception {
		// The index counts text fields in depth-first order of the component tree: convert uses 0
		// for the osm file and 1 for the map number.
		return onEdt(() -> findAll(c, JTextField.class).get(index));
	}

	private static AbstractButton button(Container c, String text) throws Exception {
		return onEdt(() -> {
			// Takes the first button in depth-first order whose text matches exactly, failing when
			// none does.
			for (AbstractButton b : findAll(c, AbstractButton.class)) {
				if (text.equals(b.getText())) {
					return b;
				}
			}
			throw new AssertionError("no button " + text);
		});
	}

	/** Types the text as a user does, ending with the key release that the field listens for. */
	private static void typeInto(JTextField field, String text) throws Exception {
		onEdt(() -> {
			field.setText(text);
			// setText fires no key events, so a synthetic key release is handed straight to the
			// field's listeners.
			KeyEvent release = new KeyEvent(field, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0,
					KeyEvent.VK_END, KeyEvent.CHAR_UNDEFINED);
			for (KeyListener l : field.getKeyListeners()) {
				l.keyReleased(release);
			}
			return null;
		});
	}

	/** Clicks later on the event thread, since the click may open a modal dialog. */
	private static void click(AbstractButton button) throws Exception {
		// A disabled button fails the test with its text in the message.
		assertTrue(button.getText() + " enabled", onEdt(button::isEnabled));
		// invokeLater keeps this thread free if the click opens a modal dialog; the empty task
		// queued behind it returns once the click has run or its dialog's own event loop has
		// started dispatching.
		SwingUtilities.invokeLater(button::doClick);
		SwingUtilities.invokeAndWait(() -> { });
	}

	private static JDialog waitForDialog() throws Exception {
		return waitFor(() -> showing(JDialog.class));
	}

	/** Answers the file chooser in the dialog with the given file. */
	private static void approve(JDialog dialog, File file) throws Exception {
		JFileChooser chooser = find(dialog, JFileChooser.class);
		onEdt(() -> {
			chooser.setSelectedFile(file);
			chooser.approveSelection();
			return null;
		});
		// Waits for the chooser's dialog to close before the test goes on.
		waitUntil(() -> !dialog.isShowing());
	}

	/** Closes the message dialog and returns its message. */
	private static String answer(JDialog dialog) throws Exception {
		JOptionPane pane = find(dialog, JOptionPane.class);
		String message = onEdt(() -> {
			String m = String.valueOf(pane.getMessage());
			// Setting a value on the option pane closes its dialog.
			pane.setValue(JOptionPane.OK_OPTION);
			return m;
		});
		waitUntil(() -> !dialog.isShowing());
		return message;
	}

	/**
	 * Returns the first showing window of the type, or null so that waitFor keeps polling.
	 */
	private static <T extends Window> T showing(Class<T> type) {
		for (Window w : Window.getWindows()) {
			if (type.isInstance(w) && w.isShowing()) {
				return type.cast(w);
			}
		}
		return null;
	}

	private static <T> T find(Container c, Class<T> type) {
		List<T> all = findAll(c, type);
		return all.isEmpty() ? null : all.get(0);
	}

	/**
	 * Searches depth-first, and that order fixes the indexes that field uses.
	 */
	private static <T> List<T> findAll(Container c, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Component child : c.getComponents()) {
			if (type.isInstance(child)) {
				found.add(type.cast(child));
			}
			if (child instanceof Container) {
				found.addAll(findAll((Container) child, type));
			}
		}
		return found;
	}

	private static <T> T onEdt(Callable<T> call) throws Exception {
		// The list carries the result out of the lambda; checked exceptions are wrapped because
		// Runnable cannot throw them.
		List<T> result = new ArrayList<T>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.add(call.call());
			}
			catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		return result.get(0);
	}

	private static void waitUntil(Callable<Boolean> condition) throws Exception {
		// False becomes null so that waitFor keeps polling until the condition holds.
		waitFor(() -> condition.call() ? Boolean.TRUE : null);
	}

	/** Waits at most 60 seconds for a non-null answer. */
	private static <T> T waitFor(Callable<T> call) throws Exception {
		// 60000 ms, or 60 seconds.
		long end = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < end) {
			T value = onEdt(call);
			if (value != null) {
				return value;
			}
			// Pauses 50 ms between polls so that the event thread can work.
			Thread.sleep(50);
		}
		throw new AssertionError("gave up waiting");
	}
}
