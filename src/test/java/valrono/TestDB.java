package valrono;

import java.nio.file.Files;

/**
 * Makes one new database in a temp folder for the test JVM, through the program's own
 * DBAccess.databaseCreate, and leaves the connection to it open.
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
}
