/*
 * Migrates from version 3 to version 4 by adding md.username and filling it with each row's mdtext
 * in upper case. The update increments version, and the md trigger from Upgrade_to_1 receives the
 * old and new values. execute returns 4.
 */
package valrono;

/**
 * Classe contenant la méthode de migration des données,
 * de la version 3 à la version 4.
 */
public class Upgrade_to_4 {
	//---------------------------------------------------------------------------------------------------------------------
	private static void add_md_username() {
		DBAccess.execute("ALTER TABLE md ADD COLUMN username VARCHAR(256)");
		DBAccess.execute("UPDATE md SET username = UPPER(mdtext), version = version + 1");
		System.out.println("md username added");
	}
	//--------------------------------------------------------------------------------------------------------------------
	public static int execute(){
		System.out.println("-- migration started --");
		add_md_username();
		return 4;
	}
	//--------------------------------------------------------------------------------------------------------------------
}
