/*
 * Holds one immutable chart point: a year, a month and up to three amounts. The three-argument
 * constructor suits a single series and leaves the second and third amounts null, so callers must
 * check them for null before use.
 */
package budget;

import java.math.BigDecimal;

import valrono.AbstractRow;

public class Chart_Row extends AbstractRow {

	private final int year;
	private final int month;
	private final BigDecimal amount1;
	private final BigDecimal amount2;
	private final BigDecimal amount3;

	public Chart_Row(int year, int month, BigDecimal amount1, BigDecimal amount2, BigDecimal amount3) {
		this.year = year;
		this.month = month;
		this.amount1 = amount1;
		this.amount2 = amount2;
		this.amount3 = amount3;
	}

	public Chart_Row(int year, int month, BigDecimal amount1) {
		this.year = year;
		this.month = month;
		this.amount1 = amount1;
		this.amount2 = null;
		this.amount3 = null;
	}

	@Override
	public Object get(int c) {
		return null;
	}

	public final int getYear() {
		return year;
	}

	public final int getMonth() {
		return month;
	}

	public final BigDecimal getAmount1() {
		return amount1;
	}

	public final BigDecimal getAmount2() {
		return amount2;
	}

	public final BigDecimal getAmount3() {
		return amount3;
	}

}
