package com.dalteren.gui.swing;

import com.dalteren.CDebug;
import com.dalteren.CUtils;
import com.dalteren.gui.Decorator;
import com.dalteren.gui.XorComposite;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Transparency;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageProducer;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ButtonModel;
import javax.swing.GrayFilter;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.ButtonUI;
import javax.swing.plaf.basic.BasicRadioButtonUI;

/**
 * A {@code JCheckBox} that extends {@code JCheckBox} with an indeterminate
 * mode display. Optionally has Mac OS X client properties set for use
 * with the Mac OS X CheckBox.
 *
 */
public class TristateCheckBox extends JCheckBox
{
    /**
     * The tri-state enum.
     */
    public enum State {
        SELECTED, UNSELECTED, INDETERMINATE
    }

    /** Half length of the dash */
    private static final int HALF_DASH_SIZE = 3;

    /**
     * The Windows tristate icon, loaded lazily on first use.
     */
    private static boolean LOADED_WINDOWS_TRISTATE_ICON = false;
    private static Icon WINDOWS_TRISTATE_ICON = null;


    /**
     * OSX Client Property setter.
     * This is attached as a ChangeListener to our model.
     */
    protected final ChangeListener clientPropertySetter = new MacClientPropertySetter(this);

    /**
     * An icon that paints nothing, used only to size the region of the
     * main icon when the checkbox has no icon of its own.
     */
    protected Icon sizingIcon;

    /**
     * The decorator is used to paint the indeterminate dash.
     */
    protected Decorator decorator;

    /**
     * Constructs a TristateCheckBox whithout text.
     */
    public TristateCheckBox()
    {
        // The superclass constructor installs its model through setModel before this class's field
        // initializers run, so clientPropertySetter is still null at that point and the first
        // model gets no listener. Every constructor must call attachClientPropertySetter after
        // super() so the Mac client property tracks the model.
        attachClientPropertySetter();
    }

    /**
     * Constructs a TristateCheckBox with the specified icon with no
     * label text.
     *
     * @see javax.swing.JCheckBox#JCheckBox(Icon)
     */
    public TristateCheckBox(final Icon icon)
    {
        super(icon);

        attachClientPropertySetter();
    }

    /**
     * Constructs a TristateCheckBox with the specified text and
     * initial <code>unselected</code> state.
     *
     * @see javax.swing.JCheckBox#JCheckBox(String)
     */
    public TristateCheckBox(final String text)
    {
        super(text);

        attachClientPropertySetter();
    }

    /**
     * Constructs a TristateCheckBox whose configuration is read from the
     * specified <code>javax.swing.Action</code>
     *
     * @see javax.swing.JCheckBox#JCheckBox(Action)
     */
    public TristateCheckBox(final Action action)
    {
        super(action);

        attachClientPropertySetter();
    }

    /**
     * Constructs a TristateCheckBox with the specified icon and initial
     * <code>selected</code> state.
     *
     * @see javax.swing.JCheckBox#JCheckBox(Icon, boolean)
     */
    public TristateCheckBox(final Icon icon, final boolean selected)
    {
        super(icon, selected);

        attachClientPropertySetter();
    }

    /**
     * Constructs a TristateCheckBox with the specified text, initial
     * <code>selected</code> state and reversed flag of the model.
     *
     * @see javax.swing.JCheckBox#JCheckBox(String, boolean)
     */
    public TristateCheckBox(final String text, final boolean selected, final boolean reversed)
    {
        super(text, selected);

        attachClientPropertySetter();

        // By now setModel has forced a TristateButtonModel in, so reversed is applied to the model
        // this checkbox keeps.
        if(model instanceof TristateButtonModel)
        {
            ((TristateButtonModel)model).setReversed(reversed);
        }
    }

    /**
     * Constructs a TristateCheckBox with the specified text and
     * <code>selected</code> state.
     *
     * @see javax.swing.JCheckBox#JCheckBox(String, boolean)
     */
    public TristateCheckBox(final String text, final boolean selected)
    {
        this(text, selected, false);
    }

    /**
     * Constructs a TristateCheckBox with the specified text and icon.
     *
     * @see javax.swing.JCheckBox#JCheckBox(String, Icon)
     */
    public TristateCheckBox(final String text, final Icon icon)
    {
        super(text, icon);

        attachClientPropertySetter();
    }

    /**
     * Constructs a Tristate Checkbox with an icon and specified text and
     * initial <code>selected</code> state.
     *
     * @see javax.swing.JCheckBox#JCheckBox(String, Icon, boolean)
     */
    public TristateCheckBox(final String text, final Icon icon, final boolean selected)
    {
        super(text, icon, selected);

        attachClientPropertySetter();
    }

    /**
     * For configuring icons.
     * @param ui The new ButtonUI to pick the icon from.
     */
    @Override
    public void setUI(final ButtonUI ui)
    {
        // This also runs from inside the superclass constructor. decorator and sizingIcon have no
        // field initializers, so values assigned here during construction survive. Adding an
        // initializer to either field would reset it after super() returns.
        super.setUI(ui);

        // Cleared so the next layout recomputes it from the new look and feel's default icon size.
        sizingIcon = null;

        /* pick the decorator that paints the indeterminate state for this OS */
        if(CUtils.isMac)
        {
            // With the client property in use, no dash is painted here. The mixed look then comes
            // only from JButton.selectedState, which MacClientPropertySetter keeps in step with
            // the model.
            if(TristateButtonModel.USE_MAC_CLIENT_PROPERTY)
            {
                decorator = null; // no decorator
            }
            else
            {
                // Loading MacDashPainter runs its static icon loading, and a failure there
                // surfaces as an Error rather than an Exception, hence the catch of Throwable.
                try
                {
                    decorator = MacDashPainter.getInstance();
                }
                catch(final Throwable t)
                {
                    CDebug.error("TristateCheckBox", "Could not load MacDashPainter.", t);

                    decorator = GenericDashPainter.getInstance();
                }
            }
        }
        else if(CUtils.isWindows)
        {
            final Icon tristate_icon = getWindowsTristateIcon();

            // we might have a better icon.
            if(tristate_icon != null)
            {
                // This icon paints every state itself, so it replaces whatever icon was set before
                // this call. The dash decorator is dropped so nothing is painted over it.
                setIcon(tristate_icon);

                decorator = null;   // no decorator.
            }
            else
            {
                decorator = WinDashPainter.getInstance();
            }
        }
        else
        {
            decorator = GenericDashPainter.getInstance();
        }
    }

