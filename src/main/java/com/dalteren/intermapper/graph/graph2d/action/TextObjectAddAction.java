/*
 * Opens a modal dialog in which the user types text and picks font family, style, size,
 * justification and colour on a toolbar, then adds that text to the map as a new vertex. The
 * dialog first asks the server for the default network preferences and only becomes visible in
 * handleKaliResponse, after seeding the toolbar from them. On Add it posts a NetworkAddEdit with
 * an empty label together with an AddTextResponseListener that holds the chosen settings. When the
 * server answers with the IDs of the added vertices, the listener runs on the event queue. It
 * selects those vertices and posts separate edits for justification, label, text shape, font and
 * colour.
 */
package com.dalteren.intermapper.graph.graph2d.action;

import com.dalteren.CDebug;
import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.WindowPositioner;
import com.dalteren.gui.swing.CGenericDialog;
import com.dalteren.gui.swing.CGenericPanel;
import com.dalteren.gui.swing.GenericScrollPane;
import com.dalteren.gui.swing.GenericTextPane;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.gui.swing.TextStyleToolBar;
import com.dalteren.intermapper.CIMDocPanel;
import com.dalteren.intermapper.Map;
import com.dalteren.intermapper.action.EditAction;
import com.dalteren.intermapper.graph.graph2d.ColorDefinitions;
import com.dalteren.intermapper.graph.graph2d.Vertex2D;
import com.dalteren.intermapper.graph.graph2d.edit.NetworkAddEdit;
import com.dalteren.intermapper.graph.graph2d.edit.Vertex2DColorEdit;
import com.dalteren.intermapper.graph.graph2d.edit.Vertex2DLabelEdit;
import com.dalteren.intermapper.graph.graph2d.edit.Vertex2DShapeEdit;
import com.dalteren.intermapper.graph.graph2d.edit.Vertex2DTextFontEdit;
import com.dalteren.intermapper.graph.graph2d.edit.Vertex2DTextPositionEdit;
import com.dalteren.intermapper.graph.graph2d.edit.Vertex2DTextStyleEdit;
import com.dalteren.intermapper.graph.graph2d.shape.Vertex2DShape;
import com.dalteren.kali.KaliDebug;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.kali.KaliResponse;
import com.dalteren.kali.KaliUpdate;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.JViewport;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * The action itself only picks the right dialog owner; the dialog and the response listener do the
 * rest of the work.
 */
public class TextObjectAddAction extends EditAction
{

   public TextObjectAddAction(final CIMDocPanel document)
   {
      super("add-text", document);
   }


   /**
    * Popup-menu invocations place the text at the map's context point, others at the next free
    * vertex location. A null window fails the instanceof test and goes to the Frame constructor.
    * No reference to the dialog is kept, because it shows and disposes itself.
    */
   public void actionPerformed(final ActionEvent evt)
   {
      final boolean contextual = isFromPopupMenu(evt);
      final Window win = map != null ? map.getWindowAncestor() : null;

      if (win instanceof Dialog)
         new AddTextDialog((Dialog)win, map, contextual);
      else
         new AddTextDialog((Frame)win, map, contextual);
   }


   protected boolean isDocumentModal()
   {
      return true;
   }


