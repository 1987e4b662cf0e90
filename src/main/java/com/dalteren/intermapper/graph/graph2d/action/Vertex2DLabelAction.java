/*
 * Gathers the selected devices, unplaced device-list members and networks, asks which kind to edit
 * when both kinds are selected, and opens a label editor for that set. The dialog starts from the
 * font, justification and color that all chosen vertices share; a value they disagree on becomes
 * -1 or null. The current label formats are fetched from the server asynchronously, and the
 * response callback records the old formats and schedules the dialog on the Swing event thread. If
 * the dialog is not cancelled, each changed property is applied to the vertices and posted as its
 * own undoable edit.
 */
package com.dalteren.intermapper.graph.graph2d.action;

import com.dalteren.CDebug;
import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.swing.CGenericDialog;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.intermapper.CIMDocPanel;
import com.dalteren.intermapper.EditLabelDialog;
import com.dalteren.intermapper.EditLabelPane;
import com.dalteren.intermapper.Map;
import com.dalteren.intermapper.action.SelectedEditAction;
import com.dalteren.intermapper.graph.graph2d.Vertex2D;
import com.dalteren.intermapper.graph.graph2d.edit.Vertex2DColorEdit;
import com.dalteren.intermapper.graph.graph2d.edit.Vertex2DLabelEdit;
import com.dalteren.intermapper.graph.graph2d.edit.Vertex2DShowLabelEdit;
import com.dalteren.intermapper.graph.graph2d.edit.Vertex2DTextFontEdit;
import com.dalteren.intermapper.graph.graph2d.edit.Vertex2DTextPositionEdit;
import com.dalteren.intermapper.graph.graph2d.edit.Vertex2DTextStyleEdit;
import com.dalteren.intermapper.graph.graph2d.shape.Vertex2DShape;
import com.dalteren.intermapper.vertexlist.DeviceListEntry;
import com.dalteren.kali.AttributeValue;
import com.dalteren.kali.KaliDebug;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.kali.KaliResponse;
import com.dalteren.kali.KaliUpdate;

import java.awt.Component;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.plaf.ComponentUI;

/**
 * Brings up a dialog to allow editing a vertex's label text format, position,
 * font, color and visibility.
 */
public class Vertex2DLabelAction extends SelectedEditAction {

	public Vertex2DLabelAction(final CIMDocPanel docPanel) {
		super("set-label-action", docPanel);
	}

	@Override
	public boolean supportsListView() {
		return true;
	}

	@Override
	public void setEnabled(final boolean b) {
		// Enabled only for a map that is being edited and is not a detection map.
		super.setEnabled(b && this.map != null && !this.map.isDetectionMap() && this.map.isEditing());
	}

	@Override
	public void actionPerformed(final ActionEvent evt) {
		editLabel();
	}

