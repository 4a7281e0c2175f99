package valrono;

import java.awt.Component;
import java.awt.Container;

/**
 * Helpers for searching the component tree.
 */
public class SwingUtils {

	/**
	 * Finds the first component below container, depth first, that is of type clazz and whose
	 * property (read by its getter, e.g. "Text" for getText()) equals value.
	 *
	 * @return the component, or null when there is none
	 */
	public static <T extends Component> T getDescendantOfType(Class<T> clazz, Container container, String property, Object value) {
		for (Component c : container.getComponents()) {
			if (clazz.isInstance(c)) {
				try {
					Object v = c.getClass().getMethod("get" + property).invoke(c);
					if (value == null ? v == null : value.equals(v)) {
						return clazz.cast(c);
					}
				} catch (ReflectiveOperationException e) {
					// no such property: not a match
				}
			}
			if (c instanceof Container) {
				T found = getDescendantOfType(clazz, (Container) c, property, value);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
