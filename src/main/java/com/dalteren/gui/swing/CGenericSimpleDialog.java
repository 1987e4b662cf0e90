/*
 * Dialog that forwards every constructor to CGenericDialog and widens its preferred size to fit
 * its title. The title's width is measured with the look-and-feel "Label.font", not the title-bar
 * font, and 110px are added. The height always stays as the superclass gives it.
 */
package com.dalteren.gui.swing;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Window;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

@SuppressWarnings({"WeakerAccess", "JavaDoc"})
public class CGenericSimpleDialog extends CGenericDialog {
    public CGenericSimpleDialog() {
        super();
    }

    public CGenericSimpleDialog(Frame owner) {
        super(owner);
    }

    public CGenericSimpleDialog(Frame owner, boolean modal) {
        super(owner, modal);
    }

    public CGenericSimpleDialog(Frame owner, String title) {
        super(owner, title);
    }

    public CGenericSimpleDialog(Frame owner, String title, boolean modal) {
        super(owner, title, modal);
    }

    public CGenericSimpleDialog(Dialog owner) {
        super(owner);
    }

    public CGenericSimpleDialog(Dialog owner, boolean modal) {
        super(owner, modal);
    }

    public CGenericSimpleDialog(Dialog owner, String title) {
        super(owner, title);
    }

    public CGenericSimpleDialog(Dialog owner, String title, boolean modal) {
        super(owner, title, modal);
    }

    public CGenericSimpleDialog(Window owner) {
        super(owner);
    }

    public CGenericSimpleDialog(Window owner, boolean modal) {
        super(owner, modal);
    }

    public CGenericSimpleDialog(Window owner, String title) {
        super(owner, title);
    }

    public CGenericSimpleDialog(Window owner, String title, boolean modal) {
        super(owner, title, modal);
    }

    @Override
    public Dimension getPreferredSize() {
        Dimension retVal = super.getPreferredSize();

        // make the dialog wide enough to show its whole title,
        // with 110px of extra room beside the title text

        String title = getTitle();
        if (title != null) {
            Font defaultFont = UIManager.getDefaults().getFont("Label.font");
            int titleStringWidth = SwingUtilities.computeStringWidth(new JLabel().getFontMetrics(defaultFont), title);
            titleStringWidth += 110;
            // Widens only if the superclass width plus 10 is no more than the target. E.g. a title
            // 200px wide gives 310: a superclass width of 300 (310 ≤ 310) is replaced by 310,
            // while 301 (311 > 310) is kept.
            if (retVal.getWidth() + 10.0 <= titleStringWidth) {
                retVal = new Dimension(titleStringWidth, (int) retVal.getHeight());
            }
        }

        return retVal;
    }
}