	private void editLabel() {
		// Only non-null visible vertices are sorted; types other than device and network are
		// dropped.
		Iterator<Vertex2D> itr = this.docPanel.getSelectedVertices();
		final LinkedList<Vertex2D> devices = new LinkedList<>();
		final LinkedList<Object> members = new LinkedList<>();
		final LinkedList<Vertex2D> networks = new LinkedList<>();
		Vertex2D vertex;
		while (itr.hasNext()) {
			vertex = itr.next();
			if (vertex != null && vertex.isVisible()) {
				if (vertex.getType() == Vertex2D.DEVICE) {
					devices.add(vertex);
				} else if (vertex.getType() == Vertex2D.NETWORK) {
					networks.add(vertex);
				}
			}
		}

		// Device-list entries with no vertex have nothing on the map, so only their IDs are kept
		// and they are edited through the server alone.
		for (final Iterator<DeviceListEntry> it = this.docPanel.getSelectedDevices(); it.hasNext();) {
			final DeviceListEntry entry = it.next();
			if (entry != null && entry.getVertexID() == null) {
				members.add(entry.getID());
			}
		}
		// Members count as devices, so a selection made only of unplaced entries still edits
		// device labels.
		boolean useDevices = (devices.size() > 0 || members.size() > 0);
		boolean useNetworks = (networks.size() > 0);

		if (useDevices && useNetworks) {
			// ask the user whether he wants to edit the label of the device or
			// network.
			final String networkTxt = GUIResources.getText("button", "Networks");
			final String deviceTxt = GUIResources.getText("button", "Devices");
			final String cancelTxt = GUIResources.getText("button", "Cancel");

			final Object[] options;
			final int t;

			final int devChoice, netChoice;
			// Button order differs by platform, so devChoice and netChoice hold each button's
			// index for mapping the answer back. The strut only spaces the buttons but still takes
			// an index; on non-Mac, Devices is index 2.
			if (CUtils.isMac) {
				options = new Object[] { networkTxt, deviceTxt, Box.createHorizontalStrut(16), cancelTxt };
				devChoice = 1;
				netChoice = 0;
			} else {
				options = new Object[] { cancelTxt, Box.createHorizontalStrut(16), deviceTxt, networkTxt };
				devChoice = 2;
				netChoice = 3;
			}

			t = OptionDialogFactory.getOptionNow(this.docPanel,
					GUIResources.getText("errors", "Which labels do you want to edit?"),
					GUIResources.getText("errors", "You have selected both devices and networks."), null,
					JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, options, networkTxt,
					CGenericDialog.DOCUMENT_MODAL, true);

			// Cancel, the spacer or a closed dialog matches neither index, so both flags become
			// false and the method returns below.
			useDevices = (t == devChoice);
			useNetworks = (t == netChoice);
		}

		final List<Vertex2D> vertices;
		final EditLabelPane.LabelType type;
		if (useDevices) {
			vertices = devices;
			type = EditLabelPane.LabelType.DEVICE;
		} else if (useNetworks) {
			vertices = networks;
			type = EditLabelPane.LabelType.NETWORK;
		} else {
			return;
		}

		// With only unplaced members selected the vertex list is empty, but the editor is still
		// opened for the members.
		if (!vertices.isEmpty() || !members.isEmpty()) {

			// determine whether or not all the vertices have the same label
			// visibility.
			Boolean labelVisible = Boolean.TRUE;
			itr = vertices.iterator();
			if (itr.hasNext()) {
				vertex = itr.next();
				labelVisible = vertex.isLabelVisible();
			}
			final boolean originalValue = labelVisible;
			// The scan stops at the first vertex whose visibility differs from the first one's;
			// the value then becomes null, meaning no common value. An empty list leaves it TRUE.
			while (itr.hasNext() && originalValue == labelVisible) {
				vertex = itr.next();
				labelVisible = vertex.isLabelVisible();
			}
			if (originalValue != labelVisible) {
				labelVisible = null;
			}

			final Map mMap = this.docPanel.getMap();

			// Members are passed only for a device edit; a network edit never includes them.
			editLabel(this.docPanel, mMap, vertices, useDevices ? members : null, type, labelVisible);
		}
	}

	public static void editLabel(final Component c, final Map map, final List<Vertex2D> vertices,
			final EditLabelPane.LabelType type, final Boolean labelVisible) {
		// Overload for callers with no device-list members.
		editLabel(c, map, vertices, null, type, labelVisible);
	}

	public static void editLabel(final Component c, final Map map, final List<Vertex2D> vertices,
			final List<?> probes, final EditLabelPane.LabelType type, final Boolean labelVisible) {

		// Constructing the listener is enough: its constructor seeds the dialog and sends the
		// request whose response later shows it.
		new LabelFormatListener(c, map, vertices, probes, type, labelVisible);
	}

	/**
	 * The saved bounds of the last dialog edited.
	 */
	private static Rectangle dialogBounds;

	/**
	 * Fetches the current label formats, shows the editor dialog and posts the
	 * resulting edits.
	 */
	private static class LabelFormatListener implements KaliEventListener, Runnable {

