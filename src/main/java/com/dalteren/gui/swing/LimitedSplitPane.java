/*
 * A split pane that can tie either end of the divider's range to one side's preferred size. With
 * limitMin, the minimum location leaves room for the bottom or right component's preferred height
 * or width. With limitMax, the maximum location is the top or left component's preferred size,
 * with a scroll pane's column header included when vertical. setDividerLocation clamps every
 * request to the active limits, and a tooltip can be put on the divider of basic-style UIs.
 */
package com.dalteren.gui.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.plaf.SplitPaneUI;
import javax.swing.plaf.basic.BasicSplitPaneUI;

/**
 * 表示範囲を動的に変更させないようにするSplitPane
 */
@SuppressWarnings("serial")
public class LimitedSplitPane extends JSplitPane {
	public LimitedSplitPane(int orientation, boolean limitMin, boolean limitMax) {
		super(orientation ,true);
		this.limitMinLoc = limitMin;
		this.limitMaxLoc = limitMax;
		
		// With exactly one limit, resize weight sends extra space away from the limited side: 1.0
		// keeps the bottom or right size, 0.0 keeps the top or left. With both or neither limit,
		// the default weight stays.
		if ( limitMinLoc != limitMaxLoc ) setResizeWeight(limitMinLoc ? 1.0 : 0.0);
	}

	@Override
	public int getMinimumDividerLocation() {
		int minDivLoc = -1;
		if (limitMinLoc) {
			int dim = 0;
			// 縦割の場合
			if (getOrientation() == VERTICAL_SPLIT) {
				Component bottomComponent = getBottomComponent();
				int headerHeight = 0;  // 列ヘッダーの高さ
				// For a scroll pane, the view inside it is measured, and its column header height
				// is added, instead of measuring the scroll pane itself.
				if (bottomComponent instanceof JScrollPane) {
					Component comp = ((JScrollPane)bottomComponent).getColumnHeader();
					bottomComponent = ((JScrollPane)bottomComponent).getViewport().getView();
					if (comp != null) {
						headerHeight = comp.getPreferredSize().height;
					}
				}
				Dimension size = bottomComponent != null ? bottomComponent.getPreferredSize(): null;
				dim = size != null ? size.height : 0;
				// For example, height 400, divider 5, view 100 and header 20 give 275. A missing
				// component or a zero preferred height leaves -1.
				if (dim > 0) minDivLoc = this.getHeight() - this.getDividerSize() - dim - headerHeight;
			}
			// 横割の場合
			else {
				// rightComponentは変更される可能性あり
				Component rtComponent = this.getRightComponent();
				Dimension size = rtComponent != null ? rtComponent.getPreferredSize(): null;
				dim = size != null ? size.width: 0;
				if (dim > 0) minDivLoc = this.getWidth() - this.getDividerSize() - dim;
			}
		} else {
			minDivLoc = super.getMinimumDividerLocation();
		}
		return minDivLoc;
	}

	@Override
	public int getMaximumDividerLocation() {
		int maxDivLoc = -1;
		if (limitMaxLoc) {
			int dim = 0;
			// 縦割の場合
			if (getOrientation() == VERTICAL_SPLIT) {
				Component topComponent = getTopComponent();
				int headerHeight = 0;  // 列ヘッダーの高さ
				if (topComponent instanceof JScrollPane) {
					Component comp = ((JScrollPane)topComponent).getColumnHeader();
					topComponent = ((JScrollPane)topComponent).getViewport().getView();
					if (comp != null) {
						headerHeight = comp.getPreferredSize().height;
					}
				}
				Dimension size = topComponent != null ? topComponent.getPreferredSize(): null;
				dim = size != null ? size.height : 0;
				// For example, a top view of preferred height 150 under a 20 header caps the
				// divider at 170.
				if (dim > 0) maxDivLoc = dim + headerHeight;
			}
			// 横割の場合
			else {
				// 左側固定
				Component lftComponent = getLeftComponent();
				Dimension size = lftComponent != null ? lftComponent.getPreferredSize(): null;
				dim = size != null ? size.width: 0;
				if (dim > 0) maxDivLoc = dim;
			}
		} else {
			maxDivLoc = super.getMaximumDividerLocation();
		}
       return maxDivLoc;
	}

	/**
	 * When both limits are on and conflict, the maximum is applied last and wins.
	 */
	@Override
	public void setDividerLocation(int loc) {
		// limitMinLocの場合、minimumDividerLocation に満たないことは設定しない
		if (limitMinLoc) loc = Math.max(loc, getMinimumDividerLocation());
		// limitMaxLocの場合、maximumDividerLocation を超えることは設定しない
		if (limitMaxLoc) loc = Math.min(loc, getMaximumDividerLocation());
		super.setDividerLocation(loc);
	}

	public void setDividerToolTipText(String tip) {
		// Only BasicSplitPaneUI and its subclasses expose the divider; under other UIs the tip is
		// dropped.
		SplitPaneUI splitPaneUI = getUI();
		if (splitPaneUI instanceof BasicSplitPaneUI) {
			Container divider = ((BasicSplitPaneUI)splitPaneUI).getDivider();
			if (divider instanceof JComponent) ((JComponent)divider).setToolTipText(tip);
		}
	}

	/**
	 * Fixed at construction; they decide both the location bounds and the resize weight.
	 */
	private final boolean limitMinLoc, limitMaxLoc;
}
