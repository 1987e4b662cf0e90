/*
 * Records a vertex's attributes without drawing or laying anything out. The setters only store
 * values, reshape, validation and repaint do nothing, and isConcrete reports false. createVertex2D
 * later builds a real Vertex2D from the stored type string and copies the recorded attributes onto
 * it. It adds acknowledgement, maintenance mode and notifications only when the new vertex is a
 * device.
 */
package com.dalteren.intermapper.graph.graph2d;

import com.dalteren.intermapper.graph.graph2d.shape.Vertex2DShape;

import java.awt.Color;

import javax.swing.Icon;

public final class Vertex2DProxy extends Device {
	/**
	 * Type string passed to Vertex2D.createVertex2D to choose which vertex class is built.
	 */
	private String type;
	private boolean isShadowed;
	private String fontName;
	private String fontStyle;
	private String fontSize;
	private String labelPos;
	private boolean labelIsVisible;
	private String alignment;
	private String text;
	private Icon icon;
	private boolean visible;

	public Vertex2DProxy(Object newID, Object imid, String t) {
		super(newID, imid);
		type = t;
	}

	/**
	 * The graph argument is ignored, and the proxy keeps no graph reference.
	 */
	public Vertex2DProxy(Graph2D graph, Object newID, Object imid, String t) {
		this(newID, imid, t);
	}

	public final Color getUnshadowedBackground() {
		return java.awt.Color.white;
	}

	public void setType(String t) {
		type = t;
	}

	public void acknowledge() {
		ack = true;
	}

	/**
	 * The force flag is ignored, so the acknowledgement is always cleared.
	 */
	public void unacknowledge(boolean force) {
		ack = false;
	}

	protected final boolean isConcrete() {
		return false;
	}

	/**
	 * Only the field changes here, unlike Network.setStatus, which also changes the background.
	 */
	public final void setStatus(int s) {
		status = s;
	}

	public void setForeground(String fg) {
		foreground = fg;
	}

    public void setShadowed(boolean b) {
		isShadowed = b;
	}

	public void setFont(String name, String style, String size) {
		fontName = name;
		fontStyle = style;
		fontSize  = size;
	}

	public void setLabelPosition(String pos) {
		labelPos = pos;
	}

	public void setLabelVisible(boolean b) {
		labelIsVisible = b;
	}

	public void setText(String t) {
		text = t;
	}

	public void setIcon(Icon i) {
		icon = i;
	}

	public Icon getIcon() {
		return icon;
	}

	public void setURL(String url) {
		this.url = url;
	}

	public void setReference(boolean isRef) {
		isReference = isRef;
	}

	public void setAlignment(String align) {
		alignment = align;
	}

	/**
	 * Changes whether we appear in the graph.
	 */
	public final void setVisible(boolean b) {
		visible = b;
	}

	public final boolean isVisible() {
		return visible;
	}

	/**
	 * Here, reshape() does nothing since we don't support a bounding box.
	 */
	public void reshape(int x, int y, int width, int height) {
	}

	/**
	 * Validation and repainting do nothing for a proxy.
	 */
	public void invalidate() {
	}

	public void revalidate() {
	}

	public void validate() {
	}

	public void repaint(long ms, int x, int y, int w, int h) {
	}

	public String toString() {
		return new StringBuilder(30).append("Vertex2DProxy:").append(getID()).toString();
	}

	public Vertex2D createVertex2D(Graph2D graph) {
		Vertex2D vertex = Vertex2D.createVertex2D(graph, getID(), getIMID(), type);
		// set up appropriate attributes
		vertex.setStatus(status);
		// The cast to Device is valid only when the created vertex reports the DEVICE type.
		if (vertex.getType() == DEVICE) {
			Device d = (Device)vertex;
			if (ack) d.acknowledge();
			d.setMaintenanceMode(inMaintenanceMode);
			// Notifications are copied only when there are some, so a null or empty list adds
			// nothing.
			if (notifications != null && !notifications.isEmpty()) {
				d.addNotifications(notifications);
			}
		}
		vertex.setProbe(getProbe());
		vertex.setForeground(foreground);
		vertex.setShadowed(isShadowed);
		vertex.setCollection(isCollection());
		vertex.setURL(url);
		vertex.setFont(fontName, fontStyle, fontSize);
		vertex.setLabelPosition(labelPos);
		vertex.setLabelVisible(labelIsVisible);
		vertex.setText(text);
		// The proxy's UI must be a Vertex2DShape or null, or this cast fails.
		vertex.setUI((Vertex2DShape)getUI());
		vertex.setIcon(getIcon());
		vertex.setAlignment(alignment);
		// The position comes from the stored graphX and graphY, since reshape on the proxy records
		// no bounds.
		vertex.setOrigin(graphX, graphY);
		vertex.setVisible(isVisible());
		return vertex;
	}
}
