/*
 * Opens a modal dialog in place of inline editing so the user can pick an account from the KO
 * model that JDoc.getKO() returns. The dialog shows a search field, a combo box that chooses the
 * sort column, and a JXTable over that model. Its row filter keeps only rows whose MdID is 0 or
 * equals bl_mdid. Typing selects the first row at or after the typed text, and moving through the
 * table writes the row's number back into the field; the KOscrolling flag stops each of these
 * paths from triggering the other. On OK the selected KoNr goes into the edited cell, and
 * stopCellEditing rejects numbers the model reports as not usable.
 */
package documents;

import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.text.Collator;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableRowSorter;

import valrono.MyAbstractCellEditor;
import valrono.Prefs;
import valrono.SwingUtils;

import org.jdesktop.swingx.JXTable;

public class KO_CellEditor extends MyAbstractCellEditor {

    final String sOK      = "OK";
    final String sCancel  = "Cancel";

    /**
     * Reassigned in configurePanel on every edit; the document and key listeners are attached to
     * that new instance, not to this initial one.
     */
    JTextField txSearch   = new JTextField();
    JXTable    tabKo;
    /**
     * Set while one listener changes the selection or the search text, so the other listener
     * ignores the events this causes; the search and key paths clear it through invokeLater, after
     * the current event has been handled.
     */
    boolean    KOscrolling = false;
    boolean    successful;
    /**
     * The row filter reads this field each time it runs, so the value set here also decides which
     * rows any later re-sort or re-filter shows.
     */
    int        bl_mdid    = -1;
    JOptionPane pane;

    /**
     * Found inside the option pane by its text; the selection listener and selectInitialValue
     * enable it only for rows where isKoBebuchbar is true.
     */
    JButton    btnOK = null;    


    public KO_CellEditor(TableCellEditor editor) {
        super(editor);    
    }

    @Override
    protected void editCell(JTable table, Object partialValue, int row, int column) {

        JPanel panel = new JPanel(new GridBagLayout());
        configurePanel(panel);

        // change default ok button to manage enabled state
        pane = new JOptionPane(panel, JOptionPane.PLAIN_MESSAGE,                        // message type - no icon
                JOptionPane.OK_CANCEL_OPTION, null, new Object[] { sOK, sCancel }, sOK) {

            // enable OK for the selected row and focus the search field
            @Override
            public void selectInitialValue() {
                // JOptionPane calls this when its dialog is shown; the selection made by
                // initializePanel's search sets the OK state and is centred, and focus goes to the
                // search field rather than the default button.
                int visibleRow = tabKo.getSelectedRow();
                if (visibleRow > -1) {
                    // The view may be sorted and filtered, so the view index is mapped back before
                    // indexing the model's list.
                    int modelRow = tabKo.convertRowIndexToModel(visibleRow);    // maybe filtered
                    KO_Row k = JDoc.getKO().getList().get(modelRow);
                    btnOK.setEnabled(k.isKoBebuchbar());
                    JDoc.scrollToCenter(tabKo, visibleRow, 0);
                }
                txSearch.requestFocusInWindow();
            }

        };
        // Must run before initializePanel, because setting the search text can move the selection,
        // and the selection listener then uses btnOK.
        btnOK = SwingUtils.getDescendantOfType(JButton.class, pane, "Text", sOK);
        initializePanel(partialValue);

        // The dialog is titled with the edited column's name; the 400x500 size is only a default
        // that Prefs.getWindow may replace with the bounds stored under "JKoDlg".
        JDialog dialog = pane.createDialog(table, table.getColumnName(column));
        dialog.setName("JKoDlg");
        dialog.setSize(400, 500);
        dialog.setResizable(true);
        Prefs.getWindow(dialog, dialog.getName()); // restore location and size
        // The dialog from createDialog is modal, so this call blocks until OK, Cancel or the
        // window's close button ends it.
        dialog.setVisible(true);

        // closed by cross or Cancel
        String result = pane.getValue() != null ? pane.getValue().toString() : "";
        // getValue is null after the close button and the Cancel string after Cancel, so only OK
        // matches the button's text here.
        if (result.equals(btnOK.getText())) {
            int visibleRow = tabKo.getSelectedRow();
            int modelRow = tabKo.convertRowIndexToModel(visibleRow); // maybe filtered
            KO_Row k = JDoc.getKO().getList().get(modelRow);
            btnOK.setEnabled(k.isKoBebuchbar());
            // Only the account number, not the row, is written into the edited cell.
            table.setValueAt(k.getKoNr(), row, column);
        }
        // Bounds are stored under the same name they were read from, so the next dialog reopens
        // where this one was.
        Prefs.putWindow(dialog, dialog.getName());
        // the next edit builds a new table and dialog
        JDoc.getKO().removeTableModelListener(tabKo);
        dialog.dispose();

    }

