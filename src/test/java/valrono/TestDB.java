package valrono;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import documents.JDoc;

/**
 * Makes one new database in a temp folder for the test JVM, through the program's own
 * DBAccess.databaseCreate, opens the Documents window on it, and answers dialogs.
 */
public class TestDB {
	private static String db;

	public static synchronized String create() throws Exception {
		if (db == null) {
			db = Files.createTempDirectory("schtutz").resolve("db").toString();
			DBAccess.databaseCreate(db);
			DBAccess.getConn();
		}
		return db;
	}

	/** Opens the Documents window as JDoc.main does: built on this thread, shown on the EDT. */
	public static synchronized JDoc startJDoc() throws Exception {
		create();
		if (JDoc.getWindow() == null) {
			final JDoc frame = new JDoc();
			SwingUtilities.invokeAndWait(() -> frame.setVisible(true));
		}
		return JDoc.getWindow();
	}

	/** Clicks the button with this text in the next dialog that shows. */
	public static Thread answer(final String button) {
		Thread t = new Thread(() -> {
			for (int i = 0; i < 300; i++) {
				for (Window w : Window.getWindows()) {
					AbstractButton b = w instanceof JDialog && w.isShowing() ? find(w, button) : null;
					if (b != null) {
						SwingUtilities.invokeLater(b::doClick);
						return;
					}
				}
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					return;
				}
			}
		});
		t.start();
		return t;
	}

	public static AbstractButton find(Container c, String text) {
		for (Component child : c.getComponents()) {
			if (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText())) {
				return (AbstractButton) child;
			}
			if (child instanceof Container) {
				AbstractButton b = find((Container) child, text);
				if (b != null) return b;
			}
		}
		return null;
	}

	/** The first component with this name. */
	public static Component named(Container c, String name) {
		for (Component child : c.getComponents()) {
			if (name.equals(child.getName())) return child;
			if (child instanceof Container) {
				Component f = named((Container) child, name);
				if (f != null) return f;
			}
		}
		return null;
	}

	/** Runs the SQL with these values as parameters. */
	public static void sql(String s, Object... values) throws Exception {
		PreparedStatement ps = DBAccess.getConn().prepareStatement(s);
		for (int i = 0; i < values.length; i++) ps.setObject(i + 1, values[i]);
		ps.executeUpdate();
		ps.close();
	}

	/** Inserts a postable account and gives its id. */
	public static int account(String no, String text, String type) throws Exception {
		int koid = DBAccess.getKey();
		sql("insert into ko (koid, version, konr, kotext, koart, kobebuchbar) values (?, 0, ?, ?, ?, true)", koid, no, text, type);
		return koid;
	}

	/** Inserts a postable account with the text "Account " + no and gives its id. */
	public static int account(String no, String type) throws Exception {
		return account(no, "Account " + no, type);
	}

	/** Runs r on the EDT and waits for it. */
	public static void edt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	/** Waits until b is true, checking every 100 ms. */
	public static void waitFor(BooleanSupplier b) throws InterruptedException {
		while (!b.getAsBoolean()) Thread.sleep(100);
	}
}
