/*
 * Lets the user edit the comment attribute of the selected map items through a round trip to the
 * server. The action gathers IDs from selected vertices and member-probe device entries, then asks
 * CommentDialog.getInstance for the single dialog kept per server and map pair. The dialog starts
 * hidden and disabled and requests the current comments. When the reply arrives it fills in the
 * text only if all items agree, then shows itself on the event thread. OK sends one set request
 * carrying every ID and the escaped text, and dispose removes the dialog from the shared registry
 * so the next request builds a new one.
 */
package com.dalteren.intermapper.action;

import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.GraphicsUtilities;
import com.dalteren.gui.WindowPositioner;
import com.dalteren.gui.swing.CGenericDialog;
import com.dalteren.gui.swing.CGenericPanel;
import com.dalteren.gui.swing.GenericScrollPane;
import com.dalteren.gui.swing.GenericTextArea;
import com.dalteren.intermapper.CIMDocPanel;
import com.dalteren.intermapper.Map;
import com.dalteren.intermapper.MapServerKey;
import com.dalteren.intermapper.graph.graph2d.Vertex2D;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.net.IMConnectionFactory;
import com.dalteren.intermapper.vertexlist.DeviceListEntry;
import com.dalteren.kali.AttributeValue;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.kali.KaliResponse;
import com.dalteren.kali.KaliUpdate;
import com.dalteren.kali.WindowClosingKaliListener;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

public class CommentSetAction extends SelectedEditAction
{
	public CommentSetAction(CIMDocPanel panel)
	{
		super("set-comment", panel);
	}
	
	@Override
	public void setEnabled(boolean b)
	{
		// The action stays disabled unless a map is loaded, it is not a detection map and it is in
		// edit mode, whatever value is passed in.
		super.setEnabled(b && (map != null) && !map.isDetectionMap() && map.isEditing());
	}
	
	@Override
	public boolean supportsListView()
	{
		return true;
	}
	
	@Override
	public void actionPerformed(ActionEvent evt)
	{
		// Vertices count whenever they are selected, while device list entries count only when
		// they are member probes; null entries from either iterator are skipped. If nothing
		// qualifies, no dialog is opened.
		if (!docPanel.isSelectionEmpty())
		{
			List<Object> IDs = new LinkedList<Object>();
			
			Iterator<Vertex2D> itr = docPanel.getSelectedVertices();
			while (itr.hasNext())
			{
				Vertex2D vertex = itr.next();
				if (vertex != null)
					IDs.add(vertex.getID());
			}
			
			Iterator<DeviceListEntry> deviceItr = docPanel.getSelectedDevices();
			while (deviceItr.hasNext())
			{
				DeviceListEntry entry = deviceItr.next();
				if ((entry != null) && entry.isMemberProbe())
					IDs.add(entry.getID());
			}
			
			if (!IDs.isEmpty())
			{
				setComment(docPanel, map, IDs);
			}
		}
	}
	
	
	
	/**
	 * Uses the map's server hash string as the connection key; a map with no server is ignored.
	 */
	public static void setComment(Component c, Map m, List<Object> IDs)
	{
		IMConnection server = m.getServer();
		if (server != null)
			setComment(c, server.getHashString(), m.getID(), IDs);
	}
	
	/**
	 * An existing dialog for the same server and map is reused and brought to the front if it is
	 * showing. Its new IDs are then ignored, since getInstance passes them only to a newly built
	 * dialog.
	 */
	public static void setComment(Component c, Object serverID, Object mapID, List<Object> IDs)
	{
		CommentDialog dialog = CommentDialog.getInstance(c, serverID, mapID, IDs);
		
		if (dialog.isShowing())
			dialog.toFront();
	}
	
	
	