    @Override
    public boolean stopCellEditing() {

        // prevent accounts that are not usable
        bl_mdid = JDoc.getBlMdid();
        String konr = (String) getCellEditorValue();
        if (JDoc.getKO().isUsable(konr, bl_mdid)) {
            return super.stopCellEditing();
        } else {
            thepanel.setBorder(red);
            return false;
        }

    }

    /**
     * Labels sit in grid row 0 above their controls in row 1, and the table's scroll pane goes in
     * row 2.
     */
    private void configurePanel(JPanel p) {

        // Titel
        JLabel label = new JLabel("search for");
        p.add(label, JDoc.gridBagFactory(0, 0, 1, 0, true, false, 1));
        label = new JLabel("search in");
        p.add(label, JDoc.gridBagFactory(1, 0, 1, 0, true, false, 1));

        // 1. Suchtext
        txSearch = new JTextField();
        p.add(txSearch, JDoc.gridBagFactory(0, 1, 1, 0, true, true, 1));
        // Must follow the new JTextField assignment, since the listeners attach to whatever
        // txSearch holds at this point.
        configure_txSearch();

        // 2. Suchfeld
        JComboBox cbSearch = new JComboBox();
        p.add(cbSearch, JDoc.gridBagFactory(1, 1, 1, 0, true, true, 1));
        // Besides filling the combo box, this sorts the shared model by its first field before the
        // table below is created.
        configure_cbSearch(cbSearch);

        // Tabelle
        tabKo = new JXTable(JDoc.getKO());
        tabKo.setName("tab");
        // setRowSelectionInterval(0, 0) in configure_tabKo needs at least one row in the table,
        // otherwise Swing throws IllegalArgumentException.
        configure_tabKo();

        JScrollPane spKO = new JScrollPane(tabKo);
        p.add(spKO, JDoc.gridBagFactory(0, 2, 0.5, 0.5, true, true, 2));

    }

