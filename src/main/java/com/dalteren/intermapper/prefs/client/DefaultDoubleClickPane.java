/*
 * Edits the default double-click action, a URL kept under the user preferences node
 * "/com/dalteren" at key "default_double_click". The constructor sorts the stored URL by its
 * prefix into one of four combo entries and shows either an editable URL field or a read-only name
 * label. actionPerformed handles each new pick, opening the helper or built-in dialog and
 * restoring the previous pick if that dialog returns no URL. Whatever ends up in urlField is what
 * applyChanges saves. A popup listener makes picking the entry that is already selected rerun
 * actionPerformed too.
 */
package com.dalteren.intermapper.prefs.client;

import com.dalteren.gui.GUIResources;
import com.dalteren.gui.swing.GenericComboBox;
import com.dalteren.gui.swing.GenericTextField;
import com.dalteren.gui.swing.LabelPane;
import com.dalteren.gui.swing.TabularLayout;
import com.dalteren.intermapper.action.BuiltinDefaultAction;
import com.dalteren.intermapper.action.HelperDefaultAction;
import com.dalteren.intermapper.prefs.AbstractPreferencePane;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.prefs.Preferences;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class DefaultDoubleClickPane extends ClientPreferencePane implements ActionListener
{
  /**
   * Index constants into TYPES; each string sits at the position its constant names.
   */
  private static final int HELPER_APP = 0;
  private static final int OPEN_URL = 1;
  private static final int BUILT_IN = 2;
  private static final int NOOP = 3;
  
  /**
   * Filled with localized labels in the static block; actionPerformed tells the modes apart with
   * equals against these same strings.
   */
  private static final String[] TYPES = new String[4];

  private final JLabel actionLabel = new JLabel();
  private final JTextField urlField = new GenericTextField(32);
  private final GenericComboBox typeChoice = new GenericComboBox(TYPES);
  /**
   * Last accepted selection, put back into the combo when a dialog returns no URL.
   */
  private Object type;
  
  static
  {
    TYPES[HELPER_APP] = GUIResources.getText("label", "Helper App...");
    TYPES[OPEN_URL] = GUIResources.getText("label", "Open URL...");
    TYPES[BUILT_IN] = GUIResources.getText("label", "Built In...");

    TYPES[NOOP] = GUIResources.getText("label", "None");
  }
  
  public DefaultDoubleClickPane()
  {
    JLabel subheading = AbstractPreferencePane.createHeader(GUIResources.getText("label", "Default Double-Click Action"));
    LabelPane descriptiveText = new LabelPane(GUIResources.getText("label", "Devices and Networks on a Map that do not have an assigned action to perform when double-clicked will use this default action."));
    
    Preferences prefs = Preferences.userRoot().node("/com/dalteren");
    // With nothing stored, the built-in get-info action is the default.
    String url = prefs.get("default_double_click", "imremote_action://get-info");
    
    urlField.setText(url);

    String name = null;
    boolean urlWritable = false;
    
    typeChoice.ensureMinimumTextWidth(0);
    
    if (url.startsWith("imremote_helper://"))
    {
      typeChoice.setSelectedItem(TYPES[HELPER_APP]);
      name = HelperDefaultAction.getActionName(url);
    }
    else if (url.startsWith("imremote_action://"))
    {
      if ("noop".equals(url.substring("imremote_action://".length())))
      {
        typeChoice.setSelectedItem(TYPES[NOOP]);
      }
      else
      {
        name = BuiltinDefaultAction.getActionName(url);
        typeChoice.setSelectedItem(TYPES[BUILT_IN]);
      }
    }
    else
    {
      typeChoice.setSelectedItem(TYPES[OPEN_URL]);
      urlWritable = true;
      name = url;
    }
    
    // Only Open URL shows the editable field; every other mode shows the label, while urlField
    // still holds the URL that applyChanges saves.
    actionLabel.setText(name);
    urlField.setEditable(urlWritable);
    urlField.setVisible(urlWritable);
    actionLabel.setVisible(!urlWritable);
    type = typeChoice.getSelectedItem();

    setBorder(null);
  
    {
      int rowIndex = 0;
      TabularLayout tbLayout = new TabularLayout(this, 4, 6, 4);
      setLayout(tbLayout);
      tbLayout.setLeftMargin(10);
      tbLayout.setRightMargin(10);
      tbLayout.setTopMargin(10);

      // Add components to layout
      tbLayout.addComponent(rowIndex, subheading, 4);
      rowIndex++;
      
      tbLayout.addEmptyCellAt(rowIndex, 0);
      tbLayout.addComponent(rowIndex, descriptiveText, 3);
      rowIndex++;
      
      tbLayout.addEmptyCellAt(rowIndex, 1);
      tbLayout.addComponentAt(rowIndex, 2, typeChoice);
      // The field and the label share this cell; the setVisible calls above and in actionPerformed
      // choose which one appears.
      tbLayout.addToggleCompsAt(rowIndex, 3, urlField, actionLabel, 1);
      rowIndex++;
      
      tbLayout.setColumnWidthFitText(0, 0);
      tbLayout.setColumnWidthFitText(1, 0);
      tbLayout.setColumnWidthFitText(2, 5);
    }
    
    typeChoice.addActionListener(this);
    typeChoice.addPopupMenuListener(new SameSelectionActionFirer(typeChoice));
    
    typeChoice.setToolTipText(GUIResources.getText("tooltip", "Choose action"));
    urlField.setToolTipText(GUIResources.getText("tooltip", "Enter URL"));
  }

  /**
   * Every mode keeps its URL in urlField, so saving the field's text works for all four choices.
   */
  public void applyChanges()
  {
    Preferences prefs = Preferences.userRoot().node("/com/dalteren");
    
    prefs.put("default_double_click", urlField.getText());
  }

  public String getName()
  {
    return "defaultdoubleclick";
  }

  public void actionPerformed(ActionEvent event)
  {
    Object selection = typeChoice.getSelectedItem();
    
    typeChoice.hidePopup();
    boolean urlWritable = false;
    
    if (selection.equals(TYPES[OPEN_URL]))
    {
      urlWritable = true;
      urlField.requestFocusInWindow();
      type = selection;
    }
    else if (selection.equals(TYPES[NOOP]))
    {
      String url = "imremote_action://noop";
      urlField.setText(url);
      actionLabel.setText(null);
      type = selection;
    }
    else if (selection.equals(TYPES[BUILT_IN]))
    {
      // The dialog is seeded with the current URL. A null result leaves the field untouched and
      // puts the previous mode back.
      BuiltinDefaultAction.BuiltinActionDialog dialog = BuiltinDefaultAction.getDialog(this, urlField.getText());
      
      String url = dialog.getURL();
      if (url != null)
      {
        urlField.setText(url);
        String name = dialog.getActionName();
        // If the dialog gives no display name, the raw URL is shown instead.
        if (name == null) name = url;
        actionLabel.setText(name);
        type = selection;
      }
      else
      {
        // Keeps the field's current editability, so an Open URL mode stays editable after the
        // dialog returns no URL.
        urlWritable = urlField.isEditable();
        typeChoice.setSelectedItem(type);
      }
    }
    else if (selection.equals(TYPES[HELPER_APP]))
    {
      HelperDefaultAction.HelperDefaultActionDialog dialog = HelperDefaultAction.getDialog(this, urlField.getText());
      
      String url = dialog.getURL();
      if (url != null)
      {
        urlField.setText(url);
        String name = dialog.getActionName();
        if (name == null) name = url;
        actionLabel.setText(name);
        type = selection;
      }
      else
      {
        urlWritable = urlField.isEditable();
        typeChoice.setSelectedItem(type);
      }
    }
    // Runs on every path, so the field and the label are never both visible.
    urlField.setEditable(urlWritable);
    urlField.setVisible(urlWritable);
    actionLabel.setVisible(!urlWritable);
  }
  
  private static class SameSelectionActionFirer implements PopupMenuListener,Runnable
  {
    private final JComboBox comboBox;
    private Object oldSelection;
    
    SameSelectionActionFirer(JComboBox choice)
    {
      comboBox = choice;
    }
    
    /**
     * Remembers the selection at the moment the popup opens.
     */
    public void popupMenuWillBecomeVisible(PopupMenuEvent e)
    {
      oldSelection = comboBox.getSelectedItem();
    }
    
    public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
    {
      // A null oldSelection, as popupMenuCanceled leaves it, skips the re-fire.
      if (oldSelection != null)
      {
        // Deferred, so the check runs after the combo has finished handling the click that closed
        // the popup.
        EventQueue.invokeLater(this);
      }
    }
    
    public void popupMenuCanceled(PopupMenuEvent e)
    {
      oldSelection = null;
    }

    public void run()
    {
      // Identity check. Only when the same entry was picked again is it set once more; JComboBox
      // fires an action event even for an unchanged item, so picking Built In again reopens its
      // dialog.
      if (comboBox.getSelectedItem() == oldSelection)
      {
        comboBox.setSelectedItem(oldSelection);
      }
      oldSelection = null;
    }
  }
}
