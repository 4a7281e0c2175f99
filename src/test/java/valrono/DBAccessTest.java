/*
 * Tests database access on the shared test database. It covers creation of the tables and start
 * rows, handing out keys, version checks on updates, copying, compressing, creating another
 * database, reconnecting and the connected.txt marker. Tests that switch to another database call
 * makeConnection(db) afterwards, so later tests run on the shared one again. The sq updates show
 * the version rule: an update succeeds only when it sets version to one more than the stored
 * value, and otherwise execute returns false and the row stays unchanged.
 */
package valrono;

import static org.junit.Assert.*;

import java.awt.Window;
import java.io.File;
import java.io.FileWriter;
import java.net.InetAddress;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.BeforeClass;
import org.junit.Test;

public class DBAccessTest {
	private static String db;

	@BeforeClass
	public static void setUp() throws Exception {
		db = TestDB.create();
	}

	@Test
	public void createMakesEveryTableTheViewAndTheStartRows() throws Exception {
		String[] tables = {"ab", "ap", "bl", "bz", "cd", "ck", "cm", "ko", "md", "sq", "va", "vc", "vs", "vw", "vx", "pp", "pf"};
		for (String t : tables) {
			ResultSet rs = DBAccess.getResult("select * from " + t);
			assertNotNull(t, rs);
			rs.close();
		}
		assertEquals("4", DBAccess.get("select value from pp where property='db'"));
		// The md row holds the system user name in upper case.
		assertEquals(System.getProperty("user.name").toUpperCase(), DBAccess.get("select username from md"));
		assertTrue(new File(db, "connected.txt").exists());
		assertEquals(db, Prefs.getString("db", ""));
	}

	@Test
	public void keysAreHandedOutOnceAndUpdatesNeedTheNextVersion() throws Exception {
		int k1 = DBAccess.getKey();
		int k2 = DBAccess.getKey();
		assertTrue(k2 > k1);
		// The 'id' value in pp is at least the last key handed out, so keys come from a pool
		// recorded in the database itself.
		assertTrue(Integer.parseInt(DBAccess.get("select value from pp where property='id'")) >= k2);
		DBAccess.execute("insert into sq(sqid, version, sqlabel, sqquery) values(" + k1 + ", 1, 'q', 'values 1')");
		assertTrue(DBAccess.execute("update sq set version=2 where sqid=" + k1));
		// Version 2 jumping to 5 is refused and the row keeps version 2.
		assertFalse(DBAccess.execute("update sq set version=5 where sqid=" + k1));
		assertEquals("2", DBAccess.get("select version from sq where sqid=" + k1));
	}

	@Test(timeout = 120000)
	public void copyOpensTheCopyWithTheSameRowsThenOpenGoesBackAndCompressRuns() throws Exception {
		int k = DBAccess.getKey();
		DBAccess.execute("insert into sq(sqid, version, sqlabel, sqquery) values(" + k + ", 1, 'before copy', 'values 1')");
		String copy = Files.createTempDirectory("schtutz").resolve("copy").toString();
		// databaseCopyTo switches the session to the copy and stores it as the preferred database.
		DBAccess.databaseCopyTo(copy);
		assertEquals("before copy", DBAccess.get("select sqlabel from sq where sqid=" + k));
		assertEquals(copy, DBAccess.getDatabase());
		assertEquals(copy, Prefs.getString("db", ""));
		assertTrue(new File(copy, "connected.txt").exists());
		// The delete and the compress run on the copy only, so the original still has the row
		// after reconnecting.
		DBAccess.execute("delete from sq where sqid=" + k);
		DBAccess.compress();
		DBAccess.makeConnection(db);
		assertEquals("before copy", DBAccess.get("select sqlabel from sq where sqid=" + k));
		assertEquals(db, Prefs.getString("db", ""));
		DBAccess.execute("delete from sq where sqid=" + k);
	}

