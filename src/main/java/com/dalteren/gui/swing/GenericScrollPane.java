package com.dalteren.gui.swing;

import com.dalteren.CUtils;
import com.dalteren.gui.GuiUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.MouseWheelEvent;
import java.util.LinkedList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;

/**
 * UI-enhanced variant of <code>JScrollPane</code> component.
 */
public class GenericScrollPane extends JScrollPane {

    /**
     * The Interface MouseWheelFilter.
     */
    public interface MouseWheelFilter {

        /**
         * Filtered mouse wheel event.
         * 
         * @param e
         *            the e
         * 
         * @return true, if successful
         */
        public boolean filteredMouseWheelEvent(MouseWheelEvent e);
    }

    /**
     * An optional mouse wheel filter that reinterprets Shift-mouse wheel scrolling as horizontal scrolling.
     */
    protected static class HorizontalMouseWheelScroller implements MouseWheelFilter {

        /** The scroll pane. */
        private final JScrollPane scrollPane;

        /**
         * Instantiates a new horizontal mouse wheel scroller.
         * 
         * @param pane
         *            the pane
         */
        protected HorizontalMouseWheelScroller(JScrollPane pane) {
            scrollPane = pane;
        }

        /**
         * {@inheritDoc}
         * 
         * @see com.dalteren.gui.swing.GenericScrollPane.MouseWheelFilter#filteredMouseWheelEvent(java.awt.event.MouseWheelEvent)
         */
        public boolean filteredMouseWheelEvent(MouseWheelEvent e) {
            boolean filtered = false;
            // Acts only with Shift held and a nonzero amount. It reports the event as handled even
            // when there is no visible horizontal bar, so Shift-wheel then scrolls nothing.
            if (scrollPane.isWheelScrollingEnabled() && (e.getModifiers() & InputEvent.SHIFT_MASK) != 0 && e.getScrollAmount() != 0) {
                // look for a horizontal scroll bar
                JScrollBar scrollbar = scrollPane.getHorizontalScrollBar();
                if (scrollbar != null && scrollbar.isVisible()) {
                    int direction = e.getWheelRotation() < 0 ? -1 : 1;
                    if (e.getScrollType() == MouseWheelEvent.WHEEL_UNIT_SCROLL) {
                        // The step is the wheel amount times the unit increment, signed by
                        // direction. For example, 3 notches at an increment of 16 give ±48.
                        int delta = e.getScrollAmount();
                        if (direction > 0)
                            delta *= scrollbar.getUnitIncrement(direction);
                        else
                            delta *= -scrollbar.getUnitIncrement(direction);
                        int oldValue = scrollbar.getValue();
                        int newValue = oldValue + delta;

                        // Check for overflow
                        if (delta > 0 && newValue < oldValue) {
                            newValue = scrollbar.getMaximum();
                        }
                        else if (delta < 0 && newValue > oldValue) {
                            newValue = scrollbar.getMinimum();
                        }

                        scrollbar.setValue(newValue);
                    }
                    else if (e.getScrollType() == MouseWheelEvent.WHEEL_BLOCK_SCROLL) {
                        int oldValue = scrollbar.getValue();
                        int blockIncrement = scrollbar.getBlockIncrement(direction);
                        // A block scroll moves exactly one block increment, whatever the wheel
                        // amount.
                        int delta = blockIncrement * ((direction > 0) ? 1 : -1);
                        scrollbar.setValue(oldValue + delta);
                    }
                }
                filtered = true;
            }

            return filtered;
        }
    }

    /** The mouse wheel filters array. */
    private final List<MouseWheelFilter> mouseWheelFilters = new LinkedList<MouseWheelFilter>();

    /**
     * Instantiates a new generic scroll pane.
     * 
     * @param view
     *            the view
     * @param vsbPolicy
     *            the vsb policy
     * @param hsbPolicy
     *            the hsb policy
     */
    public GenericScrollPane(Component view, int vsbPolicy, int hsbPolicy) {
        super(view, vsbPolicy, hsbPolicy);
        // This default filter is added first, so filters added later run before it.
        addMouseWheelFilter(new HorizontalMouseWheelScroller(this));

        // Set colors onto scrollbars.

        initializeScrollBars();

        fixWindowsClassicBorder();
    }

    /**
     * Instantiates a new generic scroll pane.
     * 
     * @param view
     *            the view
     */
    public GenericScrollPane(Component view) {
        this(view, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    }

    /**
     * Instantiates a new generic scroll pane.
     * 
     * @param vsbPolicy
     *            the vsb policy
     * @param hsbPolicy
     *            the hsb policy
     */
    public GenericScrollPane(int vsbPolicy, int hsbPolicy) {
        this(null, vsbPolicy, hsbPolicy);
    }

    /**
     * Instantiates a new generic scroll pane.
     */
    public GenericScrollPane() {
        this(null, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    }

    /**
     * Fix windows classic border.
     */
    public void fixWindowsClassicBorder() {
        if (CUtils.isWindows) {
            // Fix the case that the viewport's default border is displayed.
            Border border = getBorder();
            // Replaces a missing or basic field border with a one-pixel line border. Button.shadow
            // is preferred, with TabbedPane.darkShadow as the fallback.
            if (border == null || border.getClass().getName().indexOf("BasicBorders$FieldBorder") >= 0) {
                Color borderColor = UIManager.getColor("Button.shadow"); //$NON-NLS-1$
                if (borderColor == null)
                    borderColor = UIManager.getColor("TabbedPane.darkShadow"); //$NON-NLS-1$
                border = BorderFactory.createLineBorder(borderColor);
                setBorder(border);
            }
        }
    }

    /**
     * Initialize scroll bars.
     */
    protected void initializeScrollBars() {
        JScrollBar h_scrollar = getHorizontalScrollBar();
        if (h_scrollar != null && !GuiUtils.isIMClassicStyle()) {
            h_scrollar.setBackground(GuiUtils.getButtonNScrollBarBaseColor());
        }

        JScrollBar v_scrollar = getVerticalScrollBar();
        if (v_scrollar != null && !GuiUtils.isIMClassicStyle()) {
            v_scrollar.setBackground(GuiUtils.getButtonNScrollBarBaseColor());
        }
    }

    /**
     * Adds a mouseWheel event filter. This is a rudimentary way of changing the behavior of the scroll bar. The filter runs in reverse order of addition; i.e. the last one added runs first. Filters may or may not consume the event, thereby preventing additional filter methods from executing.
     * 
     * @param f
     *            filter to add.
     */
    public void addMouseWheelFilter(MouseWheelFilter f) {
        // Inserting at the front makes the filter added last run first.
        mouseWheelFilters.add(0, f);
    }

    /**
     * Removes mouse wheel event filter.
     * 
     * @param f
     *            filter to remove.
     */
    public void removeMouseWheelFilter(MouseWheelFilter f) {
        // Removes only the first matching occurrence.
        mouseWheelFilters.remove(f);
    }

    /**
     * Process mouse wheel event.
     * 
     * @param e
     *            the e
     */
    @Override
    protected void processMouseWheelEvent(MouseWheelEvent e) {
        // With wheel scrolling disabled, the event goes neither to the filters nor to the default
        // handling. The first filter that returns true stops the chain and skips the default
        // scrolling.
        if (isWheelScrollingEnabled()) {
            boolean filtered = false;
            for (MouseWheelFilter filter : mouseWheelFilters) {
                if (filter.filteredMouseWheelEvent(e)) {
                    filtered = true;
                    break;
                }
            }
            if (!filtered) {
                super.processMouseWheelEvent(e);
            }
        }
    }
}