		// original
		private final Boolean labelVisible;
		/**
		 * -1 in these ints, or null in the strings, means the vertices disagreed, and that
		 * property is then not compared against the dialog's result.
		 */
		private final int originalJustification;
		private final String originalFamily;
		private final int originalStyle;
		private final int originalSize;
		private final String originalColor;

		// dialog
		private final EditLabelDialog editor;
		private final Map map;

		/**
		 * Replaced by the response handler with only the vertices and members whose format the
		 * server returned.
		 */
		private List<Vertex2D> vertices;
		private List<?> memberProbes;
		private Vertex2DLabelEdit labelEdit;
		/**
		 * The one format shared by every target, or an empty string when formats differ or none
		 * came back.
		 */
		private String format; // common value

		LabelFormatListener(final java.awt.Component c, final Map map, final List<Vertex2D> vertices,
				final List<?> probeIDs, final EditLabelPane.LabelType type, final Boolean labelVisible) {
			this.map = map;
			this.labelVisible = labelVisible;
			this.vertices = vertices;
			this.memberProbes = probeIDs;

			final Window win;
			if (c instanceof Window) {
				win = (Window) c;
			} else {
				win = JOptionPane.getFrameForComponent(c);
			}
			this.editor = EditLabelDialog.getInstance(win);

			final List<Object> ids;
			Vertex2D vertex;

			Iterator<Vertex2D> itr = vertices.iterator();
			ComponentUI ui;
			ComponentUI otherUI;
			int justification;
			int commonSize;
			int commonStyle;
			int commonJustification;
			String commonFamily;
			String commonColor;
			String color;
			Font font;
			boolean canHideLabel;
			boolean isText;

			// Work starts only with a dialog and at least one vertex or member; otherwise the else
			// branch just fills the finals.
			if (this.editor != null && (itr.hasNext() || (this.memberProbes != null && !this.memberProbes.isEmpty()))) {

				this.editor.setType(type, map.getServer());

				// next get their label format.
				ids = new LinkedList<>();
				// -1 and null mean no common value; they are seeded from the first non-null
				// vertex.
				commonJustification = -1;
				commonSize = -1;
				commonStyle = -1;
				commonFamily = null;
				commonColor = null;

				canHideLabel = false;

				vertex = null;
				// Skips leading null entries to find the first real vertex.
				while (itr.hasNext() && vertex == null) {
					vertex = itr.next();
				}

				if (vertex != null) {
					ui = vertex.getUI();
					font = vertex.getFont();
					if (font != null) {
						commonSize = font.getSize();
						commonStyle = font.getStyle();
						commonFamily = font.getFamily();
					}
					commonJustification = vertex.getHorizontalTextPosition();
					commonColor = vertex.getForegroundString();

					// Hiding the label is offered only if at least one vertex is drawn as a wire
					// or icon shape.
					canHideLabel = false;
					otherUI = ui;
					if (otherUI instanceof Vertex2DShape) {
						canHideLabel = Vertex2DShape.Shape.wire == ((Vertex2DShape) otherUI).getType()
								|| Vertex2DShape.Shape.icon == ((Vertex2DShape) otherUI).getType();
					}

					ids.add(vertex.getID());
					while (itr.hasNext()) {
						vertex = itr.next();
						if (vertex != null) {
							font = vertex.getFont();
							justification = vertex.getHorizontalTextPosition();
							color = vertex.getForegroundString();
							ids.add(vertex.getID());

							// Each later vertex clears any common value it disagrees with, and a
							// cleared value stays cleared. For example, sizes 10, 10, 12 leave
							// commonSize at -1. A vertex with no font leaves the font values
							// alone.
							if (commonJustification != justification) {
								commonJustification = -1;
							}

							if (commonColor != null && !commonColor.equals(color)) {
								commonColor = null;
							}

							if (font != null) {
								if (commonFamily != null && !commonFamily.equals(font.getFamily())) {
									commonFamily = null;
								}
								if (commonStyle != font.getStyle()) {
									commonStyle = -1;
								}
								if (commonSize != font.getSize()) {
									commonSize = -1;
								}
							}

							otherUI = vertex.getUI();
							if (!canHideLabel && otherUI instanceof Vertex2DShape) {
								canHideLabel = Vertex2DShape.Shape.wire == ((Vertex2DShape) otherUI).getType()
										|| Vertex2DShape.Shape.icon == ((Vertex2DShape) otherUI).getType();
							}

							// ui stays set only while every vertex has an equal UI.
							if (ui != null && !ui.equals(otherUI)) {
								ui = null;
							}
						}
					}
				} else {
					// Only members were chosen, so the dialog starts from the default vertex font,
					// right justification and black.
					ui = null;
					commonJustification = JLabel.RIGHT;
					font = Vertex2D.DEFAULT_FONT;
					if (font != null) {
						commonFamily = font.getFamily();
						commonStyle = font.getStyle();
						commonSize = font.getSize();
					}
					commonColor = "black";
				}

				if (this.memberProbes != null) {
					ids.addAll(this.memberProbes);
				}
				originalJustification = commonJustification;
				originalSize = commonSize;
				originalStyle = commonStyle;
				originalFamily = commonFamily;
				originalColor = commonColor;
				// True only when all vertices share one text-shape UI.
				isText = (ui instanceof Vertex2DShape && Vertex2DShape.Shape.text == ((Vertex2DShape) ui).getType());

				this.editor.setShowLabelVisibility(canHideLabel);
				// When hiding is not offered, the dialog is made to show the label.
				if (!canHideLabel) {
					this.editor.setLabelVisible(true);
				}

				// The font toolbar is set up only for vertices; members alone get no font
				// controls.
				if (vertices.size() > 0) {
					this.editor.initFontToolbar(map.getColorTable(), originalFamily, originalSize, originalStyle,
							originalJustification, originalColor, isText, isText);
				}

				// Asynchronous request for the label format of every vertex and member ID; this
				// listener receives the response.
				map.getServer().getAttribute(map, ids, "labelformat", this);
			} else {
				// The finals must still be assigned here, and the dialog is disposed because it
				// will not be shown.
				originalStyle = -1;
				originalSize = -1;
				originalJustification = -1;
				originalColor = null;
				originalFamily = null;
				if (this.editor != null) {
					this.editor.dispose();
				}
			}
		}

