/*
 * Shows a status message dialog made from a status line, an optional longer reason, a title and a
 * JOptionPane message type. A displayer is built by a constructor or of() and then passed to
 * displayMessage, which runs it on the Swing event dispatch thread. run chooses a plain
 * JOptionPane or OptionDialogFactory according to usePlainJOption. The static get...WithArguments
 * helpers build IMML-escaped message text with MessageFormat, for use as status or reason.
 */
package com.dalteren.gui;

import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.intermapper.text.IMDocument;

import java.awt.Component;
import java.text.MessageFormat;

import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class MessageDisplayer implements Runnable {
	protected final Component parent;
	protected final String status;
	protected final String reason;
	protected final String title;
	protected final int messageType;
	protected final Icon icon;
	protected final boolean usePlainJOption;

	public MessageDisplayer(final Component parent, final String status, final String reason, final String title,
			final int messageType, final Icon icon, final boolean usePlainJOption) {
		this.parent = parent;
		// A null or blank title falls back to a localized default: "Warning" for WARNING_MESSAGE
		// and "Error" for every other type, including information and question messages.
		if (title != null && !title.isBlank()) {
			this.title = title;
		} else {
			if (messageType == JOptionPane.WARNING_MESSAGE) {
				this.title = GUIResources.getText("title", "Warning");
			} else {
				this.title = GUIResources.getText("title", "Error");
			}
		}
		this.status = status;
		this.reason = reason;
		this.messageType = messageType;
		this.icon = icon;
		// A null or blank reason forces the plain JOptionPane path, whatever flag the caller
		// passed.
		this.usePlainJOption = usePlainJOption || reason == null || reason.isBlank();
	}

	public MessageDisplayer(final Component parent, final String status, final String reason, final String title,
			final int messageType, final boolean usePlainJOption) {
		this(parent, status, reason, title, messageType, null, usePlainJOption);
	}

	public static MessageDisplayer of(final Component parent, final String status, final String reason,
			final String title) {
		return new MessageDisplayer(parent, status, reason, title, JOptionPane.ERROR_MESSAGE, null, false);
	}

	public static MessageDisplayer of(final String status, final String reason, final String title) {
		return of(null, status, reason, title);
	}

	/**
	 * Display an asynchronous status dialog (or sheet).
	 *
	 * @param parent
	 *                            parent component
	 * @param status
	 *                            dialog status text
	 * @param reason
	 *                            description of status
	 * @param title
	 *                            dialog title
	 * @param type
	 *                            dialog type (JOptionPane.ERROR_MESSAGE, etc.)
	 * @param usePlainJOption
	 *                            whether to use a plain JOptionPane dialog
	 */
	public static void displayMessage(final Component parent, final String status, final String reason,
			final String title, final int type, final boolean usePlainJOption) {
		final MessageDisplayer displayer = new MessageDisplayer(parent, status, reason, title, type, null,
				usePlainJOption);
		displayMessage(displayer);
	}

	/**
	 * Display an asynchronous status dialog (or sheet).
	 *
	 * @return false if displayer is null
	 */
	public static boolean displayMessage(final MessageDisplayer displayer) {
		if (displayer != null) {
			// On the event dispatch thread the dialog is shown before this method returns. From
			// any other thread it is queued with invokeLater and this method returns at once, so
			// the dialog may not have appeared or closed yet.
			if (SwingUtilities.isEventDispatchThread()) {
				displayer.run();
			} else {
				SwingUtilities.invokeLater(displayer);
			}
			return true;
		}
		return false;
	}

	/**
	 * Display a status dialog (or sheet) now.
	 */
	@Override
	public void run() {
		// The plain path hands only status to JOptionPane, so reason is not displayed there.
		if (usePlainJOption) {
			JOptionPane.showMessageDialog(parent, status, title, messageType, icon);
		} else {
			OptionDialogFactory.showMessageDialog(parent, status, reason, title, messageType);
		}
	}

	/**
	 * At or above this status text string length, we display status in a smaller
	 * font.
	 */
	private static final Integer DROP_FONT_SIZE_THRESHOLD = Integer.valueOf(30);

	/**
	 * Converts each argument to text, with null becoming empty, escapes it with
	 * IMDocument.escapeIMML and substitutes it into pattern with MessageFormat. For status text,
	 * an argument of 30 or more characters is also wrapped in the \-\ and \+\ markers, which the
	 * threshold's comment ties to a smaller font. For example, a 35-character host name gets the
	 * markers and a 10-character one does not. Reason text is only escaped, and the pattern itself
	 * is passed through unescaped.
	 */
	private static String getWithArguments(final boolean isStatus, final String pattern, final Object... arguments) {
		int k = 0;
		final Object[] escaped = new String[arguments.length];
		for (final Object argument : arguments) {
			String s = (argument != null) ? String.valueOf(argument) : "";
			final int length = s.length();
			if (isStatus && DROP_FONT_SIZE_THRESHOLD != null && length >= DROP_FONT_SIZE_THRESHOLD) {
				final StringBuilder b = new StringBuilder(length * 2 + 10);
				s = b.append("\\-\\").append(IMDocument.escapeIMML(s)).append("\\+\\").toString();
			} else if (length > 0) {
				s = IMDocument.escapeIMML(s);
			}
			escaped[k++] = s;
		}

		return MessageFormat.format(pattern, escaped);
	}

	public static String getStatusWithArguments(final String pattern, final Object... arguments) {
		final boolean isStatus = true;
		return getWithArguments(isStatus, pattern, arguments);
	}

	public static String getReasonWithArguments(final String pattern, final Object... arguments) {
		final boolean isStatus = false;
		return getWithArguments(isStatus, pattern, arguments);
	}

	public final String getStatus() {
		return status;
	}

	public final String getReason() {
		return reason;
	}

	public final String getTitle() {
		return title;
	}

	public final int getMessageType() {
		return messageType;
	}

}
