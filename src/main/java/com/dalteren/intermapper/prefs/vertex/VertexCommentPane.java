/*
 * Shows a vertex's comment in a scrolling text area and sends the edited text to the server when
 * applyChanges runs. setComment records the server's text as the baseline and marks the pane
 * initialized; until then applyChanges sends nothing. Each send raises a pending-reply counter
 * that handleKaliResponse lowers, and a failed reply opens an error dialog. As a hyperlink
 * listener, the pane switches the cursor on enter and exit and passes every other link event to
 * URLHandler.
 */
package com.dalteren.intermapper.prefs.vertex;

import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.GraphicsUtilities;
import com.dalteren.gui.swing.GenericTextArea;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.intermapper.action.URLHandler;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.kali.KaliResponse;
import com.dalteren.kali.KaliUpdate;

import java.awt.Component;
import java.awt.Cursor;

import javax.swing.BorderFactory;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkEvent.EventType;
import javax.swing.event.HyperlinkListener;

import net.miginfocom.swing.MigLayout;

public abstract class VertexCommentPane
    extends VertexInfoPane
    implements HyperlinkListener, KaliEventListener
{
    protected final JTextArea commentEditor;

    /**
     * Set only by setComment, so a comment that was never loaded is never overwritten by an empty
     * editor.
     */
    protected boolean initialized;
    /**
     * Raised once per setAttribute request and lowered once per handleKaliResponse;
     * outstandingResponses reports it.
     */
    protected int responses;
    /**
     * Last text loaded or sent; applyChanges sends only when the editor text differs from it.
     */
    protected String commentText;

    public VertexCommentPane(IMConnection cxn, Object mID, Object tgt)
    {
        super(cxn, mID, tgt);
        JTextArea editor = commentEditor = new GenericTextArea(5, 40);
        JScrollPane editorScroller = new JScrollPane(editor);

        MigLayout layout = new MigLayout("insets 0", "[grow]", "[grow]");

        setLayout(layout);
        setBorder(null);
        add(editorScroller, "grow");

        // Reads the base-class flag, which VertexInfoPane's constructor does not set, so the
        // editor follows it until setEditable changes it.
        editor.setEditable(isEditable());
        editor.setToolTipText(GUIResources.getText("tooltip", "Edit comment"));
    }

    @Override
    public String getName()
    {
        return "comment";
    }

    @Override
    public void setEditable(boolean editable)
    {
        // Nothing happens when the flag is unchanged. The caret is hidden whenever the editor is
        // read-only.
        if(editable != isEditable()) {
            super.setEditable(editable);
            commentEditor.setEditable(isEditable());
            commentEditor.getCaret().setVisible(commentEditor.isEditable());
        }
    }

    @Override
    public void applyChanges()
    {
        String comment = commentEditor.getText();
        // Null-safe comparison against the baseline. For example, after setComment("a") and typing
        // "ab", one request is sent; calling again with "ab" sends nothing because commentText is
        // now "ab".
        if(initialized && (comment == null ? commentText == null
                : !comment.equals(commentText))) {
            IMConnection cxn = getConnection();
            if(cxn != null && cxn.isConnected()) {
                Object tgt = getTargetID();
                if(tgt != null) {
                    // 36 is the length of the fixed tags: "<vertices>" (10) + "</vertices><value>"
                    // (18) + "</value>" (8). The target ID and XML escaping are not counted, so
                    // the builder may still grow.
                    final StringBuilder params = new StringBuilder(36
                        + (comment == null ? 0 : comment.length()));
                    params.append("<vertices>").append(tgt);
                    params.append("</vertices><value>").append(CUtils.escapeXML(comment));
                    params.append("</value>");
                    // Counted before the request goes out so outstandingResponses includes it
                    // until the matching reply arrives.
                    responses++;
                    cxn.setAttribute(getMapID(), new String(params), "comment", null, this);
                    // The baseline moves as soon as the request is sent, not when a reply arrives,
                    // so repeating applyChanges with the same text sends nothing more.
                    commentText = comment;
                }
            }
        }
    }

    @Override
    public int outstandingResponses()
    {
        return responses;
    }

    @Override
    public Border getPaneBorder()
    {
        return BorderFactory.createEmptyBorder();
    }

    @Override
    public void hyperlinkUpdate(HyperlinkEvent evt)
    {
        EventType et = evt.getEventType();
        Object s = evt.getSource();
        Component c;

        // A source that is not a Component falls back to the editor, so the cursor change still
        // has a target.
        if(s instanceof Component) {
            c = (Component)s;
        } else {
            c = commentEditor;
        }

        if(et == EventType.ENTERED) {
            c.setCursor(GraphicsUtilities.LINK_CURSOR);
        } else if(et == EventType.EXITED) {
            // On exit, the cursor returns to the text cursor while editable; null lets the
            // component inherit its parent's cursor.
            if(isEditable()) {
                c.setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
            } else {
                c.setCursor(null);
            }
        } else {
            // Any event that is neither ENTERED nor EXITED, such as an activation, goes to the
            // shared URLHandler.
            URLHandler.getHandler().hyperlinkUpdate(evt);
        }
    }

    @Override
    public void handleKaliResponse(KaliResponse evt)
    {
        int code;

        responses--;
        code = evt.getResponseCode();
        String title = null;
        // The fall-through picks the title from the first case reached. Unlisted codes get "Set
        // Comment Failed", SERVER_ERROR gets "Server Error", and the four access cases get "Access
        // Denied". All of them share one dialog; OK and UNIMPLEMENTED stay silent.
        switch(code) {
        case KaliResponse.OK:
        case KaliResponse.UNIMPLEMENTED:
            break;
        default:
            title = GUIResources.getText("errors", "Set Comment Failed");
            /* fall through */
        case KaliResponse.SERVER_ERROR:
            if(title == null) {
                title = GUIResources.getText("errors", "Server Error");
            }
            /* fall through */
        case KaliResponse.UNAUTHORIZED:
        case KaliResponse.NOT_FOUND:
        case KaliResponse.UNKNOWN_USER:
        case KaliResponse.BAD_PARAMETER:
            if(title == null) {
                title = GUIResources.getText("errors", "Access Denied");
            }
            String err = GUIResources.getText("errors", "Unable to set comment.");
            // The response value is cast to String and shown as the dialog's details.
            String details = (String)evt.getValue();
            OptionDialogFactory.showMessageDialogLater(SwingUtilities.windowForComponent(this),
                err, details, title, JOptionPane.ERROR_MESSAGE);
            break;
        }
    }

    @Override
    public void handleKaliUpdate(KaliUpdate evt)
    {
    }

    /**
     * Keeps the caret near where it was, clamped to the new text. For example, caret 10 with a new
     * 4-character comment ends at 4. It then records the baseline and allows applyChanges to send.
     */
    protected void setComment(String comment)
    {
        int caret = commentEditor.getCaretPosition();
        commentEditor.setText(comment);
        if(caret >= 0) {
            caret = Math.min(caret, commentEditor.getText().length());
            commentEditor.setCaretPosition(caret);
        }
        commentText = comment;
        initialized = true;
    }
}
