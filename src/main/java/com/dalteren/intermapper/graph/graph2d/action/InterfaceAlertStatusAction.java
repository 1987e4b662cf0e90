/*
 * Shows the alert status of every interface on the selected devices in a dialog that keeps itself
 * up to date. The action collects the IDs of the selected device vertices, builds an
 * InterfaceAlertStatusDialog, and calls queryInterfaceThresholds, which starts a background
 * thread. That thread waits up to 120 seconds for the first interface and only then shows the
 * dialog. Afterwards it re-queries every 30 seconds until a window event clears the shared running
 * flag. AlertStatusRenderer colors and bolds each cell from the model's per-cell alert status. A
 * double-click on a threshold cell opens that interface's threshold dialog.
 */
package com.dalteren.intermapper.graph.graph2d.action;

import com.dalteren.CDebug;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.GuiUtils;
import com.dalteren.intermapper.AbstractInterfaceThresholdPane;
import com.dalteren.intermapper.CIMDocPanel;
import com.dalteren.intermapper.Interface;
import com.dalteren.intermapper.InterfaceThresholdDialog;
import com.dalteren.intermapper.Map;
import com.dalteren.intermapper.action.SelectedAction;
import com.dalteren.intermapper.graph.graph2d.ColorDefinitions;
import com.dalteren.intermapper.graph.graph2d.Vertex2D;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.net.Interfaces;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class InterfaceAlertStatusAction extends SelectedAction
{
	private static final boolean DEBUG = false;
	/**
	 * Tag passed to every CDebug call in this file.
	 */
	private static final String LOG = "InterfaceAlertStatusAction";

	/**
	 * Public constructor.
	 *
	 * @param name		the name of the property used when getting the name from properties
	 * @param docPanel	the document panel whose selected devices are queried
	 */
	public InterfaceAlertStatusAction(final String name, final CIMDocPanel docPanel)
	{
		super(name, docPanel);
	}

	/**
	 * Public constructor.
	 */
	public InterfaceAlertStatusAction(final CIMDocPanel docPanel)
	{
		this("interface-alert-status-action", docPanel);
	}

	@Override
	public final boolean supportsListView()
	{
		return true;
	}
	
	@Override
	public final void setEnabled(boolean b)
	{
		// The action is enabled only when b is true, map is set and at least one selected vertex
		// is a device that is not a submap. The loop stops at the first such vertex, so a
		// selection of two submaps followed by a device enables it on the third vertex.
		boolean isEnabled = false;

		if (b && (map != null))
		{
			for (Iterator<Vertex2D> i = docPanel.getSelectedVertices(); i.hasNext() && !isEnabled; )
			{
				Vertex2D vertex = i.next();
				isEnabled = (vertex.getType() == Vertex2D.DEVICE) && !vertex.isReallySubMap();
			}
		}
		
		super.setEnabled(isEnabled);
	}
	
	/* (non-Javadoc)
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	@Override
	public final void actionPerformed(ActionEvent evt)
	{
		// Holds device IDs as strings, using the same device-and-not-submap test as setEnabled.
		List<Object> devices = new ArrayList<>();
		
		for (Iterator<Vertex2D> i = docPanel.getSelectedVertices(); i.hasNext(); )
		{
			Vertex2D vertex = i.next();
			
			if ((vertex.getType() == Vertex2D.DEVICE) && !vertex.isReallySubMap())
			{
				devices.add(vertex.getID().toString());
			}
		}
		
		if (devices.size() > 0)
		{
			Window w = SwingUtilities.windowForComponent(docPanel);
			// With one device this is false and with two or more it is true. The same flag goes to
			// the dialog, which builds its table model from it, and to the query.
			final boolean includeRouter = (devices.size() != 1);
			// The parent is used only when the window is a Frame, otherwise null. The dialog is
			// not shown here; its query thread shows it once data arrives.
			InterfaceAlertStatusDialog dialog = new InterfaceAlertStatusDialog((w instanceof Frame) ? (Frame) w : null, includeRouter, null, map);
			dialog.queryInterfaceThresholds(docPanel, docPanel.getServer(), map, devices, includeRouter);
		}
		else
		{
			CDebug.warn(LOG, "no devices in selection");
		}
	}

	
	
	protected static final class InterfaceAlertStatusDialog extends InterfaceStatisticsAction.InterfaceStatisticsDialog implements Runnable, WindowListener
	{
		private static final String TITLE = GUIResources.getText("title", "Interface Alert Status");

		/**
		 * The refresh loop sleeps this many seconds, times 1000 for milliseconds, between queries.
		 */
		private static final int TABLE_REFRESH_INTERVAL	=  30;			// (seconds)
		/**
		 * How long run waits for the first interface; if none arrives in that time the dialog is
		 * never shown.
		 */
		private static final int QUERY_RESPONSE_PERIOD	= 120;		// (seconds)

		/**
		 * These query inputs are set by queryInterfaceThresholds before the thread starts and are
		 * then read by run.
		 */
		private JComponent parentWindow;
		private IMConnection connection;
		private Map map;
		private List<Object> devices;
		private boolean includeRouter;

		private Thread query;
		/**
		 * Set true only after the first interface arrives, and cleared by stopQuery or a failed
		 * refresh. The refresh loop and mouseClicked both read it.
		 */
		private boolean running;
		/**
		 * While true the loop keeps sleeping but skips its queries.
		 */
		private boolean pausing;
		
		public InterfaceAlertStatusDialog(final Frame frame)
		{
			this(frame, false, null, null);
		}
		
		public final class InterfaceAlertStatusTable extends InterfaceStatisticsTable implements MouseListener
		{
			/**
			 * A single renderer instance serves the Integer, Double and String columns, so
			 * setColors changes all of them at once.
			 */
			private final AlertStatusRenderer statusRenderer;

			/**
			 * Constructor.
			 *
			 * @param model			the model containing the interface data
			 * @param c				the alert colors, or null for the default colors
			 */
			@SuppressWarnings({ "hiding", "rawtypes", "unchecked" })
			InterfaceAlertStatusTable(final InterfaceStatisticsTableModel model, ColorDefinitions c)
			{
				super(model);

				final ColorDefinitions colors = (c != null) ? c : new ColorDefinitions();
				// Removes the gaps between cells; the renderer's border supplies the padding
				// instead.
				setIntercellSpacing(new Dimension(0, 0));

				statusRenderer = new AlertStatusRenderer(colors);

				setDefaultRenderer(Integer.class, statusRenderer);
				setDefaultRenderer(Double.class,  statusRenderer);
				setDefaultRenderer(String.class,  statusRenderer);
				
				this.addMouseListener(this);
			}


			/**
			 * Constructor using the default alert colors.
			 *
			 * @param model			the model containing the interface data
			 */
			@SuppressWarnings({ "hiding", "rawtypes", "unchecked" })
			InterfaceAlertStatusTable(final InterfaceStatisticsTableModel model) {
				this(model, null);
			}
			
			/**
			 * @param c the alert colors
			 */
			public void setColors(ColorDefinitions c)
			{
				statusRenderer.setColors(c);
			}

			@Override
			public void mouseClicked(MouseEvent evt) {
				// Clicks are ignored until the first data has arrived, and again after the dialog
				// stops refreshing.
				if (!InterfaceAlertStatusDialog.this.running)
					return;

				if (evt.getClickCount() == 2) {
					// Uses the selected cell rather than the click point, since the first click of
					// a double-click selects it.
					int row = getSelectedRow();
					int column = getSelectedColumn();

					if (column < 0 || row < 0)
						return;

					// Converts view indices to model indices, so the lookup stays correct if
					// columns or rows are reordered in the view.
					int rowIndex	= InterfaceAlertStatusDialog.this.table.convertRowIndexToModel(row);
					int columnIndex	= InterfaceAlertStatusDialog.this.table.convertColumnIndexToModel(column);

					Interface i = InterfaceAlertStatusDialog.this.model.getElementAt(rowIndex);
					
					if (i != null) {
						CDebug.debug(LOG, "interface@" + row + "(" + rowIndex + "): " + i.toXML());

						if (InterfaceAlertStatusDialog.this.model.isThresholdColumn(columnIndex)) {
							AbstractInterfaceThresholdPane.ThresholdType type = ((InterfaceStatisticsTableModel) InterfaceAlertStatusDialog.this.table.getModel()).getThresholdType(columnIndex);

							List<String> deviceList = new ArrayList<>();
							deviceList.add(i.getID().toString());

							// An interface with index 3 named eth0 gives the title 3 'eth0'.
							String title = i.getIndex() + " '" + i.getName() + "'";

							switch (type) {
							case DISCARDS:
							case ERRORS:
							case TRAFFIC:
								// Only discard, error and traffic thresholds open an editor, at
								// interface level, with the interface ID as both the target and
								// the sole list entry.
								InterfaceThresholdDialog.openThresholdDialog(InterfaceAlertStatusDialog.this.map, i.getID().toString(), deviceList, title, AbstractInterfaceThresholdPane.ContextLevel.INTERFACE, type, null);
								break;

							default: // other threshold types are ignored
							break;
							}
						}
					}
				}
			}

			@Override
			public void mouseEntered(MouseEvent e) {
			}
			@Override
			public void mouseExited(MouseEvent e) {
			}
			@Override
			public void mousePressed(MouseEvent e) {
			}
			@Override
			public void mouseReleased(MouseEvent e) {
			}
		}
		
		@SuppressWarnings("hiding")
		public InterfaceAlertStatusDialog(final Frame frame, boolean includeRouter, Dimension preferredSize, Map map)
		{
			// The cast below requires the table to have been created as an
			// InterfaceAlertStatusTable through the initTable override.
			super(frame, includeRouter, preferredSize, TITLE);

			this.addWindowListener(this);
			this.running = false;
			this.pausing = false;
			
			// When a map is given, its color table replaces the default alert colors.
			if (map != null)
				((InterfaceAlertStatusTable) table).setColors(map.getColorTable());
			
			// Turns off auto-resize so the column widths computed below are kept rather than
			// squeezed to fit the viewport.
			table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
			
			for (int i = 0; i < table.getColumnCount(); ++i)
			{
				DefaultTableColumnModel colModel = (DefaultTableColumnModel) table.getColumnModel();
				TableColumn col = colModel.getColumn(i);

				TableCellRenderer renderer = col.getHeaderRenderer();
				if (renderer == null)
					renderer = table.getTableHeader().getDefaultRenderer();

				Component comp = renderer.getTableCellRendererComponent(table, col.getHeaderValue(), false, false, 0, 0);

				// Each column is sized to its header's preferred width, at least 60, plus 2. A
				// 45-pixel header gives 62 and a 90-pixel header gives 92.
				int width = comp.getPreferredSize().width;
				if (width < 60)
					width = 60;
				
				col.setPreferredWidth(width + 2);
			}
			
			// Sizes the window only when no size is given: the table's width plus 3 pixels per
			// column, and 300 high. Eight columns of 62 give 496 + 24 = 520 wide.
			if (preferredSize == null)
			{
				setResizable(true);
				setPreferredSize(new Dimension((int) table.getPreferredSize().getWidth() + 3 * table.getColumnCount(), 300));
				pack();
			}
		}


		@Override
		protected InterfaceStatisticsTable initTable(final InterfaceStatisticsTableModel model) {
			// Makes the table type that the constructor later casts to.
			return new InterfaceAlertStatusTable(model);
		}
		
		@Override
		protected InterfaceStatisticsTableModel initModel(boolean includeRouter) {
			return new InterfaceStatisticsTableModel(includeRouter, true);
		}

		public void queryInterfaceThresholds(JComponent component, IMConnection connection, Map map, List<Object> devices, boolean includeRouter)
		{
			this.parentWindow	= component;
			this.connection		= connection;
			this.map			= map;
			this.devices		= devices;
			this.includeRouter	= includeRouter;
			
			// Starts the worker thread after the fields are stored, because run reads them. Each
			// call overwrites query with a new thread.
			query = new Thread(this);
			query.start();
		}
		
		
		/**
		 * A convenience overload that wraps a single device ID in a list.
		 */
		public void queryInterfaceThresholds(JComponent component, IMConnection connection, Map map, String deviceId, boolean includeRouter)
		{
			List<Object> devices = new ArrayList<>();
			devices.add(deviceId);

			queryInterfaceThresholds(component, connection, map, devices, includeRouter);
		}

		/*
		 * (non-Javadoc)
		 * @see java.lang.Runnable#run()
		 */
		@Override
		public void run()
		{
			running = false;
			
			try
			{
				// The first interface delivered releases the latch; later countDown calls have no
				// effect.
				CountDownLatch gotOne = new CountDownLatch(1);

				Interfaces.queryInterfaceThresholds(connection, map, devices, iface -> {
					// Initial results are added with setElement, whereas refreshes replace
					// existing rows.
					setElement(iface);
					gotOne.countDown();
				});
				
				if (gotOne.await(QUERY_RESPONSE_PERIOD, TimeUnit.SECONDS))
				{
					// running is set before the dialog is shown, which enables both the refresh
					// loop and double-clicks. The pack and show calls run on the event thread.
					running = true;
					SwingUtilities.invokeLater(() -> {
						pack();

						if (parentWindow != null)
							setLocationRelativeTo(parentWindow);
						
						setVisible(true);
					});
				}
				else
				{
					CDebug.error(LOG, "timeout waiting for response from server");
				}
			}
			catch (Exception ex)
			{
				// On any exception here running stays false, so the refresh loop is skipped and
				// the dialog never appears.
				CDebug.debug(LOG, "query failed to start: " + ex);
			}
			
			Consumer <Interface> refreshConsumer = (iface) -> {
				// Each refreshed interface replaces its row and clears the wait cursor that was
				// set before the query.
				replaceElement(iface);
				table.setCursor(null);
			};
			
			Cursor waitCursor = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
				
			// refresh the table periodically until the dialog is closed
			while (running)
			{
				try
				{
					// An interrupt ends the sleep with InterruptedException, which skips this
					// round's query. The loop then re-checks running, so stopQuery ends the thread
					// promptly, while pauseQuery and refreshQuery restart the 30-second wait.
					Thread.sleep(TABLE_REFRESH_INTERVAL * 1000);
					
					if (!pausing)
					{
						table.setCursor(waitCursor);	// wait cursor until the refresh arrives...
						Interfaces.queryInterfaceThresholds(connection, map, devices, refreshConsumer);
					}
				}
				catch (InterruptedException ex)
				{}
				catch (Exception ex)
				{
					CDebug.debug(LOG, "query failed to refresh: " + ex);
					// Any other failure stops refreshing; the dialog stays open with the last
					// data.
					running = false;
				}
			}
		}
		
		
		private void stopQuery()
		{
			// Clearing the flag before the interrupt means the woken thread sees false and exits.
			running = false;
			
			if (query != null)
				query.interrupt();
		}

		
		private void pauseQuery(final boolean pause)
		{
			pausing = pause;
			
			if (query != null)
				query.interrupt();
		}

		
		private void refreshQuery()
		{
			if (query != null)
				query.interrupt();
		}

		/* (non-Javadoc)
		 * @see java.awt.event.WindowListener#windowClosed(java.awt.event.WindowEvent)
		 */
		@Override
		public void windowClosed(WindowEvent e)
		{
			// Both close callbacks stop the query; a second call only repeats the flag clear and
			// the interrupt.
			stopQuery();
		}


		/* (non-Javadoc)
		 * @see java.awt.event.WindowListener#windowClosing(java.awt.event.WindowEvent)
		 */
		@Override
		public void windowClosing(WindowEvent e)
		{
			stopQuery();
		}

		
		/* (non-Javadoc)
		 * @see java.awt.event.WindowListener#windowOpened(java.awt.event.WindowEvent)
		 */
		@Override
		public void windowOpened(WindowEvent e)
		{}

		/* (non-Javadoc)
		 * @see java.awt.event.WindowListener#windowActivated(java.awt.event.WindowEvent)
		 */
		@Override
		public void windowActivated(WindowEvent e)
		{
		}

		/* (non-Javadoc)
		 * @see java.awt.event.WindowListener#windowDeactivated(java.awt.event.WindowEvent)
		 */
		@Override
		public void windowDeactivated(WindowEvent e)
		{
		}

		/* (non-Javadoc)
		 * @see java.awt.event.WindowListener#windowDeiconified(java.awt.event.WindowEvent)
		 */
		@Override
		public void windowDeiconified(WindowEvent e)
		{
		}

		/* (non-Javadoc)
		 * @see java.awt.event.WindowListener#windowIconified(java.awt.event.WindowEvent)
		 */
		@Override
		public void windowIconified(WindowEvent e)
		{
		}
	}
	
	private static class AlertStatusRenderer extends DefaultTableCellRenderer
	{
		private ColorDefinitions alertColors;
		
		/**
		 * @param colors the alert colors used for the status of each cell
		 */
		public AlertStatusRenderer(ColorDefinitions colors)
		{
			this.alertColors = colors;
		}

		
		public void setColors(ColorDefinitions colors)
		{
			this.alertColors = colors;
		}
		
		
		@Override
		public Component getTableCellRendererComponent(final JTable table, final Object value, boolean isSelected, final boolean hasFocus, final int row, final int column)
		{
			// The base label carries the cell text and the default selection colors; everything
			// below restyles it per cell.
			JLabel rv = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			
			// Guards against row -1, which cannot be converted to a model index.
			if (row >= 0)
			{
				int rowIndex	= table.convertRowIndexToModel(row);
				int columnIndex	= table.convertColumnIndexToModel(column);
				
				InterfaceStatisticsAction.InterfaceStatisticsDialog.InterfaceStatisticsTableModel model = (InterfaceStatisticsAction.InterfaceStatisticsDialog.InterfaceStatisticsTableModel) table.getModel();
				Interface.Status status = model.getAlertStatusAt(rowIndex, columnIndex);
				boolean isDimmed		= model.shouldUIBeDimmed(rowIndex);
				boolean isLinkStatus	= model.isStatusColumn(columnIndex);
				boolean isLabel			= model.isLabelColumn(columnIndex);
				boolean isThreshold		= model.isThresholdColumn(columnIndex);
				
				// The color is looked up by the status's XML name and may be null. It is kept for
				// the status column, or for any non-ACTIVE status, when defined; otherwise black
				// is used.
				Color color = alertColors.getColor(status.toXML());

				// if the interface is ACTIVE, mark all columns (other than the status) - black...
				//
				if ((isLinkStatus || (status != Interface.Status.ACTIVE)) && (color != null))
				{
					// Warning colors are adjusted for contrast against the label background before
					// use.
					if (status.equals(Interface.Status.WARNING))
						color = GuiUtils.adjustContrastColor(color, rv.getBackground());
				}
				else
				{
					color = Color.black;
				}
					
				// Dimming just over-rides the status colors...
				//
				if (isDimmed)
					color = Interface.IGNORED_INTERFACE_COLOR;

				// Selected cells keep the selection background and get a contrasting foreground,
				// so the status color is not shown. Unselected cells get their background reset,
				// because the label is reused from cell to cell.
				if (isSelected)
				{
					rv.setForeground(GuiUtils.getContrastForeground(rv.getBackground()));
				}
				else
				{
					rv.setBackground(GuiUtils.getTableListBackground(false));
					rv.setForeground(color);
				}
				
				// threshold columns are right justified...
				//
				if (isThreshold)
					rv.setHorizontalAlignment(JLabel.RIGHT);
				else
					rv.setHorizontalAlignment(JLabel.LEFT);
								
				// Status-column cells are always bold. Other non-label cells are bold when their
				// status is an alert, meaning not ACTIVE, UNKNOWN or NOT_POLLING.
				Font f = rv.getFont();
				
				if (isLinkStatus)
				{
					// link and status info are always bolded...
					//
					rv.setFont(f.deriveFont(f.getStyle() | Font.BOLD));
				}
				else if (!isLabel &&
					 (status != Interface.Status.ACTIVE &&
					  status != Interface.Status.UNKNOWN &&
					  status != Interface.Status.NOT_POLLING))
				{
					// interface ALERT status info is bolded...
					//
					rv.setFont(f.deriveFont(f.getStyle() | Font.BOLD));
				}
				else
				{
					// Bold is cleared explicitly, because a reused label may still be bold from
					// the previous cell.
					rv.setFont(f.deriveFont(f.getStyle() & ~Font.BOLD));
				}
				
				// Adds 1 pixel of padding above and below and 4 at each side, outside whatever
				// border the base renderer set.
				rv.setBorder(new CompoundBorder(new EmptyBorder(new Insets(1, 4, 1, 4)), this.getBorder()));
			}
			
			return rv;
		}
	}
}