    /**
     * Overidden setModel method that sets up the ChangeListener
     * to ensure we set the OS X button properties.
     */
    @Override
    public void setModel(ButtonModel newModel)
    {
        ButtonModel oldModel = getModel();

        // clientPropertySetter is null while the superclass constructor calls this method, so the
        // listener is neither removed nor added then.
        if ((oldModel != null) && (clientPropertySetter != null))
        {
            oldModel.removeChangeListener(clientPropertySetter);
        }

        // Any other model, null included, is replaced by a fresh TristateButtonModel. The tristate
        // methods below therefore only see a plain model if a subclass overrides this method. A
        // TristateButtonModel passed in is kept as is and can be shared by several checkboxes.
        if(!(newModel instanceof TristateButtonModel))
        {
            newModel = new TristateButtonModel();
        }

        super.setModel(newModel);

        // Re-read so the listener goes on the model that is actually installed.
        newModel = getModel();

        // attach another listener
        if ((newModel != null) && (clientPropertySetter != null))
        {
            newModel.addChangeListener(clientPropertySetter);
        }
    }

    /**
     * Returns true if the indeterminate state can be set programatically
     * or by mouse action, false otherwise.
     *
     * @return true if the indeterminate state can be cycled into
     * @see #setAllowsIndeterminate
     */
    public boolean getAllowsIndeterminate()
    {
        final ButtonModel model = getModel();

        return(model instanceof TristateButtonModel) && ((TristateButtonModel)model).getAllowsIndeterminate();
    }

    /**
     * Determines whether the indeterminate state can be set, by
     * programatically or by mouse action.
     *
     * @param b if true this component allow the indeterminate state
     * @see #getAllowsIndeterminate
     */
    public void setAllowsIndeterminate(final boolean b)
    {
        final ButtonModel model = getModel();

        if(model instanceof TristateButtonModel)
        {
            ((TristateButtonModel)model).setAllowsIndeterminate(b);
        }
    }

    /**
     * Gets the boolean value of the indeterminate property for this button,
     * such that "true" means that the button's visual state is represented
     * by the indeterminate dash.
     *
     * @return the indeterminate property of this button.
     * @see #setIndeterminate
     */
    public boolean isIndeterminate()
    {
        final ButtonModel model = getModel();

        return(model instanceof TristateButtonModel) && ((TristateButtonModel)model).isIndeterminate();
    }


    /**
     * Sets the boolean value of the indeterminate property for this button,
     * such that "true" means that the button's visual state is represented
     * by the indeterminate dash.
     *
     * @param b the indeterminate value
     * @see #isIndeterminate
     */
    public void setIndeterminate(final boolean b)
    {
        final ButtonModel model = getModel();

        if(model instanceof TristateButtonModel)
        {
            ((TristateButtonModel)model).setIndeterminate(b);
        }
    }


    /**
     * Gets the current state of the CheckBox.
     *
     * @return The current state enumerator.
     */
    public State getState()
    {
        final ButtonModel model = getModel();
        final State state;

        if(model instanceof TristateButtonModel)
        {
            // Only the tristate model can report INDETERMINATE; the branches below yield only
            // SELECTED or UNSELECTED.
            state = ((TristateButtonModel)model).getState();
        }
        else if(isSelected())
        {
            state = State.SELECTED;
        }
        else
        {
            state = State.UNSELECTED;
        }

        return state;
    }


    /**
     * Sets the current state of the CheckBox, equivalent to
     * changing the indeterminate state.
     *
     * @param state The new state of the checkbox.
     */
    public void setState(final State state)
    {
        final ButtonModel model = getModel();

        if(model instanceof TristateButtonModel)
        {
            ((TristateButtonModel)model).setState(state);
        }
        else
        {
            // A plain model has no mixed state, so INDETERMINATE is stored as unselected.
            model.setSelected(state == State.SELECTED);
        }
    }

    /**
     * Paints the standard checkbox, then lets the decorator paint the
     * indeterminate state on top of it.
     */
    @Override
    protected void paintComponent(final Graphics g)
    {
        super.paintComponent(g);

        // we are indeterminate, draw our dash
        if(isIndeterminate() && (decorator != null))
        {
            // The whole component bounds are passed, and the decorator works out the icon
            // rectangle itself. Painting after super keeps the dash on top of the box.
            decorator.paint(this, g, 0, 0, getWidth(), getHeight());
        }
    }

    /**
     * Attaches the client property setter to our model as a change listener.
     */
    protected void attachClientPropertySetter()
    {
        // setModel skipped the listener for the model installed during construction, so this call
        // is what attaches it. Calling it again is harmless because the listener is removed before
        // it is added.
        final ButtonModel model = getModel();

        if((model != null) && (clientPropertySetter != null))
        {
            // remove first so the listener is only attached once
            model.removeChangeListener(clientPropertySetter);

            model.addChangeListener(clientPropertySetter);
        }
    }

    /**
     * Returns a dummy icon for use for sizing our layout.
     */
    private Icon getSizingIcon()
    {
        // Created once and kept until setUI clears it, since measuring the default icon builds a
        // throwaway JCheckBox.
        if(sizingIcon == null)
        {
            // for sizing.
            final Dimension size = getDefaultIconSize();

            sizingIcon = new SizingIcon(size.width, size.height);
        }

        return sizingIcon;
    }

    /**
     * Returns the default icon size for JCheckBox.
     */
    private Dimension getDefaultIconSize()
    {
        // The box has no text and no icon, so its preferred size minus its insets is just the look
        // and feel's default icon. For example, a 21 x 21 preferred size with 4-pixel insets on
        // every side gives 13 x 13.
        final JCheckBox checkbox = new JCheckBox(null, null, false);

        final Dimension size = checkbox.getPreferredSize();

        checkbox.setSize(size); // set the size.

        final Insets insets = checkbox.getInsets();

        // shrink by insets, we need the base size!
        size.width -= insets.left + insets.right;
        size.height -= insets.top + insets.bottom;

        return size;
    }