		// display dialog, report edits

		@Override
		public void run() {
			// Runs on the event thread after an OK response; the targets here are only those the
			// server reported.
			if ((this.vertices != null && this.vertices.size() > 0)
					|| (this.memberProbes != null && this.memberProbes.size() > 0)) {
				// The last dialog bounds are shared by all instances and saved after every close,
				// cancelled or not, so the next dialog reopens in the same place.
				if (dialogBounds != null) {
					this.editor.setBounds(dialogBounds);
				}
				// The dialog starts from the common format, which is empty when formats differ,
				// and the shared visibility, which is null when mixed.
				final String labelFormat = this.editor.editLabel(this.format, this.labelVisible);
				if (dialogBounds == null) {
					dialogBounds = new Rectangle();
				}
				dialogBounds.setBounds(this.editor.getX(), this.editor.getY(), this.editor.getWidth(),
						this.editor.getHeight());

				if (!this.editor.wasCancelled()) {

					final Map mMap = this.map;

					if (labelFormat != null) {
						// A format edit is posted only if the text changed. The edit already holds
						// each target's old format from the response handler, so setting the new
						// one completes it.
						if (!labelFormat.equals(this.format)) {
							final Vertex2DLabelEdit labelFormatEdit = this.labelEdit;
							labelFormatEdit.setFormat(labelFormat);
							labelFormatEdit.end();
							mMap.postEdit(labelFormatEdit);
						}
					}

					if (this.vertices != null && this.vertices.size() > 0) {
						// Applied only if the dialog supports justification, the vertices shared
						// one, and a different one was picked; any value but left or right is
						// written as center.
						if (this.editor.isJustificationSupported() && this.originalJustification >= 0
								&& this.editor.getJustification() != this.originalJustification) {

							String position;
							final int justification = this.editor.getJustification();
							if (justification == JLabel.LEFT) {
								position = "left";
							} else if (justification == JLabel.RIGHT) {
								position = "right";
							} else {
								position = "center";
							}

							final Vertex2DTextPositionEdit justifyEdit = new Vertex2DTextPositionEdit(this.map,
									position);

							final Iterator<Vertex2D> itr = this.vertices.iterator();
							while (itr.hasNext()) {
								final Vertex2D vertex = itr.next();
								// The old position is recorded before the vertex changes so the
								// edit can undo it.
								justifyEdit.add(vertex, vertex.getLabelPosition());
								vertex.setHorizontalTextPosition(justification);
							}
							justifyEdit.end();
							this.map.postEdit(justifyEdit);
						}

						String family = this.editor.getFontFamily();
						// Family, style and size are each cleared when unchanged, so the font edit
						// carries only what changed. If the original was mixed, the dialog's value
						// always counts as a change. For example, keeping size 10 and picking bold
						// sends only the style.
						if (this.originalFamily != null && this.originalFamily.equalsIgnoreCase(family)) {
							family = null;
						}

						int style = this.editor.getFontStyle();
						if (this.originalStyle >= 0 && this.originalStyle == style) {
							style = -1;
						}
						int size = this.editor.getFontSize();
						if (this.originalSize >= 0 && this.originalSize == size) {
							size = -1;
						}

						if (family != null || style >= 0 || size > 0) {

							final String sizeStr = (size > 0 ? String.valueOf(size) : null);
							final String styleStr = (style >= 0 ? Vertex2DTextStyleEdit.getStyle(style) : null);

							final Iterator<Vertex2D> itr = this.vertices.iterator();

							Vertex2DTextFontEdit fontEdit = null;
							while (itr.hasNext()) {
								final Vertex2D vertex = itr.next();
								if (fontEdit == null) {
									// The first vertex goes to the constructor; later ones are
									// added with their current font before it is replaced.
									fontEdit = new Vertex2DTextFontEdit(this.map, family, styleStr, sizeStr, vertex);
								} else {
									fontEdit.add(vertex, vertex.getFont());
								}
								vertex.setFont(family, styleStr, sizeStr);
							}
							if (fontEdit != null) {
								fontEdit.end();
								this.map.postEdit(fontEdit);
							}
						}

						final String color = this.editor.getForegroundColor();
						// A mixed original color, null here, never causes a color change.
						if (this.originalColor != null && !this.originalColor.equals(color)) {
							final Iterator<Vertex2D> itr = this.vertices.iterator();
							Vertex2DColorEdit colorEdit = null;
							while (itr.hasNext()) {
								final Vertex2D vertex = itr.next();
								if (colorEdit == null) {
									colorEdit = new Vertex2DColorEdit(this.map, color);
								}
								colorEdit.add(vertex, vertex.getForegroundString());
								vertex.setForeground(color);
							}
							if (colorEdit != null) {
								colorEdit.end();
								this.map.postEdit(colorEdit);
							}
						}

						final Boolean nowVisible = this.editor.isLabelVisible();
						// Visibility changes only on a definite answer that differs from the
						// starting value; a null answer leaves labels as they are.
						if (nowVisible != null && !nowVisible.equals(this.labelVisible)) {
							fireVisibleChange(this.map, this.vertices, nowVisible.booleanValue());
						}
					}
				}
			} else {
				if (this.editor != null) {

					// No targets survived the response. The warning feedback goes to the dialog's
					// nearest showing ancestor, or else the map's window, and then the dialog is
					// dropped.
					Component c = this.editor;
					while (c != null && !c.isShowing()) {
						c = c.getParent();
					}
					if (c == null || !c.isShowing()) {
						c = this.map.getWindowAncestor();
					}

					CDebug.warn("Vertex2DLabelAction", "No 'labelformat' values found to edit.");
					CDebug.provideErrorFeedback(c);
					this.editor.dispose();
				}
			}
		}

