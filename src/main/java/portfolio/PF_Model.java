/*
 * Builds a table model of portfolio positions grouped by one chosen column. The constructor stores
 * an SQL template and the column setup. read replaces #mdid, #grp, #from and #to, runs the query
 * and turns each result row into a PF_Row. getValueAt maps table columns to row getters, and
 * selGrp remembers the grouping for isTypeGrouped.
 */
package portfolio;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

import valrono.AbstractModel;
import valrono.DBAccess;

public class PF_Model extends AbstractModel<PF_Row> {

	/**
	 * grp and label run in parallel: one index picks both the grouping expression and its display
	 * name. Index 2 is the type grouping that isTypeGrouped tests.
	 */
	final static String[] grp = { "kotext", "vctext", "pf.vatyp", "curr.vatext" };
	final static String[] label = { "Portfolio", "Company", "Type", "Currency" };
	/**
	 * Stays -1 until read is first called.
	 */
	private int selGrp = -1;
	
	public PF_Model() {
		// define sql

		// mdid, groupby, from, to
		String sql = "select #grp, pf.vatext, pf.vaid, "
				+ "     sum(case when mdid in(#mdid) then bzmenge else 0.0 end) as quantity, "
			    + "    case when sum(bzmenge)>0 then sum(case when blwiz <>'D' then bzbetrag else 0.0 end)*1.000000/sum(bzmenge) else 0.0 end as cost_price, "
				+ "    case when sum(bzmenge)>0 then sum(bzbetrag)*1.000000/sum(bzmenge) else 0.0 end as market_price, "
				+ "    sum(case when mdid in(#mdid) then bzbetrag else 0.0 end) as market_value, "
				+ "    sum(case when mdid in(#mdid) and bldat>='#from' and blwiz in('D','T') then bzbetrag else 0.0 end) as revenues "
				+ "from pf left outer join vc on pf.vcid=vc.vcid "
				+ "    left outer join va curr on curr.vaid=pf.vavaluta "
				+ "where   "
				+ " bldat<='#to' "
				+ "group by #grp, pf.vatext, pf.vaid "
				+ "having   abs(sum(case when mdid in(#mdid) then bzmenge else 0.0 end))>=0.001 "
				+ "      or abs(sum(case when mdid in(#mdid) and bldat>='#from' and blwiz in('D','T') then bzbetrag else 0.0 end))>=0.001";
		// Quantity, market value and revenues count only rows whose mdid is in #mdid, while both
		// prices divide over all rows up to #to. Cost price leaves out blwiz 'D'. A price is 0
		// when the summed quantity is not positive. A row is kept if its quantity or revenues
		// reach 0.001 in absolute value.
		setSQLs(sql);
		
		// define column styles
		setColNames(new String[] { "Group", "Investment", "", "Quantity", "Cost Price", "Market Price", 
				"Market Value", "Revenues" });
		setVisible(new Boolean[] { true, true, false, true, true, true, true, true });
	}

	/**
	 * selgrp must be 0 to 3, or grp[selgrp] throws ArrayIndexOutOfBoundsException. mdid is
	 * inserted as text into in(...), so it may hold a comma-separated list. The list is cleared
	 * first.
	 */
	public void read(String mdid, int selgrp, Date from, Date to) {
		selGrp = selgrp;
		this.getList().clear();	

		// prepare sql
		String sql = getSQLs();
		sql = sql.replace("#mdid", mdid);
		sql = sql.replace("#grp", grp[selgrp]);
		sql = sql.replace("#from", PF_Row.formatSQLdate(from));
		sql = sql.replace("#to", PF_Row.formatSQLdate(to));
		
		// execute statement
		ResultSet rs = DBAccess.getResult(sql);
		try {
			while (rs.next()) {
				this.getList().add(new PF_Row(rs.getString(1), 
						rs.getString(2), rs.getInt(3), rs.getBigDecimal(4), 
						rs.getBigDecimal(5), rs.getBigDecimal(6), rs.getBigDecimal(7), rs.getBigDecimal(8)));
			}
			rs.getStatement().close();
		} catch (SQLException ex) {
			DBAccess.printSQLException(ex);
		}

	}

	@Override
	public Object getValueAt(final int row, final int col) {
		PF_Row v = getList().get(row);
		switch (col) {
			case 0: return v.getvaGrp();
			case 1: return v.getVaText();
			case 2: return v.getVaQuantity();
			case 3: return v.getVaCprice();
			case 4: return v.getVaMprice();
			case 5: return v.getVaMvalue();
			case 6: return v.getVaRevenues();
			default: return new Object();
		}
	}

	/**
	 * i indexes label, so it must be 0 to 3.
	 */
	public String getLabel(int i) {
		return label[i];	
	}

	public String[] getLabels() {
		return label;	
	}

	public boolean isTypeGrouped() {
		if(selGrp==2) return true;
		else return false;
	}

}