    /**
     * Loads the Windows tristate icon on first use, null if it can't be loaded.
     */
    private static Icon getWindowsTristateIcon()
    {
        // The flag is set before the attempt, so a failed load is not retried. Every later call
        // returns null, and setUI then uses WinDashPainter.
        if (!LOADED_WINDOWS_TRISTATE_ICON)
        {
            LOADED_WINDOWS_TRISTATE_ICON = true;

            try
            {
                // Reading INSTANCE runs WindowsTristateIcon's static initializer. A reflection
                // failure there comes out as ExceptionInInitializerError and is caught below.
                WINDOWS_TRISTATE_ICON = WindowsTristateIcon.INSTANCE;
            }
            catch (final Throwable t)
            {
                CDebug.error(TristateCheckBox.class.getSimpleName(), "Could not load WindowsTristateIcon.", t);

                WINDOWS_TRISTATE_ICON = null;
            }
        }

        return WINDOWS_TRISTATE_ICON;
    }

    /**
     * The Mac OS X client property setter, this is a standard listener.
     */
    protected static class MacClientPropertySetter implements ChangeListener
    {
        private final TristateCheckBox checkbox;

        /**
         * The only constructor.
         *
         * @param button The button to set the client
         * property of.
         */
        public MacClientPropertySetter(final TristateCheckBox button)
        {
            checkbox = button;
        }

        /**
         * Sets the Mac Client property upon a button model state
         * change.
         *
         * @param e The change event.
         */
        @Override
        public void stateChanged(final ChangeEvent e)
        {
            // get our source model
            final ButtonModel model = checkbox.getModel();

            // The checkbox's current model is read rather than the event source. With a model
            // shared between boxes, each listener therefore sets the property on its own checkbox.
            if(model instanceof TristateButtonModel)
            {
                syncWithModel((TristateButtonModel) model);
            }
        }

        private void syncWithModel(final TristateButtonModel model)
        {
            // sync the Mac OS X client property
            final String newState;

            // Indeterminate is checked first, so it wins over a selected model.
            if (model.isIndeterminate())
            {
                newState = "indeterminate";
            }
            else if (model.isSelected())
            {
                newState = "selected";
            }
            else
            {
                newState = "unselected";
            }

            // This is set on every change event. putClientProperty fires no property change when
            // the old and new values are equal.
            checkbox.putClientProperty("JButton.selectedState", newState);
        }
    }

    /**
     * Allows us to clip an image.
     */
    protected static class ClippedImageIcon extends ImageIcon
    {
        private final int width;
        private final int height;

        /**
         * The standard constructor.
         *
         * @param img The {@code Image} to display in this icon.
         * @param w The width of the clipped region.
         * @param h The height of the clipped region.
         */
        public ClippedImageIcon(final Image img, final int w, final int h)
        {
            super(img);

            width = w;
            height = h;
        }

        /**
         * Overidden method.
         */
        @Override
        public int getIconWidth()
        {
            return width;
        }

        /**
         * Overidden method.
         */
        @Override
        public int getIconHeight()
        {
            return height;
        }

        /**
         * Draws the icon at the specified location.
         * The ImageObserver passed to this icon is used when displaying
         * the image obtained from this icon's image object.
         *
         * @param c the component to which the image observer will be passed
         * @param g the graphics context
         * @param x the x coordinate to draw the icon at
         * @param y the y coordinate to draw the icon at
         * @see #setImageObserver
         */
        @Override
        public void paintIcon(final Component c, final Graphics g, final int x, final int y)
        {
            if(getImageObserver() == null)
            {
                g.drawImage(getImage(), x, y, 6, getIconHeight(), c);
            }
            else
            {
                g.drawImage(getImage(), x, y, 6, getIconHeight(), getImageObserver());
            }
        }
    }

    /**
     * A simple icon that actually paints nothing, it is used as the
     * sizing icon for this class.
     */
    protected static class SizingIcon implements Icon
    {
        protected final int width;
        protected final int height;

        /**
         * Standard Constructor.
         */
        public SizingIcon(final int w, final int h)
        {
            width = w;
            height = h;
        }

        /**
         * Gets the width of the icon region.
         */
        @Override
        public int getIconWidth()
        {
            return width;
        }

        /**
         * Gets the height of the icon region.
         */
        @Override
        public int getIconHeight()
        {
            return height;
        }

        /**
         * This paints NOTHING.
         */
        @Override
        public void paintIcon(final Component c, final Graphics g, final int x, final int y)
        {
        }
    }

    /**
     * Clips an icon to a certain size.
     */
    protected static class ClippedIcon extends SizingIcon
    {
        protected final Icon icon;

        /**
         * Standard Constructor.
         */
        public ClippedIcon(final Icon icon, final int w, final int h)
        {
            super(w, h);

            this.icon = icon;
        }

        /**
         * Paints the icon.
         */
        @Override
        public void paintIcon(final Component c, final Graphics g, final int x, final int y)
        {
            // getClipBounds returns null when there is no clip. The old clip is restored from this
            // value afterwards, null included.
            final Rectangle clip = g.getClipBounds();

            // restrict painting to the clipped size if the current clip is larger
            if((clip == null) || (clip.width > width) || (clip.height > height))
            {
                // clipRect intersects with the current clip, so the painted area can only shrink.
                // It is narrowed only when there is no clip or when the clip is wider or taller
                // than the clipped size.
                g.clipRect(x, y, width, height);
            }

            icon.paintIcon(c, g, x, y);

            // Restores the clip so the caller's graphics are unchanged for whatever it paints
            // next.
            g.setClip(clip);
        }
    }

    /**
     * A decorator used to paint the indeterminate state as a dash,
     * centered on the icon region of the checkbox.
     */
    protected static class GenericDashPainter implements Decorator
    {
        /** Singleton instance */
        private static final GenericDashPainter INSTANCE = new GenericDashPainter();

        /* need our stuff here to move the base layout rectangles and reuse them */
        private final Rectangle viewRect = new Rectangle();
        /**
         * Every checkbox using this singleton reuses these rectangles. paint must therefore run on
         * one thread at a time, as Swing painting does on the event dispatch thread.
         */
        private final Rectangle iconRect = new Rectangle();
        private final Rectangle textRect = new Rectangle();

        /**
         * Gets the singleton indeterminate icon for this OS.
         */
        public static GenericDashPainter getInstance()
        {
            return INSTANCE;
        }

