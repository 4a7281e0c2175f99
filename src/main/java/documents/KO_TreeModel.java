/*
 * Presents loaded accounts as a tree table with an account column and a balance column, and hides
 * children that fail the current filter. read must run first: it takes a KO_Model's list, nests
 * the accounts by number length under a synthetic root, and adds each account's amount into every
 * ancestor. getChild and getChildCount count only the children that pass isFiltered, while
 * findByID, getKoid and addRowAmount walk the unfiltered tree through the superclass methods.
 * addRowAmount adds a later item amount along one path and fires the matching event.
 */
package documents;

import java.util.ArrayList;

import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.jdesktop.swingx.treetable.DefaultMutableTreeTableNode;
import org.jdesktop.swingx.treetable.DefaultTreeTableModel;
import org.jdesktop.swingx.treetable.TreeTableNode;

public class KO_TreeModel extends DefaultTreeTableModel {

	/**
	 * The root row has id -1 and collects the sum of all accounts.
	 */
	protected DefaultMutableTreeTableNode root;
	protected KO_Model ko;
	/**
	 * When true, column 0 leaves out the mdText prefix.
	 */
	private boolean single;
	
	private JDoc.Acct filter = JDoc.Acct.BALANCE;

	public KO_TreeModel() {
		super();
	}

	public void clear(boolean fireevent) {
		// Replaces the whole tree with a fresh root whose amount starts at zero, so sums from an
		// earlier read are dropped.
		root = new DefaultMutableTreeTableNode(new KO_Row(-1, "", "All Accounts"));
		this.setRoot(root);
		if (fireevent) redraw();
	}

		
	public void redraw(){
		SwingUtilities.invokeLater(new Runnable(){
			public void run() {
				try{Thread.sleep(1000);}catch(InterruptedException ex){}
			}
		});
	}
	
	//builds a three-level tree from the account numbers (1, 2 or 3 characters)
	public void read(KO_Model ko, boolean single){
		this.ko=ko;
		this.single=single;
		this.clear(false);
				
		ArrayList<KO_Row> list = ko.getList();

		DefaultMutableTreeTableNode node1 = null;
		DefaultMutableTreeTableNode node2 = null;
		// Relies on list order: a two-character number attaches to the last one-character node
		// seen, and a three-character number attaches to the last two-character node; for example,
		// 1, 10, 101 nests as root, 1, 10, 101. Numbers of any other length are skipped. A
		// parent's amount ends as its own loaded amount plus all of its descendants' amounts.
		for (int i=0;i<list.size();i++) {
			KO_Row k = list.get(i);
			if (k.getKoNr().length()==1) {
				node1 = new DefaultMutableTreeTableNode(k);
				root.add(node1);
				((KO_Row)root.getUserObject()).summarize(k);
			}
			else if (k.getKoNr().length()==2) {
				node2 = new DefaultMutableTreeTableNode(k);
				node1.add(node2);
				((KO_Row)root.getUserObject()).summarize(k);
				((KO_Row)node1.getUserObject()).summarize(k);
			}
			else if (k.getKoNr().length()==3){
				node2.add(new DefaultMutableTreeTableNode(k));
				((KO_Row)root.getUserObject()).summarize(k);
				((KO_Row)node1.getUserObject()).summarize(k);
				((KO_Row)node2.getUserObject()).summarize(k);
			}
		}
		redraw();
	}
		
	
	@Override
	public int getColumnCount() {
		return 2;
	}

    @Override
    public String getColumnName(int column) {
        String result = "";

        switch (column) {
            case 0:
                result = "Account";
                break;
            case 1:
                result = "Balance";
                break;
        }

        return result;
    }	
        	
	@Override
	public Object getValueAt(Object node, int column) {		
		KO_Row k=getRow(node);
		switch (column) {
		case 0:
			// The mdText prefix is added only when mdText is set and the tree is not in single
			// mode.
			if (k.getMdText()!=null && !single) return k.getMdText()+" - "+k.getKoText();
			else return k.getKoText();
		case 1:
			return k.getAmount();
		}
		return "Unknown";
	}

    public KO_Row getRow(Object node) {
		if (node==null) return null;
		DefaultMutableTreeTableNode n = (DefaultMutableTreeTableNode) node;
		return  (KO_Row) n.getUserObject();
    }
	
