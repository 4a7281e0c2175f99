package valrono;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.EventObject;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;
import javax.swing.event.CellEditorListener;
import javax.swing.table.TableCellEditor;

/**
 * A cell editor that wraps another one and puts a "..." button beside its component. The button
 * ends the edit and calls editCell, where a subclass lets the user pick the value in a dialog
 * and writes it into the table itself. Everything else is left to the wrapped editor.
 */
public abstract class MyAbstractCellEditor implements TableCellEditor {

	/** the wrapped editor */
	private final TableCellEditor editor;
	/** holds the wrapped editor's component and the button */
	protected final JPanel thepanel;
	private final Border black = new LineBorder(UIManager.getColor("Table.gridColor"));
	/** border of thepanel while the value can't be taken */
	protected final Border red = new LineBorder(Color.red);

	private Component editorComponent;
	private JTable table;
	private int row;
	private int column;

	public MyAbstractCellEditor(TableCellEditor editor) {
		this.editor = editor;
		thepanel = new JPanel(new BorderLayout()) {
			@Override
			protected boolean processKeyBinding(KeyStroke ks, KeyEvent e, int condition, boolean pressed) {
				// JTable hands the keys typed into the cell to its editor component, which is this
				// panel; they go on to the bindings of the wrapped editor's component, as JTable
				// would do with that component itself.
				if (condition == WHEN_FOCUSED && editorComponent instanceof JComponent) {
					JComponent c = (JComponent) editorComponent;
					Object binding = c.getInputMap(WHEN_FOCUSED).get(ks);
					Action action = binding == null ? null : c.getActionMap().get(binding);
					return action != null && c.isEnabled()
							&& SwingUtilities.notifyAction(action, ks, e, c, e.getModifiers());
				}
				return super.processKeyBinding(ks, e, condition, pressed);
			}
		};
		JButton button = new JButton("...");
		button.setFocusable(false);
		button.setMargin(new Insets(0, 2, 0, 2));
		button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The text typed so far is handed on; the edit ends first, so the value editCell
				// sets isn't overwritten by the editor's.
				Object partialValue = getCellEditorValue();
				cancelCellEditing();
				editCell(table, partialValue, row, column);
			}
		});
		thepanel.add(button, BorderLayout.EAST);
	}

	/**
	 * Lets the user choose the value of the cell, starting from partialValue, and sets it in the
	 * table.
	 */
	protected abstract void editCell(JTable table, Object partialValue, int row, int column);

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		this.table = table;
		this.row = row;
		this.column = column;
		if (editorComponent != null) thepanel.remove(editorComponent);
		editorComponent = editor.getTableCellEditorComponent(table, value, isSelected, row, column);
		thepanel.add(editorComponent, BorderLayout.CENTER);
		thepanel.setBorder(black);
		return thepanel;
	}

	@Override
	public Object getCellEditorValue() {
		return editor.getCellEditorValue();
	}

	@Override
	public boolean isCellEditable(EventObject e) {
		return editor.isCellEditable(e);
	}

	@Override
	public boolean shouldSelectCell(EventObject e) {
		return editor.shouldSelectCell(e);
	}

	@Override
	public boolean stopCellEditing() {
		return editor.stopCellEditing();
	}

	@Override
	public void cancelCellEditing() {
		editor.cancelCellEditing();
	}

	@Override
	public void addCellEditorListener(CellEditorListener l) {
		editor.addCellEditorListener(l);
	}

	@Override
	public void removeCellEditorListener(CellEditorListener l) {
		editor.removeCellEditorListener(l);
	}
}
