package com.dalteren.intermapper;

import com.dalteren.gui.GUIResources;
import com.dalteren.gui.GenericMenu;
import com.dalteren.gui.GenericMenuFactory;
import com.dalteren.gui.GenericMenuPopulator;
import com.dalteren.gui.GenericTransferable;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.gui.swing.action.TableSelectionAction;
import com.dalteren.gui.swing.treetable.JTreeTable;
import com.dalteren.intermapper.chart.ChartDataSet;
import com.dalteren.intermapper.chart.ChartList;
import com.dalteren.intermapper.chart.ChartManager;
import com.dalteren.intermapper.chart.ChartMenuPopulator;
import com.dalteren.intermapper.dataset.DataTypeInfo;
import com.dalteren.intermapper.graph.graph2d.Vertex2D;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.vertexlist.DataTypeListPane;
import com.dalteren.intermapper.vertexlist.DeviceListPane;
import com.dalteren.kali.KaliDebug;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.kali.KaliEventResponder;
import com.dalteren.kali.KaliResponse;
import com.dalteren.switches.SwitchesContentPane;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSourceListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageProducer;
import java.beans.PropertyChangeListener;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.GrayFilter;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.UIManager;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public final class CIMDocPanel extends DeviceListPane implements
    ItemListener, KaliEventListener, PropertyChangeListener, ActionListener {

	protected static final class DeviceListDnDHandler //
	    extends IconViewDropListener implements DragGestureListener, DragSourceListener, ActionListener {

		/**
		 * A null path gives null. A node that cannot take children is replaced by its parent, so a
		 * drop on a leaf lands in its container.
		 */
		private static TreeNode getDropTarget(final TreePath destinationPath) {
			TreeNode node = null;
			
			if (destinationPath != null) {
				final TreeNode child = (TreeNode) destinationPath.getLastPathComponent();
									
				if (child.getAllowsChildren()) {
					node = child;
				} else {
					node = child.getParent();
				}
			}
						
			return node;
		}		
	}
	
	protected static final class DnDFeedbackRenderer extends JTreeTable.DefaultTreeColumnRenderer {
		
		private boolean isDropTarget = false;
		
		DnDFeedbackRenderer() {
			// Not opaque, so super.paintComponent does not paint over the highlight drawn first in
			// paintComponent.
			setOpaque(false);
			setLeafIcon(null);
			setOpenIcon(null);
			setClosedIcon(null);
		}
		
		public final Component getTreeCellRendererComponent(final JTree tree, final Object value, final boolean sel, final boolean expanded, final boolean leaf, final int row, final boolean focused) {
			final Component comp = super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, focused);
			// The renderer is reused for every cell, so the flag must be reset on each call.
			isDropTarget = false;
			
			// Identity comparison: only the exact node stored under this client property is
			// marked.
			if (value == tree.getClientProperty("DeviceListTable.dropTarget")) {
				// If this renderer is the component, paintComponent draws the highlight; any other
				// JLabel instead gets a greyed, brightened copy of its icon.
				if (comp == this) {
					isDropTarget = true;
				} else if (comp instanceof JLabel) {
					final JLabel label = (JLabel) comp;
					final Icon icon = label.getIcon();
										
					if (icon instanceof ImageIcon) {
						final ImageProducer prod = new FilteredImageSource(((ImageIcon) icon).getImage().getSource(), new GrayFilter(true, 20));
						final Image grayImage = Toolkit.getDefaultToolkit().createImage(prod);
						label.setIcon(new ImageIcon(grayImage));
					}
				}
			}
			
			return comp;
		}
		
		protected final void paintComponent(final Graphics g) {
									
			if (isDropTarget) {
				final Color bg = getBackground();
				Color fg = UIManager.getColor("Tree.backgroundSelectionColor");
									
				if (fg == null) {
					fg = UIManager.getColor("Tree.selectionBackground");
				}
			
				// Blends one part selection colour with two parts background; for example, red 0
				// over background red 255 gives (0 + 510) / 3 = 170.
				fg = new Color((fg.getRed() + 2 * bg.getRed()) / 3, (fg.getGreen() + 2 * bg.getGreen()) / 3, (fg.getBlue() + 2 * bg.getBlue()) / 3);
				g.setColor(fg);
				final int height = getHeight();
				final int width = getWidth();
				// Width and height are reduced by one so the rounded rectangle stays inside the
				// bounds.
				g.fillRoundRect(0, 0, width - 1, height - 1, 4, 4);
			}
			
			// Called last so the label text and icon are painted on top of the highlight.
			super.paintComponent(g);
		}
	}
	
	/**
	 * Sends Swing cut, copy and paste on this panel to the document panel, and allows them only
	 * while it is enabled and connected.
	 */
	private static class MapTransferHandler extends TransferHandler {
		
		private final CIMDocPanel docPanel;
		
		MapTransferHandler(final CIMDocPanel panel) {
			this.docPanel = panel;
		}
		
	    protected Transferable createTransferable(final JComponent c) {
	    	// No Transferable is built here; clipboard export goes through exportToClipboard and
	    	// docPanel.copy instead.
	    	return null;
	    }

	    protected void exportDone(final JComponent source, final Transferable data, final int action) {
	    	if (action == MOVE) {
	    		docPanel.delete(data);
		    }
		}

	    public void exportToClipboard(final JComponent comp, final Clipboard clip, int action) throws IllegalStateException {
	    	final Transferable t = docPanel.copy(clip);
	    	
	    	// A null copy result becomes NONE, so exportDone never deletes anything after a failed
	    	// cut.
	    	if (t == null) {
	    		action = NONE;
	    	}
	    	
	    	exportDone(comp, t, action);
	    }

	    /**
	     * MOVE (cut) is offered only while the map is being edited; an editable map that is not in
	     * edit mode allows COPY only.
	     */
	    public int getSourceActions(final JComponent c) {
	    	int action = NONE;
	    	
	    	if (docPanel != null && docPanel.isEnabled() && docPanel.isConnected()) {
	    		final Map map = docPanel.getMap();
	    		
	    		if (map != null && map.isEnabled() && map.isEditable()) {
	    			
	    			if (map.isEditing()) {
	    				action = COPY_OR_MOVE;
	    			} else {
	    				action = COPY;
	    			}
	    		}
	    	}
	    	
	    	return action;
	    }

		public boolean canImport(final JComponent comp, final DataFlavor[] transferFlavors) {
			boolean canImport = false;
			
			if (docPanel != null && docPanel.isEnabled() && docPanel.isConnected()) {
				final Map map = docPanel.getMap();
				
				if (map != null && map.isEnabled() && map.isEditing()) {
					
					for (int i = 0; !canImport && i < transferFlavors.length; i++) {
						final DataFlavor flavor = transferFlavors[i];
						
						// The selectBestTextFlavor test looks at the whole array, not at this
						// flavor, so any text flavor in the list makes the first non-null flavor
						// accepted.
						canImport = flavor != null && (flavor == MapSelection.MapFlavor || flavor == SwitchesContentPane.ADDRESS_LIST_FLAVOR || flavor == DataFlavor.stringFlavor || DataFlavor.selectBestTextFlavor(transferFlavors) != null);
					}
				}
			}
			
			return canImport;
		}

		public boolean importData(final JComponent comp, final Transferable t) {
			return docPanel.paste(t, null, false);		    
		}
	}
	
	/**
	 * Handles the server reply to a copy request and puts the merged data on the clipboard.
	 */
	private static class CopyListener implements KaliEventResponder {

		private final CIMDocPanel docPanel;
		private final Transferable textTransferable;
		private final Clipboard clipboard;
		
		protected CopyListener(final CIMDocPanel panel, final Transferable t, final Clipboard clipbd) {
			this.docPanel = panel;
			this.textTransferable = t;
			this.clipboard = clipbd;
		}

		public final void handleKaliResponse(final KaliResponse evt) {
			final IMConnection connection = docPanel.getServer();
			
			if (connection != null) {
				// Removed before the response code is checked, so it goes on every outcome,
				// including errors.
				connection.removeTagParser("flavor");
			}
			
			final int error = evt.getResponseCode();
			
			switch (error) {
				case 200:
					Transferable transferData = (Transferable) evt.getValue();
					
					if (transferData != null) {
						transferData = mergeTransferData(transferData);
						
						if (clipboard != null) {
							final Object lock = new Object();
							long delay = 1000L;
							
							// Tries the clipboard at most three times, waiting 1000 ms, then 2000
							// ms, then 4000 ms after each failure; setting i to 3 ends the loop on
							// success.
							for (int i = 0; i < 3; i++) {
								
								try {
									clipboard.setContents(transferData, null);
									i = 3;
								} catch (IllegalStateException cantuse) {
									// Clipboard not available.
									
									synchronized(lock) {
										
										try {
											lock.wait(delay);
										} catch (InterruptedException e) {
											// Allow early interruption.
										}
										
										delay <<= 1;
									}
								} finally {
									// Runs after every attempt, whether or not setContents
									// succeeded.
									docPanel.firePropertyChange("clipboard", null, transferData);
								}
							}
						}
						// Breaks only when the server returned data; a null value falls through to
						// the beep below.
						break;
					}
					// No data: fall through and beep.
				
				case 401:
				case 402:
				case 405:
				case 406:
				case 599:
					docPanel.getToolkit().beep();
				break;
				
				default:
					KaliDebug.handleError(evt);				
			}
		}
		
		/**
		 * Combines server data with the locally made text data. If either is a
		 * GenericTransferable, the other is added into it. Otherwise both go into a new one. With
		 * no text data and a plain server value, the server value is returned as is.
		 */
		protected Transferable mergeTransferData(Transferable transferData) {
	    	
	    	if (textTransferable instanceof GenericTransferable) {
	    		((GenericTransferable) textTransferable).addTransferData(transferData);
	    		transferData = textTransferable;
	    	} else if (transferData instanceof GenericTransferable) {
	    		((GenericTransferable) transferData).addTransferData(textTransferable);
	    	} else if (textTransferable != null) {
	    		final GenericTransferable totalTransferData = new GenericTransferable();
	    		totalTransferData.addTransferData(transferData);
	    		totalTransferData.addTransferData(textTransferable);
	    		transferData = totalTransferData;
	    	}
	    	
	    	return transferData;
		}
	}
	
	/**
	 * Handles the server reply to a paste and selects the pasted vertices.
	 */
	private static class PasteListener implements KaliEventResponder, Runnable {

		private final CIMDocPanel docPanel;
		private String pastedVertices;
		
		PasteListener(final CIMDocPanel panel) {
			this.docPanel = panel;
		}
		
		public final void handleKaliResponse(final KaliResponse evt) {
			final int error = evt.getResponseCode();
			
			switch (error) {
				// Code 599 is ignored silently here, while the copy handler beeps on it.
				case 599:
					// Do nothing.
				break;
				
				case 200:
					pastedVertices = evt.getValue().toString();
					// The value is stored first, then the selection is updated later on the event
					// thread.
					SwingUtilities.invokeLater(this);
				break;
				
				case 202:
					OptionDialogFactory.showMessageDialogLater(docPanel, (String) evt.getValue(), "", null, JOptionPane.INFORMATION_MESSAGE);
				break;
				
				case 401:
				case 406:
					OptionDialogFactory.showMessageDialogLater(docPanel, GUIResources.getText("errors", "Unable to paste the clipboard contents."), (String) evt.getValue(), null, JOptionPane.ERROR_MESSAGE);			
				break;
				
				default:
					KaliDebug.handleError(evt);
			}			
		}
		
		public final void run() {
			final Map map = docPanel.getMap();
			
			// Runs only in icon view; the current selection is cleared and replaced by the pasted
			// vertices, skipping nulls.
			if (map != null && docPanel.isIconView()) {
				// Marks the selection as adjusting for the whole batch and clears the flag once
				// every vertex is selected.
				map.setSelectionIsAdjusting(true);
				map.selectNone();
				
				final Iterator<Vertex2D> vertices = map.getVertices(pastedVertices);
				
				while(vertices.hasNext()) {
					final Vertex2D vertex = (Vertex2D) vertices.next();
					
					if (vertex != null) {
						map.selectVertex(vertex, true);
					}
				}
				
				map.setSelectionIsAdjusting(false);
			}
		}		
	}
	
    private static class ChartableChartListAction extends AbstractAction implements GenericMenuPopulator {
    	
    	private final CIMDocPanel docPanel;
    	private final DataTypeListPane dataPanel;
    	
        public ChartableChartListAction(final CIMDocPanel mapPane, final DataTypeListPane dataPane) {
            super("chart_menu");
            this.docPanel = mapPane;
            this.dataPanel = dataPane;
        }
        
        public final void setEnabled(final boolean b) {
        	// Enabled only when exactly one row is selected in the data-type table.
        	super.setEnabled(b && dataPanel != null && dataPanel.getTable().getSelectedRowCount() == 1);
        }

        /**
         * Does nothing on its own; the chart entries come from initMenu.
         */
        public final void actionPerformed(final ActionEvent e) {
        }

        public final void initMenu(final GenericMenu menu, final GenericMenuFactory factory) {
        	final Map map = docPanel.getMap();
        	
        	if (map != null && map.isEnabled()) {
	            final ChartManager chartManager = map.getChartManager();
	            
	            if (chartManager != null && chartManager.isEnabled()) {
	            	final List<DataTypeInfo> selectedDataTypes = dataPanel.getSelectedDataTypes();
	            	
	            	// Needs exactly one selected data type; otherwise the menu stays unchanged.
	            	if (selectedDataTypes.size() == 1) {
	            		final DataTypeInfo datasetType = (DataTypeInfo) selectedDataTypes.get(0);
	            		
	            		if (datasetType != null) {
	            			final Object type = datasetType.getID();
			            	final Set<Object> targetIDs = dataPanel.getSelectedDataSources();
			            	final ChartList chartList = (ChartList) chartManager.getModel();
			            	final Set<Object> datasetIDs = chartList.getDataSetsFor(targetIDs.toArray(new Object[targetIDs.size()]));
			            	final Set<Object> filteredDatasetIDs = new HashSet<Object>(datasetIDs.size());
			            	
			            	for (Object datasetID : datasetIDs) {
			            		final ChartDataSet dataset = chartList.findDataSet(datasetID);
			            		
			            		// Keeps only datasets of the selected type; IDs with no dataset
			            		// are skipped.
			            		if (dataset != null && type.equals(dataset.getType())) {
			            			filteredDatasetIDs.add(dataset.getID());
			            		}
			            	}
			            	
			            	// Adds no chart entries when nothing matches.
			            	if (filteredDatasetIDs.size() > 0) {
			            		(new ChartMenuPopulator(chartManager, true, filteredDatasetIDs.toArray(new Object[filteredDatasetIDs.size()]))).initMenu(menu, factory);
			            	}
	            		}
	                }
	            }
        	}
        }
    }
    
    private static class ChartableCreateChartAction extends TableSelectionAction {
    	
    	private final CIMDocPanel docPanel;
    	private final DataTypeListPane dataPanel;
    	
        public ChartableCreateChartAction(final CIMDocPanel mapPane, final DataTypeListPane dataPane) {
            super("create-chart", dataPane.getTable());
            this.docPanel = mapPane;
            this.dataPanel = dataPane;
        }
        
        public final void actionPerformed(final ActionEvent e) {
        	final Map map = docPanel.getMap();
        	
        	if (map != null && map.isEnabled()) {
	            final ChartManager chartManager = map.getChartManager();
	            
	            if (chartManager != null && chartManager.isEnabled()) {
	            	final List<DataTypeInfo> selectedDataTypes = dataPanel.getSelectedDataTypes();
	            	
	            	if (!selectedDataTypes.isEmpty()) {
	            		final Set<Object> dataTypes = new HashSet<Object>(selectedDataTypes.size());
	            		
	            		// Null entries are skipped, and the set drops duplicate IDs.
	            		selectedDataTypes.stream().filter((datasetType) -> (datasetType != null)).forEachOrdered((datasetType) -> {
	                        dataTypes.add(datasetType.getID());
	                    });
	            		
	            		// If every selected entry was null, no chart is created.
	            		if (!dataTypes.isEmpty()) {
	            			chartManager.addChart(dataPanel.getSelectedDataSources(), dataTypes);
	            		}
	            	}
	            }
        	}
		}
    }
}