   /**
    * Plays three listener roles: button clicks (Add or Cancel), the server's reply to the
    * preference request, and toolbar changes that restyle the preview text.
    */
   private static class AddTextDialog extends CGenericDialog
      implements ActionListener, KaliEventListener, ChangeListener
   {

      private final TextStyleToolBar toolbar = new TextStyleToolBar();
      /**
       * Text pane whose width follows the viewport only while the viewport is wider than the
       * text's preferred width. Short text fills the visible area, and long lines scroll
       * horizontally instead of wrapping.
       */
      private final JTextPane textField = new GenericTextPane()
      {
         // Set only while super.getPreferredSize runs, so the width-tracking check below does not
         // call getPreferredSize again from inside it.
         private boolean inPreferredSize;

         public Dimension getPreferredSize()
         {
            inPreferredSize = true;
            final Dimension dim = super.getPreferredSize();
            inPreferredSize = false;
            return dim;
         }

         public boolean getScrollableTracksViewportWidth()
         {
            if (!inPreferredSize &&getParent() instanceof JViewport)
               return ((JViewport)getParent()).getWidth() > getPreferredSize().width;

            return false;
         }
      };
      /**
       * Kept as a field so actionPerformed can tell Cancel apart; any other source, i.e. the
       * default Add button, is treated as confirmation.
       */
      private final JButton cancel = new JButton(GUIResources.getText("button", "Cancel"));
      private final boolean useContextPoint;
      /**
       * Cleared in dispose; actionPerformed and stateChanged copy it to a local and skip map work
       * when it is null.
       */
      private Map map;


      public AddTextDialog(final java.awt.Dialog owner, final Map target, final boolean contextual)
      {
         super(owner, GUIResources.getText("title", "Add Text"), true);
         useContextPoint = contextual;
         init(target);
      }


      public AddTextDialog(final java.awt.Frame owner, final Map target, final boolean contextual)
      {
         super(owner, GUIResources.getText("title", "Add Text"), true);
         useContextPoint = contextual;
         init(target);
      }


      /**
       * Builds the layout and packs it before sizing, because the width is derived from the
       * toolbar's packed preferred size. Listeners are attached at the end, and the dialog is
       * positioned before the preference request that eventually shows it.
       */
      private void init(final Map target)
      {
         map = target;
         setModality(DOCUMENT_MODAL, true);
         setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

         final JPanel contentPane = new CGenericPanel(new BorderLayout(0, 4));
         contentPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
         toolbar.setColorTable(map.getColorTable());
         contentPane.add(toolbar, BorderLayout.PAGE_START);

         final Box southPane = new Box(BoxLayout.PAGE_AXIS);
         final Box buttonPane = new Box(BoxLayout.LINE_AXIS);
         final JButton ok = new JButton(GUIResources.getText("button", "Add"));

         buttonPane.setBorder(BorderFactory.createEmptyBorder(4, 0, 0, 0));
         layoutConfirmationButtons(buttonPane, ok, cancel);
         southPane.add(buttonPane);
         contentPane.add(southPane, BorderLayout.PAGE_END);

         final JScrollPane scroller = new GenericScrollPane(textField, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
            JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
         // On macOS the horizontal scroll bar is always shown rather than only when needed.
         if (CUtils.isMac)
            scroller.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
         contentPane.add(scroller, BorderLayout.CENTER);

         setContentPane(contentPane);
         getRootPane().setDefaultButton(ok);
         setResizable(false);
         pack();

         final Insets insets = contentPane.getInsets();
         // Example: toolbar preferred width 300 and insets of 10 on each side give 300 + 4 + 20 =
         // 324, then 332 off macOS, so setSize(332, 180). A 200-wide toolbar gives 224 or 232, and
         // the 280 minimum wins.
         int width = toolbar.getPreferredSize().width + 4 + insets.left + insets.right;
         if (!CUtils.isMac)
            width += 8;
         setSize(Math.max(280, width), 180);

         ok.addActionListener(this);
         cancel.addActionListener(this);
         initCancelButton(cancel);
         toolbar.addChangeListener(this);
         textField.requestFocus();
         WindowPositioner.setLocationRelativeTo(getParent(), this);
         // the dialog is shown once the default network preferences arrive
         map.getServer().getProperty("pref.network.default.*", this, false);
      }


      /**
       * Dropping the map after disposal makes any late button or toolbar callback a no-op for the
       * map.
       */
      public void dispose()
      {
         super.dispose();
         map = null;
      }


      /**
       * Empty or whitespace-only text gives error feedback and returns early, leaving the dialog
       * open. Otherwise the vertex is created with an empty label; the text and styling are
       * applied later by the response listener, once the server reports the new vertex ID.
       */
      public void actionPerformed(final ActionEvent evt)
      {
         final Object source = evt.getSource();
         final Map mMap = map;

         if (source != cancel && mMap != null)
         {
            final String text = textField.getText().trim();

            if (text.length() == 0)
            {
               textField.requestFocus();
               CDebug.provideErrorFeedback(textField);
               return;
            }

            final Point loc;

            // The map's X and Y offsets are added to the context point before it is used as the
            // new vertex position.
            if (useContextPoint)
            {
               loc = mMap.getContextPoint();
               loc.x += mMap.getOffsetX();
               loc.y += mMap.getOffsetY();
            }
            else
            {
               loc = mMap.getNextVertexLocation();
            }

            // The edit's error status string is captured now so the listener can show it if the
            // server rejects the add.
            final NetworkAddEdit edit = new NetworkAddEdit(mMap, "", loc.x, loc.y);
            mMap.postEdit(edit,
               new AddTextResponseListener(text,
               toolbar.getFontFamily(),
                  toolbar.isBold(), toolbar.isItalic(),
               String.valueOf(toolbar.getFontSize()),
               toolbar.getJustification(),
               toolbar.getColor(),
               mMap,
               edit.getErrorStatusString()));
         }

         // Reached both after a successful Add and after Cancel; only the empty-text case above
         // keeps the dialog open.
         setVisible(false);
         dispose();
      }


      /**
       * Mirrors the toolbar into the preview. The font comes from the toolbar's derived font. The
       * foreground colour is looked up by name in the map's colour table, when one exists.
       * Justification is mapped to a paragraph alignment, and anything other than LEFT or RIGHT
       * becomes centred.
       */
      public void stateChanged(final ChangeEvent e)
      {
         textField.setFont(toolbar.deriveFont());
         final Map mMap = map;

         if (mMap != null)
         {
            final ColorDefinitions colorTable = mMap.getColorTable();

            if (colorTable != null)
            {
               final Color fg = colorTable.getColor(toolbar.getColor());
               textField.setForeground(fg);
               textField.setSelectedTextColor(fg);
            }
         }

         // apply the toolbar justification as paragraph alignment
         final SimpleAttributeSet attributes = new SimpleAttributeSet();
         int alignment;

         switch (toolbar.getJustification())
         {
            case SwingConstants.LEFT:
               alignment = StyleConstants.ALIGN_LEFT;
               break;

            case SwingConstants.RIGHT:
               alignment = StyleConstants.ALIGN_RIGHT;
               break;

            default:
               alignment = StyleConstants.ALIGN_CENTER;
               break;
         }

         StyleConstants.setAlignment(attributes, alignment);
         final StyledDocument doc = (StyledDocument)textField.getDocument();
         // Realigns every existing paragraph; the following call on the pane sets the same
         // alignment for the paragraph at the caret or selection.
         doc.setParagraphAttributes(0, doc.getLength(), attributes, false);
         textField.setParagraphAttributes(attributes, false);
      }


      /**
       * Starts from Vertex2D.DEFAULT_FONT, right justification and black. These are overridden
       * only when the response is OK and carries a non-empty java.util.Map of preferences. The
       * dialog is shown whatever the response code, so a failed request still opens it with these
       * defaults.
       */
      public void handleKaliResponse(final KaliResponse evt)
      {
         final Font defaultFont = Vertex2D.DEFAULT_FONT;
         String family = defaultFont.getFamily();
         int style = defaultFont.getStyle();
         int size = defaultFont.getSize();
         int justification = SwingConstants.RIGHT;
         String color = "black";

         if (evt.getResponseCode() == KaliResponse.OK)
         {
            java.util.Map<?, ?> prefs = null;
            Object value = evt.getValue();

            if (value instanceof java.util.Map)
               prefs = (java.util.Map<?, ?>)evt.getValue();

            if (prefs != null && !prefs.isEmpty())
            {
               // One builder is reused for every key: after each lookup it is truncated back to
               // the saved prefix length. Example: "pref.network.default.color", then
               // "pref.network.default.label." plus "font", "size", "position" and "style".
               final StringBuilder prefix = new StringBuilder(30);
               prefix.append("pref.network.default.");
               int prefixLen = prefix.length();

               value = prefs.get(prefix.append("color").toString());
               prefix.setLength(prefixLen);

               if (value != null)
               {
                  String strValue = value.toString();

                  // A colour of "none", in any case, is replaced by black.
                  if (strValue.equalsIgnoreCase("none"))
                     strValue = "black";

                  color = strValue;
               }

               prefix.append("label.");
               prefixLen = prefix.length();

               value = prefs.get(prefix.append("font").toString());
               prefix.setLength(prefixLen);

               if (value != null)
                  family = value.toString();

               value = prefs.get(prefix.append("size").toString());
               prefix.setLength(prefixLen);

               if (value != null)
                  size = Integer.parseInt(value.toString());

               value = prefs.get(prefix.append("position").toString());
               prefix.setLength(prefixLen);

               if (value != null)
               {
                  final String strValue = value.toString().toLowerCase();

                  // Only the ending matters after lower-casing. For example, "Top Left" becomes
                  // "top left" and gives LEFT, "right" gives RIGHT, and any other value gives
                  // CENTER.
                  if (strValue.endsWith("left"))
                     justification = SwingConstants.LEFT;
                  else if (strValue.endsWith("right"))
                     justification = SwingConstants.RIGHT;
                  else
                     justification = SwingConstants.CENTER;
               }

               value = prefs.get(prefix.append("style").toString());

               if (value != null)
               {
                  final String strValue = value.toString().trim();
                  // A present style value resets the style to plain before the case-insensitive
                  // four-character prefix checks. "Bold" yields BOLD, and "Italic" matches on
                  // "ital" and yields ITALIC.
                  style = Font.PLAIN;

                  if (strValue.regionMatches(true, 0, "bold", 0, 4))
                     style |= Font.BOLD;

                  if (strValue.regionMatches(true, 0, "italic", 0, 4))
                     style |= Font.ITALIC;
               }
            }
         }

         toolbar.setFontFamily(family);
         toolbar.setFontSize(size);
         toolbar.setFontStyle(style);
         toolbar.setJustification(justification);
         toolbar.setColor(color);
         setVisible(true);
      }


      /**
       * Preference updates after the dialog is open are ignored.
       */
      public void handleKaliUpdate(final KaliUpdate update) { }
   }


   /**
    * Holds the toolbar choices as they stood when Add was pressed. It receives the server's answer
    * to the NetworkAddEdit, then runs on the event queue to style the vertices the server reports.
    */
   private static class AddTextResponseListener implements KaliEventListener, Runnable
   {
      private final String text;
      private final String fontFamily;
      private final String fontStyle;
      private final String fontSize;
      private final int justification;
      private final String fgColor;
      private final String errorStatus;
      private final Map map;
      /**
       * Written in handleKaliResponse and read in run on the event queue; null means no successful
       * response has arrived, and run then does nothing.
       */
      private String addedVertices;


      /**
       * The style string is built from the two flags. Both set gives "bolditalic", one gives
       * "bold" or "italic", and neither gives "plain".
       */
      AddTextResponseListener(final String content,
                              final String family, final boolean bold, final boolean italic,
                              final String size,
                              final int justification,
                              final String color,
                              final Map target,
                              final String errMsg)
      {
         text = content;
         fontFamily = family;
         final StringBuilder styleBuilder = new StringBuilder("bolditalic".length());

         if (bold)
            styleBuilder.append("bold");

         if (italic)
            styleBuilder.append("italic");

         if (styleBuilder.length() == 0)
         {
            fontStyle = "plain";
         }
         else
         {
            fontStyle = new String(styleBuilder);
         }

         fontSize = size;
         this.justification = justification;
         fgColor = color;
         map = target;
         errorStatus = errMsg;
      }


      /**
       * OK and OK_MESSAGE store the returned vertex list and schedule run; OK_MESSAGE also shows
       * the returned value as an information message. UNAUTHORIZED and BAD_PARAMETER show the
       * captured error status with the response value. UNIMPLEMENTED is dropped silently, and all
       * other codes go to KaliDebug.
       */
      public void handleKaliResponse(final KaliResponse evt)
      {
         final int error = evt.getResponseCode();

         switch (error)
         {
            case KaliResponse.OK:
            case KaliResponse.OK_MESSAGE:
               addedVertices = evt.getValue().toString();
               // The styling touches Swing selection and vertex state, so it is deferred to the
               // event dispatch thread instead of running on the response thread.
               EventQueue.invokeLater(this);

               if (error == KaliResponse.OK_MESSAGE)
                  OptionDialogFactory.showMessageDialogLater(map, (String)evt.getValue(),
                     "", null, JOptionPane.INFORMATION_MESSAGE);

               break;

            case KaliResponse.UNAUTHORIZED:
            case KaliResponse.BAD_PARAMETER:
               OptionDialogFactory.showMessageDialogLater(map, errorStatus, (String)evt.getValue(), null,
                  JOptionPane.ERROR_MESSAGE);
               break;

            case KaliResponse.UNIMPLEMENTED:
               break;

            default:
               KaliDebug.handleError(evt);
         }
      }


      public void handleKaliUpdate(final KaliUpdate update) { }


      /**
       * Runs between setSelectionIsAdjusting(true) and (false), leaving exactly the added vertices
       * selected. For each vertex it posts its own edits in a fixed order. Justification and font
       * change only when they differ from the vertex, and colour only when it differs. The label
       * is always set, and the shape is always text.
       */
      public void run()
      {
         if (addedVertices != null)
         {
            map.setSelectionIsAdjusting(true);
            map.selectNone();
            Vertex2D vertex;

            for (final Iterator<Vertex2D> itr = map.getVertices(addedVertices); itr.hasNext();)
            {
               if ((vertex = itr.next()) != null)
               {
                  map.selectVertex(vertex, true);

                  if (vertex.getHorizontalTextPosition() != justification)
                  {
                     final String position;

                     if (justification == SwingConstants.LEFT)
                        position = "left";
                     else if (justification == SwingConstants.RIGHT)
                        position = "right";
                     else
                        position = "center";

                     // The edit records the vertex's current label position before the
                     // justification is changed, then is ended and posted.
                     final Vertex2DTextPositionEdit justifyEdit = new Vertex2DTextPositionEdit(map, position);
                     justifyEdit.add(vertex, vertex.getLabelPosition());
                     vertex.setHorizontalTextPosition(justification);
                     justifyEdit.end();
                     map.postEdit(justifyEdit);
                  }

                  final Vertex2DLabelEdit labelEdit = new Vertex2DLabelEdit(map, text);
                  // The old label is recorded as "" because the vertex was created with an empty
                  // label.
                  labelEdit.add(vertex, "");
                  labelEdit.end();
                  map.postEdit(labelEdit);

                  final Vertex2DShape.Shape shape = Vertex2DShape.Shape.text;
                  final Vertex2DShapeEdit shapeEdit = new Vertex2DShapeEdit(map,
                     shape, (String)null);

                  shapeEdit.add(vertex, vertex.getUI(), vertex.getIcon());
                  vertex.setShape(shape);
                  shapeEdit.end();
                  map.postEdit(shapeEdit);

                  // Family, style and size are each nulled when they already match the vertex's
                  // font, and no font edit is posted when all three match. Example: fontSize "12"
                  // against an old size of 12.0 gives a null size.
                  final Font oldFont = vertex.getFont();
                  final String family;

                  if (fontFamily != null && !fontFamily.equalsIgnoreCase(oldFont.getFamily()))
                     family = fontFamily;
                  else
                     family = null;

                  final String style;

                  if (fontStyle != null && !fontStyle.equalsIgnoreCase(Vertex2DTextStyleEdit.getStyle(oldFont)))
                     style = fontStyle;
                  else
                     style = null;

                  float ptSize;

                  try
                  {
                     ptSize = fontSize != null ? Float.parseFloat(fontSize) : Float.NaN;
                  }
                  catch (NumberFormatException nfe)
                  {
                     // An unparsable size becomes NaN. Since NaN never equals any size, the
                     // original string is then passed on as a change.
                     ptSize = Float.NaN;
                  }

                  final String size;

                  if (ptSize != oldFont.getSize2D())
                     size = fontSize;
                  else
                     size = null;

                  if (family != null || style != null || size != null)
                  {
                     final Vertex2DTextFontEdit fontEdit = new Vertex2DTextFontEdit(map,
                        family, style, size, vertex);

                     fontEdit.end();
                     map.postEdit(fontEdit);
                     vertex.setFont(family, style, size);
                  }

                  if (fgColor != null && !fgColor.equalsIgnoreCase(vertex.getForegroundString()))
                  {
                     final Vertex2DColorEdit colorEdit = new Vertex2DColorEdit(map, fgColor);
                     colorEdit.add(vertex, vertex.getForegroundString());
                     vertex.setForeground(fgColor);
                     colorEdit.end();
                     map.postEdit(colorEdit);
                  }

                  final StringBuilder xmlData = new StringBuilder(30);
                  // Example: vertex ID 42 gives "<vertices>42,</vertices>". This is sent with the
                  // set-label-action URL for that one vertex.
                  xmlData.append("<vertices>").append(vertex.getID()).append(",</vertices>");
                  map.getServer().setAttribute(map, new String(xmlData), "url",
                     "imremote_action://set-label-action", null);
               }
            }

            map.setSelectionIsAdjusting(false);
         }
      }

   }

}
