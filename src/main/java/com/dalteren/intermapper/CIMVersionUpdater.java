/*
 * Shows update and first-run prompts for version checking and trial licensing, and turns the
 * user's answers into the on/off state of VersionCheckTimer. When the timer reports a newer
 * version, newVersionFound stores it and queues this object as a Runnable. run() then builds or
 * reuses one UpdateNotificationDialog, looks up the download and key addresses, and fills in the
 * message. Closing that dialog writes its "do not check" checkbox back to the timer and drops the
 * dialog so the next report builds a new one. The static helpers queue separate one-shot
 * confirmation dialogs that have no shared state.
 */
package com.dalteren.intermapper;

import com.dalteren.AppInfo;
import com.dalteren.CDebug;
import com.dalteren.CUtils;
import com.dalteren.VersionCheckTimer;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.GraphicsUtilities;
import com.dalteren.gui.WindowPositioner;
import com.dalteren.gui.swing.CGenericDialog;
import com.dalteren.gui.swing.CGenericPanel;
import com.dalteren.gui.swing.IMMLPane;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.gui.swing.WindowManager;
import com.dalteren.intermapper.action.URLHandler;
import com.dalteren.intermapper.trialkey.WebTrialLicensePane;
import com.dalteren.util.CGenericResourceBundle;
import com.dalteren.util.Version;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.MessageFormat;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public class CIMVersionUpdater extends WindowAdapter
	implements VersionCheckTimer.NewVersionListener, Runnable
{
	/**
	 * Non-null only while a notification dialog is open; windowClosed resets it.
	 */
	private UpdateNotificationDialog updateDialog;
	private Version newerVersion;
	private Boolean serverLicensed; // null indicates undetermined

/* NewVersionListener interface */

	public void newVersionFound(Version newVersion, Boolean serverIsLicensed)
	{
		// Both values are kept in fields because run() reads them later, when WindowManager runs
		// this Runnable.
		newerVersion = newVersion;
		serverLicensed = serverIsLicensed;

		WindowManager.showModalDialogLater(this);
	}

/* Runnable interface */

	public void run()
	{
		if (updateDialog == null)
		{
			// On Mac the dialog gets no parent frame; elsewhere it is parented to the active
			// frame.
			Frame parentWindow = CUtils.isMac ? null
											  : WindowManager.getActiveFrame(null);
			updateDialog = new UpdateNotificationDialog(parentWindow);
			// Registered so that closing the dialog passes its checkbox state to VersionCheckTimer
			// through windowClosed.
			updateDialog.addWindowListener(this);
		}

		CGenericResourceBundle downloadSites =
			CGenericResourceBundle.getBundle("com/dalteren/resource/downloads");

		String downloadURL;
		String keyURL;

		if (downloadSites == null)
		{
			CDebug.warn("resource bundle \"com/dalteren/resource/downloads.properties\" not found.");
			// Without the bundle, both addresses come from system properties, with built-in
			// defaults.
			downloadURL =
				System.getProperty("imremote.www", "http://www.vendor.example");
			keyURL =
				System.getProperty("keys.email", "keys@vendor.example");
		}
		else
		{	// Get the download and key URLs based upon the version's tag.
			Object versionTag = newerVersion.getTag();
			if (versionTag == null)
			{
				// An untagged version uses the "download.full" key; a tag value T selects
				// "download.T".
				versionTag = "full";
			}
			downloadURL = downloadSites.getString("download." + versionTag);
			keyURL = downloadSites.getString("keys.email");
		}

		updateDialog.update(newerVersion, downloadURL, keyURL, serverLicensed);
	}

/* WindowListener interface */

	public void windowClosing(WindowEvent e)
	{
		// Closing from the title bar is handled the same way as a normal close, so the preference
		// is applied either way.
		windowClosed(e);
	}

	public void windowClosed(WindowEvent e)
	{
		updateDialog.removeWindowListener(this);
		// An unchecked "Do not check for updates" box keeps the timer enabled; a checked one turns
		// it off.
		VersionCheckTimer.setEnabled(updateDialog.shouldContinueChecking());
		updateDialog = null;
	}

/* use our own static inner class */

	public static void askUserWantsVersionChecks()
	{
		WindowManager.showModalDialogLater(new VersionCheckConfirmation());
	}

	public static void askUserWantsTrialLicense()
	{
		// This prompt waits for the dialog, while askUserWantsVersionChecks only queues its dialog
		// and returns.
		WindowManager.showModalDialogAndWait(new TrialLicenseConfirmation());
	}

/* a dialog to ask if the user wants automated version checking */

	private static class VersionCheckConfirmation implements Runnable
	{
		public void run()
		{
			JDialog warningDialog = new CGenericDialog((Frame) null, true);

			warningDialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			warningDialog.setTitle(GUIResources.getText("title", "Automatic Updates"));
			JPanel panel = new CGenericPanel(null);
			panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));
			panel.setBorder(BorderFactory.createEmptyBorder(12, 18, 14, 18));

			Icon icon = UIManager.getIcon("OptionPane.informationIcon");
			Container row;
			if (icon != null)
			{
				row = new Box(BoxLayout.LINE_AXIS);
				row.add(new JLabel(icon));
				row.add(Box.createHorizontalStrut(8));
				panel.add(row);
			}
			else
			{	// recycle…
				// Without an icon, the message goes straight into the vertical panel instead of an
				// icon row.
				row = panel;
			}

			String status = GUIResources.getText("errors", "{0} will automatically check for updates.");
			String reason = GUIResources.getText("errors", "This option may also be changed in the Preferences.");

			row.add(OptionDialogFactory.constructMessageComponent(
						MessageFormat.format(status, AppInfo.getAppName()), reason));

			panel.add(Box.createVerticalStrut(8));

			final JButton ok = new JButton(GUIResources.getText("button", "OK"));

			final JCheckBox performChecks =
				new JCheckBox(GUIResources.getText("button", "Perform checks automatically"), true);

			row = new Box(BoxLayout.LINE_AXIS);
			row.add(performChecks);
			row.add(Box.createHorizontalGlue());
			row.add(ok);
			panel.add(row);

			warningDialog.setContentPane(panel);
			ok.addActionListener(
					e -> {
						warningDialog.setVisible(false);
						warningDialog.dispose();
			});

			warningDialog.setSize(600, 400);
			// pack replaces the 600x400 size with the preferred size, and the next line then adds
			// one pixel to the height.
			warningDialog.pack();
			warningDialog.setSize(warningDialog.getWidth(), warningDialog.getHeight() + 1);
			warningDialog.setResizable(false);
			WindowPositioner.setLocationRelativeTo(null, warningDialog);
			warningDialog.getRootPane().setDefaultButton(ok);
			ok.requestFocusInWindow();
			warningDialog.setAlwaysOnTop(true);
			warningDialog.setVisible(true);

			// Runs after setVisible returns. The checkbox starts checked, so dismissing the dialog
			// without changing it leaves checks enabled.
			VersionCheckTimer.setEnabled(performChecks.isSelected());
		}
	}

	private static class WebTrialLicensePaneLauncher implements Runnable
	{
		public WebTrialLicensePaneLauncher()
		{
		}

		public void run()
		{
			JDialog warningDialog = new CGenericDialog((Frame) null, true);

			warningDialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			warningDialog.setTitle(GUIResources.getText("title", "Trial license"));
			JPanel trialPane =
				new WebTrialLicensePane(null, false);
			warningDialog.setContentPane(trialPane);

			Dimension size = trialPane.getPreferredSize();
			// The preferred size plus 100 by 50 is set first, but pack then resizes the dialog to
			// its packed size.
			warningDialog.setSize(size.width + 100, size.height + 50);
			warningDialog.pack();
			warningDialog.setSize(warningDialog.getWidth(), warningDialog.getHeight() + 1);
			warningDialog.setResizable(false);
			WindowPositioner.setLocationRelativeTo(null, warningDialog);
			warningDialog.setAlwaysOnTop(true);
			warningDialog.setVisible(true);
		}

	}

	private static class TrialLicenseConfirmation implements Runnable
	{
		public TrialLicenseConfirmation()
		{
		}

		public void run()
		{
			JDialog warningDialog = new CGenericDialog((Frame) null, true);

			warningDialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			warningDialog.setTitle(GUIResources.getText("title", "Trial license"));
			JPanel panel = new CGenericPanel(null);
			panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));
			panel.setBorder(BorderFactory.createEmptyBorder(12, 18, 14, 18));

			Icon icon = UIManager.getIcon("OptionPane.informationIcon");
			Container row;
			if (icon != null)
			{
				row = new Box(BoxLayout.LINE_AXIS);
				row.add(new JLabel(icon));
				row.add(Box.createHorizontalStrut(8));
				panel.add(row);
			}
			else
			{	// recycle…
				row = panel;
			}

			String status = GUIResources.getText("errors", "{0} has no valid license. Would you like to request a trial license?");
			String reason = GUIResources.getText("errors", "A trial license may also be requested later with Help > Register Client.");

			row.add(OptionDialogFactory.constructMessageComponent(
						MessageFormat.format(status, AppInfo.getAppName()), reason));

			panel.add(Box.createVerticalStrut(8));

			final JButton btnYes = new JButton(GUIResources.getText("button", "Yes"));
			final JButton btnNo = new JButton(GUIResources.getText("button", "No"));

			// The row's order is a stretchable filler, then Yes, then No, so both buttons sit at
			// the right.
			row = new Box(BoxLayout.LINE_AXIS);
			// Stretches to fill the row left of the buttons.
			row.add(new Box.Filler(new Dimension(16, 0),
								   new Dimension(16, 0),
								   new Dimension(Short.MAX_VALUE, 0)));
			row.add(btnYes);
			row.add(btnNo);
			panel.add(row);

			warningDialog.setContentPane(panel);
			btnYes.addActionListener(
					e -> {
						warningDialog.setVisible(false);
						warningDialog.dispose();
						// Only Yes opens the trial-license pane, queued as a separate dialog after
						// this one is disposed; No just closes.
						WindowManager.showModalDialogLater(new WebTrialLicensePaneLauncher());
			});

			btnNo.addActionListener(
					e -> {
						warningDialog.setVisible(false);
						warningDialog.dispose();
			});

			warningDialog.setSize(600, 400);
			warningDialog.pack();
			warningDialog.setSize(warningDialog.getWidth(), warningDialog.getHeight() + 1);
			warningDialog.setResizable(false);
			WindowPositioner.setLocationRelativeTo(null, warningDialog);
			// Enter triggers Yes, so the default answer is to request a trial.
			warningDialog.getRootPane().setDefaultButton(btnYes);
			btnYes.requestFocusInWindow();
			warningDialog.setAlwaysOnTop(true);
			warningDialog.setVisible(true);
		}
	}