	/**
	 * Serves as its own OK and Cancel handler, as the listener for the initial comment fetch, and
	 * as the Runnable that reveals it once that fetch answers.
	 */
	private static class CommentDialog extends CGenericDialog implements ActionListener, KaliEventListener, Runnable
	{
		private CommentDialog(Component c, Object srvrID, Object mID, List<Object> IDs)
		{
			super(JOptionPane.getFrameForComponent(c), GUIResources.getText("title", "Set Comment"), true);
			
			serverID = srvrID;
			mapID = mID;
			vertices = IDs;
			
			setModality(DOCUMENT_MODAL, true);
			setDefaultCloseOperation(DISPOSE_ON_CLOSE);
			
			JPanel contentPane = new CGenericPanel(new BorderLayout(0, 8));
			
			Container panel = new CGenericPanel(GraphicsUtilities.DEFAULT_LEFT_FLOWLAYOUT);
			JLabel label = new JLabel(GUIResources.getText("label", "Type the comment text:"));
			label.setLabelFor(comment);
			panel.add(label);
			contentPane.add(panel, BorderLayout.PAGE_START);
			
			comment.setToolTipText(GUIResources.getText("tooltip", "Enter Comment"));
			
			contentPane.add(new GenericScrollPane(comment), BorderLayout.CENTER);
			
			Box buttonPanel = new Box(BoxLayout.LINE_AXIS);
			layoutConfirmationButtons(buttonPanel, ok, cancel);
			contentPane.add(buttonPanel, BorderLayout.PAGE_END);
			
			contentPane.setBorder(BorderFactory.createEmptyBorder(12, 20, 14, 20));
			
			setContentPane(contentPane);
			
			setResizable(false);
			
			getRootPane().setDefaultButton(ok);
			
			ok.addActionListener(this);
			cancel.addActionListener(this);
			
			pack();
			
			WindowPositioner.setLocationRelativeTo(SwingUtilities.windowForComponent(c), this);
			
			// Until the fetch reply arrives, the glass pane shows a wait cursor and the text area
			// and both buttons are disabled; run undoes this.
			Component glassPane = getRootPane().getGlassPane();
			if (glassPane != null)
			{
				glassPane.setVisible(true);
				glassPane.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			}
			comment.setEnabled(false);
			ok.setEnabled(false);
			cancel.setEnabled(false);
			
			initCancelButton(cancel);
			
			// The current comments are fetched only with a live connection and a non-empty ID
			// list. Otherwise run is never reached, and the dialog is disposed later on the event
			// queue without ever being shown.
			IMConnection connection = IMConnectionFactory.getConnection(serverID);
			if ((connection != null) && connection.isConnected() && (IDs != null) && !IDs.isEmpty())
				connection.getAttribute(mapID, IDs, "comment", this);
			else
				EventQueue.invokeLater(new Runnable()
				{
					public void run()
					{
						CommentDialog.this.dispose();
					}
				});
		}
		
		private final JTextArea comment = new GenericTextArea(5, 50);
		
		private final JButton ok = new JButton(GUIResources.getText("button", "OK"));
		private final JButton cancel = new JButton(GUIResources.getText("button", "Cancel"));
		
		private final Object serverID;
		
		private final Object mapID;
		
		/**
		 * Not final because it is cleared once a set request has been sent.
		 */
		private List<Object> vertices;
		
		
		
		/**
		 * Removes this dialog from the registry by value, so no key has to be rebuilt; a later
		 * getInstance for the same map then creates a fresh dialog.
		 */
		public void dispose()
		{
			super.dispose();
			
			synchronized (instanceMap)
			{
				instanceMap.values().remove(this);
			}
			
			comment.setText(null);
			
			ok.removeActionListener(this);
			cancel.removeActionListener(this);
		}
		
		
		