        /**
         * Paints the dash into the icon region of the checkbox.
         *
         * @param c the button, only a {@code TristateCheckBox} is painted.
         * @param g the Graphics to paint with.
         * @param x the upper left corner x to paint at.
         * @param y the upper left corner y to paint at.
         * @param w The width of the region to paint the dash into.
         * @param h The height of the region to paint the dash into.
         */
        @Override
        public void paint(final Component c, final Graphics g, final int x, final int y, final int w, final int h)
        {
            if (c instanceof TristateCheckBox)
            {
                final TristateCheckBox checkbox = (TristateCheckBox) c;

                final Font f = checkbox.getFont();

                g.setFont(f);

                // dummy layout rect
                final FontMetrics fm = checkbox.getFontMetrics(f);

                final Insets checkbox_insets = checkbox.getInsets();

                // The view rectangle is the component minus its insets: a 120 x 24 box with
                // 4-pixel insets all round gives x 4, y 4 and a size of 112 x 16.
                viewRect.x = checkbox_insets.left;
                viewRect.y = checkbox_insets.top;
                viewRect.width = c.getWidth() - (checkbox_insets.right + viewRect.x);
                viewRect.height = c.getHeight() - (checkbox_insets.bottom + viewRect.y);

                // layoutCompoundLabel writes into these rectangles, and they still hold the
                // previous checkbox's layout, so they start from zero.
                iconRect.x = iconRect.y = iconRect.width = iconRect.height = 0;
                textRect.x = textRect.y = textRect.width = textRect.height = 0;

                //
                // get the correct icon size
                //
                Icon icon = checkbox.getIcon();

                // With no icon of its own, the UI paints its default icon, so the dash must be
                // laid out against that icon's size.
                if (icon == null)
                {
                    // this is what we are trying to match
                    final ButtonUI ui = checkbox.getUI();

                    // basic-derived UIs can give us their default icon
                    if (ui instanceof BasicRadioButtonUI)
                    {
                        icon = ((BasicRadioButtonUI) ui).getDefaultIcon();
                    }
                    else
                    {
                        // Only the size matters here; the sizing icon paints nothing.
                        icon = checkbox.getSizingIcon();
                    }
                }

                // we have an icon to size against
                if(icon != null)
                {
                    // If no icon is found, iconRect stays all zero and the dash is placed around
                    // the component's top-left corner.
                    final String t = checkbox.getText();

                    // Uses the same alignment, text positions and gap as the button's own layout,
                    // so iconRect lands where the UI drew the icon. The gap is 0 when there is no
                    // text.
                    SwingUtilities.layoutCompoundLabel(
                        checkbox, fm, t, icon,
                        checkbox.getVerticalAlignment(),
                        checkbox.getHorizontalAlignment(),
                        checkbox.getVerticalTextPosition(),
                        checkbox.getHorizontalTextPosition(),
                        viewRect, iconRect, textRect,
                        (t == null) ? 0 : checkbox.getIconTextGap());
                }

                // paint our dash.
                paintDash(checkbox, g, iconRect);
            }
        }

        /**
         *  Paints the dash centered in the given icon rectangle.
         *
         * @param checkbox The checked box to paint.
         * @param g The graphics to paint the the
         *    dash on.
         * @param rect The rectangle to put the dash into.
         */
        protected void paintDash(final TristateCheckBox checkbox,
                                 final Graphics g,
                                 final Rectangle rect)
        {
            // get the center
            final int centerx = rect.x + (rect.width / 2);
            // This is the centre of the icon rectangle: a 13 x 13 rectangle at 0,0 gives 6,6.
            final int centery = rect.y + (rect.height / 2);
            final int sizew = 6;
            int sizex = 0;

            // widen the dash by one pixel for odd widths
            if((rect.width % 2) == 1) // odd
            {
                // The dash always starts HALF_DASH_SIZE pixels left of centre. For width 13 the
                // centre is 6 and the length is min(7, 9) = 7, covering pixels 3 to 9, centred on
                // 6. For width 12 the centre is also 6, and a length of 6 covers pixels 3 to 8,
                // centred on 5.5 like the box itself. Odd widths of 3 or less give a length of
                // zero or less, and nothing is drawn.
                sizex = Math.min(sizew + 1, rect.width - 4);
            }
            else
            {
                sizex = sizew;
            }

            // use the foreground colour, faded when disabled
            Color color = checkbox.getForeground();

            if (!checkbox.isEnabled())
            {
                // Same colour with an alpha of 90 out of 255, about 35 percent opaque.
                color = new Color(color.getRed(), color.getGreen(), color.getBlue(), 90);
            }

            g.setColor(color);
            // The dash is two pixels tall, on rows centery - 1 and centery.
            g.fillRect(centerx - HALF_DASH_SIZE, centery - 1, sizex, 2);
        }
    }

    /**
     * Loads the local Mac OS X dash icons.
     */
    protected static class MacDashPainter extends GenericDashPainter
    {
        /**
         * The dash icon, actually gotten from the
         * Checkbox menu item.
         */
        private static final Icon DASH_ICON = loadDashIcon();

        /**
         * The translucent icon, used to display when this component
         * is in a disabled state.
         */
        private static final Icon DASH_ICON_DISABLED = loadDisabledDashIcon();

        /** The singleton instance */
        private static final MacDashPainter INSTANCE = new MacDashPainter();

        /**
         * Loads the dash icon.
         *
         * @see #DASH_ICON
         */
        private static Icon loadDashIcon()
        {
            // Stays null off the Mac, and paintDash then falls back to the generic dash.
            Icon icon = null;

            if (CUtils.isMac)
            {
                icon = UIManager.getIcon("CheckBoxMenuItem.dashIcon");

                if (icon != null)
                {
                    // clip a 7 pixel wide icon down to 6 pixels
                    if (icon.getIconWidth() == 7)
                    {
                        // A 7-pixel-wide icon is shown as only 6 x 2.
                        icon = new ClippedIcon(icon, 6, 2);
                    }
                }
                else
                {
                    // gray scale it to OS X standards.
                    final GrayFilter filter = new GrayFilter(true, 25);

                    // Used only when the look and feel has no dash icon. The image is loaded by
                    // name through the toolkit, and GrayFilter(true, 25) brightens it and grays it
                    // by 25 percent.
                    Image orig = Toolkit.getDefaultToolkit().getImage("NSImage://NSMenuMixedState");

                    // filter it
                    ImageProducer prod = new FilteredImageSource(orig.getSource(), filter);

                    // createImage is asynchronous, so the width checked next is -1 until the image
                    // has loaded. In that case the ImageIcon branch is taken, and ImageIcon waits
                    // for loading to finish.
                    orig = Toolkit.getDefaultToolkit().createImage(prod);

                    // clip it
                    if(orig.getWidth(null) == 7)
                    {
                        icon = new ClippedImageIcon(orig, 6, 2);
                    }
                    else
                    {
                        icon = new ImageIcon(orig);
                    }
                }
            }

            return icon;
        }

