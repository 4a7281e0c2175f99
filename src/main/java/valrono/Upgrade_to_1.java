/*
 * Migrates the database from version 0 to version 1 through execute, which sends fixed SQL
 * statements to DBAccess.execute in a set order and returns 1. Data fixes on old columns run
 * before those columns are dropped. The VERIFY_VERSION procedure is created before the triggers
 * that call it, and the foreign keys before the md id 3 rows are deleted. Each step prints a
 * progress line to standard output. No step checks whether its change is already present, so a
 * second run repeats DDL such as adding existing columns.
 */
package valrono;

/**
 * Classe contenant la méthode de migration des données,
 * de la version 0 à la version 1.
 */
public class Upgrade_to_1 {
	
	//---------------------------------------------------------------------------------------------------------------------
	
	/**
	 * création de la procédure stockée 'verify_version'
	 */
	private static void create_verifyversion() {
		String s = "";
		// Declares VERIFY_VERSION as a Java stored procedure bound to the static method
		// verifyVersion in DBAccess. It takes the old and new row version and is declared to run
		// no SQL itself.
		s = "CREATE PROCEDURE VERIFY_VERSION(IN OLD INTEGER, IN NEW INTEGER) "
			+"LANGUAGE JAVA PARAMETER STYLE JAVA NO SQL "
			+"EXTERNAL NAME'valrono.DBAccess.verifyVersion'";
		DBAccess.execute(s);
		System.out.println("verify version created");
	}
	//---------------------------------------------------------------------------------------------------------------------
	
	/**
	 * création du trigger appelant verify_version avant chaque mise à jour de la table en paramètre
	 */
	private static void create_verifyversion(String tab) {
		String s = "";
		// The ## placeholder appears twice. For tab "ab" this gives trigger tr_abver, which fires
		// before each row update on ab and passes the row's old and new version to VERIFY_VERSION,
		// so every table given must have a version column.
		s = "CREATE TRIGGER tr_##ver "
			+"NO CASCADE BEFORE UPDATE ON ## "
			+"REFERENCING OLD AS old NEW as new "
			+"FOR EACH ROW MODE DB2SQL "
			+"CALL VERIFY_VERSION(old.version, new.version)";
		// String.replace substitutes every occurrence, so the trigger name and the table name both
		// receive tab.
		DBAccess.execute(s.replace("##", tab)); 
		System.out.println(tab+": verify version created");
	}

	//---------------------------------------------------------------------------------------------------------------------

	/**
	 * création d'une foreign key entre tabD et tabM
	 * @param tabD
	 * @param tabM
	 * @param fldD
	 * @param fldM
	 * @param allownull
	 */
	public static void create_foreignkey(String tabD, String tabM, String fldD, String fldM, boolean allownull) {
		String s = "";
		// For example, ("bz", "ko", "koid", "koid") yields ALTER TABLE bz ADD CONSTRAINT
		// fk_bz_koid FOREIGN KEY (koid) REFERENCES ko (koid). The constraint name comes only from
		// the detail table and column, so each such pair can be used once; vs therefore needs
		// distinct columns vaid and vaidalt.
		s = "ALTER TABLE #tabD# ADD CONSTRAINT fk_#tabD#_#fldD# "
			+"FOREIGN KEY (#fldD#) REFERENCES #tabM# (#fldM#)";
		s = s.replace("#tabD#", tabD);
		s = s.replace("#tabM#", tabM);
		s = s.replace("#fldD#", fldD);
		s = s.replace("#fldM#", fldM);
		DBAccess.execute(s);
	}
	
	//--------------------------------------------------------------------------------------------------------------------

	private static void remove_ko_duplicate() {
		String s = "";
		// The ck rows are repointed to other koid values before the ko rows are deleted or
		// detached below. No foreign keys exist yet at this point in execute.
		s = "update ck set version=version+1, koid=223 where koid=189";
		DBAccess.execute(s);
		s = "update ck set version=version+1, koid=225 where koid=190";
		DBAccess.execute(s);
		s = "update ck set version=version+1, koid=237 where koid=199";
		DBAccess.execute(s);
		// For md id 1 the listed account numbers are deleted. For md id 2 the same numbers plus
		// '03' are kept but detached by setting mdid to null, which the ko-to-md foreign key added
		// later still accepts.
		s = "delete from ko where konr in('0','01','02','04','9','92','99') and mdid=1";
		DBAccess.execute(s);
		s = "update ko set version=version+1, mdid=null where konr in('0','01','02','03','04','9','92','99') and mdid=2";
		DBAccess.execute(s);
		System.out.println("ko: removed duplicate entries");
	}
	