	/**
	 * Maps a visible index to the real child by walking all children and counting those that pass
	 * isFiltered. For example, with children A (zero amount), B and C under BALANCE, index 1 gives
	 * C. If no child matches, child 0 is returned.
	 */
	@Override
	//selects item index from filtered visible items
	public Object getChild(Object node, int index) {			
		KO_Row k=getRow(node);
		int dispindex=0;
		int filtindex=0;
		for (int i=0;i<super.getChildCount(node);i++) {
			k = getRow(super.getChild(node, i));
			if (isFiltered(k)) {
				if (filtindex++==index) {
					dispindex=i;
					break;
				}
			}
		}		
		return super.getChild(node, dispindex);				
	}
	
	@Override
	//returns the number of filtered children
	public int getChildCount(Object node) {		
		KO_Row k=getRow(node);
		int filt=0;
		for (int i=0;i<super.getChildCount(node);i++) {
			k = getRow(super.getChild(node, i));
			if (isFiltered(k)) {
				filt++;
			}
		}		
		return filt;
	}
		
	/**
	 * BALANCE keeps rows with a nonzero amount, ACCTS keeps only V and P accounts, and ACCTSCAT
	 * keeps every row.
	 */
	public boolean isFiltered(KO_Row k) {
		switch (filter) {
		case BALANCE:
			return !KO_Row.isZero(k.getAmount());
		case ACCTS:
			return k.isAsset();
		case ACCTSCAT:
			return true;
		}
		return true;
	}

	public void setFilter(JDoc.Acct filter) {
		if (filter!=this.filter) {
			this.filter = filter;
			// A new-root event is fired because visible child counts can change anywhere in the
			// tree.
			modelSupport.fireNewRoot();
		}
	}
			
	public TreeTableNode findByID(int koid) {
		return findByID(getRoot(),koid);
	}

	/**
	 * Depth-first search over all children, ignoring the filter, with each child checked before
	 * its subtree; returns null when no node has koid.
	 */
	private TreeTableNode findByID(TreeTableNode parent, int koid) {
		TreeTableNode child = null;
		for (int i=0;i<super.getChildCount(parent);i++) {
			child = (TreeTableNode) super.getChild(parent,i);
			if (this.getRow(child).getKoID() == koid) return child;
			child=findByID((TreeTableNode)super.getChild(parent,i),koid);
			if (child!=null) return child;
		}
		return child;
	}

	public void addRowAmount(BZ_Row b){
		if (b.getKoID()==null) return; //problem if koid is blank
		TreeTableNode node=this.findByID(b.getKoID());
		KO_Row k=getRow(node);
		//add only to asset/liability and portfolio accounts
		if (!k.getKoArt().equals("V") && !k.getKoArt().equals("P")) return;
		//leaf node first
		KO_Row leaf=k;
		// The path is captured before the loop so that the event names the leaf's path.
		TreePath path=new TreePath(getPathToRoot(node));
		// If the new amount changes the leaf's visibility, for example by reaching zero under
		// BALANCE, the whole tree is reloaded; otherwise only the path is refreshed.
		boolean oldvisible=isFiltered(leaf);
		// Adds the item amount to the leaf and each ancestor up to the root; the root's parent is
		// null, which ends the loop.
		do {			
			k.setAmount(k.getAmount().add(b.getBzBetrag()));
			node=node.getParent();
			k=getRow(node);
		} while (node!=null);
		boolean newvisible=isFiltered(leaf);
		if (oldvisible==newvisible) modelSupport.firePathChanged(path);
		else modelSupport.fireNewRoot();
	}

	/**
	 * Builds a preorder id list of this node and then each subtree, ignoring the filter; for
	 * example, 1 with children 10 and 11 gives 1,10,11.
	 */
	public String getKoid(TreeTableNode parent) {
		String s=getRow(parent).getKoID()+"";
		for (int i=0;i<super.getChildCount(parent);i++) {
			TreeTableNode child = (TreeTableNode) super.getChild(parent,i);
			s+=","+getKoid(child);
		}
		return s;
	}
	
	//comma separated KoIDs of the account and all its sub-accounts
	public String getKoid(int koid) {
		TreeTableNode node=this.findByID(koid);
		return getKoid(node);
	}
}
