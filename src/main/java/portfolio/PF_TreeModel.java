package portfolio;

import documents.JDoc;

import java.util.ArrayList;

import org.jdesktop.swingx.treetable.AbstractTreeTableModel;

import securities.VA_Row;

/**
 * This is the table model for the tree table
 */
public class PF_TreeModel extends AbstractTreeTableModel {

	/**
	 * reference to the portfolio model
	 */
	private final PF_Model pf;
	
	/**
	 * reference to root node
	 */
	private final PF_Row root;
		
	/**
	 * constructor
	 * @param pf	reference to PF_Model to work on
	 */
	public PF_TreeModel(PF_Model pf) {
		
		// set parameters
		this.pf = pf;
		// The root node carries the label "All" and id -1, and collects the totals of every row in
		// read().
		root = new PF_Row("All" , "All", -1);
		
	}
	
	/**
	 * read function
	 */
	public void read() {
		
		// remove all children
		root.initialize();
		while (root.getChildren().size() > 0) root.getChildren().remove(0);
		
		// get all lines of the list
		ArrayList<PF_Row> list = pf.getList();
		
		// A new group node is opened each time a row's group differs from the previous row's. The
		// list must therefore arrive sorted by group, or one group is split over several nodes.
		String lastGrp = "";
		PF_Row node = null;
		
		for (PF_Row v : list) {
			
			if (node == null || !lastGrp.equals(v.getVaGrp())) {
				
				String grp = v.getVaGrp();
				lastGrp = grp;
				
				// When grouped by type, the group value is a 1-based index into VA_Row.TYPE, so
				// "1" maps to TYPE[0]. "0" gets an empty label.
				if (pf.isTypeGrouped()) {
					if (grp.equals("0")) grp = "";
					else grp = VA_Row.TYPE[Integer.parseInt(grp)-1];
				}
				
				node = new PF_Row("", grp, -1);
				root.getChildren().add(node);
				
			}
			
			// add it as child
			node.getChildren().add(v);
			// Each row is summed into its group node and into the root, so the root holds the
			// totals over all groups.
			node.summarize(v);
			root.summarize(v);
			
		}
		
		// notify listeners
		modelSupport.fireNewRoot();
		
	}
	
	/**
	 * get the number of columns, based on the portfolio model
	 */
	public int getColumnCount() {
		
		// The tree leaves out the model's first column, so tree column n is model column n+1.
		return pf.getColumnCount()-1;
		
	}

	/**
	 * get the column names, based on the portfolio model
	 */
	@Override
	public String getColumnName(int column) {
		
		return pf.getColumnName(column+1);
		
	}
	
	/**
	 * get the value of a cell
	 */
	@Override
	public Object getValueAt(Object node, int column) {
		
		PF_Row treenode = (PF_Row) node;
		
		switch (column) {
			// Column order here must match the shifted names from getColumnName; a column outside
			// 0..5 shows "Unknown".
			case 0: return JDoc.cut(treenode.getVaText()); 
			case 1: return treenode.getVaQuantity();
			case 2: return treenode.getVaCprice();
			case 3: return treenode.getVaMprice();
			case 4: return treenode.getVaMvalue();
			case 5: return treenode.getVaRevenues();
			default: return "Unknown";
		}
		
	}

	/**
	 * get a specific child of a node
	 */
	@Override
	public Object getChild(Object node, int index) {
		
		PF_Row treenode = (PF_Row) node;
		return treenode.getChildren().get(index);
		
	}

	/**
	 * get the child count of a node
	 */
	@Override
	public int getChildCount(Object parent) {
		
		PF_Row treenode = (PF_Row) parent;
		return treenode.getChildren().size();
		
	}

	/**
	 * get the index of a child of a node
	 */
	@Override
	public int getIndexOfChild(Object parent, Object child) {

		PF_Row treenode = (PF_Row) parent;
		
		for (int i=0 ; i<treenode.getChildren().size() ; i++) {
			// Children are matched by identity, not equals, so only the exact row instance is
			// found.
			if (treenode.getChildren().get(i) == child) return i;
		}
		
		return 0;
		
	}

	/**
	 * get whether node is leaf or not
	 */
	@Override
	public boolean isLeaf(Object node) {
		
		PF_Row treenode = (PF_Row) node;
		// Only nodes without children are leaves, so group nodes stay expandable and portfolio
		// rows do not.
		if (treenode.getChildren().size() > 0) return false;
		else return true;
		
	}

	/**
	 * get the root of the tree model
	 */
	public Object getRoot() {
		
		return root;
		
	}
	
}
