/*
 * Supplies Swing renderers for notifier tables and lists. Integer cells show an infinity symbol
 * for negative values, durations are spelled out in hours, minutes and seconds, and notification
 * entries appear as a name with a method icon. In the integer and time renderers a null value
 * stands for a localized "Multiple" label. The list renderers reuse the static value converters of
 * the table renderers, so a table and a list show the same text for the same value.
 */
package com.dalteren.gui;

import com.dalteren.gui.swing.DefaultTableListRenderer;
import com.dalteren.gui.swing.IconFactory;
import com.dalteren.intermapper.NotificationListEntry;
import com.dalteren.intermapper.prefs.NotificationListPane;

import java.awt.Component;
import java.awt.Dimension;
import java.text.MessageFormat;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableModel;

public class NotifierTableHelper {

	/**
	 * Renderer to display numeric values, with the infinity symbol for negative
	 * values, or "Multiple" for "null".
	 */
	public static class IntTableCellRenderer extends DefaultTableListRenderer {
		/**
		 * The symbol we use for infinity.
		 */
		public static final String INFINITY = "\u221e";

		/**
		 * The value we use to signify that a cell is mapped to no value.
		 */
		private static final String NONE = "-";

		public IntTableCellRenderer() {
			setHorizontalAlignment(SwingConstants.CENTER);
			setHorizontalTextPosition(SwingConstants.LEADING);
		}

		/**
		 * Return true if the given cell is blank.
		 * <p>
		 * This should be overridden to test a boolean method belonging to the model.
		 */
		public boolean isMappedToNone(JTable table, int modelRow, int modelColumn) {
			// The default never blanks a cell. An override is the only way a valid row shows NONE,
			// and even then only when the model reports the cell as not editable.
			return false;
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
				int viewRow, int viewColumn) {
			TableModel model = table.getModel();
			// A view row past the table's row count gets model row -1 instead of being converted;
			// below, that forces NONE and no edit icon.
			final int modelRow = viewRow >= table.getRowCount() ? -1 : table.convertRowIndexToModel(viewRow);
			final int modelColumn = table.convertColumnIndexToModel(viewColumn);
			boolean mapToNone;
			if (model == null || modelRow < 0) {
				mapToNone = true;
			} else if (!isMappedToNone(table, modelRow, modelColumn)) {
				mapToNone = false;
			} else if (!model.isCellEditable(modelRow, modelColumn)) {
				mapToNone = true;
			} else {
				mapToNone = false;
			}

			// show NONE for cells that carry no value
			if (mapToNone) {
				value = NONE;
			}

			// show the editing triangle on editable cells
			if (modelRow >= 0 && table.isCellEditable(viewRow, viewColumn)) {
				setIcon(IconFactory.getTriangleIcon());
			} else {
				setIcon(null);
			}

			// don't render focus
			hasFocus = false;

			return super.getTableCellRendererComponent(table, getValue(value), isSelected, hasFocus, viewRow,
					viewColumn);
		}

		/**
		 * Maps null to the localized "Multiple" label and passes strings through, including NONE.
		 * It shows any negative number as INFINITY and other numbers via toString, so -1 gives the
		 * infinity symbol and 5 gives "5". Any other type throws IllegalArgumentException.
		 */
		private static String getValue(Object value) {
			final String result;
			if (value == null) {
				result = GUIResources.getText("label", "Multiple");
			} else if (value instanceof String) {
				result = (String) value;
			} else if (value instanceof Number) {
				final Number num = (Number) value;
				final int n = num.intValue();
				result = n < 0 ? INFINITY : value.toString();
			} else {
				throw new IllegalArgumentException(
						"Argument \"" + value.toString() + "\" is of unexpected class: " + value.getClass().getSimpleName());
			}
			return result;
		}

	}

	public static class IntListCellRenderer extends DefaultListCellRenderer {
		public IntListCellRenderer() {
			setHorizontalAlignment(SwingConstants.CENTER);
			setHorizontalTextPosition(SwingConstants.LEADING);
		}

		@Override
		public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
				boolean cellHasFocus) {
			return super.getListCellRendererComponent(list, getValue(value), index, isSelected, cellHasFocus);
		}

