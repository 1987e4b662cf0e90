/*
 * Records font changes on vertices under the name "fontchange", with the family kept under the
 * attribute key "font". The five-argument constructors may add "style" and "size" keys and then
 * record the vertex either with its whole current Font or with just the family string. edit
 * applies either a whole Font or a family name and returns the previous value of the same kind.
 * getEdit groups vertices into MiniFontEdit children by equal attribute. Each child copies the
 * family from a Font attribute, plus style and size when the parent holds those keys.
 */
package com.dalteren.intermapper.graph.graph2d.edit;

import com.dalteren.gui.GUIResources;
import com.dalteren.intermapper.graph.graph2d.Graph2D;
import com.dalteren.intermapper.graph.graph2d.Vertex2D;
import com.dalteren.kali.KaliEdit;

import java.awt.Font;
import java.util.Iterator;

/**
 * Undoable font edit for vertices.  
 */

public class Vertex2DTextFontEdit extends AbstractVertexKaliEdit {
	private static final String FONT_FAMILY_ATTRIBUTE = "font";
	
	/**
	 * Constructor to create an edit with vertices.
	 */
	public Vertex2DTextFontEdit(Graph2D graph, String family) {
		super(graph, family);
	}
	
	public Vertex2DTextFontEdit(Graph2D graph, String family, 
			String style, String size, Vertex2D vertex) {
			
		this(graph, family);
		// Without a family the key is removed, so the map may hold only style or size.
		if (family == null) attributes.remove(getAttribute());
		if (style != null) attributes.put("style", style);
		if (size != null) attributes.put("size", size);
		// With family "Arial" and size "12" there are two keys, so the whole Font is recorded;
		// with family "Arial" alone there is one key, so the family string is recorded.
		if (attributes.size() > 1) {
			add(vertex, vertex.getFont());
		} else {
			add(vertex, family);
		}
	}

	public Vertex2DTextFontEdit(Object graphID, String family) {
		super(graphID, family);
	}
	
	public Vertex2DTextFontEdit(Object graphID, String family, 
			String style, String size, Vertex2D vertex) {
			
		this(graphID, family);
		if (family == null) attributes.remove(getAttribute());
		if (style != null) attributes.put("style", style);
		if (size != null) attributes.put("size", size);
		if (attributes.size() > 1) {
			add(vertex, vertex.getFont());
		} else {
			add(vertex, family);
		}
	}

	public boolean isSignificant() {
		// Also requires at least one attribute key, which can be false after the family key is
		// removed and no style or size is given.
		return super.isSignificant() && (attributes.size() > 0);
	}
	
	public String getPresentationName() {
		return GUIResources.getText("label", "Text Font");
	}
	
	protected String getAttribute() {
		return FONT_FAMILY_ATTRIBUTE;
	}
	
	public String getKaliEditName() {
		return "fontchange";
	}
	
	public String getErrorStatusString() {
		// The count passed is half of undoData's size, e.g. 6 entries give 3 and select the plural
		// message.
		return GUIResources.getPlural("errors", undoData.size()/2,
			"Unable to change the font for the selected item.", 
			"Unable to change the font for the selected items.");
	}
	
	protected Object edit(Vertex2D vertex, Object attribute) {
		Font f = vertex.getFont();
		Object oldAttribute;
		// A Font attribute replaces the whole font; any other value is used through toString as
		// the family, with style and size passed as null.
		if (attribute instanceof Font) {
			oldAttribute = f;
			Font nf = (Font) attribute;
			vertex.setFont(nf);
		} else {
			oldAttribute = f.getFamily();
			vertex.setFont(attribute.toString(), null, null);
		}
		return oldAttribute;
	}
	
	protected void getEdit(Object graphID, Vertex2D vertex, Object attribute) {
		// Does nothing when there is no child edit list.
		if (edits != null) {
			for (Iterator<KaliEdit> itr = edits.iterator(); itr.hasNext(); ) {
				MiniEdit edit = (MiniEdit) itr.next();
				// The comparison treats null attributes as equal; the first matching child takes
				// the vertex, otherwise a new child is created.
				if (attribute == null ? edit.attribute == null : attribute.equals(edit.attribute)) {
					edit.addVertex(vertex);
					return;
				} //else continue
			}
			addKaliEdit(new MiniFontEdit(graphID, vertex, attribute));
		}
	}
	
	protected class MiniFontEdit extends MiniEdit {
		MiniFontEdit(final Object grID, final Vertex2D v, final Object attr) {
			super(grID, v, attr);
			if (attr instanceof Font) {
				Font f = (Font) attr;
				// Style and size are copied only when the outer edit's attributes name them, so
				// the child's map mirrors the outer edit's keys.
				if (Vertex2DTextFontEdit.this.attributes.get("style") != null) {
					miniAttributes.put("style", 
						Vertex2DTextStyleEdit.getStyle(f));
				}
				if (Vertex2DTextFontEdit.this.attributes.get("size") != null) {
					miniAttributes.put("size", 
						String.valueOf(f.getSize()));
				}
				miniAttributes.put(FONT_FAMILY_ATTRIBUTE, f.getFamily());
			}
		}
	}
}
