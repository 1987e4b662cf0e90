/*
 * A Swing viewport for a Graph2D view that keeps the visible area steady when the graph's content
 * bounds change and grows the graph while autoscrolling. It listens to the view's "content"
 * property, and when the bounds shift it moves the view position so the content stays put on
 * screen. Scrolling to a rectangle first lays out the view at once through validateView, then
 * shifts the position and resets the view size from the graph's vBounds. On a zoomed graph, mouse
 * drags are rescaled for the superclass and then restored. The view is cast to Graph2D throughout,
 * so it must be one.
 */
package com.dalteren.intermapper.graph.graph2d;

import com.dalteren.gui.swing.AutoscrollViewport;

import java.applet.Applet;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

import javax.swing.CellRendererPane;
import javax.swing.JComponent;
import javax.swing.RepaintManager;

public class GraphViewport extends AutoscrollViewport implements PropertyChangeListener {
	/**
	 * Shared by every GraphViewport and held weakly, so the layout can be collected when unused
	 * and is rebuilt on the next request.
	 */
	private static Reference viewportLayout;

	public GraphViewport() {
	}

	protected LayoutManager createLayoutManager() {
		// Both checks are needed: the garbage collector may clear the referent while the reference
		// itself remains.
		if (viewportLayout == null || viewportLayout.get() == null) {
			viewportLayout = new WeakReference(new GraphViewportLayout());
		}
		return (LayoutManager)viewportLayout.get();
	}

	public void setView(Component view) {
		// The old view must be read before super.setView replaces it, so its "content" listener
		// can be removed and only the current view reports changes.
		JComponent jview = (JComponent)getView();
		if (jview != null) {
			jview.removePropertyChangeListener("content", this);
		}
		super.setView(view);
		jview = (JComponent)getView();
		if (jview != null) {
			jview.addPropertyChangeListener("content", this);
		}
	}

	// validates the view directly instead of waiting for it to be validated
	protected void scrollRectToVisibleImpl(Rectangle contentRect) {
		// make sure that we're viewing the right area of the view
		Component view = getView();
		if (view != null) {
			// Lays out the view now so the view size is current before the position is adjusted.
			if (!view.isValid()) {
				validateView();
			}
			Dimension size = getSize();
			int dx = positionAdjustment(size.width, contentRect.width, contentRect.x);
			int dy = positionAdjustment(size.height, contentRect.height, contentRect.y);

			if (dx != 0 || dy != 0) {
				Point viewPosition = getViewPosition();
				// The view position moves opposite to the adjustment: a dx of 30 moves the
				// position 30 pixels lower in x.
				setViewPosition(new Point(viewPosition.x - dx, viewPosition.y - dy));
				scrollUnderway = false;
				// Have to do this after setViewPosition(), which itself calls fireStateChanged()
				setViewSize(((Graph2D)view).vBounds.getSize());
			}
		}
	}

	public void mouseDragged(MouseEvent evt) {
		int deltaX = 0;
		int deltaY = 0;
		Graph2D graph = (Graph2D)getView();
		// Zoomed coordinates are multiplied by the scale: with scale 2.0 and x = 50, deltaX =
		// (int)(50 * 1.0) = 50, so the superclass sees x = 100.
		if (graph.zoomed) {
			// recover the view location
			float scale = graph.getScale() - 1.0f;
			deltaX = (int)(evt.getX() * scale);
			deltaY = (int)(evt.getY() * scale);
		}
		if (deltaX != 0 || deltaY != 0) {
			evt.translatePoint(deltaX, deltaY);
		}
		super.mouseDragged(evt);
		// Undoes the shift so other listeners that get the same event object see the original
		// coordinates.
		if (deltaX != 0 || deltaY != 0) {
			evt.translatePoint(-deltaX, -deltaY);
		}
	}