	//--------------------------------------------------------------------------------------------------------------------
	private static void alter_ko_depot() {
		String s = "";
		// Rows whose kodepot holds the string 'true' get koart 'P' before the column is dropped,
		// so the flag lives on in koart, which the pf view filters on.
		s = "update ko set koart='P', version=version+1 where kodepot='true'";
		DBAccess.execute(s);
		s = "alter table ko drop column kodepot";
		DBAccess.execute(s);
		System.out.println("ko: introduced koart 'P'");
	}

	//--------------------------------------------------------------------------------------------------------------------
	private static void create_bl_wizard() {
		// BLWIZ: CHAR du wizard appelé:
		//     -	' ' 	aucun			(initialement)
		//     - 	'T'		transfert		
		//     -	'D'		évaluation dépot
		String s = "";
		// NOT NULL with DEFAULT ' ' fills every existing bl row with a space, so the two updates
		// below touch only rows not yet classified. They classify by exact bltext.
		s = "ALTER TABLE bl ADD COLUMN BlWiz CHAR DEFAULT ' ' NOT NULL";
		DBAccess.execute(s);
		s = "UPDATE bl set BlWiz='T', version=version+1 WHERE bltext = 'Transferbuchung' AND BlWiz=' '";
		DBAccess.execute(s);
		s = "UPDATE bl set BlWiz='D', version=version+1 WHERE bltext = 'Depotbewertung' AND BlWiz=' '";
		DBAccess.execute(s);
		System.out.println("bl: created BlWiz");
	}

	//--------------------------------------------------------------------------------------------------------------------
	
	private static void delete_invalid_shares() {
		// Finds transfer entries (BlWiz 'T') whose bz amounts sum to a magnitude above 1e-10, so
		// they do not balance, and deletes all their bz rows. The tolerance absorbs floating-point
		// rounding. The bl rows themselves stay, and BlWiz must already exist, so this runs after
		// create_bl_wizard.
		String s = "delete from bz where bz.blid in (select bl.blid from bl, bz where bl.blid = bz.blid and bl.blwiz='T' group by bl.blid having abs(sum(bzbetrag)) > 0.0000000001)";
		DBAccess.execute(s);
		System.out.println("bl: deleted invalid shares");
	}
	
