/*
 * Editor kit for text/IMML content that builds IMDocument models, picks its own views and handles
 * hover and click on links. create maps element names to views that the document can hide, and
 * read streams text into an IMDocument in chunks. One shared LinkController is added to every
 * installed pane and turns mouse moves and clicks over underlined, read-only text into
 * HyperlinkEvents fired on that pane. getLink and isLinkElement decide what counts as a link and
 * what it points to.
 */
package com.dalteren.intermapper.text;

import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JEditorPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.MouseInputAdapter;
import javax.swing.event.MouseInputListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.BoxView;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.FlowView;
import javax.swing.text.ParagraphView;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.text.StyledEditorKit;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;

public class IMEditorKit extends StyledEditorKit implements ViewFactory {

    /**
     * The kit is its own ViewFactory, so this single instance serves as both.
     */
    public static final IMEditorKit defaultKit = new IMEditorKit();

    public String getContentType() {
        return "text/IMML";
    }

    public Document createDefaultDocument() {
        return new IMDocument();
    }

    /**
     * The listener goes on before the superclass install and comes off before its deinstall, which
     * keeps the two calls paired.
     */
    public void install(JEditorPane c) {
        c.addMouseListener(linkHandler);
        c.addMouseMotionListener(linkHandler);
        super.install(c);
    }

    public void deinstall(JEditorPane c) {
        c.removeMouseListener(linkHandler);
        c.removeMouseMotionListener(linkHandler);
        super.deinstall(c);
    }

    public void read(Reader in, Document doc, int pos)
    throws IOException, BadLocationException
    {
        // Only the exact IMDocument class takes this path; subclasses and other documents use the
        // superclass reader. Each chunk of up to 4096 chars is inserted at pos, which then
        // advances by the value insertChars returns, so the next chunk follows it.
        if(doc.getClass() == IMDocument.class) {
            IMDocument imdoc = (IMDocument)doc;

            char[] buff = new char[4096];
            int len;

            while((len = in.read(buff, 0, buff.length)) != -1) {
                pos += imdoc.insertChars(pos, buff, 0, len, null);
            }
        } else {
            super.read(in, doc, pos);
        }
    }

    public ViewFactory getViewFactory() {
        return this;
    }

    public View create(Element elem) {
        String kind = elem.getName();
        if (kind != null) {
            if (kind.equals("paragraph")) {
                // The special paragraph view is used only when the IMDocument has at least one
                // block name.
                if(elem.getDocument() instanceof IMDocument &&
                   ((IMDocument)elem.getDocument()).getBlockNames().hasNext()) {
                    return new IMParagraphView(elem);
                } else {
                    return new ParagraphView(elem);
                }
            } else if (kind.equals("section")) {
                return new BoxView(elem, View.Y_AXIS);
            } else if (kind.equals("component")) {
                return new IMComponentView(elem);
            } else if (kind.equals("icon")) {
                return new IMIconView(elem);
            }
        }
        // Any other element name, or a missing one, gets a glyph view.
        return new IMGlyphView(elem);
    }

    private static class IMParagraphView extends ParagraphView {

        IMParagraphView(Element elem) {
            super(elem);
            strategy = new FlowStrategyHack();
        }

        /**
         * Removes every child view of the flow before the standard layout runs, so rows are
         * rebuilt from scratch each time rather than reused.
         */
        private static class FlowStrategyHack extends FlowView.FlowStrategy {
            public void layout(FlowView fv) {
                fv.removeAll();
                super.layout(fv);
            }
        }
    }

    /**
     * This listener is static and shared, so currentElement holds one value across every pane that
     * uses this kit.
     */
    private static final MouseInputListener linkHandler = new LinkController();

    private static class LinkController extends MouseInputAdapter {

	private Element currentElement;

	public void mouseMoved(MouseEvent e) {

	    JEditorPane editor = (JEditorPane) e.getSource();

	    Element elem = getElement(editor, e);

	    // Elements that are not links count as no element, so moving within plain text after
	    // leaving a link fires nothing more.
	    if(elem != null && !isLinkElement(elem)) {
		elem = null;
	    }

	    if (elem != currentElement) {

		String link = getLink(elem);

		if (currentElement == null) {

		    fireEvent(editor, HyperlinkEvent.EventType.ENTERED, link, null);

		} else if (elem == null) {

		    fireEvent(editor, HyperlinkEvent.EventType.EXITED, link, null);

		} else {

		    // Moving straight from one link to another fires EXITED for the old link and then
		    // ENTERED for the new one.
		    fireEvent(editor, HyperlinkEvent.EventType.EXITED, getLink(currentElement), null);
		    fireEvent(editor, HyperlinkEvent.EventType.ENTERED, link, null);
		}

		currentElement = elem;
	    }
	}

	public void mouseClicked(MouseEvent e) {

	    JEditorPane editor = (JEditorPane) e.getSource();

	    Element elem = getElement(editor, e);

	    if (elem != null && isLinkElement(elem)) {
		// The link attribute wins and the element's text is the fallback. The text is also parsed
		// as the event URL, which stays null when the text is not a well-formed URL.
		String link = (String) elem.getAttributes().getAttribute("link");

		String u = null;
		try {
		    int start = elem.getStartOffset();
		    int len = elem.getEndOffset() - start;
		    u = elem.getDocument().getText(start, len);

		} catch (BadLocationException e1) {}

		URL url = null;
		if (u != null && u.length() > 0) {
		    try {
			url = new URL(u);

		    } catch (MalformedURLException e1) {}
		}

		if (link == null || link.length() == 0) {
		    link = u;
		}
		if (link != null) {
		    fireEvent(editor, HyperlinkEvent.EventType.ACTIVATED, link, url);
		}
	    }
	}

	protected static Element getElement(JEditorPane editor, MouseEvent e) {

	    Element elem = null;

	    // Editable panes never yield an element, so links do nothing while editing.
	    if (!editor.isEditable()) {

		int pos = editor.viewToModel(e.getPoint());
		if (pos >= 0) {
		    Document doc = editor.getDocument();
		    if (doc instanceof StyledDocument) {
			StyledDocument sdoc = (StyledDocument) doc;
			elem = sdoc.getCharacterElement(pos);
		    }
		}
	    }

	    return elem;
	}

	protected static void fireEvent(JEditorPane pane, HyperlinkEvent.EventType type, String link, URL url) {

	    // The link string becomes the event's description; url may be null.
	    pane.fireHyperlinkUpdate(new HyperlinkEvent(pane, type, url, link));
	}
    }

    public static boolean isLinkElement(Element elem) {
	// Underlining alone marks an element as a link.
	return StyleConstants.isUnderline(elem.getAttributes());
    }

    public static String getLink(Element elem) {

	String link;

	if (elem != null) {
	    link = (String) elem.getAttributes().getAttribute("link");

	    // without an explicit link attribute, the element's text is the link
	    if (link == null || link.length() == 0) {
		link = null;

		try {
		    int start = elem.getStartOffset();
		    int len = elem.getEndOffset() - start;
		    link = elem.getDocument().getText(start, len);

		} catch (BadLocationException e) {}
	    }

	} else {
	    link = null;
	}

	return link;
    }
}
