/*
 * Runs a "breakup" of the database: it copies the current database to a path the user picks, caps
 * the transfer end date of ko rows at a chosen stop date, runs one last share over all documents,
 * freezes bl rows, and resets the ko transfer range to an optional restart date. The constructor
 * builds a three-section JGoodies form, wires the listeners, and then calls updateButtons so that
 * Breakup starts disabled. breakup() does the work on a background thread. Its finally block
 * rereads the owning JMembers and closes this dialog. The owner must be a JMembers, because its
 * statusbar and md_read are used.
 */
package members;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.debug.FormDebugPanel;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import documents.JDoc;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextField;

import valrono.ActionItem;
import valrono.DBAccess;
import valrono.FocusAll;
import valrono.Prefs;
import valrono.StatusBar;

import org.jdesktop.swingx.JXDatePicker;
import org.jdesktop.swingx.JXLabel;

public class JBreakup extends JDialog {
	/**
	 * Static reference to the current dialog. close() disposes through it and then nulls it, so
	 * only the most recently constructed JBreakup is reachable here.
	 */
	static Window thisWindow = null;
	JMembers ownerWindow;
	JTextField txDB = new JTextField();
	JXDatePicker dtStopSharing = new JXDatePicker();
	JXDatePicker dtStartAgain = new JXDatePicker();
	JButton btnCancel = new JButton("Cancel");
	JButton btnBreakup = new JButton("Breakup");
	StatusBar statusbar;

	public JBreakup(Window owner) {
		super(owner);
		thisWindow=this;
		setSize(600,550);
		setTitle("Breakup");
		setName("JBreakup");
		
		// The cast throws ClassCastException for any other owner type. The worker needs
		// ownerWindow for its status messages and to reread the members.
		ownerWindow=(JMembers)owner;
		//prefs
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				close();
			}
		});

		//statusbar
		statusbar = new StatusBar();
		getContentPane().add(statusbar, BorderLayout.SOUTH);
		
		// Columns are: label, content, growing field, and a trailing button column. Rows form
		// three sections, each with a separator, a wrapped text and a field, split by 7dlu gaps.
		// The last row grows so the button panel sits at the bottom.
		FormLayout       layout  = new FormLayout(
				"right:max(70dlu;p), 4dlu, p, 4dlu, fill:75dlu:grow, 4dlu, p",
				"p, 2dlu, p, 3dlu, p, 3dlu, p" +
				", 7dlu, p, 2dlu, p, 3dlu, p" +
				", 7dlu, p, 2dlu, p, 3dlu, p" +
				", 7dlu, bottom:p:grow");
		
		FormDebugPanel panel = new FormDebugPanel();
		PanelBuilder builder = new PanelBuilder(layout);
		builder.setDefaultDialogBorder();
		
		// Obtain a reusable constraints object to place components in the grid.
		CellConstraints cc = new CellConstraints();

		// Fill the grid with components; the builder can create
		// frequently used components (e.g., separators and labels;
		// in addition, it initializes the components
		// with the button text and label text, respectively):

		// Add a titled separator to cell (1, 1) that spans 7 columns.
		builder.addSeparator("Move out", cc.xyw(1, 1, 7));

		final JXLabel labMoveOut = new JXLabel(
				"We first make a copy of the current database. " +
				"The old database will not be changed, the breakup will be executed in the new database.");
		labMoveOut.setLineWrap(true);
		builder.add(labMoveOut, cc.xyw(3, 3, 3));
		
		// Add a label located to the left of the text field.
		builder.addLabel("Old database", cc.xy(1, 5));
		// The current database name is read once, when the dialog is built.
		builder.addLabel(DBAccess.getDatabase(), cc.xyw(3, 5, 3));
		
		builder.addLabel("New database", cc.xy(1, 7));
		// The user cannot type into this field, since configure_txDB makes it read-only. It is
		// filled only by PathAction.
		builder.add(txDB, cc.xyw(3, 7, 3));
		
		
		JButton btnDB = new JButton(new PathAction());
		builder.add(btnDB, cc.xy(7, 7));
		
		
//stop sharing
		builder.addSeparator("Stop sharing", cc.xyw(1, 9, 7));
		final JXLabel labStopSharing = new JXLabel(
			"Then we set the date when all sharing should end. " +
			"Sharing will be executed one last time using the current settings. " +
			"Afterwards, the shares will be frozen.");
			labStopSharing.setLineWrap(true);
		builder.add(labStopSharing, cc.xyw(3, 11, 3));

		builder.addLabel("Share until", cc.xy(1, 13));
		builder.add(dtStopSharing, cc.xy(3, 13));
		
		
		
		
		