	public void propertyChange(PropertyChangeEvent e) {
		Component view = getView();
		if (view != null && view.isShowing()) {
			// see whether the top left corner of the view has been pulled out of the viewport.
			Rectangle oldBounds = (Rectangle)e.getOldValue();
			Point vp;
			// An auto-scaled graph that does not autogrow always goes back to the origin.
			if (((Graph2D)view).isAutoScale() && !((Graph2D)view).autogrows()) {
				vp = new Point(0, 0);
			} else {
				vp = getViewPosition();
				Rectangle newBounds = (Rectangle)e.getNewValue();
				// Empty old bounds mean no earlier content to keep in place, so the position is
				// left alone.
				if (!oldBounds.isEmpty()) {
					if (oldBounds.x != newBounds.x) {
						int dx = oldBounds.x - newBounds.x;
						// If content grew or moved left, the position follows it: old x = 0, new x
						// = -40 gives dx = 40 and vp.x grows by 40. If content moved right by
						// exactly the current offset (dx = -40 with vp.x = 40), the position snaps
						// back to 0.
						if (dx > 0 || oldBounds.width > newBounds.width) {
							vp.x += dx;
						} else if (vp.x == -dx) {
							vp.x = 0;
						}
					}
					if (oldBounds.y != newBounds.y) {
						int dy = oldBounds.y - newBounds.y;
						if (dy > 0 || oldBounds.height > newBounds.height) {
							vp.y += dy;
						} else if (vp.y == -dy) {
							vp.y = 0;
						}
					}
				}
			}
			if (!vp.equals(getViewPosition())) {
				setViewPosition(vp);
				// check whether we still fill the viewport
				int w = view.getWidth() + vp.x;
				int h = view.getHeight() + vp.y;
				if (w > view.getWidth() || h > view.getHeight()) {
					setViewSize(new Dimension(w, h));
				}
			} else {
				// With no position change, a revalidation lets layout pick up the new content
				// size.
				revalidate();
			}
		}
	}

	protected void autoscroll(int xCoord, int yCoord) {
		if (((Graph2D)getView()).autogrows()) {
			// actively grow the graph
			Rectangle vRect = getViewRect();
			// The point is placed on the nearest edge of the visible rect. With vRect.x = 100,
			// width 200 and xCoord = 350, pos.x becomes 150.
			if (!vRect.contains(xCoord, yCoord)) {
				// getBounds returns a new rectangle, so widening it here does not resize the view
				// until setViewSize. With x = 0 and width 300, pos.x = 150 makes the width 450.
				Rectangle vBounds = getView().getBounds();
				Point pos = vRect.getLocation();
				if (xCoord <= vRect.x) {
					pos.x = xCoord;
				} else if (xCoord >= vRect.x + vRect.width) {
					pos.x = xCoord - vRect.width;
				}
				if (yCoord <= vRect.y) {
					pos.y = yCoord;
				} else if (yCoord >= vRect.y + vRect.height) {
					pos.y = yCoord - vRect.height;
				}
				if (pos.x < vBounds.x) {
					vBounds.width += vBounds.x - pos.x;
				} else {
					vBounds.width += pos.x - vBounds.x;
				}
				if (pos.y < vBounds.y) {
					vBounds.height += vBounds.y - pos.y;
				} else {
					vBounds.height += pos.y - vBounds.y;
				}
				if (pos.x != vRect.x || pos.y != vRect.y) {
					setViewPosition(pos);
					setViewSize(new Dimension(vBounds.width, vBounds.height));
				}
			}
		} else {
			super.autoscroll(xCoord, yCoord);
		}
	}

	// validates from the nearest validate root, if it lies in a visible window or applet
	private void validateView() {
		// Gives up without validating if it meets a CellRendererPane or a non-displayable ancestor
		// before finding a JComponent that is a validate root.
		Component validateRoot = null;

		/* Find the highest parent which isValidateRoot()
		 * Stop if you find a non-displayable ancestor.
		 */
		for (Component c = this; c != null;  c = c.getParent())  {
			if ((c instanceof CellRendererPane) || !c.isDisplayable())  {
				return;
			}
			if (c instanceof JComponent && ((JComponent)c).isValidateRoot()) {
				validateRoot = c;
				break;
			}
		}

		if (validateRoot == null) {
			return;
		}

		Component root = null;
		/* Find the first ancestor of class Window or Applet.
		 * Stop if you find a non-visible ancestor.
		 */
		for (Component c = validateRoot; c != null; c = c.getParent()) {
			if (!c.isVisible() || !c.isDisplayable()) {
				return;
			}
			if (c instanceof Window || c instanceof Applet) {
				root = c;
				break;
			}
		}

		if (root == null) {
			return;
		}

		validateRoot.validate();
		// The root is dropped from the RepaintManager's pending list because it has just been
		// validated. The cast holds because only a JComponent is chosen above.
		RepaintManager rm = RepaintManager.currentManager(this);
		if (rm != null)  {
			rm.removeInvalidComponent((JComponent)validateRoot);
		}
	}
}
