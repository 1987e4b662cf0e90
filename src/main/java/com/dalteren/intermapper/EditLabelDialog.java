/*
 * One label-editing dialog per owner window, created through getInstance, wrapping an
 * EditLabelPane with OK, Cancel and a hide-label control. Callers configure the pane through
 * setType and the editLabel overloads; editLabel then shows the modal dialog and, after it closes,
 * returns the pane's format text, or null if it was cancelled. getInstance returns null while a
 * dialog for that window is still registered, and dispose removes the registration. cancelled is
 * reset to true each time the dialog is shown, so closing it without OK counts as a cancel.
 */
package com.dalteren.intermapper;

import com.dalteren.gui.GUIResources;
import com.dalteren.gui.WindowPositioner;
import com.dalteren.gui.swing.CGenericDialog;
import com.dalteren.gui.swing.CGenericPanel;
import com.dalteren.intermapper.graph.graph2d.ColorDefinitions;
import com.dalteren.intermapper.net.IMConnection;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.WeakHashMap;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class EditLabelDialog extends CGenericDialog
    implements ActionListener
{

    /**
     * Weak keys let entries for collected windows drop out; every access synchronizes on the map
     * itself.
     */
    private static final java.util.Map<Window, EditLabelDialog> instanceMap =
        new WeakHashMap<Window, EditLabelDialog>(2);

    public static EditLabelDialog getInstance(Window win)
    {
        return getInstance(win, false);
    }

    /**
     * Returns a new dialog, or null when one is already registered for win, so callers must handle
     * null. For a window that is neither Frame nor Dialog, the owner becomes its frame from
     * JOptionPane and the entry is keyed by that frame.
     */
    public static EditLabelDialog getInstance(Window win,
                                              boolean forLinkNotifiers)
    {
        EditLabelDialog dialog;
        synchronized (instanceMap) {
            dialog = instanceMap.get(win);
            if (dialog == null) {
                if (win instanceof Frame) {
                    dialog = new EditLabelDialog((Frame)win, forLinkNotifiers);
                } else if (win instanceof Dialog) {
                    dialog = new EditLabelDialog((Dialog)win, forLinkNotifiers);
                } else {
                    win = JOptionPane.getFrameForComponent(win);
                    dialog = new EditLabelDialog((Frame)win, forLinkNotifiers);
                }
                instanceMap.put(win, dialog);
            } else {
                dialog = null; // indicate the one existing already is getting reused
            }
        }
        return dialog;
    }


    protected final EditLabelPane labelPane = new EditLabelPane();
    private final JButton ok = new JButton(GUIResources.getText("button", "OK"));
    protected String subject;
    /**
     * True unless OK closed the dialog; read by editLabel, wasCancelled and getSubject.
     */
    private boolean cancelled;
    /**
     * When true, setType leaves link notifier tags unfiltered for message labels.
     */
    private boolean forLinkNotifiers;

    private EditLabelDialog(Frame parent, boolean forLinkNotifiers)
    {
        super(parent, GUIResources.getText("title", "Edit Label"), true);
        this.forLinkNotifiers = forLinkNotifiers;
        init();
    }

    private EditLabelDialog(Dialog parent, boolean forLinkNotifiers)
    {
        super(parent, GUIResources.getText("title", "Edit Label"), true);
        this.forLinkNotifiers = forLinkNotifiers;
        init();
    }

    private final void init()
    {
        setModality(DOCUMENT_MODAL, true);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        JButton cancel = new JButton(GUIResources.getText("button", "Cancel"));

        JPanel contentPane =
            new CGenericPanel(new MigLayout("insets dialog, fill, hidemode 3",
                                            "","[]unrelated![nogrid, grow 0]"));
        contentPane.add(labelPane, "grow, wrap");
        contentPane.add(labelPane.getHideLabel(), "tag left");
        contentPane.add(cancel, "tag cancel, wmin button, sizegroup button");
        contentPane.add(ok, "tag ok, wmin button, sizegroup button");
        setContentPane(contentPane);

        cancel.addActionListener(this);
        ok.addActionListener(this);
        initCancelButton(cancel);
        // Enter triggers OK.
        getRootPane().setDefaultButton(ok);

        // Enforce a minimum dialog size.
        pack();
        Dimension size = getMinimumSize();
        // Height is fixed at 400 whatever the packed minimum is, and width is at least 450; a
        // packed minimum of 380x250 becomes 450x400.
        size.height = 400;
        size.width = Math.max(size.width, 450);
        setMinimumSize(size);

        WindowPositioner.setLocationRelativeTo(getParent(), this);
    }

    @Deprecated public void show()
    {
        if (!isVisible()) {
            cancelled = true; // disallow cancel to return partially filled string.
            // Let the label pane run its setup once the dialog is shown.
            EventQueue.invokeLater(labelPane);
        }
        // For this modal dialog, this blocks until the dialog is hidden.
        super.show();
    }

    public String editLabel(EditLabelPane.LabelType type, String subj,
                            String fmt, IMConnection connection)
    {
        setType(type, connection);
        labelPane.setSubject(subj);
        labelPane.setShowSubject(true);
        // A subject label shows the subject field and hides the visibility control.
        setShowLabelVisibility(false);
        labelPane.setFormat(fmt);
        return editLabel();
    }

    public String editLabel(EditLabelPane.LabelType type, String fmt,
                            IMConnection connection)
    {
        setType(type, connection);
        labelPane.setFormat(fmt);
        return editLabel();
    }

    public String editLabel(String fmt, Boolean labelVisible)
    {
        // Leaves the type, title and tag filtering from any earlier setType unchanged.
        setLabelVisible(labelVisible);
        labelPane.setFormat(fmt);
        return editLabel();
    }

    public String editLabel()
    {
        setVisible(true);
        // Runs only after the modal show returns; the result is null unless OK was pressed.
        return cancelled ? null : labelPane.getFormat();
    }

    public boolean wasCancelled() { return cancelled; }

    // Delegate to interior class.
    public void initFontToolbar(ColorDefinitions ctable,
                                String ffamily, int fsize, int fstyle, int justify,
                                String color, boolean textShouldBeColored,
                                boolean textCanBeJustified)
    {
        labelPane.initFontToolbar(ctable, ffamily, fsize, fstyle, justify, color,
                                  textShouldBeColored, textCanBeJustified);
        // init always sets a minimum, so this normally runs. For example, an old minimum of
        // 450x400 and a new computed one of 520x380 give 520x400.
        if (isMinimumSizeSet()) {
            Dimension size = getMinimumSize();
            // Set minimum size to null in order to allow the size to grow,
            // then compare it to the new preferred size and set the
            // larger width/height as the minimum.
            setMinimumSize(null);
            Dimension minSize = getMinimumSize();
            size.width = Math.max(size.width, minSize.width);
            size.height = Math.max(size.height, minSize.height);
            setMinimumSize(size);
        }
    }

    // Delegate to interior class.
    public void setShowSubject(boolean b) { labelPane.setShowSubject(b); }

    public String getSubject()
    {
        String subj;
        // The subject is withheld after a cancel, matching editLabel's null result.
        if (wasCancelled())
            subj = null;
        else
            subj = labelPane.getSubject();
        return subj;
    }

    // Delegate to interior class.
    public void setShowLabelVisibility(boolean b)
    {
        labelPane.setShowLabelVisibility(b);
    }

    public void setLabelVisible(Boolean b)
    {
        labelPane.setLabelVisible(b);
    }

    public Boolean isLabelVisible()
    {
        return labelPane.isLabelVisible();
    }

    public String getFontFamily()
    {
        return labelPane.getFontFamily();
    }

    public int getFontStyle()
    {
        return labelPane.getFontStyle();
    }

    public int getFontSize()
    {
        return labelPane.getFontSize();
    }

    public int getJustification()
    {
        return labelPane.getJustification();
    }

    public boolean isJustificationSupported()
    {
        return labelPane.isJustificationSupported();
    }

    public String getForegroundColor()
    {
        return labelPane.getForegroundColor();
    }

    // ********************************************* //
    // --- Implementation of ActionListener interface --- //
    // ********************************************* //

    @Override
    public void actionPerformed(ActionEvent evt)
    {
        // Any source other than OK, here Cancel, marks the edit as cancelled.
        cancelled = (evt.getSource() != ok);
        setVisible(false);
        dispose();
    }

    @Override
    public void dispose()
    {
        super.dispose();
        synchronized (instanceMap) {
            // Removed by value because the key may be the parent frame rather than the window
            // passed to getInstance.
            instanceMap.values().remove(this);
        }
    }

    public void setType(EditLabelPane.LabelType type, IMConnection connection)
    {
        String title;
        boolean filterLinkNofierTags = false;
        switch (type) {
            case NETWORK:
                title = GUIResources.getText("title", "Edit Network Label");
                break;
            case DEVICE:
                title = GUIResources.getText("title", "Edit Device Label");
                break;
            // Any other type is treated as a message. Its link notifier tags are filtered unless
            // the dialog was built for link notifiers, so forLinkNotifiers=false gives filtering.
            default:
                title = GUIResources.getText("title", "Edit Message");
                // Filter link notifier tags unless this is used for link notifiers.
                filterLinkNofierTags = !forLinkNotifiers;
                break;
        }
        setTitle(title);
        labelPane.setType(type, connection, filterLinkNofierTags);
    }
}
