/*
 * Shows one Vertex2D renderer as a fixed-size Graph2D that always reports icon view. Its minimum,
 * maximum and preferred sizes all equal the preferred size, by default 100x100 plus insets.
 * doLayout lays out the renderer first, then autoScale shrinks the scale so the renderer fits the
 * enclosing JViewport, or this component when there is none. When disabled, paint covers the clip
 * area with a disabled colour after normal painting.
 */
package com.dalteren.intermapper;

import com.dalteren.gui.GraphicsUtilities;
import com.dalteren.intermapper.graph.graph2d.ColorDefinitions;
import com.dalteren.intermapper.graph.graph2d.Graph2D;
import com.dalteren.intermapper.graph.graph2d.Vertex2D;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Shape;
import java.util.Iterator;

import javax.swing.JViewport;

public class VertexPreview extends Graph2D
{
    protected Vertex2D renderer;

    //----- Constructors --------------------------------------------------------------------------

    protected VertexPreview(Object id)
    {
        super(id, null);
    }

    //----- View stuff ----------------------------------------------------------------------------

    public final boolean isInIconView()
    {
        return true;
    }

    public void paint(Graphics g)
    {
        super.paint(g);
        // Drawn after super.paint so the shading lies over the rendered graph.
        paintDisabledFilter(g);
    }

    public Dimension getMinimumSize()
    {
        // Returning the preferred size from the minimum and maximum getters stops layout managers
        // from stretching or shrinking the preview.
        return getPreferredSize();
    }

    public Dimension getMaximumSize()
    {
        return getPreferredSize();
    }

	public Dimension getPreferredSize()
	{
        Dimension size;

		if ( isPreferredSizeSet() )
        {
            size = super.getPreferredSize();
        }

        else
		{
            // Without an explicit preferred size the content area is 100x100, so insets of 5 on
            // every side give 110x110.
            size = new Dimension(100, 100);
			Insets insets = getInsets();
			size.width    += insets.left + insets.right;
			size.height   += insets.top + insets.bottom;
		}

		return size;
	}

    public void setColorTable(ColorDefinitions table)
    {
        if (table != null)
        {
            ColorDefinitions colorTable = getColorTable();

            // Colours are copied one by one into the existing table rather than replacing it, so
            // keys missing from the given table keep their current values.
            for (Iterator<?> iter = table.getColors(); iter.hasNext(); )
            {
                String key = (String)iter.next();
                colorTable.setColor( key, table.getColor(key) );
            }
        }

        // Runs even for a null table, so the background is refreshed from the "background" entry
        // and the preview repainted in every case.
        setBackground("background");
        repaint();
    }

    //----- Vertex stuff --------------------------------------------------------------------------

    public void doLayout()
    {
        // The renderer is laid out first so its width and height are current when autoScale reads
        // them.
        if (renderer != null)
            renderer.doLayout();

        super.doLayout();
        autoScale();
    }

    public void setVertexRenderer(Vertex2D vertex)
    {
        // The previous renderer's remove() is called before the field is replaced; the new
        // renderer is only stored.
        if (renderer != null)
            renderer.remove();

        renderer = vertex;
    }

    public Vertex2D getVertexRenderer()
    {
        return renderer;
    }

    //----- Paint stuff ---------------------------------------------------------------------------

    protected void paintDisabledFilter(Graphics g)
    {
        if ( ! isEnabled() )
        {
            Shape clip = g.getClip();
            g.setColor(GraphicsUtilities.DISABLED_COLOR);
            ((Graphics2D)g).fill(clip);
        }
    }

    //----- Scale stuff ---------------------------------------------------------------------------

    protected void setVBounds(Rectangle rect)
    {
        Dimension size = getSize();
        // Shifts by half the difference between the requested bounds and the component size: a
        // 200x100 rect on a 100x100 preview is translated by (50, 0).
        rect.translate(
            (rect.width - size.width) / 2,
            (rect.height - size.height) / 2
        );

        super.setVBounds(rect);
    }

    protected void autoScale()
    {
        float newScale = 1.0f;

        if (renderer != null)
        {
            Container parent = getParent();

            // Outside a viewport the preview measures itself, and then getMaximumSize is its own
            // preferred size, which bounds the fit.
            if ( ! (parent instanceof JViewport) )
                parent = this;

            Dimension size = parent.getSize();

            if (size.width > 0 && size.height > 0)
            {
                Insets insets =  parent.getInsets();
                size.width    -= (insets.left + insets.right);
                size.height   -= (insets.top + insets.bottom);

                insets = getInsets();
                // Adds a 3-pixel margin on every side to the preview's own insets before working
                // out the room left for the renderer.
                insets.left += 3;
                insets.top += 3;
                insets.right += 3;
                insets.bottom += 3;
                int w = size.width - (insets.left + insets.right);
                int h = size.height - (insets.top + insets.bottom);

                size.setSize( renderer.getWidth(), renderer.getHeight() );
                final Dimension maxSize = parent.getMaximumSize();

                maxSize.width = Math.min(maxSize.width, w);
                maxSize.height = Math.min(maxSize.height, h);

                // The scale only shrinks; a renderer that already fits keeps 1.0. Example: 214x214
                // room and a 400x100 renderer give xScale (214-2)/400 = 0.53 and yScale 212/100 =
                // 2.12, so 0.53.
                if (size.width > maxSize.width || size.height > maxSize.height)
                {
                    if (maxSize.width > 0 && maxSize.height > 0)
                    {
                        double xScale = (maxSize.getWidth() - 2) / size.getWidth();
                        double yScale = (maxSize.getHeight() - 2) / size.getHeight();

                        // An axis whose ratio is not positive or not finite is ignored and the
                        // other axis decides alone.
                        if ((xScale <= 0.0) || Double.isNaN(xScale) || Double.isInfinite(xScale))
                        {
                            newScale = (float)yScale;
                        }

                        else if ((yScale <= 0.0) || Double.isNaN(yScale) || Double.isInfinite(yScale))
                        {
                            newScale = (float)xScale;
                        }

                        else
                        {
                            newScale = (float)Math.min(xScale, yScale);
                        }

                        // Clamped below at 0.05; a NaN or infinite result falls back to 100.
                        if (newScale < 0.05f)
                            newScale = 0.05f;

                        else if (Float.isNaN(newScale) || Float.isInfinite(newScale))
                            newScale = 100.0f;
                    }
                }
            }
        }

        // Always applied, so an empty parent or a missing renderer resets the scale to 1.0.
        setScale(newScale, false);
    }
}
