/*
 * Migrates from version 1 to version 2 by dropping the pf view and recreating it with bl.blid
 * added to its columns; execute returns 2. The pf view must already exist, as Upgrade_to_1 creates
 * it.
 */
package valrono;

/**
 * Classe contenant la méthode de migration des données,
 * de la version 1 à la version 2.
 */
public class Upgrade_to_2 {
	//---------------------------------------------------------------------------------------------------------------------
	private static void create_pf_view() {
		// The old view is dropped first, because a view cannot be created over an existing name.
		DBAccess.execute("drop view pf");
		String s = "";
		s = "create view pf as "
			+"select bl.bldat, bl.mdid, bl.blid, bl.blwiz, bl.bltext, bz.bzid, bz.bzmenge, bz.bzbetrag, "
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
	public static int execute(){
		System.out.println("-- migration started --");
		create_pf_view();
		return 2;
	}
	//--------------------------------------------------------------------------------------------------------------------
}
