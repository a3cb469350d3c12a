/*
 * Starts the program's window through main inside the test JVM, with the proxy system properties
 * cleared and the trust store set, and drives it by finding Swing components by type and text. It
 * answers the proxy dialog first with a bad port and then a good one, checks the package table in
 * the main frame, downloads into saveDir and compares the files. Component reads and writes go
 * through onEdt or click so they run on the event thread. A replacement RepaintManager records any
 * repaint requested from another thread, and the test requires that there are none.
 */
package com.sap.hxe.dm;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.fail;

import com.sap.hxe.dm.lang.HXEResourceBundle;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The window as main() with no arguments starts it, on a display (Xvfb in CI), through the stand-in.
 */
class WindowTest {
	/**
	 * Empty for each test; the program gets it as user.home.
	 */
	@TempDir
	Path home;
	@TempDir
	Path saveDir;

	@Test
	void proxyDialogThenCatalogueThenDownload() throws Exception {
		// Cleared so that the program starts without a proxy and cannot reach the server, which
		// brings up the proxy dialog.
		for (String p : new String[] { "http.proxySet", "http.proxyHost", "http.proxyPort", "https.proxySet", "https.proxyHost", "https.proxyPort" })
			System.clearProperty(p);
		System.setProperty("user.home", home.toString());
		StubServer.trust();
		try (StubServer server = new StubServer()) {
			HXEDownloadManager.main(new String[0]);

			// the download server is out of reach without the proxy
			Window proxyDialog = waitForWindow(w -> w instanceof JDialog
					&& !find(w, JTextPane.class, t -> t.getText().equals(HXEResourceBundle.getMsg("no_internet"))).isEmpty());
			// In component order, the first text field is taken as the host and the second as the
			// port.
			List<JTextField> hostPort = find(proxyDialog, JTextField.class, t -> true);
			AbstractButton ok = find(proxyDialog, AbstractButton.class, b -> b.getText().equals(HXEResourceBundle.getMsg("ok"))).get(0);
			onEdt(() -> {
				hostPort.get(0).setText("localhost");
				// A non-numeric port is refused with the invalid_port message, which has to be
				// closed before trying again.
				hostPort.get(1).setText("port");
				return null;
			});
			click(ok);
			closeMessage(HXEResourceBundle.getMsg("invalid_port"));
			onEdt(() -> {
				hostPort.get(1).setText(String.valueOf(server.port));
				return null;
			});
			click(ok);

			// The main frame appears only after a valid proxy is accepted.
			Window frame = waitForWindow(w -> w instanceof JFrame);
			List<String> offEventThread = Collections.synchronizedList(new ArrayList<String>());
			JTable table = find(frame, JTable.class, t -> true).get(0);
			onEdt(() -> {
				assertEquals("2.00.000.00", find(frame, JTextPane.class, t -> true).get(0).getText());
				JComboBox<?> platform = find(frame, JComboBox.class, c -> true).get(0);
				assertEquals(Arrays.asList("Linux/x86-64", "Linux/PowerPC (little endian)"), items(platform));
				TableModel model = table.getModel();
				// Five packages for the default platform. Column 0 is the selection check box, 1
				// the package, 2 its size in MB and 3 its status.
				assertEquals(5, model.getRowCount());
				for (int row = 0; row < 5; row++) {
					HXEImageInfo.Pkg pkg = (HXEImageInfo.Pkg) model.getValueAt(row, 1);
					assertEquals(!pkg.getFileName().equals("hxe.tgz"), model.isCellEditable(row, 0)); // the required one
					assertEquals("1", model.getValueAt(row, 2)); // MB, rounded up from the served size
				}
				find(frame, JTextField.class, t -> true).get(0).setText(saveDir.toString());
				// Installed after setup, so only repaints during the download are checked.
				RepaintManager.setCurrentManager(new RepaintManager() { // notes each change made off the event thread
					public void addDirtyRegion(JComponent c, int x, int y, int w, int h) {
						if (!SwingUtilities.isEventDispatchThread())
							offEventThread.add(c.getClass().getName() + " in " + Thread.currentThread().getName());
						super.addDirtyRegion(c, x, y, w, h);
					}
				});
				return null;
			});
			// click returns at once; the result of the download shows as a message dialog.
			click(find(frame, AbstractButton.class, b -> b.getText().equals(HXEResourceBundle.getMsg("download"))).get(0));

			Window success = waitForMessage(HXEResourceBundle.getMsg("download_installer_succeed"));
			List<String> downloaded = onEdt(() -> {
				List<String> files = new ArrayList<String>();
				for (int row = 0; row < table.getModel().getRowCount(); row++) {
					// Collects the selected rows, each of which must show download_succeed.
					if ((Boolean) table.getModel().getValueAt(row, 0)) {
						files.add(((HXEImageInfo.Pkg) table.getModel().getValueAt(row, 1)).getFileName());
						assertEquals(HXEResourceBundle.getMsg("download_succeed"), table.getModel().getValueAt(row, 3));
					}
				}
				return files;
			});
			click(find(success, AbstractButton.class, b -> true).get(0));
			assertEquals(Collections.emptyList(), offEventThread);

			// The selected files, in table order, must be exactly these three.
			assertEquals(Arrays.asList("doc.zip", "hxe.tgz", "hxexsa.tgz"), downloaded);
			for (String file : downloaded)
				assertArrayEquals(StubServer.served(file), Files.readAllBytes(saveDir.resolve(file)), file);
			// No split parts or source files remain in the folder.
			assertEquals(3, saveDir.toFile().list().length);
		}
	}

