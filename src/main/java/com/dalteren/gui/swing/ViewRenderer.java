package com.dalteren.gui.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.Position;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;

/**
 * ViewRenderer is a root view that renders styled text for a JComponent,
 * delegating to a wrapped view and following the component's font and
 * horizontal alignment.
 *
 **/
public class ViewRenderer extends View
        implements PropertyChangeListener, DocumentListener {
    private View view;
    private ViewFactory factory;
    private StyledDocument doc;
    private JComponent host;
    private float width, height;
    private boolean validWidth, validHeight, painted;


    public ViewRenderer(JComponent host, StyledDocument doc,
            ViewFactory factory, View view) {
        // A root view with no element of its own; the element, document and offsets all come from
        // the wrapped view.
        super(null);
        this.host = host;
        this.doc = doc;
        doc.addDocumentListener(this);
        host.addPropertyChangeListener("horizontalAlignment", this);
        host.addPropertyChangeListener("font", this);

        this.factory = factory;
        this.view = view;
        // The child must have this as its parent so its preferenceChanged, getContainer and
        // getViewFactory calls reach the host.
        view.setParent(this);
        // Only a JLabel host has its alignment applied here; other hosts keep the document's
        // paragraph alignment until an alignment property event arrives.
        if (host instanceof JLabel) {
            int alignment = ((JLabel)host).getHorizontalAlignment();
            convertAlignment(alignment);
        }
        // doc and view must already be assigned: setFont writes into doc and setSize delegates to
        // view.
        setFont(host.getFont());
        setSize(view.getPreferredSpan(X_AXIS),
                view.getPreferredSpan(Y_AXIS));
    }


    /**
     * Clean up method.  Should be called when this renderer is no longer
     * going to be referenced.
     *
     **/
    public void dispose() {
        // After this, methods that use view or host throw NullPointerException; doc is kept.
        doc.removeDocumentListener(this);
        host.removePropertyChangeListener("horizontalAlignment", this);
        host.removePropertyChangeListener("font", this);
        host = null;
        factory = null;
        view.setParent(null);
        view = null;
        painted = false;
    } // dispose()


    public AttributeSet getAttributes() {
        return view.getAttributes();
    }


    /**
     * Y-axis results are cached until preferenceChanged or setSize clears the valid flags.
     */
    public float getPreferredSpan(int axis) {
        if (validWidth && axis == X_AXIS)
            return width;
        else if (validHeight && axis == Y_AXIS)
            return height;

        float newSpan = view.getPreferredSpan(axis);
        if (axis == X_AXIS)
            width = newSpan;
        else {
            height = newSpan;
            validHeight = true;
        }
        return newSpan;
    }


    public float getMinimumSpan(int axis) {
        return view.getMinimumSpan(axis);
    }


    public float getMaximumSpan(int axis) {
        // Unbounded, so the host's layout can stretch this view along either axis.
        return Integer.MAX_VALUE;
    }

    /**
     * Documentation for preferenceChanged() was inherited from {@link View}.
     *
     **/
    public void preferenceChanged(View view, boolean width, boolean height) {
        // The cached spans are dropped and the host revalidated, so its layout asks for the new
        // preferred size.
        validHeight = validWidth = false;
        host.revalidate();
    } // preferenceChanged(view,boolean,boolean)


    public float getAlignment(int axis) {
        return view.getAlignment(axis);
    }


    public void paint(Graphics graphics, Shape shape) {
        // Marks the renderer as painted, which turns on forwarding of document events to the
        // child.
        painted = true;
        Rectangle rect = shape.getBounds();
        // The child is sized to the real allocation before painting, so it lays out to the bounds
        // it is drawn in.
        view.setSize(rect.width, rect.height);
        view.paint(graphics, shape);
    }


    /**
     * Always throws, because this is the root view.
     */
    public void setParent(View view) {
        /* Note that this view will never have a parent and cannot be
         * explicitly set to one.  Because this is a View sharing a document
         * with a view hierarchy, it cannot have a parent.
         */
        throw new Error("Can't set parent on root view");
    }


    public int getViewCount() {
        return 1;
    }


    /**
     * The index is ignored; the single child fills the whole allocation.
     */
    public View getView(int id) {
        return view;
    }


    public Shape getChildAllocation(int id, Shape shape) {
        return shape;
    }


    public Shape modelToView(int pos, Shape shape, Position.Bias bias)
            throws BadLocationException {
        return view.modelToView(pos, shape, bias);
    }


    public Shape modelToView(int p0, Position.Bias b0, int p1, Position.Bias b1,
            Shape shape) throws BadLocationException {
        return view.modelToView(p0, b0, p1, b1, shape);
    }


    public int viewToModel(float x, float y, Shape shape,
            Position.Bias[] bias) {
        return view.viewToModel(x, y, shape, bias);
    }


    public int getNextVisualPositionFrom(int pos, Position.Bias bias,
            Shape shape, int direction, Position.Bias[] biasRet)
            throws BadLocationException {
        if (view != null) {
            int tempPos = view.getNextVisualPositionFrom(pos, bias, shape,
                    direction, biasRet);
            // A result of -1 means the child has no next position; pos is returned unchanged and
            // the caller's bias is echoed back, so biasRet needs at least one element.
            if (tempPos != -1) {
                if (tempPos != pos) {
                    pos = tempPos;
                }
            } else
                biasRet[0] = bias;
        }
        return pos;
    }


    public void insertUpdate(DocumentEvent ev, Shape shape,
            ViewFactory factory) {
        view.insertUpdate(ev, shape, factory);
    }


    public void removeUpdate(DocumentEvent ev, Shape shape,
            ViewFactory factory) {
        view.removeUpdate(ev, shape, factory);
    }


    public void changedUpdate(DocumentEvent ev, Shape shape,
            ViewFactory factory) {
        view.changedUpdate(ev, shape, factory);
    }


    public Document getDocument() {
        return view.getDocument();
    }


    public int getStartOffset() {
        return view.getStartOffset();
    }


    public int getEndOffset() {
        return view.getEndOffset();
    }


    public Element getElement() {
        return view.getElement();
    }


    public View breakView(int axis, float len, Shape shape) {
        /* A ViewRenderer does not have a parent and therefore should not
         * attempt to break itself.
         */
        throw new Error("Can't break ViewRenderer");
    }


    public int getResizeWeight(int axis) {
        return view.getResizeWeight(axis);
    }


    public void setSize(float width, float height) {
        // A size change invalidates the cached spans.
        validHeight = validWidth = false;
        view.setSize(width, height);
    }

    /**
     * Documentation for getContainer() was inherited from {@link View}.
     *
     **/
    public Container getContainer() {
        return host;
    } // getContainer()

    /**
     * Documentation for getViewFactory() was inherited from {@link View}.
     *
     **/
    public ViewFactory getViewFactory() {
        return factory;
    } // getViewFactory()

    /**
     * Sets the alignment of the text displayed.
     *
     * @param alignment The alignment of the text displayed.  This should
     *        be one of <code>ALIGN_RIGHT</code>, <code>ALIGN_LEFT</code>,
     *        or <code>ALIGN_CENTER</code>.  If an invalid value is passed,
     *        <code>ALIGN_CENTER</code> will be used.
     *
     **/
    public void setAlignment(int alignment) {
        Style style = null;
        String name = null;

        switch (alignment) {
        case StyleConstants.ALIGN_RIGHT:
            name = "RIGHT-alignment";
            break;
        case StyleConstants.ALIGN_LEFT:
            name = "LEFT-alignment";
            break;
        default:
            name = "CENTER-alignment";
            break;
        }

        AttributeSet attributeSet = this.doc.getStyle(name);

        if (attributeSet == null) {
            // On the first use of an alignment, build an unnamed style with its name and resolve
            // parent removed, so it carries nothing but the alignment.
            style = this.doc.addStyle(null, null);
            style.removeAttribute(StyleConstants.NameAttribute);
            style.removeAttribute(StyleConstants.ResolveAttribute);
            StyleConstants.setAlignment(style, alignment);
            this.doc.addStyle(name, style);
        } else {
            // addStyle(name, style) registers a new named style whose resolve parent is the
            // attribute-only style, so a later lookup reads ResolveAttribute to get that same
            // alignment-only style back.
            style = (Style) attributeSet.getAttribute(
                    StyleConstants.ResolveAttribute);
        }
        // With replace set to false the alignment is merged into the existing paragraph attributes
        // over the whole document rather than replacing them.
        this.doc.setParagraphAttributes(0, this.doc.getLength(), style, false);

    } // setAlignment(int)


    /**
     * Converts the alignment of the Component being rendered
     * and calls setAlignment() with this converted alignment.
     *
     **/
    private void convertAlignment(int alignment) {
        int newAlignment = StyleConstants.ALIGN_CENTER;
        // Any value other than RIGHT or LEFT, including CENTER, LEADING and TRAILING, becomes
        // center alignment.
        switch (alignment) {
        case SwingConstants.RIGHT:
            newAlignment = StyleConstants.ALIGN_RIGHT;
            break;

        case SwingConstants.LEFT:
            newAlignment = StyleConstants.ALIGN_LEFT;
            break;
        }

        setAlignment(newAlignment);

    } // convertAlignment(int)

    /**
     * Applies the family, size, bold and italic settings of the given font
     * to all characters of the associated document.  Does nothing if the
     * font is null.
     *
     * @param font The font to apply.
     *
     **/
    public void setFont(Font font) {
        if (font != null) {
            Style style = null;
            // Styles are keyed by Font.toString(), so fonts with equal strings share one stored
            // style.
            AttributeSet attributeSet = this.doc.getStyle(font.toString());

            if (attributeSet == null) {
                style = this.doc.addStyle(null, null);
                style.removeAttribute(StyleConstants.NameAttribute);
                style.removeAttribute(StyleConstants.ResolveAttribute);
                // Only family, size, bold and italic are copied from the font.
                StyleConstants.setFontFamily(style, font.getFamily());
                StyleConstants.setFontSize(style, font.getSize());
                StyleConstants.setBold(style, font.isBold());
                StyleConstants.setItalic(style, font.isItalic());
                this.doc.addStyle(font.toString(), style);
            } else {
                // The style registered under the font string resolves to the attribute-only style
                // built below, so its ResolveAttribute is reused instead of building a new one.
                style = (Style) attributeSet.getAttribute(
                        StyleConstants.ResolveAttribute);
            }

            // Merged over existing character attributes (replace is false), so other character
            // settings in the text stay as they were.
            this.doc.setCharacterAttributes(0, this.doc.getLength(), style,
                    false);
        }

    } // setFont(Font)


    //
    // interface PropertyChangeListener
    //

    /**
     * Receives event when either the font or the horizontal alignment
     * of the JComponent that this view is rendering for changes.
     *
     * @param propertyChangeEvent The PropertyChangeEvent.
     *
     **/
    public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
        String propertyName = propertyChangeEvent.getPropertyName();
        if (propertyName
                == "font") {
            // A null font is ignored by setFont.
            setFont((Font) propertyChangeEvent.getNewValue());
        } else if (propertyName
                == "horizontalAlignment") {
            convertAlignment(((Integer)propertyChangeEvent.getNewValue()).intValue());
        }

    } // propertyChange( PropertyChangeEvent )

    //
    // interface DocumentListener()
    //

    /**
     * Handles the case where data has been inserted into the document.
     * Documentation for insertUpdate(DocumentEvent) was inherited from
     * {@link DocumentListener}.
     *
     * @param documentEvent
     *            The Document change event.
     *
     **/
    public final void insertUpdate(DocumentEvent documentEvent) {
        // Document changes are forwarded only after the first paint. A null allocation is passed
        // when the host is not showing, so the child gets no on-screen area to work with.
        if (painted) {
            Component component = getContainer();
            insertUpdate(documentEvent, component.isShowing() ? component.getBounds() : null,
                    factory);
        }
    } // insertUpdate(javax.swing.event.DocumentEvent)

    /**
     * Handles the case where data has been removed from the document.
     * Documentation for removeUpdate(DocumentEvent) was inherited from
     * {@link DocumentListener}.
     *
     * @param documentEvent
     *            The Document change event.
     *
     **/
    public final void removeUpdate(DocumentEvent documentEvent) {
        if (painted) {
            Component component = getContainer();
            removeUpdate(documentEvent, component.isShowing() ? component.getBounds() : null,
                    factory);
        }
    } // removeUpdate(javax.swing.event.DocumentEvent)

    /**
     * Handles the case where the document has been changed.
     * Documentation for changedUpdate(DocumentEvent) was inherited from
     * {@link DocumentListener}.
     *
     * @param documentEvent
     *            The Document change event.
     *
     **/
    public final void changedUpdate(DocumentEvent documentEvent) {
        // Unlike insert and remove, this also tolerates a disposed renderer and a missing
        // container, and it tests visibility rather than showing.
        if (painted && view != null) {
            Component component = getContainer();
            changedUpdate(documentEvent,
                    component == null || !component.isVisible() ? null : component.getBounds(),
                    factory);
        }
    } // changedUpdate(javax.swing.event.DocumentEvent)

} // ViewRenderer
