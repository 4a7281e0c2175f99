package valrono;

/**
 * Classe contenant la méthode de migration des données,
 * de la version 2 à la version 3.
 */
public class Upgrade_to_3 {
	//---------------------------------------------------------------------------------------------------------------------
	private static void add_va_ticker() {
		// The column is nullable with no default, so existing va rows get null.
		DBAccess.execute("ALTER TABLE va ADD COLUMN VaTicker VARCHAR(20)");
		System.out.println("va ticker added");
	}
	//--------------------------------------------------------------------------------------------------------------------
	public static int execute(){
		System.out.println("-- migration started --");
		add_va_ticker();
		// Returns the schema version reached, 3.
		return 3;
	}
	//--------------------------------------------------------------------------------------------------------------------
}
