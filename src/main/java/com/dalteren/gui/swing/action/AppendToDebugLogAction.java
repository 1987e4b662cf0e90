/*
 * Lets the user write text into the client debug log at a chosen level. The action opens a
 * non-modal dialog with a text area and a level combo box. On Append the dialog passes the trimmed
 * text and the selected level to the static append method. That method replaces each %DATE% marker
 * with the current short date and time, then sends the text to the matching CDebug method. The
 * dialog builds, positions and shows itself from its constructor, so creating it is all the action
 * has to do.
 */
package com.dalteren.gui.swing.action;

import com.dalteren.CDebug;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.GraphicsUtilities;
import com.dalteren.gui.WindowPositioner;
import com.dalteren.gui.swing.CGenericDialog;
import com.dalteren.gui.swing.CGenericPanel;
import com.dalteren.gui.swing.GenericScrollPane;
import com.dalteren.gui.swing.GenericTextArea;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormat;
import java.util.Date;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;

public class AppendToDebugLogAction extends AbstractAction
{
  public AppendToDebugLogAction ()
  {
    super ("debug-append");
  }

  public void actionPerformed (ActionEvent evt)
  {
    new AppendTextDialog ();
  }

  public static void append (String text, Object level)
  {
    // The 6 below is the length of "%DATE%". For "a %DATE% b", i is 2, so the prefix "a " and the
    // suffix from index 8, " b", surround the formatted date.
    int i = text.indexOf ("%DATE%", 0);
    while (i >= 0)
    {
      StringBuilder buffer = new StringBuilder (text.length () + 20);
      buffer.append (text.substring (0, i));
      DateFormat format = DateFormat.getDateTimeInstance
        (DateFormat.SHORT, DateFormat.SHORT);
      buffer.append (format.format (new Date ()));
      buffer.append (text.substring (i + 6));
      text = new String (buffer);

      // Each pass removes one marker, so rescanning from index 0 finds the next one until none are
      // left.
      i = text.indexOf ("%DATE%", 0);
    }

    // Matching is exact and case-sensitive; "Info", null or any other value falls through to info.
    if ("Debug".equals (level))
    {
      CDebug.debug (text);
    }
    else if ("Warn".equals (level))
    {
      CDebug.warn (text);
    }
    else if ("Error".equals (level))
    {
      CDebug.error (text);
    }
    else if ("Fatal".equals (level))
    {
      CDebug.fatal (text);
    }
    else
    {
      CDebug.info (text);
    }
  }

  private static class AppendTextDialog extends CGenericDialog
    implements ActionListener
  {
    /**
     * These names are the values that append matches, with "Info" handled by its default branch.
     */
    private static final String[] LEVELS =
      new String [] { "Debug", "Info", "Warn", "Error", "Fatal" };

    private final JTextArea textField = new GenericTextArea (3, 24);
    private final JComboBox<String> levelChoice = new JComboBox<> (LEVELS);
    private final JButton cancel
      = new JButton (GUIResources.getText ("button", "Cancel"));

    public AppendTextDialog ()
    {
      super (CDebug.getDebugFrame (),
             GUIResources.getText ("title", "Append to Client Debug Log"),
             false);

      setDefaultCloseOperation (DISPOSE_ON_CLOSE);

      JPanel contentPane =
        new CGenericPanel (new BorderLayout (0, 6));
      contentPane.setBorder
        (BorderFactory.createEmptyBorder (10, 10, 10, 10));

      {
        JPanel labelPane =
          new CGenericPanel (GraphicsUtilities.DEFAULT_LEFT_FLOWLAYOUT);
        JLabel l = new JLabel
          (GUIResources.getText ("label", "Append the following text:"));
        l.setLabelFor (textField);
        labelPane.add (l);

        contentPane.add (labelPane, BorderLayout.PAGE_START);
      }

      {
        // The default text is a separator line that append turns into a dated banner.
        textField.setText ("-------- %DATE% --------");
        JScrollPane scroller = new GenericScrollPane (textField,
          ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
          ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        contentPane.add (scroller, BorderLayout.CENTER);
      }

      {
        Box buttonPane = new Box (BoxLayout.LINE_AXIS);
        buttonPane.setBorder
          (BorderFactory.createEmptyBorder (4, 0, 0, 0));

        buttonPane.add (levelChoice);

        buttonPane.add (Box.createHorizontalGlue ());

        buttonPane.add (Box.createHorizontalStrut (10));

        JButton ok = new JButton (GUIResources.getText ("button", "Append"));

        layoutConfirmationButtons (buttonPane, ok, cancel);

        contentPane.add (buttonPane, BorderLayout.PAGE_END);

        setContentPane (contentPane);

        getRootPane ().setDefaultButton (ok);

        // The dialog is packed so it has a size before it is positioned against its parent.
        // Showing it comes last, after the button listeners are attached.
        pack ();

        ok.addActionListener (this);
        cancel.addActionListener (this);

        initCancelButton (cancel);

        WindowPositioner.setLocationRelativeTo (getParent (), this);

        setVisible (true);
      }
    }

    public void actionPerformed (ActionEvent evt)
    {
      // Any source other than the cancel button appends the text, including the Append button when
      // Enter triggers it as the default button.
      if (evt.getSource () != cancel)
      {
        String text = textField.getText ().trim ();
        AppendToDebugLogAction.append (text, levelChoice.getSelectedItem ());
      }

      // Either button closes the dialog and releases its window resources.
      setVisible (false);
      dispose ();
    }
  }
}