	//--------------------------------------------------------------------------------------------------------------------
	private static void create_pf_view() {
		String s = "";
		// Links each booking line to its va by matching the text columns bz.bztext and va.vatext
		// rather than an id, and keeps only lines on koart 'P' accounts. Upgrade_to_2 replaces
		// this view with one that also exposes bl.blid.
		s = "create view pf as "
			+"select bl.bldat, bl.mdid, bl.blwiz, bl.bltext, bz.bzid, bz.bzmenge, bz.bzbetrag, "
			+" va.vaid, va.vatext, va.vatyp, va.vavaluta, va.vcid, ko.koid, ko.kotext "
			+"from bz "
			+"join va on bz.bztext=va.vatext " 
			+"     join bl on bz.blid=bl.blid "
			+"     join ko on ko.koid=bz.koid "
			+"where ko.koart='P'";
		DBAccess.execute(s);
		System.out.println("pf view created");
	}
	//--------------------------------------------------------------------------------------------------------------------
	private static void alter_va_vcid() {
		String s = "update va set vcid=0, version=version+1 where vcid is null";
		DBAccess.execute(s);
		System.out.println("va: vcid set to 0");
	}
	//--------------------------------------------------------------------------------------------------------------------
	private static void alter_va_tracked() {
		// Existing rows get the default true. Rows whose vakurse is not 'J' are then set to false;
		// a null vakurse makes the comparison unknown, so such rows stay true.
		String s = "alter table va add column VaTracked boolean not null default true";
		DBAccess.execute(s);
		s = "update va set vatracked=false where not vakurse='J'";
		DBAccess.execute(s);
		s = "alter table va drop column vakurse";
		DBAccess.execute(s);
		System.out.println("va: introduce VaTracked");
	}
	//--------------------------------------------------------------------------------------------------------------------
	private static void alter_va_optiontype() {
		String s = "alter table va add column VaOptionType integer";
		DBAccess.execute(s);
		// 'C' maps to 1 and 'P' to 2. Any other or null vacallput leaves VaOptionType null before
		// the column is dropped.
		s = "update va set VaOptionType=1 where vacallput='C'";
		DBAccess.execute(s);
		s = "update va set VaOptionType=2 where vacallput='P'";
		DBAccess.execute(s);
		s = "alter table va drop column vacallput";
		DBAccess.execute(s);
		System.out.println("va: introduce VaOptionType");
	}
	//--------------------------------------------------------------------------------------------------------------------
	private static void alter_va_identifier() {
		String s = "alter table va add column VaIdentifier varchar(20)";
		DBAccess.execute(s);
		// vanr is cast to a padded CHAR(20), then to VARCHAR(20), and TRIM removes the padding, so
		// a value 1234 becomes '1234' and not a 20-character string.
		s = "update va set vaidentifier= TRIM(CAST(CAST(vanr AS CHAR(20)) AS VARCHAR(20)))";
		DBAccess.execute(s);
		s = "alter table va drop column vanr";
		DBAccess.execute(s);
		System.out.println("va: introduce VaIdentifier");
	}
	//--------------------------------------------------------------------------------------------------------------------
	private static void delete_mdid3() {
		// Children go before parents: ao and ap before ab, bz before bl, ck before ko and cd, cd
		// before cm. The foreign keys created earlier in execute would reject deleting rows still
		// referenced.
		DBAccess.execute("delete from ao where abid in (select abid from ab where mdid=3)");
		DBAccess.execute("delete from ap where abid in (select abid from ab where mdid=3)");
		DBAccess.execute("delete from ab where mdid=3");
		DBAccess.execute("delete from bz where blid in (select blid from bl where mdid=3)");
		DBAccess.execute("delete from bl where mdid=3");
		DBAccess.execute("delete from ck where koid in (select koid from ko where mdid=3)");
		// mdtranskoid is cleared before the ko rows go, because md references ko. The md trigger
		// already exists here, so this update passes the old and new version to VERIFY_VERSION.
		DBAccess.execute("update md set version=version+1, mdtranskoid=null where mdtranskoid in (select koid from ko where mdid=3)");
		DBAccess.execute("delete from ko where mdid=3");
		// Selecting cm by mdid works only because alter_cm_mdid drops that column afterwards in
		// execute.
		DBAccess.execute("delete from ck where cdid in (select cdid from cd where cmid in (select cmid from cm where mdid=3))");
		DBAccess.execute("delete from cd where cmid in (select cmid from cm where mdid=3)");
		DBAccess.execute("delete from cm where mdid=3");
		DBAccess.execute("delete from md where mdid=3");
		System.out.println("mdid 3 removed");
	}
	//--------------------------------------------------------------------------------------------------------------------
	private static void alter_cm_mdid() {
		String s = "alter table cm drop column mdid";
		DBAccess.execute(s);
		System.out.println("cm: dropped column mdid");
	}
	//--------------------------------------------------------------------------------------------------------------------
	private static void alter_cd_cdnr() {
		String s = "alter table cd drop column cdnr";
		DBAccess.execute(s);
		System.out.println("cd: dropped column cdnr");
	}
	//--------------------------------------------------------------------------------------------------------------------
	private static void alter_ko_kotransab() {
		// Clamps every kotransab later than the fixed cutoff down to the cutoff, then adds
		// kotransbis and drops the two tax columns.
		String s  = "update ko set kotransab='1994-07-01', version=version+1 where kotransab>'1994-07-01'";
		DBAccess.execute(s);
		s = "alter table ko add column kotransbis date";
		DBAccess.execute(s);
		s = "alter table ko drop column kotaxv";
		DBAccess.execute(s);
		s = "alter table ko drop column kotaxe";
		DBAccess.execute(s);
		System.out.println("ko: updated kotransab");
	}
	//--------------------------------------------------------------------------------------------------------------------
	private static void alter_ab() {
		String s = "alter table ab drop column mdid";
		DBAccess.execute(s);
		s = "alter table ab drop column abmemo";
		DBAccess.execute(s);
		System.out.println("ab: dropped columns");
	}
	//--------------------------------------------------------------------------------------------------------------------
	private static void drop_ao() {
		String s = "drop table ao";
		DBAccess.execute(s);
		System.out.println("ao: dropped table");
	}
	//--------------------------------------------------------------------------------------------------------------------
	private static void remove_lossharing() {
		// The subqueries read md.mdlosskoid, so its bz rows and then its ko rows are deleted
		// before the column itself is dropped.
		String s = "delete from bz where koid in (select mdlosskoid from md)";
		DBAccess.execute(s);
		s = "delete from ko where koid in (select mdlosskoid from md)";
		DBAccess.execute(s);
		s = "alter table md drop column mdlosskoid";
		DBAccess.execute(s);
		s = "alter table md drop column mdactive";
		DBAccess.execute(s);
		System.out.println("md: dropped columns");
	}
	
	
	//--------------------------------------------------------------------------------------------------------------------
	private static void alter_keys() {
		// The keys row with table_ 'all' supplies the 'id' value, and 'db' starts at 0. More than
		// one such row breaks pp's primary key on insert; none leaves pp without an 'id' row.
		String s = "CREATE TABLE pp (property VARCHAR(20) NOT NULL PRIMARY KEY, value INTEGER NOT NULL)";
		DBAccess.execute(s);
		s = "INSERT INTO pp(property, value) SELECT 'id', key_ from keys where table_='all'";
		DBAccess.execute(s);
		s = "INSERT INTO pp(property, value) VALUES('db', 0)";
		DBAccess.execute(s);
		s = "DROP TABLE keys";
		DBAccess.execute(s);
		System.out.println("pp replaced keys");
	}
	
