/*
 * Drives the updater window end to end against two Python stub processes: a serial board that
 * writes what it is flashed into flash.bin, and an HTTP site reached through the proxy settings.
 * Both start once per class. Before each test a fresh zip is built and earlier downloads are
 * cleared. A new maj window is then opened and its frame is taken by reflection. Tests find
 * components by type and order and send them clicks.
 */
package pelriRio;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JTextField;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Runs in target/work (see pom.xml) against the stand-ins of stubs/ and the real avrdude. */
public class majTest {

	/**
	 * ZIP sits under the folder given to the site stub at the same path as this URL, so the proxy
	 * routes requests for it there.
	 */
	static final String URL = "http://www.orbital-labs.example/download/firmwares_emt.zip";
	static final String ZIP = "site/download/firmwares_emt.zip";
	/**
	 * The upload test expects flash.bin to hold bytes 1 through 16 after this content is flashed.
	 */
	static final String HEX = ":100000000102030405060708090A0B0C0D0E0F1068\n:00000001FF\n";
	static final File PORT = new File("ttyTeensylu").getAbsoluteFile();
	static Process board, site;
	JFrame frame;

	@BeforeClass
	public static void startStandIns() throws Exception {
		Files.deleteIfExists(Paths.get("avrdude.conf"));
		// createSymbolicLink fails if the link already exists, hence the delete just before it.
		Files.createSymbolicLink(Paths.get("avrdude.conf"), Paths.get("/etc/avrdude.conf"));
		Files.deleteIfExists(Paths.get("flash.bin"));
		// Removing the old port file makes the wait loop below depend on the new board stub
		// creating it again.
		Files.deleteIfExists(PORT.toPath());
		board = new ProcessBuilder("python3", "../../stubs/teensylu.py", PORT.getPath(), "flash.bin").inheritIO().start();
		// Binding to port 0 lets the system choose a free port, which is released so the site stub
		// can bind it.
		ServerSocket free = new ServerSocket(0);
		String port = "" + free.getLocalPort();
		free.close();
		site = new ProcessBuilder("python3", "../../stubs/site.py", "site", port).inheritIO().start();
		// Polls up to 100 times at 100 ms, about 10 seconds, until the port file exists and the
		// site accepts connections.
		for (int i = 0; !PORT.exists() || !listening(port); i++) {
			assertTrue("stand-ins did not start", i < 100);
			Thread.sleep(100);
		}
		// Restricts the serial library's port list to the stub's path, so Refresh port can find
		// it.
		System.setProperty("gnu.io.rxtx.SerialPorts", PORT.getPath());
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", port);
	}

	/**
	 * Returns true only if a TCP connect succeeds; any exception counts as not yet listening.
	 */
	static boolean listening(String port) {
		try {
			new Socket("localhost", Integer.parseInt(port)).close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@AfterClass
	public static void stopStandIns() {
		board.destroy();
		site.destroy();
	}

	/** The site serves a zip of a good and a bad firmware; a new window starts with nothing downloaded. */
	@Before
	public void open() throws Exception {
		// Rebuilt before every test because the 404 test deletes it; the third entry checks that a
		// colon in a name survives.
		Files.createDirectories(Paths.get(ZIP).getParent());
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(ZIP))) {
			zos.putNextEntry(new ZipEntry("good.hex"));
			zos.write(HEX.getBytes());
			zos.putNextEntry(new ZipEntry("bad.hex"));
			zos.write("not a firmware".getBytes());
			zos.putNextEntry(new ZipEntry("good_12:30.hex"));
			zos.write(HEX.getBytes());
		}
		// Deletes one level of files so the folder delete, which needs an empty folder, can
		// succeed.
		File[] old = new File("firmwares_emt").listFiles();
		for (int i = 0; old != null && i < old.length; i++)
			old[i].delete();
		new File("firmwares_emt").delete();
		new File("firmwares_emt.zip").delete();
		maj window = new maj();
		// The frame is a private field, so it is read by reflection.
		java.lang.reflect.Field f = maj.class.getDeclaredField("frmEmotionTechUpdater");
		f.setAccessible(true);
		frame = (JFrame) f.get(window);
	}

	<T> T part(Class<T> type, int index) {
		// index counts down only on matching types, so index 1 means the second component of that
		// type in add order; returns null if there are fewer.
		for (Component c : frame.getContentPane().getComponents())
			if (type.isInstance(c) && index-- == 0)
				return type.cast(c);
		return null;
	}

	@SuppressWarnings("unchecked")
	JComboBox<String> combo(int index) {
		return part(JComboBox.class, index);
	}

	String info() {
		return part(JTextField.class, 0).getText();
	}

	void click(String text) {
		// Sends MOUSE_CLICKED to every button whose text matches exactly, so only mouse listeners
		// react.
		for (Component c : frame.getContentPane().getComponents())
			if (c instanceof JButton && ((JButton) c).getText().equals(text))
				c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false));
	}

	@Test
	public void start() {
		assertEquals("Orbital Labs Updater", frame.getTitle());
		assertEquals("Please download firmware first", info());
	}

	@Test
	public void refreshPortListsTheBoard() {
		// Emptying the list first proves that the refresh filled it again.
		combo(0).removeAllItems();
		click("Refresh port");
		assertEquals(PORT.getPath(), combo(0).getSelectedItem());
	}

	@Test
	public void downloadListsFirmwaresAndNothingOn404() throws Exception {
		click("Download last Firmwares");
		// Compared as sets because the listing order is not fixed.
		assertEquals(new HashSet<>(Arrays.asList("firmwares_emt/good.hex", "firmwares_emt/bad.hex", "firmwares_emt/good_12:30.hex")),
				new HashSet<>(Arrays.asList(combo(1).getItemAt(0), combo(1).getItemAt(1), combo(1).getItemAt(2))));
		assertEquals("Unlock Teensylu Jumper and upload the firmware", info());

		// A second open() rebuilds the zip and window, and deleting the zip then makes the
		// download a 404.
		open();
		Files.delete(Paths.get(ZIP));
		click("Download last Firmwares");
		assertEquals(0, combo(1).getItemCount());
	}

	@Test
	public void uploadWritesTheFlashOrFails() throws Exception {
		click("Download last Firmwares");
		combo(1).setSelectedItem("firmwares_emt/good.hex");
		click("Upload firmware");
		assertEquals("Firmware Uploaded!", info());
		byte[] flash = Files.readAllBytes(Paths.get("flash.bin"));
		assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16}, flash);

		combo(1).setSelectedItem("firmwares_emt/good_12:30.hex");
		click("Upload firmware");
		assertEquals("Firmware Uploaded!", info());

		combo(1).setSelectedItem("firmwares_emt/bad.hex");
		click("Upload firmware");
		assertEquals("Firmware Upload failed!", info());
	}

	@Test
	public void urlExists() {
		assertTrue(maj.URL_exists(URL));
		// The replace turns the name into missing.zip, which the site does not have.
		assertFalse(maj.URL_exists(URL.replace("firmwares_emt", "missing")));
	}
}