		@Override
		public void handleKaliResponse(final KaliResponse evt) {
			final int error = evt.getResponseCode();
			switch (error) {
			case KaliResponse.OK:

				// The edit starts with an empty format; run sets the new one if the user changes
				// it.
				this.labelEdit = new Vertex2DLabelEdit(this.map, "");
				String labelFormat = "";

				final List<?> values = (List<?>) evt.getValue();
				final List<Vertex2D> editedVertices = new LinkedList<>();
				final List<Object> editedMembers = new LinkedList<>();
				if (values != null) {

					// set the labelEdit
					final Set<String> formats = new HashSet<>();
					AttributeValue value;
					List<Object> valueVertices;
					Object id;
					Iterator<Object> valueVerticesIterator;
					Iterator<Vertex2D> selectedVertices;
					Vertex2D vertex;
					boolean foundID;
					for (final Iterator<?> itr = values.iterator(); itr.hasNext();) {
						value = (AttributeValue) itr.next();
						labelFormat = (String) value.getValue();
						if (labelFormat == null) {
							labelFormat = "";
						}

						formats.add(labelFormat);
						valueVertices = value.getTargets();

						valueVerticesIterator = valueVertices.iterator();
						while (valueVerticesIterator.hasNext()) {
							id = valueVerticesIterator.next();

							// Each target ID is matched first against the selected vertices, then
							// against the member IDs. IDs matching neither are ignored, so only
							// known targets are recorded with their old format.
							selectedVertices = this.vertices.iterator();
							foundID = false;
							while (selectedVertices.hasNext() && !foundID) {
								vertex = selectedVertices.next();
								if (vertex.getID().equals(id)) {
									this.labelEdit.add(vertex, labelFormat);
									editedVertices.add(vertex);
									foundID = true;
								}
							}

							if (!foundID && this.memberProbes != null && this.memberProbes.contains(id)) {
								this.labelEdit.addDevice(id, labelFormat);
								editedMembers.add(id);
								foundID = true;
							}
						}
					}

					// Exactly one distinct format becomes the dialog's starting text; several or
					// none leave it empty, so formats A and B give "".
					if (formats.size() != 1) {
						labelFormat = "";
					}
				}
				// run checks these narrowed lists and reports an error if nothing matched.
				this.vertices = editedVertices;
				this.memberProbes = editedMembers;
				this.format = labelFormat;

				SwingUtilities.invokeLater(this);
				return;

			case KaliResponse.ALREADY_OPEN:
			case KaliResponse.NOT_FOUND:
			case KaliResponse.UNKNOWN_USER:
			case KaliResponse.BAD_PARAMETER:
			case KaliResponse.UNAUTHORIZED:
				// The response value is cast to a string and shown as the error detail.
				OptionDialogFactory.showMessageDialogLater(this.editor.getParent(),
						GUIResources.getText("errors", "Unable to edit label."), (String) evt.getValue(),
						GUIResources.getText("errors", "Label Edit Error"), JOptionPane.ERROR_MESSAGE,
						CGenericDialog.DOCUMENT_MODAL, true);
				break;

			case KaliResponse.UNIMPLEMENTED:
				break;

			default:
				KaliDebug.handleError(evt);
				break;
			}

			// Every outcome but OK discards the dialog.
			if (this.editor != null) {
				this.editor.dispose();
			}
		}

		@Override
		public void handleKaliUpdate(final KaliUpdate evt) {
		}
	}

	private static void fireVisibleChange(final Map map, final List<Vertex2D> vertices, final boolean labelVisible) {
		// Each vertex is added to one show-label edit before its visibility is set, and the edit
		// is posted once at the end.
		final Vertex2DShowLabelEdit visibleEdit = new Vertex2DShowLabelEdit(map, labelVisible);
		final Iterator<Vertex2D> itr = vertices.iterator();
		Vertex2D vertex;
		while (itr.hasNext()) {
			vertex = itr.next();
			visibleEdit.addVertex(vertex);
			vertex.setLabelVisible(labelVisible);
		}
		map.postEdit(visibleEdit);
	}
}
