/*
 * Records font style changes on vertices under the name "fontchange", with attribute key "style".
 * getStyle turns AWT style flags into the names that edit returns as old values and that
 * MiniFontEdit stores for styles.
 */
package com.dalteren.intermapper.graph.graph2d.edit;

import com.dalteren.gui.GUIResources;
import com.dalteren.intermapper.graph.graph2d.Graph2D;
import com.dalteren.intermapper.graph.graph2d.Vertex2D;

import java.awt.Font;

/**
 * Undoable edit for font style.  
 */

public class Vertex2DTextStyleEdit extends AbstractVertexKaliEdit {
	/**
	 * Constructor to create an edit with vertices.
	 */
	public Vertex2DTextStyleEdit(Graph2D graph, String style) {
		super(graph, style);
	}

	public String getPresentationName() {
		return GUIResources.getText("label", "Font Style");
	}
	
	protected String getAttribute() {
		return "style";
	}

	public String getKaliEditName() {
		return "fontchange";
	}
	
	public String getErrorStatusString() {
		return GUIResources.getPlural("errors", undoData.size()/2,
			"Unable to change the font style for the selected item.", 
			"Unable to change the font style for the selected items.");
	}
	
	public static String getStyle(Font f) {
		return getStyle(f.getStyle());
	}

	/**
	 * Examples: 0 gives "plain", Font.BOLD gives "bold", Font.BOLD|Font.ITALIC gives "bolditalic",
	 * and a negative value or one with neither bit set gives null.
	 */
	public static String getStyle(int st) {
		String style = null;
		if (st >= 0) {
			if (st == 0) {
				style = "plain";
			} else {
				StringBuilder strBuf = new StringBuilder("bolditalic".length()+2);
				if ((st & Font.BOLD) != 0) strBuf.append("bold");
				if ((st & Font.ITALIC) != 0) strBuf.append("italic");
				if (strBuf.length() > 0) style = strBuf.toString();
			}
		}
		return style;
	}

	protected Object edit(Vertex2D vertex, Object attribute) {
		// The old style name is captured before the font changes, so it can be passed back to edit
		// to restore it.
		String style = getStyle(vertex.getFont());
		vertex.setFont(null, attribute.toString(), null);
		return style;
	}
}
