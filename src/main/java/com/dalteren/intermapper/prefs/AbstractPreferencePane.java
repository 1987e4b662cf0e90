package com.dalteren.intermapper.prefs;

import com.dalteren.CUtils;
import com.dalteren.gui.GuiUtils;
import com.dalteren.util.CSStyleFile;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.LookAndFeel;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

public abstract class AbstractPreferencePane extends JPanel implements Scrollable, PreferencePane
{
    private BackgroundColorSetter backgroundColorSetter = null;
	
    public AbstractPreferencePane(LayoutManager layout, boolean isDoubleBuffered)
    {
        super(layout, isDoubleBuffered);

        LookAndFeel.installBorder(this, "PrefPane.border");

        // Calls the JPanel version directly, so the color is applied at once instead of going
        // through the deferring override below.
        super.setBackground(GuiUtils.getNormalBackground());
        setOpaque(true);
    }

    /**
     * Final because the constructor calls it, and a subclass override would run before the
     * subclass fields are initialized.
     */
    public final void setOpaque(boolean isOpaque)
    {
        super.setOpaque(isOpaque);
    }

    public AbstractPreferencePane(LayoutManager layout)
    {
        this(layout, true);
    }

    public AbstractPreferencePane()
    {
        this(null);
    }

    public final void setBackground(Color newColor)
    {
        // if not yet visible or add of object containing it to visible
        // hierarchy hasn't occurred yet, we must remember desired bg
        // color and apply it once the pane is shown.
        if (!isVisible() && !isShowing())
        {
            if (backgroundColorSetter == null)
            {
                backgroundColorSetter = new BackgroundColorSetter();
            }
            addComponentListener(backgroundColorSetter);
            backgroundColorSetter.setNewBkColor(newColor);
        }
        else
        {
            super.setBackground(newColor);
        }
    }

    /**
     * While hidden this reports the pending color, or null if none was set, not the color JPanel
     * holds.
     */
    public final Color getBackground() 
    {
        if (!isVisible() && !isShowing())
        {
            if (backgroundColorSetter != null)
                return backgroundColorSetter.getBackground();
            else
                return null;
        }
        else
            return super.getBackground();
    }

    private class BackgroundColorSetter extends ComponentAdapter
    {
        private Color pendingNewBkColor = null;

        public void setNewBkColor(Color newBkColor)
        {
            pendingNewBkColor = newBkColor;
        }

        public Color getBackground() 
        {
            return pendingNewBkColor;
        }

        /**
         * Only a non-null pending color is applied. The listener then removes itself; with no
         * pending color it stays registered. The pane is showing by now, so setBackground takes
         * the direct path.
         */
        public void componentShown(ComponentEvent e)
        {
            if (pendingNewBkColor != null)
            {
                setBackground(pendingNewBkColor);
                removeComponentListener(this);
            }
        }
    }

    /*
     * Default implementation of optional PreferencePane methods so 
     * subclasses don't have to implement these optional methods if 
     * not necessary.
     */

    public Map<String, Object> getChanges(boolean attemptToCommit)
    {
        return null;
    }
    
    public String validateData()
    {
        return null;
    }

    public int outstandingResponses()
    {
        return 0;
    }

    public boolean updateImmediately()
    {
        return false;
    }

    /*
     * Default implementation of the desired methods from 
     * javax.swing.Scrollable. This defined the preferred viewport
     * size as the preferred size of the container, the scroll unit 
     * increment as 1/10th of the visible size and the block increment 
     * as the full visible size.
     *
     * It also defines getScrollableTracksViewportWidth is true and 
     * Height is false when the preferred height is at least the 
     * viewport height.
     */

    public final int getScrollableUnitIncrement(Rectangle visibleRect, 
            int orientation, int direction) 
    {
        switch (orientation)
        {
            case SwingConstants.HORIZONTAL:
                // The unit step is a tenth of the visible extent, e.g. a 250 px high view scrolls
                // 25 px per unit.
                return visibleRect.width / 10;
            case SwingConstants.VERTICAL:
                return visibleRect.height / 10;
            default:
                // Only HORIZONTAL and VERTICAL are accepted; any other value throws.
                throw new IllegalArgumentException("Invalid orientation: "
                        + orientation);
        }
    }

    public final int getScrollableBlockIncrement(Rectangle visibleRect, 
            int orientation, int direction) 
    {
        switch (orientation)
        {
            case SwingConstants.HORIZONTAL:
                return visibleRect.width;
            case SwingConstants.VERTICAL:
                return visibleRect.height;
            default:
                throw new IllegalArgumentException("Invalid orientation: "
                        + orientation);
        }
    }

    public final Dimension getPreferredScrollableViewportSize() 
    {
        return getPreferredSize();
    }

    /**
     * Always tracking width means the pane never scrolls horizontally.
     */
    public boolean getScrollableTracksViewportWidth()
    {
        return true;
    }

