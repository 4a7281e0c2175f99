/*
 * Builds a modal dialog where the user picks the Swing look and feel, UI font family and font
 * size, and applies each change at once to the UIManager defaults, the JFreeChart theme and the
 * window returned by JDoc.getWindow(). Each control's listener stores its choice through Prefs and
 * then reapplies fonts, so in the look-and-feel listener the font step follows the switch;
 * applyUIpreferences replays stored choices in the same order. The static thisWindow holds the
 * most recently built dialog until close() clears it. Static helpers also make random HSB colors
 * and hex RGB strings.
 */
package valrono;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.debug.FormDebugPanel;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import documents.JDoc;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Enumeration;
import java.util.Random;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.JToolBar;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UIManager.LookAndFeelInfo;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.FontUIResource;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.StandardChartTheme;

@SuppressWarnings("serial")
public class JGui extends JDialog {

	/**
	 * Set in the constructor before the configure_* helpers run, because configure_cbFont and
	 * configure_spSize fall back to its font.
	 */
	static Window thisWindow = null;
	
	
	/**
	 * These keys are already lowercase, which matters because Prefs.getString lowercases keys on
	 * lookup while Prefs.put(String, String) stores them as given.
	 */
	static final String key_font = "gui.fontname";
	static final String key_size = "gui.fontsize";
	static final String key_laf = "gui.laf";
	/**
	 * Captured once when the class loads: a fresh JLabel's font under the look and feel current
	 * then, and the system look and feel; chart fonts are scaled by size / default_size.
	 */
	static final String default_font;
	static final int default_size;
	static final String default_laf;
	
	DefaultAction aDefaultAction = new DefaultAction();
	CloseAction aCloseAction = new CloseAction();

	StatusBar statusbar;
	JComboBox cbLAF;
	JComboBox cbFont;
	JSpinner spSize;
    
    /**
     * h, s and b keep the last generated color so nextColor() can step on from it; before any
     * random*Color call all are 0, so nextColor() then returns black.
     */
    static Random random = new Random();
    static float h, s, b;
    /**
     * Stepping by this fraction and wrapping at 1 moves each hue about 0.382 of the wheel from the
     * previous one.
     */
    static final float golden_ratio_conjugate = 0.618033988749895f; 

    
	static {
		
		JLabel test = new JLabel();
		default_font = test.getFont().getName();
		default_size = test.getFont().getSize();
		default_laf = UIManager.getSystemLookAndFeelClassName();

	}
	