		public void actionPerformed(ActionEvent evt)
		{
			// Any source other than the Cancel button is treated as OK.
			if (evt.getSource() != cancel)
			{
				Component glassPane = getRootPane().getGlassPane();
				if (glassPane != null)
				{
					glassPane.setVisible(true);
					glassPane.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				}
				comment.setEnabled(false);
				ok.setEnabled(false);
				cancel.setEnabled(false);
				
				IMConnection connection = IMConnectionFactory.getConnection(serverID);
				if ((connection != null) && connection.isConnected())
				{
					Iterator<Object> itr = vertices.iterator();
					// The text is sanitized for CSV use and then XML-escaped, and each ID is
					// followed by a comma, the last one included. For IDs 7 and 12 and the text
					// hi, the payload is <vertices>7,12,</vertices><value>hi</value>. The
					// builder's initial size is only an estimate of this length.
					String cmmnt = CUtils.sanitizeCSVString(comment.getText());
					
					StringBuilder xmlData = new StringBuilder(vertices.size() * 10 + 10 + 16 + cmmnt.length());
					xmlData.append("<vertices>");
					while (itr.hasNext())
						xmlData.append(itr.next()).append(',');
					xmlData.append("</vertices>");
					
					xmlData.append("<value>");
					xmlData.append(CUtils.escapeXML(cmmnt));
					xmlData.append("</value>");
					
					// The dialog stays disabled with the wait cursor while the request runs; the
					// WindowClosingKaliListener is given this dialog and the failure texts.
					connection.setAttribute(mapID, new String(xmlData), "comment", null, new WindowClosingKaliListener(this, GUIResources.getText("errors", "Set Comment Failed"), GUIResources.getText("errors", "Unable to set comment.")));
					
					
					// Releases the ID list once it has been copied into the request.
					vertices = null;
				}
			}
			else
			{
				// Cancel hides and disposes at once, which also clears the registry entry.
				setVisible(false);
				dispose();
			}
		}
		
		
		
		/**
		 * Runs on the event thread after the fetch reply: it re-enables input, hides the glass
		 * pane, selects any preloaded text and only then shows the dialog. Focus is requested on a
		 * later event so that it happens once the dialog is showing.
		 */
		public void run()
		{
			comment.setEnabled(true);
			ok.setEnabled(true);
			cancel.setEnabled(true);
			Component glassPane = getRootPane().getGlassPane();
			if (glassPane != null)
				glassPane.setVisible(false);
			
			comment.selectAll();
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					comment.requestFocusInWindow();
				}
			});
			
			setVisible(true);
		}
		
		
		
		/**
		 * The reply value is read as a list of AttributeValue entries holding strings, and a
		 * comment is filled in only when all entries agree. For example, "rack 3" twice fills the
		 * field, while "rack 3" and "rack 4" leave it blank. The dialog is revealed through
		 * invokeLater whatever the response code, so a failed fetch still opens an empty editor.
		 */
		public void handleKaliResponse(KaliResponse evt)
		{
			int error = evt.getResponseCode();
			if (error == HttpURLConnection.HTTP_OK)
			{
				List<?> values = (List)evt.getValue();
				
				if (values != null)
				{
					Iterator<?> itr = values.iterator();
					
					String cmmnt = null;
					while (itr.hasNext())
					{
						AttributeValue value = (AttributeValue)itr.next();
						String commentString = (String)value.getValue();
						
						if (cmmnt == null)
							cmmnt = commentString;
						else if (!cmmnt.equals(commentString))
						{
							cmmnt = null;
							break;
						}
					}
					
					if (cmmnt != null)
						comment.setText(cmmnt);
					
					comment.selectAll();
				}
			}
			
			EventQueue.invokeLater(this);
		}
		
		public void handleKaliUpdate(KaliUpdate e)
		{
		}
		
		
		
		/**
		 * Registry of open dialogs keyed by server and map, guarded by synchronizing on the map
		 * itself; entries are added in getInstance and removed in dispose.
		 */
		private static final java.util.Map<MapServerKey, CommentDialog> instanceMap = new HashMap<MapServerKey, CommentDialog>(2);
		
		/**
		 * Lookup and creation happen under the same lock, so two callers for the same key get the
		 * same dialog.
		 */
		public static CommentDialog getInstance(Component c, Object serverID, Object mapID, List<Object> IDs)
		{
			CommentDialog dialog;
			MapServerKey key = new MapServerKey(serverID, mapID);
			synchronized (instanceMap)
			{
				dialog = instanceMap.get(key);
				if (dialog == null)
				{
					dialog = new CommentDialog(c, serverID, mapID, IDs);
					instanceMap.put(key, dialog);
				}
			}
			
			return dialog;
		}
	}
}