    /**
     * Row 0 is selected before the listener is added, so that first selection does not reach a
     * listener that reads btnOK.
     */
    private void configure_tabKo() {
        // select first row initially
        tabKo.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        tabKo.setRowSelectionInterval(0, 0);
        // A structure change in the model would otherwise rebuild the columns and lose the order
        // set by moveColumn.
        tabKo.setAutoCreateColumnsFromModel(false);

        tabKo.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent event) {
                if (event.getValueIsAdjusting() == false) {          // don't do every single adjustment
                    int visibleRow = tabKo.getSelectedRow();         // active tab and row
                    if (visibleRow > -1) {
                        // set OK button enabled for postable accounts
                        int modelRow = tabKo.convertRowIndexToModel(visibleRow);    // maybe filtered
                        KO_Row k = JDoc.getKO().getList().get(modelRow);
                        btnOK.setEnabled(k.isKoBebuchbar());

                        // When the search field drove the selection the flag is already set and
                        // the text is left alone; for a selection made in the table, the number is
                        // copied into the field with the flag set, so search() does not move the
                        // selection again.
                        if (KOscrolling == false) {
                            KOscrolling = true;
                            txSearch.setText(k.getKoNr());
                            txSearch.requestFocus();
    
                            JDoc.scrollToCenter(tabKo, visibleRow, 0);
                            KOscrolling = false;
                        }
                    }

                }
            }
        });
        tabKo.setShowHorizontalLines(false);
        // Sizes every column to its content once; later re-sorts do not repeat this.
        tabKo.packAll();
        bl_mdid = JDoc.getBlMdid();
        // entry.getIdentifier() is the model row index. Example: with bl_mdid 3, rows with MdID 0
        // or 3 stay visible and a row with MdID 5 is hidden.
        RowFilter<KO_Model, Integer> filter = new RowFilter<KO_Model, Integer>() {
            @Override
            public boolean include(Entry<? extends KO_Model, ? extends Integer> entry) {
                KO_Model ko = entry.getModel();
                KO_Row k = ko.getList().get(entry.getIdentifier());
                if (   k.getMdID() == 0
                    || k.getMdID() == bl_mdid)
                        return true;
                return false;

            }
        };
        TableRowSorter<KO_Model> sorter = new TableRowSorter<>(JDoc.getKO());
        sorter.setRowFilter(filter);
        tabKo.setRowSorter(sorter);
}

    /**
     * Index 0 ("No") sorts the model by 1, index 1 ("Text") by 2; moveColumn(1, 0) then swaps the
     * first two view columns, so view column 0, which search() and the arrow keys read, is always
     * the field just chosen.
     */
    private void configure_cbSearch(JComboBox cbSearch) {

        // Felder der Ergebnisliste
        cbSearch.addItem("No");
        cbSearch.addItem("Text");
        cbSearch.setSelectedIndex(0); // initially the first field

        // initial sort
        JDoc.getKO().sort(1);

        // select sort field on change of index
        cbSearch.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                // A change fires DESELECTED for the old item and SELECTED for the new one; only
                // the second is handled, so each change re-sorts once.
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    JComboBox cb = (JComboBox) e.getSource();
                    if (cb.getSelectedIndex() == 0) {
                        JDoc.getKO().sort(1);
                    } else {
                        JDoc.getKO().sort(2);
                    }
                    JDoc.getKO().fireTableDataChanged();
                    tabKo.moveColumn(1, 0);
                    txSearch.setText(""); // avoid textsearch on first row
                    txSearch.requestFocus();
                }
            }
        });

    }

    private void configure_txSearch() {

        // The document is replaced before the listener is added, because a listener on the old
        // document would not see later edits.
        txSearch.setDocument(new FixedSizeDocument(40));
        txSearch.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void removeUpdate(DocumentEvent e) {
                search();
            }

            @Override
            public void insertUpdate(DocumentEvent e) {
                search();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                search();
            }

            // Scans the view rows in order and takes the first whose view column 0 value collates
            // at or after the text, which assumes the view is sorted ascending on that column.
            // Example: rows "100", "200", "300" and text "15" give "200", because "100" sorts
            // before "15". If no row qualifies, the selection stays as it was.
            public void search() {
                // Suche positionieren auf Änderung im Suchtext
                if (KOscrolling == false) {
                    Collator collator = Collator.getInstance(Locale.getDefault());
                    int select = -1;
                    for (int i = 0; i < tabKo.getRowCount(); i++) {
                        String value1 = (String) tabKo.getModel().getValueAt(tabKo.convertRowIndexToModel(i), tabKo.convertColumnIndexToModel(0));
                        String value2 = txSearch.getText();
                        if (collator.compare(value1, value2) >= 0) {
                            select = i;
                            break;
                        }
                    }

                    if (select > -1) {
                        // Set before the selection changes; otherwise the selection listener would
                        // call setText inside this document notification, which Swing rejects with
                        // IllegalStateException.
                        KOscrolling = true;
                        tabKo.setRowSelectionInterval(select, select);
                        JDoc.scrollToCenter(tabKo, select, 0);
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                KOscrolling = false;
                            }
                        });
                    }
                }
            }
        });


        // KeyListener for KeyUp, KeyDown, -PageUp, -PageDown
        txSearch.addKeyListener(new KeyListener() {
            @Override
            public void keyTyped(KeyEvent e) {               
            }

            // Example: selected row 10 with 15 visible rows gives 24 on Page Down if the table has
            // more than 24 rows, otherwise the last row; Page Up from 10 gives 0, because 10 - 15
            // + 1 is negative.
            @Override
            public void keyPressed(KeyEvent e) {
                if (   e.getKeyCode() == KeyEvent.VK_UP
                    || e.getKeyCode() == KeyEvent.VK_DOWN
                    || e.getKeyCode() == KeyEvent.VK_PAGE_UP
                    || e.getKeyCode() == KeyEvent.VK_PAGE_DOWN) {
                        // Ignores keys until the previous move has been cleared on the event
                        // queue.
                        if (KOscrolling == true)
                            return;
                        KOscrolling = true;
                        int select  = tabKo.getSelectedRow();
                        int page    = getVisibleRowsCount();
                        int size    = tabKo.getRowCount();
                        switch (e.getKeyCode()) {
                        case KeyEvent.VK_UP:
                            if (select-1 >= 0) select--;
                            break;
                        case KeyEvent.VK_DOWN:
                            if (select+1 < size)select++;
                            break;
                        case KeyEvent.VK_PAGE_UP:
                            if (select-page+1 >= 0)
                                select = select - page + 1;
                            else
                                select = 0;
                            break;
                        case KeyEvent.VK_PAGE_DOWN:
                            if (select+page-1 < size)
                                select = select + page - 1;
                            else
                                select = size-1;
                            break;
                        }
                        // The text is set while the flag is set, so search() skips it; view column
                        // 0 is the column chosen in the combo box.
                        txSearch.setText((String) tabKo.getValueAt(select, 0));
                        tabKo.setRowSelectionInterval(select, select);
                        JDoc.scrollToCenter(tabKo, select, 0);
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                KOscrolling = false;
                            }
                        });
                }
            }

            // Counts rows from the top visible pixel row to the bottom one. Example: rows 5 to 20
            // visible gives 15. When the rows end above the bottom, the row after the last counts.
            private int getVisibleRowsCount() {
                Rectangle vr = tabKo.getVisibleRect();
                int first = tabKo.rowAtPoint(vr.getLocation());
                vr.translate(0, vr.height - 1);
                int last = tabKo.rowAtPoint(vr.getLocation());
                return (last > -1 ? last : tabKo.getRowCount()) - first;
            }
            @Override
            public void keyReleased(KeyEvent e) {
            }
        });
    
    }

    private void initializePanel(Object value) {
        // Setting the text runs search(), which positions the table on the current cell value;
        // null becomes the empty string.
        txSearch.setText(value != null ? value.toString().trim() : "");
    }

}