	/**
	 * Runs the call on the event thread and waits for it. get rethrows a failure wrapped in an
	 * ExecutionException, so an assertion inside the call still fails the test.
	 */
	static <T> T onEdt(Callable<T> call) throws Exception {
		FutureTask<T> task = new FutureTask<T>(call);
		SwingUtilities.invokeAndWait(task);
		return task.get();
	}

	/** Clicks later on the event thread: the click may open a modal dialog. */
	static void click(AbstractButton button) {
		SwingUtilities.invokeLater(button::doClick);
	}

	static List<Object> items(JComboBox<?> combo) {
		List<Object> items = new ArrayList<Object>();
		for (int i = 0; i < combo.getItemCount(); i++)
			items.add(combo.getItemAt(i));
		return items;
	}

	/**
	 * Depth-first search in component order that includes root itself; returns an empty list when
	 * nothing matches.
	 */
	static <T extends Component> List<T> find(Component root, Class<T> type, Predicate<T> test) {
		List<T> found = new ArrayList<T>();
		if (type.isInstance(root) && test.test(type.cast(root)))
			found.add(type.cast(root));
		if (root instanceof Container)
			for (Component child : ((Container) root).getComponents())
				found.addAll(find(child, type, test));
		return found;
	}

	static Window waitForWindow(Predicate<Window> test) throws Exception {
		// Polls every 200 ms for up to 120 s. Each scan runs on the event thread because it reads
		// Swing state.
		for (long end = System.currentTimeMillis() + 120000; System.currentTimeMillis() < end; Thread.sleep(200)) {
			Window window = onEdt(() -> {
				for (Window w : Window.getWindows())
					if (w.isShowing() && test.test(w))
						return w;
				return null;
			});
			if (window != null)
				return window;
		}
		// fail throws, so the return below it is never reached.
		fail("no such window");
		return null;
	}

	static Window waitForMessage(String message) throws Exception {
		// The message is compared with equals, so only a dialog showing exactly this message
		// matches.
		return waitForWindow(w -> !find(w, JOptionPane.class, p -> message.equals(p.getMessage())).isEmpty());
	}

	static void closeMessage(String message) throws Exception {
		Window dialog = waitForMessage(message);
		// Clicks the dialog's first button, then waits up to 10 s for the dialog to close before
		// asserting that it is gone.
		click(find(dialog, AbstractButton.class, b -> true).get(0));
		for (long end = System.currentTimeMillis() + 10000; dialog.isShowing() && System.currentTimeMillis() < end; )
			Thread.sleep(100);
		assertFalse(dialog.isShowing());
	}
}
