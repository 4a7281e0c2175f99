/*
 * Runs a Derby network server on port 61527 and keeps one shared JDBC connection, with helpers
 * that run SQL through it. A static initializer starts the server as the class loads.
 * makeConnection opens the connection on a background thread: first through localhost, then
 * through the host recorded in connected.txt inside the database folder, upgrading engine data and
 * schema along the way. While that thread works, connectionStatus makes getConn callers wait.
 * Primary keys are handed out in blocks of 20 reserved from the pp table's 'id' row, and splash
 * text, file choosers and dialogs report progress and let the user pick, create or copy a
 * database.
 */
package valrono;

import java.awt.Color;
import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.SplashScreen;
import java.awt.Window;
import java.awt.geom.Rectangle2D;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import org.apache.derby.drda.NetworkServerControl;
import org.apache.derby.tools.dblook;

/**
 * All state is static, so a single connection and a single server control serve every caller and
 * every thread of the application.
 */
public class DBAccess {

	/**
	 * makeConnection swaps "localhost" for the IP read from connected.txt, so the port must match
	 * the one serverStart listens on.
	 */
	private static final String protocol = "jdbc:derby://localhost:61527/";;
	/**
	 * Appended to the database path; the file records the IP, host name and user of the latest
	 * successful connection, and preferenceGet tests whether it exists.
	 */
	private static final String connected_txt = "/connected.txt";
	/**
	 * Appended to the database path; only the "Break the lock" choice in makeConnection deletes
	 * this file.
	 */
	private static final String lock_txt = "/db.lck";
	private static NetworkServerControl server = null;
	/**
	 * True only when this process's own server logged that it is ready; it stays false when the
	 * port was already in use, so closeConnection, getClients and upgrade treat this process as a
	 * client.
	 */
	private static boolean serverReady = false;
	/**
	 * Collects the server's console output; serverStart polls it to see when start has produced
	 * output, and lastLog reads its final line.
	 */
	private static StringWriter serverlog = new StringWriter();
	private static Connection conn = null;
	private static String database;
	/**
	 * Empty after a localhost connection, set to the remote IP otherwise; getStatus and
	 * closeConnection use that to tell server from client.
	 */
	private static String conn_ip = "";
	private static String conn_host = "";
	private static String conn_user = "";
	/**
	 * Holds every piece of splash text so far, because each draw repaints all lines from the top.
	 */
	private static String msg_splash = "";
	/**
	 * nextKey greater than lastKey means the reserved key block is used up; the start values 0 and
	 * -1 force a fetch on the first getKey.
	 */
	private static int nextKey = 0;
	private static int lastKey = -1;
	/**
	 * Starts as SWITCHING so getConn waits until the first connect thread sets CONNECTED.
	 */
	private static ConnectionStatus connectionStatus = ConnectionStatus.SWITCHING;
	/**
	 * While true, the connect thread skips upgrade, because databaseCreate builds the schema
	 * itself.
	 */
	private static boolean creating_db = false;
	/**
	 * Target schema version; databaseCreate writes it to pp row 'db' and upgrade runs steps until
	 * the stored value reaches it.
	 */
	private static final int db_version = 4;

	enum ConnectionStatus {CONNECTED, RESUMING, SWITCHING, UPGRADING };

	// start the network server when the class is loaded
	static {
		// Because this runs on class load, the first use of any member starts the server, and that
		// may show a dialog or exit the application.
		serverStart();
	}

	/**
	 * Probes with a trivial query against the system catalog; any SQLException, including one from
	 * a closed connection, counts as invalid.
	 */
	public static boolean validConn() {
		if (conn == null) return false;
		try {
			Statement stmt = conn.createStatement();
			stmt.executeQuery("select 1 from sys.systables");
			stmt.close();
			return true;
		}
		catch (SQLException e) {
			return false;
		}
	}