	public JGui(Frame owner) {
		
		super(owner, true);
		thisWindow = this;
		
		setSize(400, 400);
		setTitle("Look & Feel");
		setName("JGui");

		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			
			@Override
			public void windowClosing(WindowEvent e) {
				
				close();
			}
		});	
        /*
         * Add toolbar
         */
        JToolBar tb = new JToolBar();
        // Attached before setOrientation(VERTICAL) below, so it handles that change after both
        // actions have been added.
        tb.addPropertyChangeListener(new OrientationListener());
        tb.setName("Main");
		aDefaultAction.add(tb);
		aCloseAction.add(tb);
		add(tb, BorderLayout.EAST);
		tb.setOrientation(SwingConstants.VERTICAL);
		

		// Right-aligned labels at least 50dlu wide, a 4dlu gap, then the controls; the separator
		// fills row 1 and label/control pairs use rows 3, 5 and 7.
		FormLayout layout = new FormLayout(
				"right:max(50dlu;p), 4dlu, p",	// columns
		        "p, 2dlu, p, 3dlu, p, 3dlu, p");	// rows

		// Specify that rows 3, 5, and 7 have the same height.
		layout.setRowGroups(new int[][]{{3, 5, 7}});

		FormDebugPanel dbg = new FormDebugPanel();		
		PanelBuilder builder = new PanelBuilder(layout);
		builder.setDefaultDialogBorder();
		CellConstraints cc = new CellConstraints();

        // laf combobox	
		configure_cbLAF();
		// font combobox
		configure_cbFont();
		// size spinner
		configure_spSize();

		// add to layout
		builder.addSeparator("Select User Interface", cc.xyw(1,  1, 3));
		builder.addLabel("Java Look & Feel", cc.xy(1, 3));
		builder.add(cbLAF, cc.xy(3, 3));

		builder.addLabel("Font", cc.xy(1, 5));
		builder.add(cbFont, cc.xy(3, 5));
		
		builder.addLabel("Font Size", cc.xy(1, 7));
		builder.add(spSize, cc.xy(3, 7));
		// add to dialog
		add(builder.getPanel());
        // Set preferences
		Prefs.getWindow(thisWindow, thisWindow.getName());
		pack();
		setLocationRelativeTo(owner);

	}


	private void configure_cbLAF() {

		cbLAF = new JComboBox();
		for (LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
			cbLAF.addItem(info.getName());
		}
		cbLAF.setSelectedItem(UIManager.getLookAndFeel().getName());

		cbLAF.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent e) {

				// The combo shows display names, so the name is mapped back to its class name; the
				// look and feel is installed before fonts are reapplied so applyUIFont enumerates
				// the new defaults' font keys.
				String s = (String) cbLAF.getSelectedItem();
				for (LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
					if (s.equals(info.getName())) {
						s = info.getClassName();
						applyUILaf(s);
						Prefs.put(key_laf, s);
						processUserFontSelection();
						SwingUtilities.updateComponentTreeUI(JDoc.getWindow());

					}
				}

			}
		});
	}

	/**
	 * Only families whose plain 18-point font can display the tested character are listed;
	 * selecting a name not in this uneditable list leaves the selection unchanged.
	 */
	private void configure_cbFont() {

		cbFont = new JComboBox();

		GraphicsEnvironment gEnv = GraphicsEnvironment.getLocalGraphicsEnvironment();
		String envfonts[] = gEnv.getAvailableFontFamilyNames();
		for (int i = 0 ; i < envfonts.length ; i++ )
		{
			if ((new FontUIResource( envfonts[i], Font.PLAIN, 18)).canDisplay('\ufffd')) {
				cbFont.addItem(envfonts[i]);
			}
		}
		if (!cbFont.getFont().getName().isEmpty()){
			cbFont.setSelectedItem(cbFont.getFont().getName());
		}
		else {
			cbFont.setSelectedItem(thisWindow.getFont().getName());
		}

		cbFont.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent e) {

				processUserFontSelection();
				SwingUtilities.updateComponentTreeUI(JDoc.getWindow());

			}
		});
	}

	/**
	 * SpinnerNumberModel throws IllegalArgumentException if the starting size lies outside 4..60.
	 */
	private void configure_spSize() {

		spSize = new JSpinner();
		int size;
		if (!spSize.getFont().getName().isEmpty()){
			size = spSize.getFont().getSize();
		}
		else {
			size = thisWindow.getFont().getSize();
		}
		SpinnerModel model = new SpinnerNumberModel(size, 4, 60, 1);
		spSize.setModel(model);
		spSize.addChangeListener(new ChangeListener() {

			@Override
			public void stateChanged(ChangeEvent e) {

				processUserFontSelection();
				SwingUtilities.updateComponentTreeUI(JDoc.getWindow());

			}
		});
	}

	/**
	 * ChartFactory.setChartTheme only affects charts created later, so the current theme is
	 * reapplied to the existing chart afterwards.
	 */
	private void processUserFontSelection() {
		
		Prefs.put(key_font, (String) cbFont.getSelectedItem());
		Prefs.put(key_size, (Integer) spSize.getValue());

		applyUIFont((String) cbFont.getSelectedItem(), (Integer) spSize.getValue());
		ChartUtilities.applyCurrentTheme(JDoc.getWindow().chart);
	}	

	/**
	 * Every UIManager default holding a FontUIResource gets one plain font of this family and
	 * size; other values stay. Components show it only after updateComponentTreeUI.
	 */
	private static void applyUIFont(String font, int size) {

		FontUIResource f = new FontUIResource(font, Font.PLAIN, size);		
		Enumeration<Object> keys = UIManager.getDefaults().keys();
		while (keys.hasMoreElements()) {
			Object key = keys.nextElement();
			Object value = UIManager.get(key);

			if (value != null && value instanceof FontUIResource) {
				UIManager.put(key, f);
			}
		}
		applyUIFontToChartTheme(font, size);
	}

	/**
	 * An empty class name, as applyUIpreferences passes when nothing is stored, selects the system
	 * look and feel; exceptions from setLookAndFeel are not passed to the caller.
	 */
	private static void applyUILaf(String laf) {
		
		try {
			if (!laf.isEmpty()){
				UIManager.setLookAndFeel(laf );
			}
			else {
				UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			}
		} catch (Exception e) {
		}


	}	
	
	/**
	 * Selecting the defaults fires the font and size listeners, which store and apply them; the
	 * look-and-feel combo fires only if the name differs from its current selection.
	 */
	private void restoreUIdefaults() {
		
		cbFont.setSelectedItem(default_font);
		spSize.setValue(default_size);
		try {
			UIManager.setLookAndFeel(default_laf);
			cbLAF.setSelectedItem(UIManager.getLookAndFeel().getName());
		} catch (Exception e) {
		}
		

	}
	
	/**
	 * Prefs.get parses the stored size, so a non-numeric value throws NumberFormatException.
	 */
	public static void applyUIpreferences() {
	
		applyUILaf(Prefs.getString(key_laf, ""));
		applyUIFont(Prefs.getString(key_font, ""), Prefs.get(key_size, default_size + ""));

	}
	
	private static void applyUIFontToChartTheme(String font, int size) {
		// A fresh JFree theme each call keeps scaling relative to its own sizes, so repeated
		// changes never compound.
		StandardChartTheme chartTheme = (StandardChartTheme) StandardChartTheme.createJFreeTheme();
		Font oldExtraLargeFont = chartTheme.getExtraLargeFont();
		Font oldLargeFont = chartTheme.getLargeFont();
		Font oldRegularFont = chartTheme.getRegularFont();
		Font oldSmallFont = chartTheme.getSmallFont();
		// Multiplied before dividing: a 12-point font with size 15 and default_size 12 becomes
		// 12*15/12 = 15; with size 13 a 10-point font gives 130/12 = 10, truncated.
		Font extraLargeFont = new Font(font, oldExtraLargeFont.getStyle(), oldExtraLargeFont.getSize()*size/default_size);
		Font largeFont = new Font(font, oldLargeFont.getStyle(), oldLargeFont.getSize()*size/default_size);
		Font regularFont = new Font(font, oldRegularFont.getStyle(), oldRegularFont.getSize()*size/default_size);
		Font smallFont = new Font(font, oldSmallFont.getStyle(), oldSmallFont.getSize()*size/default_size);
		chartTheme.setExtraLargeFont(extraLargeFont);
		chartTheme.setLargeFont(largeFont);
		chartTheme.setRegularFont(regularFont);
		chartTheme.setSmallFont(smallFont);
		ChartFactory.setChartTheme(chartTheme);
	
	}	

    /**
     * Picks one of six hue sectors: h = 0.5, s = 1, v = 1 gives sector 3, f = 0, p = 0, q = 1 and
     * returns "00ffff". A hue of 1 gives sector 6 and throws.
     */
    public static String hsbToRgb(float h, float s, float v) {
        int h_i = (int)(h*6);
        float f = h*6 - h_i;
        float p = v * (1 - s);
        float q = v * (1 - f*s);
        float t = v * (1 - (1 - f) * s);
        switch (h_i) {
            case 0:
                return rgbToString(v, t, p);
            case 1:
            	return rgbToString(q, v, p);
            case 2:
            	return rgbToString(p, v, t);
            case 3:
            	return rgbToString(p, q, v);
            case 4:
            	return rgbToString(t, p, v);
            case 5:
            	return rgbToString(v, p, q);
            default:
                throw new RuntimeException("Something went wrong when converting from HSL to RGB. Input was " + h + ", " + s + ", "+ v);
        }
    }

    /**
     * Scaling by 256 and capping at 255 maps 1.0 to ff instead of 100; 0.5 gives 128, "80".
     */
    public static String rgbToString(float r, float g, float b) {
        String rs = String.format("%02x", Math.min((int)(256 * r), 255));
        String gs = String.format("%02x", Math.min((int)(256 * g), 255));
        String bs = String.format("%02x", Math.min((int)(256 * b), 255));
        return rs + gs + bs;
    }

    public static Color randomColor() {
    
        // random excludes max, so hue is 0..358 degrees and saturation and brightness lie in
        // 0.25..0.74.
        h = random(0,359)/360.f;
        s = random(25,75)/100.f;
        b = random(25,75)/100.f;
        return Color.getHSBColor(h, s, b);
    }

    public static Color randomLightColor() {
        h = random(0,359)/360.f;
        s = random(25,40)/100.f;
        b = random(60,75)/100.f;
        return Color.getHSBColor(h, s, b);
    }

    public static Color randomDarkColor() {
        h = random(0,359)/360.f;
        s = random(60,75)/100.f;
        b = random(25,40)/100.f;
        return Color.getHSBColor(h, s, b);
    }

    public static Color nextColor() {
        // h = 0.5 becomes 1.118 and wraps to 0.118; saturation and brightness stay as last
        // generated.
        h += golden_ratio_conjugate;
        h %= 1;
        return Color.getHSBColor(h, s, b);
    }

    /**
     * Result lies in [min, max); max must exceed min or Random.nextInt throws
     * IllegalArgumentException.
     */
    public static int random(int min, int max){
        return random.nextInt(max-min) + min;
    }


	private void close() {
		// Runs after the current event; bounds and toolbar side are saved before dispose().
		EventQueue.invokeLater(new Runnable() {
			public void run() {
		        /*
		         * Set preferences
		         */
				Prefs.putWindow(thisWindow, thisWindow.getName());
		        thisWindow.dispose();
				thisWindow = null;
			}
		});	
	}


	
	class CloseAction extends ActionItem {

		public CloseAction() {
			super("Close", "Close window", "crystal_project/actions/agt_stop.png");

		}
		@Override
		public void actionPerformed(ActionEvent e) {

			close();
		}
	}
	
	class DefaultAction extends ActionItem {

		public DefaultAction() {
			super("Restore Default", "Restore default settings", "open_icon_library/apps/system-settings-3.png");

		}
		@Override
		public void actionPerformed(ActionEvent e) {
			
			// The defaults' listeners store font, size and look-and-feel values, so the keys are
			// removed only afterwards, leaving nothing stored.
			restoreUIdefaults();
			SwingUtilities.updateComponentTreeUI(JDoc.getWindow());
			Prefs.remove(key_font);
			Prefs.remove(key_size);
			Prefs.remove(key_laf);
			
		}
	}

}
