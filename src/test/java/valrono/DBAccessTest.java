package valrono;

import static org.junit.Assert.*;

import java.io.File;
import java.sql.ResultSet;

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
		assertEquals(System.getProperty("user.name").toUpperCase(), DBAccess.get("select username from md"));
		assertTrue(new File(db, "connected.txt").exists());
		assertEquals(db, Prefs.getString("db", ""));
	}

	@Test
	public void keysAreHandedOutOnceAndUpdatesNeedTheNextVersion() throws Exception {
		int k1 = DBAccess.getKey();
		int k2 = DBAccess.getKey();
		assertTrue(k2 > k1);
		assertTrue(Integer.parseInt(DBAccess.get("select value from pp where property='id'")) >= k2);
		DBAccess.execute("insert into sq(sqid, version, sqlabel, sqquery) values(" + k1 + ", 1, 'q', 'values 1')");
		assertTrue(DBAccess.execute("update sq set version=2 where sqid=" + k1));
		assertFalse(DBAccess.execute("update sq set version=5 where sqid=" + k1));
		assertEquals("2", DBAccess.get("select version from sq where sqid=" + k1));
	}
}