/* a dialog to tell the user a new version is available */

	private static class UpdateNotificationDialog extends CGenericDialog
		implements HyperlinkListener, ActionListener
	{
		private final JButton ok =
							new JButton(GUIResources.getText("button", "OK"));
		private final JCheckBox dontCheck =
							new JCheckBox(GUIResources.getText("button", "Do not check for updates"),
										  false);

		private final IMMLPane msgPane = new IMMLPane();

		UpdateNotificationDialog(Frame f)
		{
			super(f, GUIResources.getText("title", "Update Available"), true);
			initDecorations();
		}

		UpdateNotificationDialog(Dialog d)
		{
			super(d, GUIResources.getText("title", "Update Available"), true);
			initDecorations();
		}

		public void update(Version newerVersion, String downloadURL, String keyURL,
						   Boolean serverLicensed)
		{
			// The layout and listeners are set up only while the dialog is not showing; every call
			// still reformats the text and shows the dialog.
			if (!isShowing())
			{
				setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
				setResizable(false);
				msgPane.setBackground(UIManager.getColor("Label.background"));
				msgPane.setForeground(UIManager.getColor("Label.foreground"));
				msgPane.setOpaque(false);
				msgPane.setCursor(null);
				msgPane.setBorder(BorderFactory.createEmptyBorder(4, 0, 0, 0));

				JPanel contentPane = new CGenericPanel(new BorderLayout(0, 4));
				contentPane.setBorder(BorderFactory.createEmptyBorder(12, 18, 14, 18));

				Container panel = new Box(BoxLayout.LINE_AXIS);

				JLabel icon = new JLabel(UIManager.getIcon("OptionPane.informationIcon"));
				icon.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 12));
				icon.setLabelFor(msgPane);

				panel.add(icon);
				panel.add(msgPane);

				contentPane.add(panel, BorderLayout.CENTER);

				panel = new Box(BoxLayout.LINE_AXIS);
				panel.add(ok);
				// Inserting at index 0 twice gives the order checkbox, glue, OK, which pushes OK
				// to the right edge.
				panel.add(Box.createHorizontalGlue(), 0);
				panel.add(dontCheck, 0);
				contentPane.add(panel, BorderLayout.PAGE_END);

				setContentPane(contentPane);
				getRootPane().setDefaultButton(ok);

				msgPane.addHyperlinkListener(this);
				ok.addActionListener(this);

				pack();
				ok.requestFocus();
			}

			String	txt;
			txt = GUIResources.getText("label",
				  "\\GB\\InterMapper Version {0} is available for \\U2={1}\\download\\P0\\.");

			// A positive timestamp may swap in a longer message. Console mode picks one by the
			// server license state (null or false). Desktop mode picks one by the serial number's
			// contract terms. Otherwise the short default stays.
			if (newerVersion.timestamp > 0)
			{
				if (AppInfo.isConsole())
				{
					if (serverLicensed == null)
					{
						txt = GUIResources.getText("label",
							"\\GB\\InterMapper Version {0} is available for \\U2={1}\\download\\P0\\.\nEmail \\U2{2}\\Intermapper support\\P0\\ for information on how to upgrade (Note: relicensing may be required).");
					}
					else if (!serverLicensed)
					{	// client mode and not licensed
						txt = GUIResources.getText("label",
							"\\GB\\InterMapper Version {0} is available for \\U2={1}\\download\\P0\\.\nEmail \\U2{2}\\Intermapper support\\P0\\ for information on how to upgrade.");
					}
				}
				else
				{	// desktop mode

					System.out.println("getCurrentSerialNumber = " + (SerialNumber.getCurrentSerialNumber().getCodeString() != null ? "****" : "null"));
					System.out.println("isNonExpiringVersion = " + (SerialNumber.getCurrentSerialNumber().isNonExpiringVersion() ? "true" : "false"));
					System.out.println("isServiceContractExpiredFor("+newerVersion.timestamp + ") = " + (SerialNumber.getCurrentSerialNumber().isServiceContractExpiredFor(new GenericDate(newerVersion.timestamp * 1000L)) ? "true" : "false"));

					// The timestamp is multiplied by 1000L, so the product is computed as a long
					// before it is turned into a GenericDate.
					if (SerialNumber.getCurrentSerialNumber().isNonExpiringVersion() &&
						SerialNumber.getCurrentSerialNumber().isServiceContractExpiredFor(new GenericDate(newerVersion.timestamp * 1000L)))
					{
						txt = GUIResources.getText("label",
							  "\\GB\\InterMapper Version {0} is available for \\U2={1}\\download\\P0\\.\nEmail \\U2{2}\\Intermapper support\\P0\\ for information on how to upgrade the remote access client.");
					}
				}
			}

			String indirectKey;
			String keysEmail;

			indirectKey = "Keys";

			// The message markup places {2} right after "\U2", so this value carries its own
			// prefix: "#Keys" when no key address is known, otherwise "=" followed by the address.
			if (keyURL == null && indirectKey != null)
			{
				keysEmail = '#' + indirectKey;
			}
			else
			{
				keysEmail = '=' + keyURL;
			}

			// {0} is filled with the Version object itself, so its string form appears in the
			// message.
			String  formatted =
				MessageFormat.format(txt, newerVersion, downloadURL, keysEmail);

			msgPane.setText(formatted);

			// The text is wrapped to a 400-pixel width, then the pane is sized to its new
			// preferred size, so pack lays out the wrapped height.
			msgPane.setSize(msgPane.wrapToWidth(400));
			msgPane.setSize(msgPane.getPreferredSize());

			pack();
			WindowPositioner.setLocationRelativeTo(null, this);
			setVisible(true);
			toFront();
		}

		public void hyperlinkUpdate(HyperlinkEvent e)
		{
			HyperlinkEvent.EventType type = e.getEventType();
			Component source = (Component) e.getSource();
			// Mouse enter and exit only switch the link cursor; every other hyperlink event, such
			// as activation, goes to the shared URLHandler.
			if (type == HyperlinkEvent.EventType.ENTERED)
			{
				source.setCursor(GraphicsUtilities.LINK_CURSOR);
			}
			else if (type == HyperlinkEvent.EventType.EXITED)
			{
				source.setCursor(null);
			}
			else
			{
				URLHandler.getHandler().hyperlinkUpdate(e);
			}
		}

		public void actionPerformed(ActionEvent e)
		{
			// Used only as the OK button's listener; disposing fires windowClosed in
			// CIMVersionUpdater, which reads shouldContinueChecking.
			setVisible(false);
			dispose();
		}

		public boolean shouldContinueChecking()
		{
			return !dontCheck.isSelected();
		}

		private void initDecorations()
		{
			JRootPane	  rootpane	  = getRootPane();
			rootpane.setWindowDecorationStyle(JRootPane.INFORMATION_DIALOG);

			// The checkbox starts as the inverse of the timer's current state, so an unchanged
			// dialog keeps the existing setting.
			dontCheck.setSelected(!VersionCheckTimer.isEnabled());
		}
	}
}