		private static Object getValue(Object value) {
			value = IntTableCellRenderer.getValue(value);
			// Lists show the localized word "Infinity" in place of the INFINITY symbol; every
			// other value appears as the table renderer would show it.
			if (IntTableCellRenderer.INFINITY.equals(value)) {
				value = GUIResources.getText("label", "Infinity");
			}
			return value;
		}

	}

	public static class TimeTableCellRenderer extends DefaultTableListRenderer {
		private final String zero;

		/**
		 * @param z
		 *                value to show for zero seconds
		 */
		public TimeTableCellRenderer(final String z, final String tip) {
			zero = z;
			setHorizontalAlignment(SwingConstants.CENTER);
			setHorizontalTextPosition(SwingConstants.LEADING);
			setToolTipText(tip);
		}

		@Override
		public Component getTableCellRendererComponent(final JTable table, final Object value,
				final boolean isSelected, final boolean hasFocus, final int row, final int column) {
			// Unlike the integer renderer, this passes the view row and column straight to
			// isCellEditable, and it also hides the triangle when the table is disabled.
			if (table.isEnabled() && table.isCellEditable(row, column)) {
				setIcon(IconFactory.getTriangleIcon());
			} else {
				setIcon(null);
			}

			// don't pass focus to super
			return super.getTableCellRendererComponent(table, getValue(value, zero), isSelected, false, row, column);
		}

		/*
		 * Keep the size fixed at the preferred size.
		 */
		@Override
		public Dimension getMinimumSize() {
			return getPreferredSize();
		}

		/*
		 * Keep the size fixed at the preferred size.
		 */
		@Override
		public Dimension getMaximumSize() {
			return getPreferredSize();
		}

		/**
		 * Zero and negative numbers show the caller's zero text, and positive numbers are seconds
		 * spelled out by toString. Any other non-null type is written to standard output with a
		 * stack trace and then shown via toString.
		 */
		public static Object getValue(Object value, final String zero) {
			final String strValue;
			if (value == null) {
				strValue = GUIResources.getText("label", "Multiple");
			} else if (value instanceof Number) {
				final Number num = (Number) value;
				final int n = num.intValue();
				if (n <= 0) {
					strValue = zero;
				} else {
					strValue = toString(n);
				}
			} else {
				System.out.println(value);
				Thread.dumpStack();
				strValue = value.toString();
			}
			return strValue;
		}

		/**
		 * Spells out delta seconds as hours, then either minutes or seconds, joined by ", " with
		 * wording from GUIResources.getPlural. Seconds appear only when the remainder has no whole
		 * minutes. With the default patterns, 3725 gives "1 Hour, 2 Minutes" and drops the 5
		 * seconds, 3605 gives "1 Hour, 5 Seconds", and 3600 gives "1 Hour". Zero gives an empty
		 * string.
		 */
		static String toString(int delta) {
			final StringBuilder str = new StringBuilder(16);

			// compute hours
			int value = delta / 3600;
			if (value > 0) {
				String s = GUIResources.getPlural("label", value, "{0,number,integer} Hour", "{0,number,integer} Hours");
				str.append(MessageFormat.format(s, Integer.valueOf(value)));
				delta %= 3600;
			}

			// compute minutes
			value = delta / 60;
			if (value > 0) {
				if (str.length() > 0) {
					str.append(", ");
				}
				String s = GUIResources.getPlural("label", value, "{0,number,integer} Minute", "{0,number,integer} Minutes");
				str.append(MessageFormat.format(s, Integer.valueOf(value)));
			} else if (delta > 0 && delta < 60) {
				value = delta;
				if (str.length() > 0) {
					str.append(", ");
				}
				String s = GUIResources.getPlural("label", value, "{0,number,integer} Second", "{0,number,integer} Seconds");
				str.append(MessageFormat.format(s, Integer.valueOf(value)));
			}

			return new String(str);
		}
	}

	public static class TimeListCellRenderer extends DefaultListCellRenderer {
		private final String zero;

		public TimeListCellRenderer(final String z) {
			zero = z;
			setHorizontalAlignment(SwingConstants.CENTER);
			setHorizontalTextPosition(SwingConstants.LEADING);
		}

		@Override
		public Component getListCellRendererComponent(final JList<?> list, final Object value, final int index,
				final boolean isSelected, final boolean cellHasFocus) {
			return super.getListCellRendererComponent(list, TimeTableCellRenderer.getValue(value, zero), index, isSelected,
					cellHasFocus);
		}

		/*
		 * Keep the size fixed at the preferred size.
		 */
		@Override
		public Dimension getMinimumSize() {
			return getPreferredSize();
		}

		/*
		 * Keep the size fixed at the preferred size.
		 */
		@Override
		public Dimension getMaximumSize() {
			return getPreferredSize();
		}

	}

	public static class NotifierLabelRenderer extends DefaultTableListRenderer {
		@Override
		public final Dimension getMinimumSize() {
			return getPreferredSize();
		}

		@Override
		public final Dimension getMaximumSize() {
			return getPreferredSize();
		}

		@Override
		protected final void setValue(Object value) {
			final String name;
			final Icon icon;
			if (value != null) {
				// A non-null value must be a NotificationListEntry, or the cast throws
				// ClassCastException. The icon depends on the entry's method and whether it is
				// active; a null value clears both text and icon.
				final NotificationListEntry notif = (NotificationListEntry) value;
				final String method = notif.getMethod();
				name = notif.getName();
				icon = NotificationListPane.getNotificationIcon(method, notif.isActive());
			} else {
				name = "";
				icon = null;
			}
			setText(name);
			setIcon(icon);
		}

	}

}
