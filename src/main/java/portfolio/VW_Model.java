package portfolio;

import java.awt.Component;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import valrono.AbstractModel;
import valrono.DBAccess;

import securities.JDBComboBoxEditor;

/**
 * Table model for the vw table: quotes of securities per date. Shows Date, Security, Currency and
 * Quote.
 */
public class VW_Model extends AbstractModel<VW_Row> {

	static final String VW_INVALID = "Invalid quote - ";
	/**
	 * System property holding the address of the quote service; the ticker and the query follow it.
	 */
	public static final String QUOTES_URL = "schtutz.quotes.url";
	static final String QUOTES_URL_DEFAULT = "https://query1.finance.yahoo.com/v7/finance/download/";

	public VW_Model() {
		setSQLs("select vw.vwid, vw.version, vw.vwdat, vw.vaid, va.vatext, curr.vatext, vw.vwkurs, "
				+ "va.vacalculated, va.vaticker "
				+ "from vw join va on vw.vaid=va.vaid left outer join va curr on va.vavaluta=curr.vaid "
				+ "#where order by vw.vwdat, va.vatyp, va.vatext");
		setColNames(new String[] { "", "", "Date", "", "Security", "Currency", "Quote", "", "" });
		setVisible(new Boolean[] { false, false, true, false, true, true, true, false, false });
		setType("Quote");
	}

	/**
	 * Reads the quotes matching where, e.g. "where vw.vaid=5".
	 */
	public void read(String where) {
		getList().clear();
		ResultSet rs = DBAccess.getResult(getSQLs().replace("#where", where));
		try {
			while (rs.next()) {
				VW_Row v = new VW_Row(rs.getInt(1), rs.getInt(2), rs.getDate(3), rs.getInt(4),
						rs.getString(5), rs.getString(6), rs.getBigDecimal(7), rs.getBoolean(8),
						rs.getString(9));
				v.setOnDisk(true);
				getList().add(v);
			}
			rs.getStatement().close();
		} catch (SQLException e) {
			DBAccess.printSQLException(e);
		}
		fireTableDataChanged();
	}

	public void save(Component comp) {
		PreparedStatement stmtU = null;
		PreparedStatement stmtI = null;
		PreparedStatement stmt = null;
		try {
			stmtU = DBAccess.getConn().prepareStatement(
				"update Vw set version=?, VaID=?, VwDat=?, VwKurs=? where VwID=?");
			stmtI = DBAccess.getConn().prepareStatement(
				"insert into Vw (version, VaID, VwDat, VwKurs, VwID) values (?,?,?,?,?)");
		} catch (SQLException e) {
			DBAccess.printSQLException(e);
			return;
		}
		for (int i = 0; i < getList().size(); i++) {
			VW_Row v = getList().get(i);
			// Invalid rows stay dirty, so the caller reports them as discarded.
			if (v.isDirty() && isValid(i)) {
				int numUpd = 0;
				try {
					if (v.isOnDisk())
						stmt = stmtU;
					else
						stmt = stmtI;
					stmt.setInt(1, v.incVersion());
					stmt.setInt(2, v.getVaid());
					stmt.setDate(3, new java.sql.Date(v.getVwdat().getTime()));
					stmt.setBigDecimal(4, v.getVwkurs());
					stmt.setInt(5, v.getVwid()); // where
					numUpd = stmt.executeUpdate();
				} catch (SQLException e) {
					if ("38000".equals(e.getSQLState()))
						DBAccess.msgConcurrenceConflict(v.toString(), comp);
					else
						DBAccess.printSQLException(e);
				} finally {
					if (numUpd == 1) {
						v.setOnDisk(true);
						v.setDirty(false);
					}
				}
			}
		}
		try {
			stmtU.close();
			stmtI.close();
		} catch (SQLException e) {
			DBAccess.printSQLException(e);
		}
	}

	/**
	 * Deletes the row's version only; a quote changed by someone else is not deleted.
	 */
	public boolean delete(int row) {
		if (row > getList().size() - 1)
			return false;
		if (row < 0)
			return false;
		VW_Row v = getList().get(row);
		if (v.isOnDisk()) {
			try (PreparedStatement stmt = DBAccess.getConn().prepareStatement(
					"delete from vw where vwid=? and version=?")) {
				stmt.setInt(1, v.getVwid());
				stmt.setInt(2, v.getVersion());
				if (stmt.executeUpdate() != 1)
					return false;
			} catch (SQLException e) {
				DBAccess.printSQLException(e);
				return false;
			}
		}
		getList().remove(row);
		fireTableDataChanged();
		return true;
	}

	/**
	 * Whether the list holds a quote on the day of d.
	 */
	public boolean exists(Date d) {
		String day = VW_Row.formatSQLdate(d);
		for (VW_Row v : getList()) {
			if (v.getVwdat() != null && VW_Row.formatSQLdate(v.getVwdat()).equals(day))
				return true;
		}
		return false;
	}

	@Override
	public Object getValueAt(int row, int col) {
		VW_Row v = getList().get(row);
		switch (col) {
		case 0:
			return v.getVwdat();
		case 1:
			return v.getVatext();
		case 2:
			return v.getCurrency();
		case 3:
			return v.getVwkurs();
		default:
			return new Object();
		}
	}

	@Override
	public boolean isCellEditable(int row, int col) {
		return col != 2 && !getList().get(row).isVacalculated();
	}