    public boolean getScrollableTracksViewportHeight()
    {
        Container parent = getParent();

        // Prefs Pane does not fill viewport only if tall enough to need 
        // scrolling. 
        if (parent != null)
        {
            // E.g. parent 400 px and preferred 300 px gives true, so the pane is stretched. A
            // preferred height of 500 px gives false, so it scrolls. With no parent the result is
            // false.
            return parent.getHeight() > getPreferredSize().height;
        }

        return false;
    }

    /*
     * Other helper methods for reporting whether the pane's input 
     * is valid
     */

    protected void setHasValidInput(boolean validInput)
    {
        // The old value is always the opposite of the new one, so listeners get an event on every
        // call, even when validity is unchanged.
        firePropertyChange("valid", !validInput, validInput);
    }
    
	public static JLabel createHeader(String headerText)
	{
        JLabel panelHeader = new JLabel(headerText);
        
        Font f = panelHeader.getFont();
        if (f != null)
        {
            panelHeader.setFont( f.deriveFont(Font.BOLD) );
        }
        
        // non-Mac platforms get a shaded header with a bottom rule
        if (!CUtils.isMac)
        {
	        Color headerColor = GuiUtils.getNormalBackground();
	        // The header is darkened from the normal background, and its bottom rule is lightened
	        // from that darker shade.
	        headerColor = CSStyleFile.getDarkerColor(headerColor, 12);
	        panelHeader.setBackground(headerColor);
	        panelHeader.setOpaque(true);
	        Color headerBorder = CSStyleFile.getLighterColor(headerColor, 20);
	        
	        panelHeader.setBorder(BorderFactory.createCompoundBorder(
	                BorderFactory.createMatteBorder(0, 0, 1, 0, headerBorder),
	                BorderFactory.createEmptyBorder(3, 6, 4, 6)));
        }
        
        panelHeader.setHorizontalAlignment(SwingConstants.LEADING);
        panelHeader.setAlignmentX(.5f);
        Dimension mySize = panelHeader.getPreferredSize();
        // Width is unbounded and height is pinned to the preferred height, so layouts that honor
        // maximum size stretch the header only horizontally.
        Dimension maxSize = new Dimension(Integer.MAX_VALUE, mySize.height);
        panelHeader.setMaximumSize(maxSize);
        return panelHeader;
	}
	
    /**
     * A simple class for updating the valid status of an abstract pane
     * based whether the the String returned from its validateData method 
     * is null (valid input) or not. Simply attachField(...) this to a text
     * component so the UI of the OK button will be reflect whether the 
     * current data is valid. Note validateData must not make any 
     * modifications to the Document, as it will be trying to do so while 
     * inside a notification that the Document is being modified and nested 
     * Document modifications are currently not permitted.
     */

    public static class InputValidator
            implements DocumentListener, PropertyChangeListener
    {
        /**
         * A weak reference, so document listeners don't keep the pane alive. Once the pane is
         * collected, the next document event detaches this listener.
         */
        private final Reference<AbstractPreferencePane> paneRef;

        public InputValidator(AbstractPreferencePane abstractPrefPane)
        {
            paneRef = new WeakReference<AbstractPreferencePane>(abstractPrefPane);
        }

        public InputValidator(JTextComponent comp, 
                AbstractPreferencePane abstractPrefPane)
        {
            this(abstractPrefPane);
            attachField(comp);
        }

        public final void attachField(JTextComponent comp)
        {
            // Also listens for "document" changes, so a replacement document on the field stays
            // tracked.
            comp.getDocument().addDocumentListener(this);
            comp.addPropertyChangeListener("document", this);
        }

        public void propertyChange(PropertyChangeEvent evt)
        {
            Object oldVal = evt.getOldValue();
            // The listener always leaves the old document. It joins the new one only while the
            // pane still exists.
            if (oldVal instanceof Document)
                ((Document) oldVal).removeDocumentListener(this);
            if (paneRef.get() != null)
            {
                Object newVal = evt.getNewValue();
                if (newVal instanceof Document)
                    ((Document) newVal).addDocumentListener(this);
                // Null because there is no document to detach here; the pane is known to exist.
                checkValidity(null);
            }
        }

        public void insertUpdate(DocumentEvent e)
        {
            checkValidity(e.getDocument());
        }

        public void removeUpdate(DocumentEvent e)
        {
            checkValidity(e.getDocument());
        }

        public void changedUpdate(DocumentEvent e)
        {
            checkValidity(e.getDocument());
        }

        /**
         * Input is valid only when validateData returns null.
         */
        protected void checkValidity(Document doc) 
        {
            AbstractPreferencePane abstractPrefPane = paneRef.get();
            if (abstractPrefPane != null)
                abstractPrefPane.setHasValidInput(abstractPrefPane.validateData() == null);
            else if (doc != null)
                doc.removeDocumentListener(this);
        }
    }
}
