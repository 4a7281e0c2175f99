/*
 * Tests the look-and-feel settings window. Choosing a look and feel, font and size applies them at
 * once to the open Documents window and the chart theme, and stores them in Prefs. The default
 * action restores the defaults and removes the stored keys. applyUIpreferences applies stored
 * values as at the next start. A further test checks that colours become six lowercase hex digits.
 */
package valrono;

import static org.junit.Assert.*;

import java.awt.Font;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.StandardChartTheme;
import org.junit.Test;

import documents.JDoc;

public class JGuiTest {

	@Test(timeout = 60000)
	public void lookAndFeelFontAndSizeApplyAtOnceAndRestoreDefaultRemovesThem() throws Exception {
		final JDoc doc = TestDB.startJDoc();
		while (JDoc.chart == null) Thread.sleep(100);
		final JGui[] gui = new JGui[1];
		SwingUtilities.invokeAndWait(() -> {
			gui[0] = new JGui(doc);
			gui[0].cbLAF.setSelectedItem("CDE/Motif");
			gui[0].cbFont.setSelectedItem("Serif");
			gui[0].spSize.setValue(16);
		});
		assertEquals("CDE/Motif", UIManager.getLookAndFeel().getName());
		AbstractButton home = TestDB.find(doc, "Home");
		assertEquals(new Font("Serif", Font.PLAIN, 16), home.getFont());
		assertEquals("Serif", ((StandardChartTheme) ChartFactory.getChartTheme()).getRegularFont().getName());
		assertEquals("com.sun.java.swing.plaf.motif.MotifLookAndFeel", Prefs.getString(JGui.key_laf, ""));
		assertEquals("Serif", Prefs.getString(JGui.key_font, ""));
		// The stored size is read back as the number 16.
		assertEquals(16, Prefs.get(JGui.key_size, "0"));

		SwingUtilities.invokeAndWait(() -> gui[0].aDefaultAction.actionPerformed(null));
		assertEquals(JGui.default_laf, UIManager.getLookAndFeel().getClass().getName());
		assertEquals(new Font(JGui.default_font, Font.PLAIN, JGui.default_size), TestDB.find(doc, "Home").getFont());
		assertEquals("", Prefs.getString(JGui.key_laf, "") + Prefs.getString(JGui.key_font, "") + Prefs.getString(JGui.key_size, ""));
		SwingUtilities.invokeAndWait(() -> gui[0].aCloseAction.actionPerformed(null));
	}

	@Test
	public void coloursBecomeSixHexDigits() {
		// Hue 0 at full saturation and brightness is pure red.
		assertEquals("ff0000", JGui.hsbToRgb(0f, 1f, 1f));
		// Each component is scaled to 0..255 and rounded: 0.02 * 255 = 5.1 gives 05, 0.5 * 255 =
		// 127.5 gives 80 (128), and 1 gives ff.
		assertEquals("0580ff", JGui.rgbToString(0.02f, 0.5f, 1f));
	}

	@Test(timeout = 60000)
	public void theSavedChoiceIsAppliedAtTheNextStart() throws Exception {
		Prefs.put(JGui.key_laf, "javax.swing.plaf.metal.MetalLookAndFeel");
		Prefs.put(JGui.key_font, "Monospaced");
		Prefs.put(JGui.key_size, 14);
		try {
			SwingUtilities.invokeAndWait(JGui::applyUIpreferences);
			assertEquals("Metal", UIManager.getLookAndFeel().getName());
			assertEquals(new Font("Monospaced", Font.PLAIN, 14), UIManager.getFont("Label.font"));
		} finally {
			// Removed in finally, so other tests start without these stored choices.
			Prefs.remove(JGui.key_laf);
			Prefs.remove(JGui.key_font);
			Prefs.remove(JGui.key_size);
		}
	}
}
