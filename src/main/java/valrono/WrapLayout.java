package valrono;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;

/**
 * A FlowLayout whose preferred size wraps the components onto further rows when the container
 * is narrower than one row, so the parent's layout gives it the height of all rows.
 */
public class WrapLayout extends FlowLayout {

	public WrapLayout(int align, int hgap, int vgap) {
		super(align, hgap, vgap);
	}

	@Override
	public Dimension preferredLayoutSize(Container target) {
		return layoutSize(target, true);
	}

	@Override
	public Dimension minimumLayoutSize(Container target) {
		return layoutSize(target, false);
	}

	/**
	 * Size of the rows the components take within the container's present width; before the
	 * container has a width everything goes on one row.
	 */
	private Dimension layoutSize(Container target, boolean preferred) {
		synchronized (target.getTreeLock()) {
			Insets insets = target.getInsets();
			int hgap = getHgap();
			int vgap = getVgap();
			int maxWidth = target.getWidth() > 0
					? target.getWidth() - insets.left - insets.right - 2 * hgap
					: Integer.MAX_VALUE;

			int width = 0;
			int height = 0;
			int rowWidth = 0;
			int rowHeight = 0;
			for (Component c : target.getComponents()) {
				if (!c.isVisible()) continue;
				Dimension d = preferred ? c.getPreferredSize() : c.getMinimumSize();
				if (rowWidth > 0 && rowWidth + hgap + d.width > maxWidth) {
					// next row
					width = Math.max(width, rowWidth);
					height += rowHeight + vgap;
					rowWidth = 0;
					rowHeight = 0;
				}
				if (rowWidth > 0) rowWidth += hgap;
				rowWidth += d.width;
				rowHeight = Math.max(rowHeight, d.height);
			}
			width = Math.max(width, rowWidth);
			height += rowHeight;
			return new Dimension(width + insets.left + insets.right + 2 * hgap,
					height + insets.top + insets.bottom + 2 * vgap);
		}
	}
}
