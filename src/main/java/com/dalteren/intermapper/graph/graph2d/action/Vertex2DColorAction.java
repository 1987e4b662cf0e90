package com.dalteren.intermapper.graph.graph2d.action;

import com.dalteren.gui.GUIResources;
import com.dalteren.gui.GenericCheckboxMenuItem;
import com.dalteren.gui.GenericMenu;
import com.dalteren.gui.GenericMenuFactory;
import com.dalteren.gui.GenericMenuItemGroup;
import com.dalteren.intermapper.CIMDocPanel;
import com.dalteren.intermapper.action.SelectedToggleEditAction;
import com.dalteren.intermapper.graph.graph2d.Graph2D;
import com.dalteren.intermapper.graph.graph2d.Vertex2D;
import com.dalteren.intermapper.graph.graph2d.edit.Vertex2DColorEdit;

import java.util.Iterator;

/**
 * 
 * Vertex2DColorAction is a SelectedToggleEditAction that changes the color
 * of the selected vertexes and offers the available colors as menu items.
 * 
 **/
public class Vertex2DColorAction extends SelectedToggleEditAction {
	/**
	 * Localized labels shown in the menu. The *_CMD strings below are what gets applied to
	 * vertices.
	 */
	public static final String NONE = GUIResources.getText("label", "None");
	public static final String RED = GUIResources.getText("label", "Red");
	public static final String ORANGE = GUIResources.getText("label", "Orange");
	public static final String YELLOW = GUIResources.getText("label", "Yellow");
	public static final String GREEN = GUIResources.getText("label", "Green");
	public static final String BLUE = GUIResources.getText("label", "Blue");
	public static final String BROWN = GUIResources.getText("label", "Brown");
	public static final String WHITE = GUIResources.getText("label", "White");

	/**
	 * "None" applies the command "black", not an empty color.
	 */
	public static final String NONE_CMD = "black";
	public static final String RED_CMD = "red";
	public static final String ORANGE_CMD = "orange";
	public static final String YELLOW_CMD = "yellow";
	public static final String GREEN_CMD = "green";
	public static final String BLUE_CMD = "blue";
	public static final String BROWN_CMD = "brown";
	public static final String WHITE_CMD = "white";

	/**
	 * COLORS and COMMANDS are parallel by index. NONE is left out because initMenu adds it
	 * separately above a separator.
	 */
	public static final String[] COLORS = { RED, ORANGE, YELLOW, GREEN, BLUE, BROWN, WHITE };
	public static final String[] COMMANDS =	{ RED_CMD, ORANGE_CMD, YELLOW_CMD, GREEN_CMD, BLUE_CMD, BROWN_CMD, WHITE_CMD };

	public Vertex2DColorAction(CIMDocPanel doc) {
		super("set-color-action", doc);
	}

	/**
	 * Method doAction - sets the given color on the selected vertexes,
	 * recording the previous colors in an edit, and then posts the edit.
	 * 
	 * @param color -
	 *            the color command to apply.
	 */
	public void doAction(String color) {
		Vertex2DColorEdit edit = new Vertex2DColorEdit(map, color);
		Graph2D graph2D = map;

		Vertex2D vertex = null;
		for (Iterator<Vertex2D> itr = map.getSelectedVertices(); itr.hasNext(); ) {
			vertex = itr.next();
			if (vertex != null) {
				String vertexColor = vertex.getForegroundString();
				// Only vertices whose color differs are recorded with their old color and then
				// recolored. The edit thus holds previous values for changed vertices only.
				if (!color.equals(vertexColor)) {
					edit.add(vertex, vertexColor);
					vertex.setForeground(color);
				}
			}
		}
		// Vertices are already recolored before the edit is ended and posted.
		edit.end();
		edit.addEditListener(this);
		graph2D.postEdit(edit);
		// Marks the applied color in the menu even if no vertex changed.
		setSelectedItem(color);
	}

	/**
	 * Method selectionChanged - selects the color shared by all selected
	 * vertexes, or nothing if they differ.
	 * 
	 */
	public void selectionChanged() {
		super.selectionChanged();
		String color = null;
		if (map != null) {
			// Outside edit mode, while disabled, or with nothing selected, the menu shows no
			// color.
			if (map.isEnabled() && map.isEditing() && map.getSelectedVertexCount() > 0) {

				Vertex2D vertex = null;
				for (Iterator<Vertex2D> itr = map.getSelectedVertices(); itr.hasNext(); ) {
					vertex = itr.next();
					if (vertex != null) {
						if (color == null) {
							color = vertex.getForegroundString();
						} else if (!color.equals(vertex.getForegroundString())) {
							// Mixed colors show no selection. Null vertices are ignored.
							color = null;
							break;
						}
					}
				}
			}
		}
		setSelectedItem(color);
	}

	/**
	 * Adds the "None" item, a separator and the color items to the menu.
	 */
	public void initMenu(GenericMenu targetMenu, GenericMenuFactory factory) {
		GenericCheckboxMenuItem item = factory.createCheckboxMenuItem();
		item.setLabel(NONE);
		item.setSelected(false);
		item.setActionCommand(NONE_CMD);
		item.setEnabled(true);
		targetMenu.add(item);

		targetMenu.addSeparator();
		initMenu(targetMenu, COLORS, COMMANDS, factory);

		// The None item is checked only if it matches the current selection. This runs after the
		// color items are built.
		item.setSelected(item.getActionCommand().equals(currentSelection));

		// Expects menugroups to hold a group for targetMenu at this point; a null group throws on
		// add.
		GenericMenuItemGroup group = menugroups.get(targetMenu);
		group.add(item);

		item.addItemListener(this);
	}

}