//share again
		builder.addSeparator("Prepare to share again", cc.xyw(1, 15, 7));
		final JXLabel labStartAgain = new JXLabel(
			"If you want to set up a new group using the same settings as before, then you can enter a start date for the new group. " +
			"You can change the members of the group later.");
			labStartAgain.setLineWrap(true);
		builder.add(labStartAgain, cc.xyw(3, 17, 3));

		builder.addLabel("Share again from", cc.xy(1, 19));
		// dtStartAgain has no listener, so it never affects whether Breakup is enabled. It is
		// optional and only read in the last SQL step.
		builder.add(dtStartAgain, cc.xy(3, 19, CellConstraints.RIGHT, CellConstraints.BOTTOM));

//Panel
		JPanel p = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		p.add(btnCancel);
		p.add(btnBreakup);
		builder.add(p, cc.xyw(1, 21, 7));
		
		add(builder.getPanel());
		
	// configure components
		configure_txDB();
		configure_dtStopSharing();
		configure_btnCancel();
		configure_btnBreakup();
		updateButtons();
		
		
	// restore window settings and exit
		Prefs.getWindow(thisWindow, thisWindow.getName());
		setLocationRelativeTo(owner);
		
		
	}						//end constructor
	
	public void close() {
		// The dispose is queued on the event thread because close() is also called from the
		// breakup worker thread.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				Prefs.putWindow(thisWindow, thisWindow.getName());
				thisWindow.dispose();	
				thisWindow=null;
			}
		});
	}

	private void configure_txDB() {
		txDB.setEditable(false);
	}

	private void configure_dtStopSharing() {
		dtStopSharing.getEditor().addFocusListener(new FocusAll());
		dtStopSharing.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				// Only changes to the "date" property re-evaluate the Breakup button.
				if ("date".equals(e.getPropertyName())) updateButtons();
			}
		});
	}

	private void configure_btnCancel() {
		btnCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				close();
			}
		});
	}

	private void configure_btnBreakup() {
		btnBreakup.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				breakup();
			}
		});
	}
	
	private void updateButtons() {
		// Both a target path and a stop date are needed. For example, a chosen path with no stop
		// date leaves the button disabled.
		btnBreakup.setEnabled(!txDB.getText().equals("") && dtStopSharing.getDate()!=null);
	}
	
	private void breakup() {
		statusbar.setMessage("");
		// One breakup at a time: the dialog closes when the worker ends.
		btnBreakup.setEnabled(false);
		Thread worker = new Thread() {
			public void run() {
				statusbar.setMessage("Copying database...");
				String sql;
				try {
					setCursor(new Cursor(Cursor.WAIT_CURSOR));
					
				//database copy
					DBAccess.databaseCopyTo(txDB.getText());

				//update cons
					sql = "update ko set version=version+1, kotransbis=':to' where not kotransab is null and (kotransbis is null or kotransbis>':to')";
					// Every ":to" is replaced by the formatted stop date inside its quotes. Only
					// ko rows with a transfer start are capped, and only when their end is open or
					// later than the stop date. Rows ending earlier keep their end.
					sql = sql.replace(":to", MD_Row.formatSQLdate(dtStopSharing.getDate()));
					DBAccess.execute(sql);
					
				//share
					JDoc.getWindow().shareAll(statusbar);

				//freeze
					sql = "update bl set version=version+1, blwiz='t' where blwiz='T'";
					// Changes bl rows with blwiz 'T' to 't' and increments their version.
					DBAccess.execute(sql);

				//all cons are shared
					sql = "update ko set version=version+1, kotransab=':from', kotransbis=null where not kotransab is null";
					// With a restart date, every ko row with a transfer start gets that date as
					// its start and an open end. Without one, the quoted placeholder, quotes
					// included, becomes SQL null.
					if (dtStartAgain.getDate()!=null) sql = sql.replace(":from", MD_Row.formatSQLdate(dtStartAgain.getDate()));
					else sql = sql.replace("':from'", "null");
					DBAccess.execute(sql);
					// The message goes to the owner's statusbar because this dialog closes in the
					// finally block.
					ownerWindow.statusbar.setMessage("Breakup completed");
					
				} catch (Exception e) {
					e.printStackTrace();
					ownerWindow.statusbar.setError("Breakup failed: " + e.getMessage());
				} finally {
					// The finally block runs whether or not a step threw. The owner is reread and
					// the dialog closes either way; the owner shows "Breakup completed" or the
					// error.
					setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
					// Rereading updates md.hasTransfers, which drives which of the owner's toolbar
					// actions are enabled.
					ownerWindow.md_read();
					close();
				}
			}
		};
		worker.setName("breakup");
		worker.start();
	}

//NESTED CLASSES
	class PathAction extends ActionItem {
		public PathAction() {
			super("Select Path...", "Choose folder for the database copy...");
			setEnabled(true);
		}

		@Override
		public void actionPerformed (ActionEvent e) {
			// The chosen path replaces the field's text, and updateButtons then re-evaluates
			// whether Breakup can run.
			String db = DBAccess.databaseChoosePath(thisWindow, false);
			txDB.setText(db);
			updateButtons();
		}
	}


	
}
