/*
 * Tests breaking up shared members into a copy of the database. The test adds a second member with
 * its own cash and transfer accounts and one document for each member, then shares them into
 * transfer documents. It checks which member actions the transfers allow and runs the breakup
 * dialog. Finally it checks the copy, which becomes the open database, and reads the old database
 * through a separate JDBC connection.
 */
package members;

import static org.junit.Assert.*;

import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import javax.swing.SwingUtilities;

import org.junit.Test;

import documents.JDoc;
import valrono.DBAccess;
import valrono.StatusBar;
import valrono.TestDB;

public class JBreakupTest {

	@Test(timeout = 120000)
	public void breakupSharesUpToTheDateFreezesTheTransfersAndWorksOnInTheCopy() throws Exception {
		final JDoc doc = TestDB.startJDoc();
		final String old = DBAccess.getDatabase();
		String[] sql = {
			"insert into md (mdid,version,mdtext,username) values (900200,0,'Anna','ANNA')",
			"insert into ko (koid,version,konr,kotext,koart,kobebuchbar,mdid) values (900001,0,'1000','Cash','V',true,(select min(mdid) from md))",
			"insert into ko (koid,version,konr,kotext,koart,kobebuchbar,mdid) values (900004,0,'1900','Transfer','V',true,(select min(mdid) from md))",
			"insert into ko (koid,version,konr,kotext,koart,kobebuchbar,mdid) values (900005,0,'1000','Cash Anna','V',true,900200)",
			"insert into ko (koid,version,konr,kotext,koart,kobebuchbar,mdid) values (900006,0,'1900','Transfer Anna','V',true,900200)",
			"update md set mdtranskoid=900006, version=version+1 where mdid=900200",
			"update md set mdtranskoid=900004, version=version+1 where mdid<>900200",
			"insert into ko (koid,version,konr,kotext,koart,kobebuchbar,kotransab) values (900002,0,'4000','Food','E',true,'2020-01-01')",
			"insert into bl (blid,version,mdid,bldat,bltext,blwdh,blwdhkonst,blperiod,blwiz) values (900010,0,(select min(mdid) from md),'2020-05-05','Grocer',0,false,202005,' ')",
			"insert into bz (bzid,version,blid,koid,bzbetrag,bzmenge,bztext) values (900011,0,900010,900002,20,0,'Bread')",
			"insert into bz (bzid,version,blid,koid,bzbetrag,bzmenge,bztext) values (900012,0,900010,900001,-20,0,'Paid')",
			"insert into bl (blid,version,mdid,bldat,bltext,blwdh,blwdhkonst,blperiod,blwiz) values (900020,0,900200,'2020-06-07','Market',0,false,202006,' ')",
			"insert into bz (bzid,version,blid,koid,bzbetrag,bzmenge,bztext) values (900021,0,900020,900002,40,0,'Fruit')",
			"insert into bz (bzid,version,blid,koid,bzbetrag,bzmenge,bztext) values (900022,0,900020,900005,-40,0,'Paid')"};
		// Each statement serves as its own assertion message, so a failing insert names itself.
		for (String s : sql) assertTrue(s, DBAccess.execute(s));
		SwingUtilities.invokeAndWait(() -> doc.shareAll(new StatusBar()));
		// Sharing the two documents gives four transfer documents marked blwiz 'T'.
		assertEquals("4", DBAccess.get("select count(*) from bl where blwiz='T'"));

		// once transfers exist, members can't be added or deleted, only broken up
		final JMembers m = JMembersTest.open(doc);
		assertTrue(m.md.hasTransfers());
		SwingUtilities.invokeAndWait(() -> m.tabMd.changeSelection(0, 0, false, false));
		assertTrue(m.aBreakupAction.isEnabled());
		assertFalse(m.aNewMdAction.isEnabled());
		assertFalse(m.aDelMdAction.isEnabled());

		// The copy goes into a new temporary directory, so each run starts without an existing
		// copy.
		final String copy = Files.createTempDirectory("breakup").resolve("copy").toString();
		SwingUtilities.invokeAndWait(() -> {
			JBreakup b = new JBreakup(m);
			b.txDB.setText(copy);
			// A stop date of 2020-05-31 covers the May document but not the June one.
			b.dtStopSharing.setDate(java.sql.Date.valueOf("2020-05-31"));
			b.dtStartAgain.setDate(java.sql.Date.valueOf("2021-01-01"));
			b.btnBreakup.doClick();
			// The button is already disabled within the same click.
			assertFalse(b.btnBreakup.isEnabled()); // a second click starts no second breakup
		});
		// The breakup finishes after the click returns; the static window reference is null once
		// it is done.
		TestDB.waitFor(() -> JBreakup.thisWindow == null);

		assertEquals(copy, DBAccess.getDatabase());
		assertEquals("", DBAccess.get("select blid from bl where blwiz='T'"));
		// In the copy no 'T' transfers remain, and the two of period 202005, before the stop date,
		// are kept marked with lower-case 't'.
		assertEquals("2", DBAccess.get("select count(*) from bl where blwiz='t' and blperiod=202005"));
		// Food's transfer start moves from 2020-01-01 to the start-again date.
		assertEquals("2021-01-01", DBAccess.get("select kotransab from ko where koid=900002"));
		assertEquals("", DBAccess.get("select kotransbis from ko where kotransbis is not null"));

		// DBAccess now points at the copy, so the old database is opened from the protocol plus
		// its path.
		try (Connection c = DriverManager.getConnection(DBAccess.getProtocol() + old)) {
			ResultSet rs = c.createStatement().executeQuery("select count(*) from bl where blwiz='T'");
			rs.next();
			assertEquals(4, rs.getInt(1)); // the old database is left as it was
		}
	}
}
