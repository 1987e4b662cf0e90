/*
 * Builds a URL-encoded form from the licence details and host data, POSTs it to the trial key
 * service, and records the outcome in the WebTrialLicenseInfo it was given. A non-empty reply
 * body, once trimmed, becomes the licence key. An HTTP error, an empty body or any I/O or runtime
 * failure becomes an error code and message through failed(). The two message helpers build and
 * recognise the localized text for missing hardware IDs, so a shown error can be matched back to
 * that case.
 */
package com.dalteren.intermapper.trialkey;

import com.dalteren.CDebug;
import com.dalteren.gui.GUIResources;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

/**
 * Asks the maker's web service for a trial license key. The service address is the system property
 * imremote.trialkey (the go.php address form of URLHandler by default). The reply body is the key.
 */
public final class WebTrialKeyRequester {
	/**
	 * The property is read on every request, so setting it at runtime redirects later requests.
	 */
	public static final String URL_KEY = "imremote.trialkey";
	private static final String DEFAULT_URL = "http://www.vendor.example/go.php?to=imremote.trialkey";
	/**
	 * In milliseconds; it is used for both the connect and the read timeout.
	 */
	private static final int TIMEOUT = 30000;

	private WebTrialKeyRequester() {
	}

	/**
	 * The abbreviated text is the same whatever serverLocal is; the long texts say whether this
	 * computer or the server lacked the IDs.
	 */
	public static String noAddressesMessage(boolean abbreviated, boolean serverLocal) {
		if (abbreviated) {
			return GUIResources.getText("errors", "No hardware IDs found.");
		}
		return serverLocal
				? GUIResources.getText("errors", "No network hardware IDs were found on this computer.")
				: GUIResources.getText("errors", "No network hardware IDs were found for the server.");
	}

	/**
	 * Matches by containment rather than equality, so the message is still found inside a longer
	 * text. Both serverLocal variants are tried because the caller may not know which one was
	 * shown.
	 */
	public static boolean isNoAddressesMessage(boolean abbreviated, String text) {
		return text != null && (text.contains(noAddressesMessage(abbreviated, true))
				|| text.contains(noAddressesMessage(abbreviated, false)));
	}

	/**
	 * Sends the request and stores the returned key, or the error, in the info's result.
	 * @return true when the service returned a key
	 */
	public static boolean requestTrialKey(WebTrialLicenseInfo info, String productCode, String serverHost,
			String appVersion, Locale locale, boolean serverLocal) {
		StringBuilder form = new StringBuilder();
		append(form, "product", productCode);
		append(form, "type", info.isServerLicenseType() ? "server" : "client");
		append(form, "free", String.valueOf(info.isFreeVersion()));
		append(form, "name", info.userName);
		append(form, "company", info.companyName);
		append(form, "email", info.email);
		append(form, "phone", info.phoneNumber);
		append(form, "country", info.country);
		append(form, "referredby", info.referredBy);
		append(form, "hardwareid", info.hardwareId);
		// When the server runs locally, the host field is sent empty.
		append(form, "serverhost", serverLocal ? "" : serverHost);
		append(form, "version", appVersion);
		append(form, "locale", locale == null ? "" : locale.toString());
		// Falls back to the built-in address when the property is unset.
		String address = System.getProperty(URL_KEY, DEFAULT_URL);
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(address).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			// Closing the output stream completes the request body before the response code is
			// asked for.
			try (OutputStream out = conn.getOutputStream()) {
				out.write(form.toString().getBytes("UTF-8"));
			}
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				return failed(info, "HTTP " + code + " " + conn.getResponseMessage());
			}
			String key;
			try (InputStream in = conn.getInputStream()) {
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buf = new byte[1024];
				// Reads until read returns 0 or -1 and keeps the whole body in memory.
				for (int n; (n = in.read(buf)) > 0; ) {
					body.write(buf, 0, n);
				}
				// Trimming drops surrounding whitespace and line breaks, so a body made only of
				// whitespace counts as no key.
				key = body.toString("UTF-8").trim();
			}
			if (key.isEmpty()) {
				return failed(info, GUIResources.getText("errors", "The trial key service returned no key."));
			}
			info.setLicenseKey(key);
			// This is the only path that sets the result to OK; every other outcome goes through
			// failed().
			info.keyResult.errorCode = WebTrialLicenseInfo.ERRCODE_OK;
			return true;
		} catch (IOException | RuntimeException e) {
			CDebug.debug(WebTrialKeyRequester.class.getName(), "Trial key request to " + address + " failed: " + e);
			return failed(info, GUIResources.getText("errors", "Unable to reach the trial key service: ") + e.getMessage());
		}
	}

	/**
	 * Marks the result as an unknown error with the given message and returns false, so callers
	 * can return its result directly.
	 */
	private static boolean failed(WebTrialLicenseInfo info, String message) {
		info.keyResult.errorCode = WebTrialLicenseInfo.ERRCODE_UNKNOWN;
		info.keyResult.errorMessage = message;
		return false;
	}

	/**
	 * Joins the pairs with '&' (none before the first) and encodes each value as UTF-8; a null
	 * value is sent as empty. Example: name "A B" followed by email null gives name=A+B&email=.
	 */
	private static void append(StringBuilder form, String name, String value) {
		try {
			form.append(form.length() == 0 ? "" : "&").append(name).append('=')
					.append(URLEncoder.encode(value == null ? "" : value, "UTF-8"));
		} catch (IOException e) {
			// UTF-8 is always supported
		}
	}
}
