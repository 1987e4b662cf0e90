/*
 * Turns activated hyperlinks into opened URLs. The static initializer reads the link targets from
 * system properties, falling back to built-in defaults, and creates the single shared handler.
 * hyperlinkUpdate ignores all but ACTIVATED events and uses the event's URL or, failing that,
 * parseLink, which maps "#code" anchors through decodeAnchor to a configured target, takes "=text"
 * anchors verbatim, and otherwise tries a name cache and then URL parsing. openURL passes the
 * result's string to CUtils.openURL and shows a warning if that fails.
 */
package com.dalteren.intermapper.action;

import com.dalteren.AppInfo;
import com.dalteren.CDebug;
import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.swing.OptionDialogFactory;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.HashMap;

import javax.swing.JOptionPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public class URLHandler implements HyperlinkListener {
	public static final int ORDR = decodeAnchor("Ordr"); //$NON-NLS-1$
	public static final int MAIL = decodeAnchor("Mail"); //$NON-NLS-1$
	public static final int RGTR = decodeAnchor("Rgtr"); //$NON-NLS-1$
	public static final int EVAL = decodeAnchor("Eval"); //$NON-NLS-1$
	public static final int FREE = decodeAnchor("Free"); //$NON-NLS-1$
	public static final int EXTD = decodeAnchor("Extd"); //$NON-NLS-1$
	public static final int SALE = decodeAnchor("Sale"); //$NON-NLS-1$
	public static final int WWW = decodeAnchor("WWWW"); //$NON-NLS-1$
	public static final int KEYS = decodeAnchor("Keys"); //$NON-NLS-1$
	public static final int NTSV = decodeAnchor("NTSv"); //$NON-NLS-1$
	public static final int fUID = decodeAnchor("fUID"); //$NON-NLS-1$
	public static final int rUID = decodeAnchor("rUID"); //$NON-NLS-1$

	private static final String homeURL;
	private static final String orderURL;
	private static final String developersURL;
	public static final String evalURL;
	private static final String extensionURL;
	private static final String keysURL;

	private static final HashMap<String, String> URLcache = new HashMap<String, String>(20);
	private static final URLHandler handler;

	static {

		String defaultDevelopersURL = "mailto:remote@vendor.example"; //$NON-NLS-1$
		String defaultHomeURL = "http://www.vendor.example/go.php?to=imremote.www"; //$NON-NLS-1$
		String defaultOrderURL = "http://www.vendor.example/go.php?to=imremote.order"; //$NON-NLS-1$
		String defaultEvalURL = "http://www.vendor.example/go.php?to=imremote.eval"; //$NON-NLS-1$
		String defaultExtensionURL = "http://www.vendor.example/go.php?to=imremote.extension"; //$NON-NLS-1$
		String defaultSalesURL = "mailto:sales@company.example"; //$NON-NLS-1$
		String defaultKeysURL = "mailto:keys@company.example"; //$NON-NLS-1$

		try {
			defaultDevelopersURL = System.getProperty("imremote.email", defaultDevelopersURL); //$NON-NLS-1$
			defaultHomeURL = System.getProperty("imremote.www", defaultHomeURL); //$NON-NLS-1$
			defaultOrderURL = System.getProperty("imremote.order", defaultOrderURL); //$NON-NLS-1$
			defaultEvalURL = System.getProperty("imremote.eval", defaultEvalURL); //$NON-NLS-1$
			defaultExtensionURL = System.getProperty("imremote.extension", defaultExtensionURL); //$NON-NLS-1$
			defaultSalesURL = System.getProperty("imremote.sales", defaultSalesURL); //$NON-NLS-1$
			defaultKeysURL = System.getProperty("imremote.keys", defaultKeysURL); //$NON-NLS-1$
		} catch (SecurityException se) {
			// If reading a property throws, the ones already read keep their values and the rest
			// keep their defaults; the trace is printed only when AppInfo reports no applet.
			if (AppInfo.getApplet() == null) {
				CDebug.printStackTrace(se);
			}
		} finally {
			// The finally block assigns every URL field whether or not the properties could be
			// read; a value containing @ with no colon before it gains a mailto: prefix.
			if (defaultDevelopersURL.matches("^[^:]+@.+$")) { //$NON-NLS-1$
				defaultDevelopersURL = "mailto:" + defaultDevelopersURL; //$NON-NLS-1$
			}
			developersURL = defaultDevelopersURL;
			homeURL = defaultHomeURL;
			orderURL = defaultOrderURL;
			evalURL = defaultEvalURL;
			extensionURL = defaultExtensionURL;
			keysURL = defaultKeysURL;
			if (defaultSalesURL.matches("^[^:]+@.+$")) { //$NON-NLS-1$
				defaultSalesURL = "mailto:" + defaultSalesURL; //$NON-NLS-1$
			}
		}

		URLcache.put("Fotra, LLC", "http://www.vendor.example/"); //$NON-NLS-1$ //$NON-NLS-2$

		handler = new URLHandler();
	}

	private URLHandler() {
	}

	public static URLHandler getHandler() {
		return handler;
	}

	/** Implements HyperlinkListener. Handle activated hypertext links. */
	@Override
	public void hyperlinkUpdate(HyperlinkEvent e) {
		HyperlinkEvent.EventType type = e.getEventType();
		if (type == HyperlinkEvent.EventType.ACTIVATED) {
			Object url = e.getURL();
			// When the event carries no URL, its description is resolved by parseLink.
			if (url == null) {
				url = parseLink(e);
			}
			if (url != null) {
				openURL(url);
			}
		}
	}

	public static void openURL(Object url) {
		try {
			// Both failure kinds show the same warning, scheduled through showMessageDialogLater,
			// with the exception message as detail.
			String urlString = url.toString();
			CDebug.info("URLHandler", urlString); //$NON-NLS-1$
			CUtils.openURL(urlString);
		} catch (IOException ioe) {
			String status = GUIResources.getText("errors", "Unable to open {0}."); //$NON-NLS-1$ //$NON-NLS-2$
			OptionDialogFactory.showMessageDialogLater(MessageFormat.format(status, url.toString()),
					ioe.getMessage(), GUIResources.getText("errors", "Browser Error"), //$NON-NLS-1$ //$NON-NLS-2$
					JOptionPane.WARNING_MESSAGE);
		} catch (URISyntaxException badUri) {
			String status = GUIResources.getText("errors", "Unable to open {0}."); //$NON-NLS-1$ //$NON-NLS-2$
			OptionDialogFactory.showMessageDialogLater(MessageFormat.format(status, url.toString()),
					badUri.getMessage(), GUIResources.getText("errors", "Browser Error"), //$NON-NLS-1$ //$NON-NLS-2$
					JOptionPane.WARNING_MESSAGE);
		}
	}

	/*
	 * Resolves a link description:
	 *  "#<code>"  the configured URL for Mail, Ordr, Eval, Extd, WWWW or Keys
	 *  "=<url>"   the text after the '='
	 * Otherwise the cache is consulted, then the text is parsed as a URL.
	 */
	public static Object parseLink(HyperlinkEvent e) {
		Object url = null;
		String anchor = e.getDescription();
		// The description must be non-empty, since charAt(0) is read before any other check.
		if (anchor.charAt(0) == '#') {
			int code = decodeAnchor(anchor);
			if (code == MAIL) {
				url = developersURL;
			} else if (code == ORDR) {
				url = orderURL;
			} else if (code == EVAL) {
				url = evalURL;
			} else if (code == EXTD) {
				url = extensionURL;
			} else if (code == WWW) {
				url = homeURL;
			} else if (code == KEYS) {
				// An unrecognised code leaves url null, so the full anchor, '#' included, goes on
				// to the cache and URL parsing.
				url = keysURL;
			}
		} else if (anchor.charAt(0) == '=') {
			// A bare "=" yields an empty string, which is non-null and so skips the cache and URL
			// parsing.
			url = anchor.substring(1);
		}
		if (url == null) {
			// Look up the anchor name in the cache.
			url = URLcache.get(anchor);
		}
		if (url == null) {
			// Attempt to make a URL out of the input.
			try {
				// A malformed anchor leaves null, and hyperlinkUpdate then opens nothing.
				url = new URL(anchor);
			} catch (MalformedURLException ex) {
				// Do nothing.
			}
		}
		return url;
	}

	public static final int decodeAnchor(String anchor) {
		int i = 0;
		// The anchor must be non-empty; a leading '#' is skipped, so "#Ab" and "Ab" give the same
		// code.
		if (anchor.charAt(0) == '#') {
			i = i + 1;
		}
		// Pack the characters into an int, eight bits each.
		int code = 0;
		while (i < anchor.length()) {
			// Each character's low eight bits are shifted in, so "Ab" gives 0x41 << 8 | 0x62 =
			// 0x4162; past four characters the oldest bytes shift out, so only the last four
			// count.
			code = (code << 8) | (0xFF & anchor.charAt(i++));
		}
		return code;
	}
}
