package valrono;

/**
 * Encapsule une chaine de caractères sans redéfinir equals();
 * toString() renvoie le contenu de la chaine
 */
public class StringWithoutEqual {
	/**
	 * Equality stays identity, so two instances with the same text are never equal.
	 */
	private final String text;
	public StringWithoutEqual(String txt){
		text = txt;
	}
	public String toString(){
		return text;
	}
}