	@Override
	public void setValueAt(Object value, int row, int col) {
		VW_Row v = getList().get(row);
		switch (col) {
		case 0:
			v.setVwdat((Date) value);
			break;
		case 1:
			// value has the form "id~text"
			String[] temp = ((String) value).split(JDBComboBoxEditor.DELIMITER);
			v.setVaid(Integer.parseInt(temp[0]));
			VW_Row s = security(v.getVaid());
			v.setVatext(s.getVatext());
			v.setCurrency(s.getCurrency());
			v.setVacalculated(s.isVacalculated());
			v.setVaticker(s.getVaticker());
			fireTableRowsUpdated(row, row);
			return;
		case 3:
			String t = value == null ? "" : value.toString().trim();
			try {
				v.setVwkurs(t.isEmpty() ? null : new BigDecimal(t));
			} catch (NumberFormatException e) {
				return;
			}
			break;
		}
		fireTableCellUpdated(row, col);
	}

	public boolean isValid(int row) {
		error = "";
		if (row == -1)
			return true;
		VW_Row v = getList().get(row);
		if (!v.isDirty())
			return true;
		if (v.getVwdat() == null) {
			error = VW_INVALID + "date required";
			return false;
		}
		if (v.getVaid() <= 0) {
			error = VW_INVALID + "security required";
			return false;
		}
		if (v.getVwkurs() == null) {
			error = VW_INVALID + "quote required";
			return false;
		}
		String day = VW_Row.formatSQLdate(v.getVwdat());
		for (VW_Row o : getList()) {
			if (o != v && o.getVaid() == v.getVaid() && o.getVwdat() != null
					&& VW_Row.formatSQLdate(o.getVwdat()).equals(day)) {
				error = VW_INVALID + "this security has a quote on this date already";
				return false;
			}
		}
		return true;
	}

	public void addEmptyRow(Date vwdat) {
		add(new VW_Row(0, 0, vwdat, 0, "", "", null, false, ""));
	}

	public void addEmptyRow(int vaid) {
		add(security(vaid));
	}

	public void addEmptyRow(Date vwdat, int vaid, String vatext, String currency, String vaticker) {
		add(new VW_Row(0, 0, vwdat, vaid, vatext, currency, null, false, vaticker));
	}

	private void add(VW_Row v) {
		getList().add(v);
		fireTableRowsInserted(getList().size() - 1, getList().size() - 1);
	}

	/**
	 * A new row without date for the security vaid, with its name, currency and ticker.
	 */
	private VW_Row security(int vaid) {
		VW_Row v = new VW_Row(0, 0, null, vaid, "", "", null, false, "");
		try (PreparedStatement stmt = DBAccess.getConn().prepareStatement(
				"select va.vatext, curr.vatext, va.vacalculated, va.vaticker "
				+ "from va left outer join va curr on va.vavaluta=curr.vaid where va.vaid=?")) {
			stmt.setInt(1, vaid);
			ResultSet rs = stmt.executeQuery();
			if (rs.next())
				v = new VW_Row(0, 0, null, vaid, rs.getString(1), rs.getString(2), null,
						rs.getBoolean(3), rs.getString(4));
		} catch (SQLException e) {
			DBAccess.printSQLException(e);
		}
		return v;
	}

	/**
	 * The last day the quote service has a quote of ticker for, within the last two weeks; null
	 * when it has none or can't be reached.
	 */
	public Date getLastTradedYahoo(String ticker) {
		long now = System.currentTimeMillis() / 1000;
		Date last = null;
		for (String[] col : getYahoo(ticker, now - 14 * 86400, now)) {
			try {
				last = Date.from(LocalDate.parse(col[0]).atStartOfDay(ZoneId.systemDefault()).toInstant());
			} catch (DateTimeParseException e) {
				// not a date line
			}
		}
		return last;
	}

	/**
	 * Fills the empty quotes of rows that have a ticker with the close of that ticker on the
	 * row's date.
	 */
	public void getQuoteYahoo() {
		for (int i = 0; i < getList().size(); i++) {
			VW_Row v = getList().get(i);
			String ticker = v.getVaticker();
			if (v.getVwkurs() != null || v.getVwdat() == null || ticker == null || ticker.trim().isEmpty())
				continue;
			String day = VW_Row.formatSQLdate(v.getVwdat());
			long period1 = LocalDate.parse(day).toEpochDay() * 86400;
			for (String[] col : getYahoo(ticker.trim(), period1, period1 + 86400)) {
				if (col[0].equals(day)) {
					try {
						v.setVwkurs(new BigDecimal(col[4]));
						fireTableCellUpdated(i, 3);
					} catch (NumberFormatException e) {
						// "null" on days without a close
					}
				}
			}
		}
	}

	/**
	 * Asks the quote service for the daily quotes of ticker from period1 to period2 (seconds
	 * since 1970, UTC). Returns the CSV lines "Date,Open,High,Low,Close,Adj Close,Volume" split
	 * into columns, without the header.
	 */
	private static List<String[]> getYahoo(String ticker, long period1, long period2) {
		List<String[]> result = new ArrayList<>();
		String url = System.getProperty(QUOTES_URL, QUOTES_URL_DEFAULT)
				+ URLEncoder.encode(ticker, StandardCharsets.UTF_8)
				+ "?period1=" + period1 + "&period2=" + period2 + "&interval=1d&events=history";
		try {
			URLConnection conn = new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			try (BufferedReader br = new BufferedReader(
					new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
				br.readLine(); // header
				String s;
				while ((s = br.readLine()) != null) {
					String[] col = s.split(",");
					if (col.length > 4)
						result.add(col);
				}
			}
		} catch (IOException e) {
			System.err.println("Quote service " + url + ": " + e);
		}
		return result;
	}
}