        /**
         * Loads the disabled dash icon, a translucent copy of the dash icon.
         *
         * @see #DASH_ICON_DISABLED
         */
        private static Icon loadDisabledDashIcon()
        {
            Icon icon = null;

            if (CUtils.isMac)
            {
                // This reads DASH_ICON, so DASH_ICON must stay declared above DASH_ICON_DISABLED.
                // Static fields initialize in textual order, and DASH_ICON would still be null
                // here otherwise.
                final int w = DASH_ICON.getIconWidth();
                final int h = DASH_ICON.getIconHeight();

                final GraphicsConfiguration gc = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration();

                // Translucent so that everything outside the dash stays transparent.
                final Image img = gc.createCompatibleImage(w, h, Transparency.TRANSLUCENT);

                final Graphics g = img.getGraphics();

                g.setColor(new Color(0x00000000, true));
                g.fillRect(0, 0, w, h);
                ((Graphics2D)g).setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.55f));
                // Painted at 55 percent alpha onto a transparent image, which gives the faded dash
                // used when disabled.
                DASH_ICON.paintIcon(null, g, 0, 0);

                g.dispose();

                icon = new ImageIcon(img);
            }

            return icon;
        }

        /**
         * Gets the Mac OS X singleton instance.
         */
        public static MacDashPainter getInstance()
        {
            return INSTANCE;
        }

        /**
         * The singleton constructor -- only called to actually
         * create the single instance -- this constructor ensures
         * that no instances outside of the singleton of this
         * class are created.
         */
        private MacDashPainter()
        {
        }

        /**
         *  Paints the dash icon centered in the given icon rectangle.
         *
         * @param checkbox The checked box to paint.
         * @param g The graphics to paint the the
         *    dash on.
         * @param rect The rectangle to put the dash into.
         */
        @Override
        protected void paintDash(final TristateCheckBox checkbox, final Graphics g, final Rectangle rect)
        {
            // Off the Mac, or without a loaded dash icon, this painter behaves exactly like
            // GenericDashPainter.
            if(CUtils.isMac && (DASH_ICON != null))
            {
                final Icon use;

                if(checkbox.isEnabled())
                {
                    use = DASH_ICON;
                }
                else
                {
                    use = DASH_ICON_DISABLED;
                }

                final int iconw = use.getIconWidth();
                final int iconh = use.getIconHeight();

                // The icon is centred in the icon rectangle: a 6 x 2 icon in a 13 x 13 rectangle
                // at 0,0 is drawn at 3,5.
                use.paintIcon(checkbox, g, ((rect.width - iconw) / 2) + rect.x, ((rect.height - iconh) / 2) + rect.y);
            }
            else
            {
                super.paintDash(checkbox, g, rect);
            }
        }
    }

    /**
     * Loads the local Windows indeterminate dash icon.
     */
    protected static class WinDashPainter extends GenericDashPainter
    {
        /** Single instance */
        private static final WinDashPainter INSTANCE = new WinDashPainter();

        /** size of rollover border */
        private static final int XP_ROLLOVER_BORDER_SIZE = 3;

        /**
         * Gets the Windows singleton instance.
         */
        public static WinDashPainter getInstance()
        {
            return INSTANCE;
        }

        /**
         * The singleton constructor -- only called to actually
         * create the single instance -- this constructor ensures
         * that no instances outside of the singleton of this
         * class are created.
         */
        private WinDashPainter()
        {
        }

        /**
         *  Paints the indeterminate square in the given icon rectangle.
         *
         * @param checkbox The checked box to paint.
         * @param g The graphics to paint the the
         *    dash on.
         * @param rect The rectangle to put the dash into.
         */
        @Override
        protected void paintDash(final TristateCheckBox checkbox, final Graphics g, final Rectangle rect)
        {
            if(CUtils.isWindows)
            {
                if(CUtils.isXP)
                {
                    g.setColor(getCheckBoxColor(checkbox.isEnabled()));

                    // fill inside the rollover border
                    final int x = rect.x + XP_ROLLOVER_BORDER_SIZE;
                    final int y = rect.y + XP_ROLLOVER_BORDER_SIZE;
                    // The fill is inset by the rollover border on every side: a 13 x 13 rectangle
                    // gives a 7 x 7 square starting 3 pixels in.
                    final int w = rect.width - (XP_ROLLOVER_BORDER_SIZE * 2);
                    final int h = rect.height - (XP_ROLLOVER_BORDER_SIZE * 2);

                    g.fillRect(x, y, w, h);
                }
                else
                {
                    Color outerBorder1 = new Color(46, 99, 140);
                    Color outerBorder2 = new Color(28, 59, 84);

                    Color square1;
                    Color square2;
                    Color innerBorder1;
                    Color innerBorder2;

                    final ButtonModel model = checkbox.getModel();

                    // Colours are chosen by priority: disabled, then pressed and armed, then
                    // rollover, then the default.
                    if(!model.isEnabled())
                    {
                        outerBorder1 = new Color(173, 173, 173);
                        outerBorder2 = new Color(155, 155, 155);
                        square1 = new Color(192, 192, 192);
                        square2 = new Color(170, 170, 170);
                        innerBorder1 = new Color(216, 216, 216);
                        innerBorder2 = new Color(171, 171, 171);
                    }
                    else if(model.isPressed() && model.isArmed())
                    {
                        // When pressed, the two ends of the outer border gradient swap.
                        final Color temp = outerBorder1;

                        outerBorder1 = outerBorder2;
                        outerBorder2 = temp;
                        square1 = new Color(29, 69, 120);
                        square2 = new Color(54, 146, 197);
                        innerBorder1 = new Color(27, 87, 120);
                        innerBorder2 = new Color(46, 140, 193);
                    }
                    else if(model.isRollover())
                    {
                        square1 = new Color(68, 215, 235);
                        square2 = new Color(47, 149, 204);
                        innerBorder1 = new Color(135, 227, 240);
                        innerBorder2 = new Color(47, 114, 174);
                    }
                    else // default
                    {
                        square1 = new Color(60, 169, 211);
                        square2 = new Color(38, 105, 142);
                        innerBorder1 = new Color(131, 200, 227);
                        innerBorder2 = new Color(42, 90, 138);
                    }

                    // decrement height and width.
                    rect.width--;
                    rect.height--;

                    // These lines change the caller's rectangle in place. GenericDashPainter.paint
                    // resets iconRect before each layout, so the shrinking does not build up from
                    // one paint to the next. drawRect covers width + 1 pixels, which is why width
                    // and height are decremented first. A 13 x 13 rectangle at 0,0 becomes 12 x
                    // 12, then 8 x 8 at 2,2, so the outer border spans pixels 2 to 10.
                    rect.grow(-2, -2);

                    // outer border.
                    ((Graphics2D)g).setPaint(new GradientPaint(rect.x + 0.5f, rect.y, outerBorder1, rect.x + 5f, rect.y + 10f, outerBorder2));

                    g.drawRect(rect.x, rect.y, rect.width, rect.height);

                    // remove a pixel for inner
                    rect.grow(-1, -1);

                    ((Graphics2D)g).setPaint(new GradientPaint(rect.x + 1.5f, rect.y + 1, square1, rect.x + rect.width - 2, rect.y + rect.height, square2));

                    // One more pixel in gives 6 x 6 at 3,3. The fill covers pixels 3 to 8, and the
                    // inner border drawn next covers 3 to 9.
                    g.fillRect(rect.x, rect.y, rect.width, rect.height);

                    // draw inner border
                    ((Graphics2D)g).setPaint(new GradientPaint(rect.x + 0.5f, rect.y, innerBorder1, rect.x + rect.width - 1, rect.y + rect.height + 1, innerBorder2));


                    g.drawRect(rect.x, rect.y, rect.width, rect.height);
                }
            }
            else
            {
                super.paintDash(checkbox, g, rect);
            }
        }

        /**
         * Gets the colour used to fill the indeterminate square on Windows XP.
         *
         * @param active true if the box is active.
         */
        private static Color getCheckBoxColor(final boolean active)
        {
            final Color color;

            if(active)
            {
                color = new Color(33, 161, 33);
            }
            else
            {
                color = new Color(202, 200, 187);
            }

            return color;
        }

        /**
         * Paints a checkbox into an image on a cleared, transparent
         * background.
         *
         * @param checkbox The check box to paint.
         * @param img The image to paint into.
         * @param x The x offset to translate the painting by.
         * @param y The y offset to translate the painting by.
         * @param w The width of the region to clear.
         * @param h The height of the region to clear.
         */
        private static void paintCheckBox(final JCheckBox checkbox, final Image img, final int x, final int y, final int w, final int h)
        {
            final Graphics g = img.getGraphics();

            g.setColor(new Color(0x00000000, true));
            g.fillRect(0, 0, w, h);
            // The translation is applied after the clear so that only the checkbox's own painting
            // shifts. Negative insets place its icon area at 0,0 in the image.
            g.translate(x, y);

            // paint it
            checkbox.paint(g);

            g.dispose();
        }
    }

    /**
     * The Windows tristate icon. Paints the mixed state of the XP style
     * checkbox skin through reflection on the internal Windows look and
     * feel classes, and falls back to the default checkbox icon.
     *
     * @see #paintIcon
     */
    private static class WindowsTristateIcon implements Icon, Serializable
    {
        /* the size of the indeterminate cell */
        static final int csize = 13;

        /*
         * Reflected internal Windows look and feel types.
         */
        private static final Class<?> xpstyleClass;
        private static final Class<?> skinClass;
        private static final Class<?> stateClass;
        private static final Class<?> partClass;

        /*
         * Methods for painting the skin, these are not public.
         */
        private static final Method getXPMethod;
        private static final Method getSkinMethod;
        private static final Method paintSkinMethod;

        /*
         * Reflective objects
         */
        private static final Object schemaPart_checkbox;

        /** The new singleton icon! */
        private static final WindowsTristateIcon INSTANCE;

        /**
         * Any lookup failure aborts class initialization with ExceptionInInitializerError, which
         * getWindowsTristateIcon catches. INSTANCE is never created in that case.
         */
        static
        {
            try
            {
                xpstyleClass = Class.forName("com.sun.java.swing.plaf.windows.XPStyle");
                partClass = Class.forName("com.sun.java.swing.plaf.windows.TMSchema$Part");
                stateClass = Class.forName("com.sun.java.swing.plaf.windows.TMSchema$State");

                skinClass = Class.forName("com.sun.java.swing.plaf.windows.XPStyle$Skin");

                getXPMethod = xpstyleClass.getDeclaredMethod("getXP");

                // These members are not public, so access checks are turned off before they are
                // used.
                if(!getXPMethod.isAccessible())
                {
                    getXPMethod.setAccessible(true);
                }

                getSkinMethod = xpstyleClass.getDeclaredMethod("getSkin", Component.class, partClass);

                if(!getSkinMethod.isAccessible())
                {
                    getSkinMethod.setAccessible(true);
                }

                paintSkinMethod = skinClass.getDeclaredMethod("paintSkin", Graphics.class, Integer.TYPE, Integer.TYPE, stateClass);

                if(!paintSkinMethod.isAccessible())
                {
                    paintSkinMethod.setAccessible(true);
                }

                final Field field = partClass.getDeclaredField("BP_CHECKBOX");

                if(!field.isAccessible())
                {
                    field.setAccessible(true);
                }

                // The field is static, so get takes null as its receiver.
                schemaPart_checkbox = field.get(null);
            }
            catch(final Throwable t)
            {
                throw new ExceptionInInitializerError(t);
            }

            // load the instance
            INSTANCE = new WindowsTristateIcon(UIManager.getIcon("CheckBox.icon"));
        }

        private final Icon defaultIcon;

        /**
         * Generic Constructor.
         *
         * @param icon The default Windows icon.
         */
        WindowsTristateIcon(Icon icon)
        {
            // INSTANCE takes the CheckBox.icon of the look and feel that is active when the class
            // is first loaded. A later switch of look and feel does not change this icon.
            defaultIcon = icon;
        }

        /**
         * Paints the correct looking icon.
         *
         * @param c The {@code TristateCheckBox} instance.
         * @param g The graphics to paint the icon with.
         * @param x the top left corner to paint the icon at, x value.
         * @param y the top left corner to paint the icon at, y value.
         */
        @Override
        public void paintIcon(final Component c, final Graphics g, final int x, final int y)
        {
            boolean useDefaultPainter = true;

            // This assumes a JCheckBox; any other component fails here with ClassCastException.
            final JCheckBox cb = (JCheckBox) c;
            final ButtonModel buttonModel = cb.getModel();

            Object xp = null;

            try
            {
                // getXP is static, so the receiver is null. Any failure here counts as no XP
                // style.
                xp = getXPMethod.invoke(null);
            }
            catch(final Throwable t)
            {
                // no XP style, fall back to the default painter below
                xp = null;
            }

            if(xp != null)
            {
                if((buttonModel instanceof TristateButtonModel) && ((TristateButtonModel)buttonModel).isIndeterminate())
                {
                    // pick the mixed state matching the model
                    String stateStr = "MIXEDNORMAL";

                    if(!buttonModel.isEnabled())
                    {
                        stateStr = "MIXEDDISABLED";
                    }
                    else if(buttonModel.isPressed() && buttonModel.isArmed())
                    {
                        stateStr = "MIXEDPRESSED";
                    }
                    else if(buttonModel.isRollover())
                    {
                        stateStr = "MIXEDHOT";
                    }

                    Object schemaState = null;

                    // try to find the state
                    try
                    {
                        // The state constant is looked up by name on every paint.
                        final Field field = stateClass.getDeclaredField(stateStr);

                        if(!field.isAccessible())
                        {
                            field.setAccessible(true);
                        }

                        schemaState = field.get(null);
                    }
                    catch(final Throwable t)
                    {
                        // will fall through, set to null!
                        schemaState = null;

                        CDebug.error("TristateCheckBox", "Could not get TMSchema.State.", t);
                    }

                    // we have a schema, this *may* be set to null!
                    if(schemaState != null)
                    {
                        try
                        {
                            final Object skin = getSkinMethod.invoke(xp, c, schemaPart_checkbox);

                            // x and y are boxed to Integer to match the int parameters of
                            // paintSkin.
                            paintSkinMethod.invoke(skin, g, x, y, schemaState);

                            // the default will not do, we're happy
                            useDefaultPainter = false;
                        }
                        catch(final Throwable t)
                        {
                            // fall back to the default painter
                            CDebug.error("TristateCheckBox", "Could not paint XPStyle$Skin.", t);
                        }
                    }
                }
            }

            // could not paint at all!
            if(useDefaultPainter)
            {
                // paint with the default icon
                defaultIcon.paintIcon(cb, g, x, y);

                // only do if no XP and the model is in the correct indeterminate state
                if((xp == null) && (buttonModel instanceof TristateButtonModel) && ((TristateButtonModel)buttonModel).isIndeterminate())
                {
                    // This block runs only when there was no XP style at all. If XP styles exist
                    // but skin painting failed, the mixed state shows only as the default icon.
                    if(buttonModel.isEnabled())
                    {
                        g.setColor(UIManager.getColor("CheckBox.foreground"));
                    }
                    else
                    {
                        g.setColor(UIManager.getColor("CheckBox.shadow"));
                    }

                    // A 5 x 5 square placed 4 pixels in leaves 4 pixels on each side of a 13-pixel
                    // cell (csize): 4 + 5 + 4 = 13.
                    g.fillRect(x + 4, y + 4, 5, 5);
                }
            }
        }

        /**
         * For API compliance only, returns the icons real width.
         */
        @Override
        public int getIconWidth()
        {
            // Sized like the default icon so that layouts match those of a normal checkbox.
            return defaultIcon.getIconWidth();
        }

        /**
         * For API compliance only, returns the icons real height.
         */
        @Override
        public int getIconHeight()
        {
            return defaultIcon.getIconHeight();
        }
    }

    /**
     * Main test routine
     */
    public static class Test
    {
        public static void main(final String[] args)
        {
            // spew version information.
            System.out.println("java.version = " + System.getProperty("java.version"));

            final UIManager.LookAndFeelInfo[] info = UIManager.getInstalledLookAndFeels();

            for (int i = 0; i < info.length; i++)
            {
                System.out.println(info[i].getName());
                System.out.println(info[i].getClassName());
            }

            // switch to the system look and feel
            try
            {
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            }
            catch(final Throwable t)
            {
                t.printStackTrace();
            }

            // get the supported windows desktop property names
            final String[] propnames = (String[])Toolkit.getDefaultToolkit().getDesktopProperty("win.propNames");

            // print them!
            System.out.println("Supported windows property names:");

            // print out the elements
            if (propnames != null)
            {
                for (int i = 0; i < propnames.length; i++)
                {
                    System.out.println(propnames[i]);
                }
            }

            final JFrame frame = new JFrame(TristateCheckBox.class.getSimpleName() + " test");

            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

            final Container contentpane = new CGenericPanel();

            frame.setContentPane(contentpane);

            // the standard TristateCheckBox
            JCheckBox checkbox = new TristateCheckBox("TristateCheckBox");

            // this model is shared by the alignment test boxes below
            final ButtonModel model = checkbox.getModel();

            checkbox.addPropertyChangeListener(new PropertyChangeListener()
            {
                @Override
                public void propertyChange(final PropertyChangeEvent e)
                {
                    System.out.println(e.getPropertyName() + " : " + e.getOldValue() + " ->  " + e.getNewValue());
                }
            });

            contentpane.add(checkbox);

            final int[] HORIZONTAL_POSITIONS = { SwingConstants.LEFT, SwingConstants.CENTER, SwingConstants.RIGHT };
            final int[] VERTICAL_POSITIONS = { SwingConstants.TOP, SwingConstants.CENTER, SwingConstants.BOTTOM };

            for (int i = 0; i < HORIZONTAL_POSITIONS.length; i++)
            {
                for (int j = 0; j < HORIZONTAL_POSITIONS.length; j++)
                {
                    for (int k = 0; k < VERTICAL_POSITIONS.length; k++)
                    {
                        for (int l = 0; l < VERTICAL_POSITIONS.length; l++)
                        {
                            // 3 x 3 x 3 x 3 = 81 boxes, one for each mix of alignment and text
                            // position. All of them share the first box's model through setModel,
                            // which keeps a TristateButtonModel as is.
                            checkbox = new TristateCheckBox("TristateCheckBox " + String.valueOf(i) + String.valueOf(j) +
                                                            String.valueOf(k) + String.valueOf(l));

                            // share the model
                            checkbox.setModel(model);

                            // set alignment!
                            checkbox.setHorizontalAlignment(HORIZONTAL_POSITIONS[i]);
                            checkbox.setHorizontalTextPosition(HORIZONTAL_POSITIONS[j]);
                            checkbox.setVerticalAlignment(VERTICAL_POSITIONS[k]);
                            checkbox.setVerticalTextPosition(VERTICAL_POSITIONS[l]);

                            contentpane.add(checkbox);
                        }
                    }
                }
            }

            /* one TristateCheckBox for every combination of model states */
            final JPanel pane = new CGenericPanel(new GridLayout(0, 2));

            boolean indeterminate = false;
            boolean selected = false;
            boolean rollover = false;
            boolean pressed = false;
            boolean armed = false;

            // Five nested loops of two give 32 boxes in a two-column grid. Each flag flips at the
            // end of its own loop, so the labels count in binary from 00000 to 11111, read as
            // armed, pressed, rollover, selected, indeterminate.
            for (int i = 0; i < 2; i++)
            {
                for (int j = 0; j < 2; j++)
                {
                    for (int k = 0; k < 2; k++)
                    {
                        for (int m = 0; m < 2; m++)
                        {
                            for (int n = 0; n < 2; n++)
                            {
                                checkbox = new TristateCheckBox((armed ? "1" : "0") + (pressed ? "1" : "0") + (rollover ? "1" : "0") + (selected ? "1" : "0") + (indeterminate ? "1" : "0"));

                                final ButtonModel buttonModel = checkbox.getModel();

                                // set state up
                                buttonModel.setArmed(armed);
                                buttonModel.setPressed(pressed);
                                buttonModel.setRollover(rollover);
                                buttonModel.setSelected(selected);

                                ((TristateButtonModel) buttonModel).setIndeterminate(indeterminate);

                                pane.add(checkbox);

                                indeterminate = !indeterminate;
                            }

                            selected = !selected;
                        }

                        rollover = !rollover;
                    }

                    pressed = !pressed;
                }

                armed = !armed;
            }

            contentpane.add(pane);

            // hook for selection.
            final JCheckBox enabler = new JCheckBox("enabled", true);

            enabler.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(final ActionEvent e)
                {
                    // The model is shared, so this enables or disables the first box and all 81
                    // alignment boxes together.
                    model.setEnabled(enabler.isSelected());
                }
            });

            contentpane.add(enabler);

            final JCheckBox selectedButton = new JCheckBox("selected");

            selectedButton.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(final ActionEvent e)
                {
                    model.setSelected(selectedButton.isSelected());
                }
            });

            contentpane.add(selectedButton);

            final JCheckBox indeterminateButton = new JCheckBox("indeterminate");

            indeterminateButton.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(final ActionEvent e)
                {
                    ((TristateButtonModel)model).setIndeterminate(indeterminateButton.isSelected());
                }
            });

            contentpane.add(indeterminateButton);

            checkbox = new JCheckBox("JCheckBox");
            checkbox.setSelected(true); // should look "regularly disabled"
            checkbox.setEnabled(false);

            contentpane.add(checkbox);

            final JCheckBox normalCheckBox = checkbox;

            enabler.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(final ActionEvent e)
                {
                    normalCheckBox.setEnabled(enabler.isSelected());
                }
            });

            // add that extra button with the client property
            checkbox = new JCheckBox("os x client prop");

            // A plain JCheckBox, showing how the look and feel renders the client property on its
            // own.
            checkbox.putClientProperty("JButton.selectedState", "indeterminate");
            checkbox.setSelected(false); // ensure

            contentpane.add(checkbox);

            // add a non-indeterminate capable one
            final TristateCheckBox binaryTristateBox = new TristateCheckBox("Binary TristateCheckBox");

            // Starts with the indeterminate state disallowed; the control box below toggles that.
            binaryTristateBox.setAllowsIndeterminate(false);
            binaryTristateBox.setSelected(true); // ensure
            contentpane.add(binaryTristateBox);

            // enable it!
            enabler.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(final ActionEvent e)
                {
                    binaryTristateBox.setEnabled(enabler.isSelected());
                }
            });

            // toggles whether the binary box allows the indeterminate state
            final JCheckBox binaryTristateBoxControl = new JCheckBox("Binary TristateCheckBox Control", false);

            binaryTristateBoxControl.setSelected(true); // ensure
            contentpane.add(binaryTristateBoxControl);
            binaryTristateBoxControl.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(final ActionEvent e)
                {
                    binaryTristateBox.setAllowsIndeterminate(binaryTristateBoxControl.isSelected());
                }
            });

            // show the default checkbox icon
            contentpane.add(new JCheckBox("Default Icon", UIManager.getIcon("CheckBox.icon")));

            System.out.println(UIManager.getIcon("CheckBox.icon"));

            // create the base icon
            final JCheckBox jcheckbox = new JCheckBox();

            jcheckbox.setEnabled(true);

            final Dimension size = jcheckbox.getPreferredSize();

            jcheckbox.setSize(size); // set the size.

            final Insets insets = jcheckbox.getInsets();

            // shrink by insets, we need the base size!
            size.width -= insets.left + insets.right;
            // Same base-size calculation as getDefaultIconSize.
            size.height -= insets.top + insets.bottom;

            final GraphicsConfiguration gc = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration();

            // create full image, then xor the images
            BufferedImage checkedImage = gc.createCompatibleImage(size.width, size.height, Transparency.TRANSLUCENT);

            jcheckbox.setSelected(true);
            // Negative insets shift the painting so that the icon area lands at 0,0.
            WinDashPainter.paintCheckBox(jcheckbox, checkedImage, -insets.left, -insets.top, size.width, size.height);

            BufferedImage img = gc.createCompatibleImage(size.width, size.height, Transparency.TRANSLUCENT);

            jcheckbox.setSelected(false);
            WinDashPainter.paintCheckBox(jcheckbox, img, -insets.left, -insets.top, size.width, size.height);

            // XOR the checked image onto the unchecked one
            final Graphics g2 = img.getGraphics();

            ((Graphics2D)g2).setComposite(XorComposite.getInstance());

            g2.drawImage(checkedImage, 0, 0, null);

            g2.dispose();

            final JLabel label = new JLabel(new ImageIcon(img));

            label.setBorder(BorderFactory.createLineBorder(Color.red));

            contentpane.add(label);

            frame.setSize(800, 600);

            frame.setVisible(true);
        }
    }
}
