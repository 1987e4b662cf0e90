/*
 * Gathers the map's non-null selected vertices and opens a modal dialog that asks for horizontal
 * and vertical scale percentages. On OK, it posts one layout edit named "scale" for those
 * vertices, with an argument built from the two numbers, such as "150x80". The last values typed
 * are kept in static fields, so every later dialog opens with them. Cancel closes the dialog
 * without an edit, but the values typed are still remembered.
 */
package com.dalteren.intermapper.graph.graph2d.action;

import com.dalteren.gui.GUIResources;
import com.dalteren.gui.GraphicsUtilities;
import com.dalteren.gui.WindowPositioner;
import com.dalteren.gui.swing.CGenericDialog;
import com.dalteren.gui.swing.CGenericPanel;
import com.dalteren.gui.swing.ColumnLayout;
import com.dalteren.gui.swing.GenericTextField;
import com.dalteren.gui.swing.IntegerDocument;
import com.dalteren.intermapper.CIMDocPanel;
import com.dalteren.intermapper.Map;
import com.dalteren.intermapper.action.SelectedEditAction;
import com.dalteren.intermapper.graph.graph2d.Vertex2D;
import com.dalteren.intermapper.graph.graph2d.edit.Vertex2DLayoutEdit;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class Vertex2DScaleAction extends SelectedEditAction
{
    public Vertex2DScaleAction(CIMDocPanel panel)
    {
        super("layout-scale", panel);
    }

    @Override
    public void actionPerformed(ActionEvent evt)
    {
        // Any selection opens the dialog, even a single vertex. Null entries from the iterator are
        // dropped, and if every entry is null no dialog opens.
        if(map.getSelectedVertexCount() > 0)
        {
            List<Vertex2D> vertices = new LinkedList<Vertex2D>();
            Iterator<Vertex2D> itr = map.getSelectedVertices();
            while(itr.hasNext())
            {
                Vertex2D vertex = itr.next();
                if(vertex != null)
                {
                    vertices.add(vertex);
                }
            }
            if(!vertices.isEmpty())
            {
                scale(map, vertices);
            }
        }
    }

    @Override
    public void setEnabled(boolean b)
    {
        // The menu item is enabled only for two or more selected vertices, which is stricter than
        // the one-vertex check in actionPerformed. The null check on map keeps this from failing
        // when no map is attached.
        super.setEnabled(b && (map != null) && (map.getSelectedVertexCount() > 1));
    }

    public static void scale(Map m, List<Vertex2D> vertices)
    {
        Window win = m.getWindowAncestor();
        Dialog dialog;
        // The owner type follows the map's window: a Dialog owner when the map sits inside a
        // dialog; otherwise the window is cast to Frame.
        if(win instanceof Dialog)
        {
            dialog = new ScaleLayoutDialog((Dialog)win, m, vertices);
        }
        else
        {
            dialog = new ScaleLayoutDialog((Frame)win, m, vertices);
        }

        // The dialog is modal, so this call blocks until the dialog is hidden; by then any scale
        // edit has already been posted from the dialog's own actionPerformed.
        dialog.setVisible(true);
    }

    private static class ScaleLayoutDialog extends CGenericDialog
        implements ActionListener
    {
        /**
         * These are static, so they are shared by all dialog instances for the life of the class.
         * "100" means 100 percent.
         */
        private static String lastScaleX = "100";
        private static String lastScaleY = "100";

        private final JTextField horizontal = new GenericTextField(8);
        private final JTextField vertical = new GenericTextField(8);

        private final JButton ok = new JButton(GUIResources.getText("button", "OK"));
        private final JButton cancel = new JButton(GUIResources.getText("button", "Cancel"));

        private Map map;

        /** The list of the map's vertices that are selected at the time the dialog is
         * created. When the user clicks on the OK button, this is used to determine
         * which vertices to scale using the magnification factor.
         * @see #actionPerformed(java.awt.event.ActionEvent)
         */
        private List<Vertex2D> vertices;

        private ScaleLayoutDialog(Dialog d, Map m, List<Vertex2D> selectedVertices)
        {
            super(d, GUIResources.getText("title", "Scale"), true);
            init(m, selectedVertices);
        }

        private ScaleLayoutDialog(Frame f, Map m, List<Vertex2D> selectedVertices)
        {
            super(f, GUIResources.getText("title", "Scale"), true);
            init(m, selectedVertices);
        }

        private void init(Map m, List<Vertex2D> selection)
        {
            // DOCUMENT_MODAL blocks input only to windows that share this dialog's document root,
            // rather than to every window in the application.
            setModality(DOCUMENT_MODAL, true);
            setDefaultCloseOperation(DISPOSE_ON_CLOSE);
            map = m;
            vertices = selection;

            JPanel contentPane = new CGenericPanel(null);
            contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.PAGE_AXIS));

            Container panel = new CGenericPanel(GraphicsUtilities.DEFAULT_LEFT_FLOWLAYOUT);
            JLabel label = new JLabel(GUIResources.getText("label", "Scale positions of selected items:"));
            panel.add(label);
            contentPane.add(panel);
            contentPane.add(Box.createVerticalStrut(2));

            panel = new CGenericPanel(null);
            panel.setLayout(new ColumnLayout(panel, 4, 6));

            label = new JLabel(GUIResources.getText("label", "Horizontal:"));
            label.setLabelFor(horizontal);
            panel.add(label);
            Container fieldPane = new Box(BoxLayout.LINE_AXIS);
            horizontal.setHorizontalAlignment(JTextField.TRAILING);
            horizontal.setToolTipText(GUIResources.getText("tooltip", "Enter scaling factor"));
            fieldPane.add(horizontal);
            label = new JLabel("%");
            fieldPane.add(label);
            panel.add(fieldPane);

            label = new JLabel(GUIResources.getText("label", "Vertical:"));
            label.setLabelFor(vertical);
            label.setHorizontalAlignment(JLabel.TRAILING);
            panel.add(label);
            fieldPane = new Box(BoxLayout.LINE_AXIS);
            vertical.setHorizontalAlignment(JTextField.TRAILING);
            vertical.setToolTipText(GUIResources.getText("tooltip", "Enter scaling factor"));
            fieldPane.add(vertical);
            label = new JLabel("%");
            fieldPane.add(label);
            panel.add(fieldPane);

            contentPane.add(panel);

            contentPane.add(Box.createVerticalStrut(10));

            Box buttonPanel = new Box(BoxLayout.LINE_AXIS);
            layoutConfirmationButtons(buttonPanel, ok, cancel);
            contentPane.add(buttonPanel);

            contentPane.setBorder(BorderFactory.createEmptyBorder(10, 20, 14, 20));
            setContentPane(contentPane);
            setResizable(false);
            getRootPane().setDefaultButton(ok);

            // Because the fields have their own listeners, Enter inside a field reaches
            // actionPerformed below and moves focus on, instead of pressing the default OK button.
            horizontal.addActionListener(this);
            vertical.addActionListener(this);
            ok.addActionListener(this);
            cancel.addActionListener(this);
            initCancelButton(cancel);

            // The documents are replaced before the remembered texts are set; doing it the other
            // way round would drop those texts along with the old documents.
            horizontal.setDocument(new IntegerDocument(0, 10000));
            vertical.setDocument(new IntegerDocument(0, 10000));
            Dimension size = horizontal.getMaximumSize();
            // The maximum width becomes the column count times the width of '0', for example 8 × 7
            // px = 56 px, which stops the LINE_AXIS box from stretching the field. The maximum
            // height is left as it was.
            size.width = horizontal.getColumns() * horizontal.getFontMetrics(horizontal.getFont()).charWidth('0');
            horizontal.setMaximumSize(size);
            vertical.setMaximumSize(size);

            horizontal.setText(lastScaleX);
            vertical.setText(lastScaleY);

            pack();
            WindowPositioner.setLocationRelativeTo(SwingUtilities.windowForComponent(m), this);
        }

        @Override
        public void dispose()
        {
            // The listeners on OK and Cancel are removed only after disposal. The text fields keep
            // theirs.
            super.dispose();

            ok.removeActionListener(this);
            cancel.removeActionListener(this);
        }

        @Override
        @Deprecated
        public void show()
        {
            // Focus is requested before the modal show blocks, so the horizontal field is focused
            // when the dialog appears.
            horizontal.requestFocusInWindow();
            super.show();
        }

        @Override
        public void actionPerformed(ActionEvent evt)
        {
            Object source = evt.getSource();
            // Enter in either field only moves focus to the next component; it never validates or
            // applies anything.
            if(source == horizontal)
            {
                horizontal.transferFocus();
            }
            else if(source == vertical)
            {
                vertical.transferFocus();
            }
            else
            {
                // OK, Cancel and any other source reach here. Only a non-Cancel source validates
                // and builds the scale string.
                String scaleX = horizontal.getText().trim();
                String scaleY = vertical.getText().trim();
                String scaleStr = null;

                if(source != cancel)
                {
                    // An empty field beeps, refocuses that field and returns, leaving the dialog
                    // open for correction.
                    if(scaleX.length() == 0)
                    {
                        getToolkit().beep();
                        horizontal.requestFocus();
                        return;
                    }

                    if(scaleY.length() == 0)
                    {
                        getToolkit().beep();
                        vertical.requestFocus();
                        return;
                    }

                    StringBuilder scale = new StringBuilder(15);
                    int p;

                    try
                    {
                        // parseInt normalises the text, so "050" becomes 50 in the argument. Text
                        // it cannot parse, such as an int overflow, beeps and returns the same way
                        // as an empty field.
                        p = Integer.parseInt(scaleX);
                    }
                    catch(NumberFormatException err)
                    {
                        getToolkit().beep();
                        horizontal.requestFocus();
                        return;
                    }
                    scale.append(p);
                    scale.append('x');

                    try
                    {
                        p = Integer.parseInt(scaleY);
                    }
                    catch(NumberFormatException err)
                    {
                        getToolkit().beep();
                        vertical.requestFocus();
                        return;
                    }
                    scale.append(p);

                    // For example, fields "150" and "80" give the argument "150x80". Cancel leaves
                    // scaleStr null, so no edit is made.
                    scaleStr = new String(scale);
                }

                // The dialog is hidden before the fields are remembered and the edit is posted;
                // the non-empty texts are stored even on Cancel.
                setVisible(false);

                if(scaleX.length() > 0)
                {
                    lastScaleX = scaleX;
                }

                if(scaleY.length() > 0)
                {
                    lastScaleY = scaleY;
                }

                if(scaleStr != null)
                {
                    // The edit covers the vertex list captured when the dialog was created, not
                    // the map's selection at the time OK is pressed.
                    Vertex2DLayoutEdit edit = new Vertex2DLayoutEdit(map, "scale", scaleStr);

                    for(Iterator<Vertex2D> itr = vertices.iterator(); itr.hasNext();)
                    {
                        edit.add(itr.next());
                    }

                    map.postEdit(edit);
                }

                // Disposal comes last on both the OK and Cancel paths, after the edit has been
                // posted.
                dispose();
            }
        }
    }
}