	/**
	 * Waits in 500 ms steps while a connect thread is working, then probes the connection; if it
	 * is dead, it restarts the server, starts a new connect thread and calls itself again.
	 */
	public static Connection getConn() {
		boolean failover;
		// reconnect should someting have happened to the server
		try {
			while (connectionStatus==ConnectionStatus.RESUMING || connectionStatus==ConnectionStatus.SWITCHING) {
				Thread.sleep(500);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		failover = ! validConn(); 
		if (failover) {
			// UPGRADING is left in place, so the upgrade steps that run SQL through getConn are
			// not made to wait on their own thread.
			if (connectionStatus != ConnectionStatus.UPGRADING) {
				connectionStatus = ConnectionStatus.RESUMING;
			}
			System.out.println("\nConnection lost");
			serverStart();
			makeConnection();
			// The recursive call waits in the loop above until the new connect thread leaves
			// RESUMING, then probes again.
			getConn();
		}
		return conn;
	}

	public static void makeConnection (String db) {
		// The status is set before closing so that concurrent getConn callers wait instead of
		// reconnecting to the old database.
		connectionStatus = ConnectionStatus.SWITCHING;
		closeConnection();
		// keys come from the pp row of the database now opened
		nextKey = 0;
		lastKey = -1;
		database = db;
		makeConnection();
	}

	/**
	 * Returns at once; each pass of the loop below tries localhost, then the recorded host, then
	 * asks the user what to do, and the loop repeats until conn is non-null.
	 */
	public static void makeConnection () {
		Thread connect = new Thread() {
			@Override
			public void run() {
				drawSplashString ("\nSearching host for " + database);
				String prot;
				String db;
				do {
					String ip = "";
					String host = "";
					String user = "";
					prot = protocol;
					db = database;
					try {
						drawSplashString ("\nTrying localhost... ");
						conn = DriverManager.getConnection (prot + db);
						// Connection attributes are cut off so that database holds only the path,
						// e.g. "C:/db/x;create=true" becomes "C:/db/x"; that plain path is what
						// goes into the preferences and into connected.txt.
						if (db.contains(";")) {
							db = db.substring(0,db.indexOf(";"));
							database = db;
						}
						drawSplashString ("successful\nConnected to database " + db + "\n");
						// Compares the engine version with the database's data dictionary version.
						// The unsafe variants use conn directly, since getConn would wait on
						// SWITCHING, which only this thread clears. On a mismatch the connection
						// is reopened with upgrade=true.
						if (!getDbmsVersion(false).startsWith(getDataVersion())) {
							String s = "Upgrading database from :old to version :new... ";
							s = s.replace(":old",getDataVersion());
							s = s.replace(":new",getDbmsVersion(false));
							closeConnection();
							drawSplashString (s);
							conn = DriverManager.getConnection (prot + db + ";upgrade=true");
							drawSplashString ("successful\nConnected to database " + db + "\n");
						}
						preferencePut();
						if (!creating_db) upgrade();
						// CONNECTED is set before connected.txt is written, so waiting callers can
						// proceed even if writing the file fails below.
						connectionStatus = ConnectionStatus.CONNECTED;
						// Records this machine as the latest connector, so that another machine
						// that cannot open the database locally can try this one as server.
						File outputFile = new File(db + DBAccess.connected_txt);
						FileWriter out = new FileWriter(outputFile);
						out.write(InetAddress.getLocalHost().getHostAddress());
						out.write(System.getProperty("line.separator"));
						out.write(InetAddress.getLocalHost().getHostName());
						out.write(System.getProperty("line.separator"));
						out.write(System.getProperty("user.name"));
						out.write(System.getProperty("line.separator"));
						out.write("...made the latest successful connection to:");
						out.write(System.getProperty("line.separator"));
						out.write(db);
						out.close();
					} catch (UnknownHostException e) {
						System.err.println(e.getMessage());
					} catch (IOException e) {
						System.err.println(e.getMessage());
					} catch (SQLException e) {
						// For this error code and SQLState, the stored preference is cleared to an
						// empty path and the application exits after a dialog.
						if (e.getErrorCode() == -1 && e.getSQLState().equals("XJ040")){
							String s = "Upgrade required to open database " + database;
							database = "";
							preferencePut();
							JOptionPane.showMessageDialog(null, s, "Upgrade", JOptionPane.ERROR_MESSAGE);
							System.out.println(s + ". Application stopped.");
							System.exit(0);
						}
						drawSplashString ("failed");
						drawSplashString ("\n" + e.getMessage());
						do {
							try {
								// Lines are read in the order the connect code writes them: IP,
								// host, user, then the remaining lines into db.
								FileReader fr = new FileReader(db + connected_txt);
								BufferedReader br = new BufferedReader(fr);
								if ((ip = br.readLine()) != null) {
									host = br.readLine();
									user = br.readLine();
									db = br.readLine();
									db = br.readLine(); //ignored
									fr.close();
									String s = "\nDatabase is currently in use by :user on :host at :ip";
									s = s.replace(":user", user);
									s = s.replace(":host", host);
									s = s.replace(":ip", ip);
									drawSplashString (s);
								}
							} catch (FileNotFoundException e1) {
								System.out.println(e1.getMessage());
							} catch (IOException e1) {
								System.out.println(e1.getMessage());
							}
							try {
								// A recorded IP of this machine, or no IP at all, is blanked
								// before a 2 second pause, so the remote attempt below uses an
								// empty host in the URL.
								if (ip.equals(InetAddress.getLocalHost().getHostAddress()) || ip.equals("")) {
									ip = "";
									Thread.sleep(2000);
								}
							} catch (UnknownHostException e1) {
								System.out.println(e1.getMessage());
							} catch (InterruptedException e1) {
								System.out.println(e1.getMessage());
							}
						} while (false); // looked once: with no other host named, the dialog below offers to ping again
						try {
							drawSplashString ("\nTrying host " + ip + "... ");
							// Only the host part of the URL changes; the port stays 61527.
							prot = protocol.replace("localhost", ip);
							conn = DriverManager.getConnection (prot +db);
							connectionStatus = ConnectionStatus.CONNECTED;
							preferencePut();
							drawSplashString ("successful\nConnected to database " + db + "\n");
						} catch (SQLException e1) {
							drawSplashString ("failed");
							System.out.println(e1.getMessage());
							conn = null;
						}
					}
					// "Ping again" just repeats the loop; "Break the lock" deletes db.lck and
					// repeats; "Give up" exits. Closing the dialog returns -1, which matches no
					// case, so it also repeats.
					if (conn == null) {
						Object[] options = {"Ping again", "Break the lock", "Give up"};
						int n = JOptionPane.showOptionDialog(null,
								"No success connecting to:\n" +
										"\nIP Address: " + ip +
										"\nHost: " + host +
										"\nUser: " + user +
										"\n\nWhat should we do?",
										"No luck", JOptionPane.YES_NO_OPTION,
										JOptionPane.ERROR_MESSAGE, null,
										options, options[0]);
						switch(n) {
						case 0:
							break;
						case 1: {
							if (new File(db + lock_txt).delete()) {
								System.out.println ("Lock removed");
							}
							else {
								System.out.println ("Lock could not be removed");
							}
						} break;
						case 2: {
							System.out.println("Unable to connect. Application stopped.");
							System.exit(0);
						} break;
						}
					} else {
						// Remote details are kept only on success; they stay empty for a localhost
						// connection.
						database = db;
						conn_ip = ip;
						conn_host = host;
						conn_user = user;
					}
				} while (conn == null);
			}
		};
		connect.setName("make connection");
		connect.start();
	}

	/**
	 * Only a local connection to this process's own server shuts the database down with
	 * shutdown=true; a client just closes its connection. Derby reports a shutdown as an
	 * SQLException, so code 45000 or state 08006 is passed over silently and anything else is
	 * printed.
	 */
	public static void closeConnection() {
		if (conn != null) {
			System.out.println("Closing connection\n");
			try {
				if (conn_ip.isEmpty() && serverReady) {
					conn = DriverManager.getConnection(protocol + database + ";shutdown=true");
				}
			}
			catch (SQLException e) {
				if (e.getErrorCode() == 45000 || e.getSQLState().equals("08006")) {
				}
				else {
					printSQLException (e);
				}
			}
			try {
				conn.close();
			} catch (SQLException ex) {
				printSQLException (ex);
			}
			conn = null;
		}
	}

	public static void terminate() {
		closeConnection();
	}

	/**
	 * Fills the placeholders of the matching template, e.g. a local server with 3 sessions gives
	 * "Connected to C:/db as server with 3 sessions.". A dead connection in CONNECTED state is
	 * resumed on its own thread, so the caller is never held in getConn's wait loop.
	 */
	public static String getStatus() {
		String msg;
		switch (connectionStatus) {
		case CONNECTED:
			if (validConn()) {
				msg = "";
				if (conn_ip.isEmpty() && serverReady) {
					msg = "Connected to :db as server with :no sessions.";
				}
				else if (conn_ip.isEmpty() && !serverReady) {
					msg = "Connected to :db as client of localhost";
				}
				else if (!conn_ip.isEmpty()) {
					msg = "Connected to :db as client of :user on :host at :ip";
				}
				msg = msg.replace(":db", database);
				msg = msg.replace(":no", getClients());
				msg = msg.replace(":user", conn_user);
				msg = msg.replace(":host", conn_host);
				msg = msg.replace(":ip", conn_ip);
			}
			else {
				// Calling getConn() will re-connect as required, in a separate thread
				Thread connect;
				connect = new Thread() {
					public void run() {
						getConn();
					}
				};
				connect.setName("get connection");
				connect.start();
				msg = "Resuming connection...";
			};
			break;
		case SWITCHING:
			msg = "Switching connection...";
			break;
		case RESUMING:
			msg = "Resuming connection...";
			break;
		case UPGRADING:
			msg = "Verifying database...";
			break;
		default:
			msg = "";
		}
		return msg;
	}

	public static String getProtocol() {
		return protocol;
	}

	public static String getDatabase() {
		return database;
	}

	/**
	 * Closing first makes the next getConn reconnect, and that reconnect opens the new path.
	 */
	public static void setDatabase(String db) {
		closeConnection();
		database = db;
	}

	/**
	 * Retries once per second, drawing a dot each time, while more than 1000 ms remain, e.g. 3500
	 * gives up to four pings with three pauses; a final failure is silent.
	 */
	private static void serverPing(int millis) {
		try {
			server.ping();
		}
		catch (Exception ex) {
			if (millis > 1000) {
				DBAccess.drawSplashString (".");
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
				serverPing(millis-1000);
			}
		}
	}

	/**
	 * Searching from length-2 skips a trailing newline, so "a\nb\n" yields "b\n"; text without an
	 * earlier newline is returned whole.
	 */
	private static String lastLog() {
		String s = serverlog.toString();
		String c = "\n";
		int pos = s.lastIndexOf(c,s.length()-2);
		if (pos > -1) {
			s = s.substring(pos+1,s.length());
		}
		return s;
	}

	/**
	 * Creates the server control once, listening on all interfaces. If the server is not ready, it
	 * starts it and waits until the log changes, then reads the last log line: "ready" sets
	 * serverReady, while "Address already in use" means another process serves the port. Any
	 * exception leaves started false and asks whether to go on or exit.
	 */
	private static void serverStart(){
		boolean started = false;
		// Derby's system property for starting the network server when the embedded engine boots.
		System.setProperty("derby.drda.startNetworkServer","true");
		try {
			drawSplashString ("Starting server... ");
			if (server == null) {
				server = new NetworkServerControl(InetAddress.getByName("0.0.0.0"),61527);
			}
			if (!serverReady) {
				String before = serverlog.toString();
				server.start(new PrintWriter(serverlog));
				// Waits in 500 ms steps, with no time limit, until the server writes its first
				// output.
				while (before.equals(serverlog.toString())) {
					Thread.sleep (500);
				}
			}
			String s1 = lastLog();
			if (s1.contains("ready to accept connections")) {
				serverReady = true;
				drawSplashString ("done");
			}
			else if (s1.contains("Address already in use")) {
				serverReady = false;
				drawSplashString ("running already");
			}
			started = true;
		}
		catch (ClassNotFoundException e) {
			drawSplashString ("Unable to load the JDBC driver\n");
			e.printStackTrace(System.err);
		}
		catch (InstantiationException e) {
			drawSplashString ("Unable to instantiate the JDBC driver\n");
			e.printStackTrace(System.err);
		}
		catch (IllegalAccessException e) {
			drawSplashString ("Not allowed to access the JDBC driver\n");
			e.printStackTrace(System.err);
		}
		catch (UnknownHostException e) {
			drawSplashString ("Unknown host\n");
			e.printStackTrace();
		}
		catch (Exception e) {
			if (e.getMessage().startsWith("DRDA_NoIO.S:")) {
				drawSplashString ("Could not connect\n");
			}
			else {
				drawSplashString (e.getMessage() + "\n");
			}
			e.printStackTrace();
		}
		if (!started) {
			Object[] options = {"Continue", "Close"};
			int n = JOptionPane.showOptionDialog(null,
					"The server does not accept connections. \nOther users will not be able to work with the database while you have it open. \nDo you want to continue in exclusive mode?",
					"Could not start the server",
					JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE,
					null, options, options[0]);
			switch(n) {
			case 0 : break;
			case 1 : System.out.println("Unable to connect. Application stopped.");
			System.exit(0);
			}
		}
	}

	private static void preferencePut() {
		Prefs.put("db", database);
	}

	/**
	 * Loads the last stored path into database and returns true only if that folder holds
	 * connected.txt.
	 */
	public static boolean preferenceGet() {
		String notfound = "";
		database = Prefs.getString("db", notfound);
		File f = new File(database+connected_txt);
		return f.exists();
	}

	public static void listDrivers() {
		try {
			List<Driver> drivers = Collections.list(DriverManager.getDrivers());
			for (int i=0; i< drivers.size();i++) {
				Driver driver = drivers.get(i);
				String driverName = driver.getClass().getName();
				System.out.println("Driver " + i + ": " + driverName);
			}

		}catch (Exception ex) {
			System.out.println(ex);
		}
	}

	/**
	 * Finds the stored schema version: a table named KEYS means version 0, otherwise the pp 'db'
	 * row gives it, and if neither is found 99999999 keeps every step from running. The steps are
	 * chained, so a version-1 database runs steps 2, 3 and 4 in order, and the final number is
	 * written back. An upgrade needs serverReady, or else the application exits.
	 */
	private static void upgrade() {
		connectionStatus = ConnectionStatus.UPGRADING;
		int current = 99999999;
		if ("1".equals(get("select count(tablename) from sys.systables where varchar(tablename)='KEYS'"))) {
			current = 0;
		}
		else {
			ResultSet rs = getResult("select value from pp where property='db'");
			try {
				if (rs.next()) {
					current = rs.getInt(1);
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		if (current < db_version) {
			if (!serverReady) {
				JOptionPane.showMessageDialog(null,
						"A database schema upgrade is required, but you would need exclusive access.",
						"Upgrade", JOptionPane.ERROR_MESSAGE);
				System.out.println("Database schema upgrade requires exclusive access. Application stopped.");
				System.exit(0);
			}
			if (current == 0) current = Upgrade_to_1.execute();
			if (current == 1) current = Upgrade_to_2.execute();
			if (current == 2) current = Upgrade_to_3.execute();
			if (current == 3) current = Upgrade_to_4.execute();
			execute("update pp set value=" + current + " where property='db'");
			String fn = "C:/Users/someuser/CloudStation/Eclipse/Schtutz/src/lib/ddl.txt";
			File f = new File(fn);
			// The DDL is exported only when that file already exists; exportDDL also closes the
			// connection and reopens it.
			if (f.exists()) {
				exportDDL(fn);
				System.out.println("ddl created");
			}
		}
	}

	/**
	 * Walks the whole chain of exceptions that Derby links through getNextException.
	 */
	public static void printSQLException(SQLException e) {
		while (e != null)
		{
			System.err.println("\n----- SQLException -----");
			System.err.println("  SQL State:  " + e.getSQLState());
			System.err.println("  Error Code: " + e.getErrorCode());
			System.err.println("  Error Msg:  " + e.getMessage());

			e = e.getNextException();
		}
	}

	public static ResultSet getResult(String sql) {
		return getResult(sql, 0);
	}

	/**
	 * A max of 0 means no row limit under JDBC. The statement stays open because the returned
	 * ResultSet depends on it. Errors are printed and null is returned, so callers must check for
	 * it.
	 */
	public static ResultSet getResult (String sql, int max) {
		if (sql.indexOf("/") > 0 && sql.indexOf("1.000000/") == -1) {
			System.err.println(sql);
		}
		Statement stmt = null;
		ResultSet rs = null;
		try {
			stmt  = getConn().createStatement();
			stmt.setMaxRows(max);
			rs = stmt.executeQuery(sql);
		}
		catch (SQLException ex) {
			printSQLException (ex);
			return null;
		}
		return rs;
	}

	/**
	 * With safe=false, conn is used directly, skipping getConn's wait and reconnect; the connect
	 * thread needs this while the status is still SWITCHING. Both an empty result and an error
	 * give "".
	 */
	private static String get (String sql, boolean safe) {
		Statement stmt = null;
		ResultSet rs = null;
		try {
			if (safe) {
				stmt  = getConn().createStatement();
			}
			else {
				stmt  = conn.createStatement();
			}
			stmt.setMaxRows(1);
			rs = stmt.executeQuery(sql);
			if (!rs.next()) return "";
			String result = rs.getString(1);
			stmt.close();			     
			return result;
		}
		catch (SQLException e) {
			System.out.println(sql);
			printSQLException (e);
			return "";
		}
	}

	public static String get(String sql) {
		return get(sql,true);
	}

	/**
	 * Joins the first column of every row and strips the final separator, e.g. rows A, B, C with
	 * ", " give "A, B, C"; no rows or an error give "".
	 */
	public static String get(String sql, String concat) {
		Statement stmt = null;
		ResultSet rs = null;
		String result = "";
		try {
			stmt = getConn().createStatement();
			rs = stmt.executeQuery(sql);
			while (rs.next()) {
				result += rs.getString(1) + concat;
			}
		}
		catch (SQLException e) {
			System.out.println(sql);
			printSQLException (e);
		}
		if (result.length() > 0) {
			result = result.substring(0,result.length()-concat.length());
		}
		return result;
	}

	/**
	 * An empty result gives ZERO; text that is not numeric makes the BigDecimal constructor throw
	 * NumberFormatException.
	 */
	public static BigDecimal getBigDecimal (String sql) {
		String s = get(sql);
		if (s == null || s.equals("")) {
			return BigDecimal.ZERO;
		}
		else {
			return new BigDecimal(s);
		}
	}

	/**
	 * Returns true whenever the statement runs, whatever its update count; on error it prints the
	 * exception and returns false.
	 */
	public static boolean execute (String sql) {
		Statement stmt = null;
		try {
			stmt  = getConn().createStatement();
			stmt.execute(sql);                                                                                                   
		}
		catch (SQLException ex) {
			printSQLException (ex);
			return false;
		}
		return true;
	}

	/**
	 * Optimistic check: the new version must be exactly the old one plus one, e.g. 4 then 5
	 * passes, while 4 then 6 throws.
	 */
	public static void verifyVersion (int oldver, int newver) throws SQLException {
		if (newver != oldver + 1){
			throw new SQLException ("Record had been changed by another user.");
		}
	}

	public static String getSysInfo() {
		try {
			getConn();
			return  server.getSysinfo();
		}
		catch (Exception e) {
			return e.getMessage();
		}
	}

	public static String getRunInfo() {
		try {
			getConn();
			return  server.getRuntimeInfo();
		}
		catch (Exception e) {
			return e.getMessage();
		}
	}

	public static String getServerLog() {
		return serverlog.toString();
	}

	/**
	 * Keeps only the digits of the fourth-from-last line of the server's runtime info. "<???>" is
	 * returned when the status is not CONNECTED or parsing fails.
	 */
	public static String getClients() {
		if (!serverReady) {
			return "<no clients>";
		}
		String s = "<???>";
		try {
			if (connectionStatus == ConnectionStatus.CONNECTED) {
				getConn();
				s = server.getRuntimeInfo();
				String[] lines = s.split("\\n");
				s = lines[lines.length-4];
				s = s.replaceAll("\\D+","");
				Integer clients = Integer.parseInt(s);
				s = clients.toString();
			}
		}
		catch (Exception e) {
			//no joy.
		}
		return s; 
	}

	/**
	 * With pp 'id' at 40, the first call reads 40, sets nextKey 41 and lastKey 60, writes 60 and
	 * returns 41. The next 19 calls return 42 to 60 without touching the database, and the call
	 * after that reserves 61 to 80. If no 'id' row exists, counting starts from 0.
	 */
	public static int getKey() {
		int currKey = 0;
		int grabKeys = 20;
		if (nextKey > lastKey) {
			try {
				// with autocommit the table lock would end at once; it must hold until the commit below
				boolean autoCommit = DBAccess.getConn().getAutoCommit();
				DBAccess.getConn().setAutoCommit(false);
				DBAccess.execute("lock table pp in exclusive mode");
				ResultSet rs = DBAccess.getResult("select value from pp where property='id'");
				if (rs.next()) {
					currKey = rs.getInt(1);
				}
				nextKey = currKey+1;
				lastKey = currKey+grabKeys;
				DBAccess.execute("update pp set value=" + lastKey + " where property='id'");
				DBAccess.getConn().commit();
				DBAccess.getConn().setAutoCommit(autoCommit);
			} catch (SQLException e) {
				DBAccess.printSQLException(e);
				e.printStackTrace();
			}
		}
		nextKey++;
		return nextKey-1;
	}

	public static void msgConcurrenceConflict (String s, Component comp) {
		JOptionPane.showMessageDialog(comp,
				"This record had been changed by some other process:\n     " + s +
				"\nYour changes will be discarded, and the latest version will be read from the database.",
				"Concurrence conflict", JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Closes the connection, runs dblook against the client URL of the database, then reopens
	 * asynchronously through makeConnection.
	 */
	public static void exportDDL (String filename) {
		closeConnection();
		dblook.main(new String[] {"-d", protocol+database, "-o", filename });
		makeConnection();
	}
	
	/**
	 * creating_db makes the connect thread skip upgrade. The script and the inserts below go
	 * through getConn, which waits until that thread sets CONNECTED, so they run against the new
	 * database.
	 */
	public static void databaseCreate(String db) {
		connectionStatus = ConnectionStatus.SWITCHING;
		closeConnection();
		creating_db = true;
		makeConnection(db + ";create=true;collation=TERRITORY_BASED");
		executeScript("lib/ddl.txt");
		String sql;
		sql = "INSERT INTO pp(property, value) VALUES('db', :version)";
		sql = sql.replace(":version", Integer.toString(db_version));
		// The 'id' row starts at 0, so the getKey call below reserves 1 to 20 and gives the md row
		// key 1.
		execute(sql);
		sql = "INSERT INTO pp(property, value) VALUES('id', 0)";
		execute(sql);
		sql = "INSERT INTO md(mdid, version, mdtext, username) VALUES(:mdid, 1, ':mdtext', ':username')";
		sql = sql.replace(":mdid", Integer.toString(getKey()));
		// quotes in the user name are doubled for the SQL literal
		sql = sql.replace(":mdtext", System.getProperty("user.name").replace("'", "''"));
		sql = sql.replace(":username", System.getProperty("user.name").toUpperCase().replace("'", "''"));
		execute(sql);
		creating_db = false;
	}
	
	public static void databaseUpgrade() {
		closeConnection();
		creating_db = true;
		// The upgrade attribute is cut off by the connect thread, so database keeps the plain
		// path.
		makeConnection(database + ";upgrade=true");
		creating_db = false;
	}
	
	/**
	 * Derby creates the new database as a copy of the current path named in createFrom; after
	 * connecting, the attribute is cut off and database holds the new path.
	 */
	public static void databaseCopyTo(String db) {
		connectionStatus = ConnectionStatus.SWITCHING;
		closeConnection();
		database = db + ";createFrom=" + database;
		makeConnection();
	}
	
	/**
	 * The chooser opens in the parent of the current database folder, and a folder counts as a
	 * database when it holds service.properties. With mustExist, that file is required; otherwise
	 * it must be absent and the folder creatable, which is tested by making and deleting it.
	 * Returns the UNC form of the path, or null on cancel or IOException.
	 */
	public static String databaseChoosePath(Window owner, boolean mustExist) {
		try {
			JFileChooser fc = new JFileChooser(new File(database + "/..").getCanonicalFile()) {
				@Override
				public void approveSelection() {
					File db = getSelectedFile();
					File f = new File(db.getAbsolutePath() + "/service.properties");
					if (mustExist) {
						if (f.exists()) {
							super.approveSelection();
						}
						else {
							JOptionPane.showMessageDialog(owner, db.getAbsolutePath() + "\nis not a valid database.",
									"Not a valid directory", JOptionPane.ERROR_MESSAGE);
						}
					}
					else if (!mustExist) {
						if (f.exists()) {
							JOptionPane.showMessageDialog(owner, db.getAbsolutePath() + "\nexists already. Enter a new name.",
									"Not a valid directory", JOptionPane.ERROR_MESSAGE);
						}
						else if (!canCreate(db)) {
							JOptionPane.showMessageDialog(owner, db.getAbsolutePath() + "\ncan't be created. Append a valid new directory name to an existing path.",
									"Not a valid directory", JOptionPane.ERROR_MESSAGE);
						}
						else {
							super.approveSelection();
						}
					}
				}
				private boolean canCreate(File db) {
					if (db.mkdir()) {
						db.delete();
						return true;
					} else {
						return false;
					}
				}
			};
			fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			fc.setAcceptAllFileFilterUsed(false);
			if (mustExist) fc.setDialogTitle("Select a database");
			else           fc.setDialogTitle("Select a path and enter a database name");
			Integer opt = fc.showOpenDialog(owner);
			if (opt == JFileChooser.APPROVE_OPTION) {
				File db = fc.getSelectedFile();
				return getAsUNC(db.getAbsolutePath());
			}
			else {
				return null;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * On Windows, parses "net use" output. When a line's second column equals the path's drive,
	 * e.g. "Z:", that drive is replaced by the third column. Other systems get the path back
	 * unchanged.
	 */
	private static String getAsUNC(String path) {
	    if (!System.getProperty("os.name").startsWith("Windows")) return path;
	    Runtime runTime = Runtime.getRuntime();
	    try {
	     	Process process = runTime.exec("net use");
	        InputStream inStream = process.getInputStream();
	        InputStreamReader inputStreamReader = new InputStreamReader(inStream);
	        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
	        String line = null;
	        String[] components = null;
	        while ((line = bufferedReader.readLine()) != null) {
		        components = line.split("\\s+");
	        	if (components.length > 2 && components[1].equals(path.substring(0, 2))) {
	        		return path.replace(components[1], components[2]);
	        	}
	        }
	    } catch (IOException e) {
	        e.printStackTrace();
	    }
	    return path;
	}
	
	/**
	 * Reads a classpath resource line by line. Each trimmed line of 3 or more characters that does
	 * not start with "-- " counts as one whole statement, and its last character is dropped, e.g.
	 * "DROP TABLE x;" runs as "DROP TABLE x". Shorter lines are skipped.
	 */
	public static void executeScript (String filename) {
		try {
			InputStream in = DBAccess.class.getClassLoader().getResourceAsStream(filename);
			InputStreamReader is = new InputStreamReader(in);
			StringBuilder sb=new StringBuilder();
		    BufferedReader br = new BufferedReader(is);
		    String sql;
		    while((sql = br.readLine()) != null){
		    	sql = sql.trim();
		    	if (sql.length() >= 3 && !sql.substring(0, 3).equals("-- ")) {
		    		sql = sql.substring(0, sql.length()-1);
		    		execute(sql);
		    	}
		    }
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Closing the dialog gives -1, so no path is chosen and the application exits; choice 0 needs
	 * a new folder and creates it, while choice 1 needs an existing database and opens it.
	 */
	public static void databaseAskUser(Window owner) {
		Object[] options = {"Create a new database", "Use an existing database"};
		int n = JOptionPane.showOptionDialog(null,
				"What would you like to do?",
				"Welcome",
				JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
				null, options, options[0]);
		String db = n < 0 ? null : databaseChoosePath(owner, n==1);
		if (db == null) {
			System.out.println("No database chosen. Application stopped.");
			System.exit(0);
		}
		switch(n) {
		case 0  : databaseCreate(db); break;
		case 1  : makeConnection(db); break;
		}
	}
	
	/**
	 * Appends to msg_splash and redraws every line from the top, moving down by each line's height
	 * plus 2 and painting a white box behind the text. The text always goes to stdout as well, and
	 * only there when no splash screen is shown.
	 */
	public static void drawSplashString (String s) {
		final SplashScreen splash = SplashScreen.getSplashScreen();
		if (splash == null) {
			System.out.print(s);
			return;
		}
		Graphics2D g = splash.createGraphics();
		if (g == null) {
			System.out.print(s);
			return;
		}

		msg_splash += s;
		Color textColor = Color.BLACK;
		Color bgColor = Color.WHITE;
		int x = 10;
		int y = 10;
		FontMetrics fm = g.getFontMetrics();
		for (String line : msg_splash.split("\n")) {
			Rectangle2D rect = fm.getStringBounds(line, g);
			y += 2 + (int)rect.getHeight();
			g.setColor(bgColor);
			g.fillRect(x, y-fm.getAscent(), (int)rect.getWidth(), (int)rect.getHeight());
			g.setColor(textColor);
			g.drawString(line, x, y);
		}
		splash.update();
		System.out.print(s);
	}
	
	public static String getDbmsVersion() {
		return getDbmsVersion(true);
	}
	
	/**
	 * Both a metadata error and a missing version give "", and safe works as in get.
	 */
	private static String getDbmsVersion(boolean safe) {
		DatabaseMetaData dbmd;
		try {
			if (safe) {
				dbmd = getConn().getMetaData();
			}
			else {
				dbmd = conn.getMetaData();
			}
			return dbmd.getDatabaseProductVersion();
		} catch (SQLException e1) {
		}
		return "";
	}
	
	public static String getDataVersion() {
		// Reads the data dictionary version stored in the database itself; safe=false because the
		// connect thread calls this before CONNECTED.
		return get("values syscs_util.syscs_get_database_property('DataDictionaryVersion')", false);

	}
	
	/**
	 * Uses conn directly with schema APP, so it does not wait for or restore the connection.
	 */
	public static void compress(String tablename) throws SQLException {
	    CallableStatement cs = conn.prepareCall(
	    "CALL SYSCS_UTIL.SYSCS_COMPRESS_TABLE(?, ?, ?)");

	    cs.setString(1, "APP");
	    cs.setString(2, tablename);
	    cs.setShort(3, (short) 1);
	    cs.execute();
	}
	
	/**
	 * Compresses every table with tabletype 'T', and the first SQLException stops the loop.
	 */
	public static void compress() {
		ResultSet rs = getResult("select tablename from sys.systables where cast(tabletype as char) = 'T'");
		try {
			while (rs.next()) {
				compress(rs.getString(1));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

}