	@Test(timeout = 60000)
	public void twoConnectionsSeeEachOthersRowsAndTheOlderUpdateIsRefused() throws Exception {
		int k = DBAccess.getKey();
		DBAccess.execute("insert into sq(sqid, version, sqlabel, sqquery) values(" + k + ", 1, 'first', 'values 1')");
		// A second JDBC connection to the same database URL, opened apart from DBAccess.
		try (Connection other = DriverManager.getConnection(DBAccess.getProtocol() + db)) {
			Statement st = other.createStatement();
			ResultSet rs = st.executeQuery("select sqlabel from sq where sqid=" + k);
			assertTrue(rs.next());
			assertEquals("first", rs.getString(1));
			assertEquals(1, st.executeUpdate("update sq set sqlabel='other', version=2 where sqid=" + k));
			assertEquals("other", DBAccess.get("select sqlabel from sq where sqid=" + k));
			// this side still holds version 1: its update to version 2 is a conflict
			assertFalse(DBAccess.execute("update sq set sqlabel='mine', version=2 where sqid=" + k));
			assertEquals("other", DBAccess.get("select sqlabel from sq where sqid=" + k));
		}
		// The status names this database in server mode with a session count.
		assertTrue(DBAccess.getStatus().matches("Connected to " + db + " as server with \\d+ sessions."));
	}

	@Test(timeout = 120000)
	public void aDatabaseCreatedFromARunningSessionHandsOutItsOwnKeys() throws Exception {
		DBAccess.getKey();
		// After the create, the session is on the new database. Its md key must lie inside that
		// database's own 'id' pool and not carry on the numbering of the old one.
		DBAccess.databaseCreate(Files.createTempDirectory("schtutz").resolve("other").toString());
		int md = Integer.parseInt(DBAccess.get("select mdid from md"));
		int pp = Integer.parseInt(DBAccess.get("select value from pp where property='id'"));
		DBAccess.makeConnection(db);
		assertTrue(md + " is beyond the key pool " + pp, md <= pp);
	}

	@Test(timeout = 60000)
	public void theNextCallAfterSetDatabaseReconnects() throws Exception {
		// setDatabase alone takes effect at the next call, as the get below shows.
		DBAccess.setDatabase(db);
		assertEquals("4", DBAccess.get("select value from pp where property='db'"));
	}

	@Test(timeout = 120000)
	public void aFailedOpenWithAStaleConnectedTxtOfThisMachineAsksWhatToDo() throws Exception {
		String stale = Files.createTempDirectory("schtutz").toString();
		try (FileWriter w = new FileWriter(new File(stale, "connected.txt"))) {
			// The marker names this machine's address and this folder, but the folder holds no
			// database, so the open fails and a dialog offering "Ping again" appears.
			w.write(InetAddress.getLocalHost().getHostAddress() + "\nhost\nuser\n...made the latest successful connection to:\n" + stale);
		}
		DBAccess.makeConnection(stale);
		TestDB.waitFor(() -> {
			for (Window w : Window.getWindows()) if (w.isShowing() && TestDB.find(w, "Ping again") != null) return true;
			return false;
		});
		// Pointing at the real database before pressing "Ping again" lets the retry succeed.
		DBAccess.setDatabase(db);
		TestDB.answer("Ping again").join();
		assertEquals("4", DBAccess.get("select value from pp where property='db'"));
		assertEquals(db, DBAccess.getDatabase());
	}

	@Test
	public void aSavedDatabaseIsReopenedOnlyWhenItsConnectedTxtExists() throws Exception {
		String saved = Prefs.getString("db", "");
		try {
			Prefs.put("db", Files.createTempDirectory("schtutz").toString());
			// A folder without connected.txt is not reopened.
			assertFalse(DBAccess.preferenceGet());
			Prefs.put("db", db);
			assertTrue(DBAccess.preferenceGet());
		} finally {
			Prefs.put("db", saved);
		}
	}
}