	//--------------------------------------------------------------------------------------------------------------------
	private static void create_bz_index() {
		// ajout d'un index sur bz.koid, bz.bzid
		String s = "CREATE INDEX Bz_ix3 ON Bz (KoID, BzID)";
		DBAccess.execute(s);
		System.out.println("bz created index");		
	}
	
	
	/**
	 * Returns 1, the version this migration reaches.
	 */
	public static int execute(){
		System.out.println("-- migration started --");
		alter_keys();
		alter_va_vcid();
		alter_va_identifier();
		alter_va_optiontype();
		alter_va_tracked();
		remove_ko_duplicate();
		alter_ko_depot();
		alter_ko_kotransab();
		remove_lossharing();
		create_bl_wizard();
		delete_invalid_shares();
		// The procedure must exist before any trigger that calls it.
		create_verifyversion();
		create_verifyversion("ab");
		create_verifyversion("ap");
		create_verifyversion("bl");
		create_verifyversion("bz");
		create_verifyversion("cd");
		create_verifyversion("ck");
		create_verifyversion("cm");
		create_verifyversion("ko");
		create_verifyversion("md");
		create_verifyversion("sq");
		create_verifyversion("va");
		create_verifyversion("vc");
		create_verifyversion("vs");
		create_verifyversion("vw");
		create_verifyversion("vx");
		// The keys are added after the data clean-ups above, because an existing row that violates
		// a key makes its creation fail.
		create_foreignkey("ap", "ab", "abid", "abid", false);
		create_foreignkey("ap", "bz", "bzid", "bzid", false);
		create_foreignkey("bl", "md", "mdid", "mdid", false);
		create_foreignkey("bl", "va", "blvaluta", "vaid", false);
		create_foreignkey("bz", "bl", "blid", "blid", false);
		create_foreignkey("bz", "ko", "koid", "koid", false);
		create_foreignkey("va", "va", "VaCalcBasisID", "vaid", true);
		create_foreignkey("vw", "va", "vaid", "vaid", false);
		create_foreignkey("vx", "va", "vaid", "vaid", false);
		create_foreignkey("vs", "va", "vaid", "vaid", false);
		create_foreignkey("vs", "va", "vaidalt", "vaid", false);
		create_foreignkey("ko", "md", "mdid", "mdid", true);
		create_foreignkey("ko", "ko", "KoErtrag", "koid", true);
		create_foreignkey("md", "ko", "MdTransKoID", "koid", true);
		create_foreignkey("cd", "cm", "cmid", "cmid", false);
		create_foreignkey("ck", "cd", "cdid", "cdid", false);
		create_foreignkey("ck", "ko", "koid", "koid", false);
		delete_mdid3();
		alter_cm_mdid();
		alter_cd_cdnr();
		alter_ab();
		drop_ao();
		// Created last, once blwiz exists and the va and ko columns have their final form.
		create_pf_view();
		System.out.println("-- migration complete --");
		return 1;
	}	
}
