package com.dalteren.intermapper.net;
import com.dalteren.BoundPropertyChanges;
import com.dalteren.CDebug;
import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.GraphicsUtilities;
import com.dalteren.gui.StatusPaneBase;
import com.dalteren.gui.swing.CGenericDialog;
import com.dalteren.gui.swing.IMMLPane;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.gui.swing.WindowManager;
import com.dalteren.intermapper.SNUtilities;
import com.dalteren.intermapper.User;
import com.dalteren.intermapper.UserStack;
import com.dalteren.intermapper.action.URLHandler;
import com.dalteren.intermapper.ext.Extension;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.kali.KaliEventResponder;
import com.dalteren.kali.KaliResponse;
import com.dalteren.net.SocketFactory;
import com.dalteren.util.ThreadPool;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.security.AccessController;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivilegedAction;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public abstract class IMConnection
	implements
	KaliEventListener,
	BoundPropertyChanges,
	SocketFactory.ConnectionConfirmation {
	//	---------------------------------------------------------------
	protected final SocketConnection connection;
	private SocketConnector socketConnector;
	private volatile String errMsg;
	
	private static interface Authenticator {
		void reset();
		String update(IMConnection conn, User usr, Object challenge);
		String getErrorMessage();
		String getUserName();
		boolean needsLogin();
		KaliEventListener getListener(KaliEventListener l);
	}
	
	private static class OldAuthenticator implements Authenticator {
		private String errorMsg;
		private String userName;
		
		public void reset() {
			userName = null;
			errorMsg = null;
		}
		
		public String update(IMConnection conn, User usr, Object challenge) {
			String username = userName = usr.getName();
			String challengeStr = challenge.toString();
			
			StringBuilder buf = new StringBuilder(
					"response:".length() + username.length() +
						challengeStr.length() + 16);
			buf.append("response:");
			buf.append(username);
			buf.append(usr.getPass());
			buf.append(challengeStr);
			
			String key;
			try {
				MessageDigest dig = MessageDigest.getInstance("MD5");
				key = CUtils.toHexString(dig.digest(buf.toString().getBytes("UTF-8")));
			} catch (NoSuchAlgorithmException uhoh) {
				String line1 = GUIResources.getText("errors", "There is no MD5 "
						+ "security provider installed.");
				String line2 = GUIResources.getText("errors", "You will not be "
						+ "able to use MD5-based authentication.");
				errorMsg = line1 + "\n" + line2;
				CDebug.error(conn.getHashString(), errorMsg);
				CDebug.handleError(uhoh);
				key = null;
			} catch (UnsupportedEncodingException noUTF8) {
				String line1 = GUIResources.getText("errors", "Could not convert "
						+ "authentication string to bytes using UTF-8.");
				String line2 = GUIResources.getText("errors", "You will not be "
						+ "able to use MD5-based authentication.");
				errorMsg = line1 + "\n" + line2;
				CDebug.error(conn.getHashString(), errorMsg);
				CDebug.handleError(noUTF8);
				key = null;
			}
			return key;
		}
		
		public String getErrorMessage() {
			return errorMsg;
		}
		
		public String getUserName() {
			return userName;
		}
		
		public boolean needsLogin() {
			return false;
		}
		
		public KaliEventListener getListener(KaliEventListener l) {
			return l;
		}
	}
	
	/**
	 * A Kali listener that sets the user's privileges from the server's
	 * response: a comma-separated list on {@code 200}, admin on {@code 300}.
	 *
	 */
	private static class PrivilegesListener implements KaliEventResponder {
		private final UserStack userStack;
		
		private PrivilegesListener(UserStack stack) {
			userStack = stack;
		}
		
		public void handleKaliResponse(final KaliResponse evt) {
			final int response = evt.getResponseCode();
			if (response == 200) {
				String privs = (String)evt.getValue();
				List<String> privList = new LinkedList<String>();
				if (privs != null) {
					String[] privArray = privs.split(",");
					privList.addAll(Arrays.asList(privArray));
				} else {
					privList = Collections.emptyList();
				}
				userStack.setPrivileges(privList);
			} else if (response == 300) {
				//	We ain't got no privileges. We are the Admin.
				userStack.setPrivileges(
						Collections.singletonList("priv.admin"));
			}
		}
	}
	
	/**
	 * A utility Runnable that asks the user whether to trust a server
	 * whose certificate could not be verified.
	 *
	 */
	protected static class ConnectionConfirmer
		implements
		SocketFactory.ConnectionConfirmation,
		Runnable,
		HyperlinkListener {
		//		----------------------------------------------------------------
		private final String serverName;
		private String reason;
		private Component message;
		private boolean confirmed;
		//		----------------------------------------------------------------
		
		protected ConnectionConfirmer(String server) {
			this.serverName = server;
		}
		
		public boolean confirmConnection(String subjectDN, String errMsg) {
			boolean trustAll = AccessController.doPrivileged(
					new PrivilegedAction<Boolean>() {
						public Boolean run() {
							return Boolean
								.getBoolean("com.dalteren.ignore-server-certificate");
						}
					}).booleanValue();
			if (trustAll)
				return true;
			
			if (errMsg == null) {
				int index = subjectDN.indexOf("CN=", 0);
				String cName;
				String serverID;
				if (index >= 0) {
					index += 3;
					int endCN = subjectDN.indexOf(',', index);
					if (endCN < index) endCN = subjectDN.length();
					cName = subjectDN.substring(index, endCN);
					serverID = MessageFormat.format(" ({0})", cName);
				} else {
					cName = serverID = "";
				}
				
				String errMsgPattern = GUIResources.getText("errors",
						"\\p0\\The authenticity of this server's key cannot "
								+ "be established{0}.");
				
				//	Now, if we just do a format() on un-escaped
				//	text, we can get IllegalArgumentExceptions, since
				//	the text may in fact contain FormatElement
				//	tokens.
				//	
				//	So, we will escape all single quotes ("'")
				errMsgPattern = errMsgPattern.replaceAll("\\'", "\\'\\'");
				
				errMsg = MessageFormat.format(errMsgPattern, serverID);
				
				if ("low-security.vendor.example".equalsIgnoreCase(cName)) {
					String url = "http://docs.example/go.php?"
										+ "to=lowsecuritycert";
					try {
						url = System.getProperty("imserver.ssl.lowsecurity", url);
					} catch (SecurityException ok) {
					}
					errMsg += '\n'
						+ MessageFormat.format(GUIResources.getText("errors",
								"\\u2={0}\\More info..."),
								url);
				}
			}
			
			if (GraphicsEnvironment.isHeadless()) {
				CDebug.out(errMsg);
				return false;
			}
			
			this.reason = errMsg;
			WindowManager.showModalDialogAndWait(this);
			return isConfirmed();
		}
		
		public void run() {
			String cancelText = GUIResources.getText("button", "Cancel");
			String okText = GUIResources.getText("button", "Trust Server");
			
			Object[] options;
			int okOption;
			//	Button order depends on the platform.
			if (CUtils.isMac) {
				options = new Object[] { okText, cancelText };
				okOption = 0;
			} else {
				options = new Object[] { cancelText, okText };
				okOption = 1;
			}
			
			Component m = OptionDialogFactory.constructMessageComponent(GUIResources.getText(
					"errors", "SSL Alert: Are you sure you want to continue connecting?"),
				reason);
			
			if (m instanceof JEditorPane) {
				message = m;
				((JEditorPane)m).addHyperlinkListener(this);
			} else if (m instanceof IMMLPane) {
				message = m;
				((StatusPaneBase)m).addHyperlinkListener(this);
			} else
				message = null;
			
			int action = OptionDialogFactory.getOptionNow(
					WindowManager.getActiveWindow(null), m,
					serverName, -1,
					2, options, cancelText,
					CGenericDialog.APPLICATION_MODAL, false);
			confirmed = action == okOption;
		}
		
		public void hyperlinkUpdate(HyperlinkEvent e) {
			HyperlinkEvent.EventType type = e.getEventType();
			if (type == HyperlinkEvent.EventType.ENTERED)
				message.setCursor(GraphicsUtilities.LINK_CURSOR);
			else if (type == HyperlinkEvent.EventType.EXITED)
				message.setCursor(null);
			else
				URLHandler.getHandler().hyperlinkUpdate(e);
		}
		
		public boolean isConfirmed() {
			return confirmed;
		}
	}
	
	/**
	 * A Kali event responder that logs in a {@code ChildConnection} using
	 * the supplied OTP, and executes a specific extension.
	 *
	 */
	private static final class ChildAuthenticator
		implements KaliEventResponder, Runnable {
		//		------------------------------------------------------------
		private final IMConnection parentConnection;
		private final Extension extension;
		private final String extensionID;
		private final KaliEventListener errorListener;
		private String otp;
		//		------------------------------------------------------------
		
		ChildAuthenticator(IMConnection conn, String extID, Extension ext,
			KaliEventListener l) {
			this.parentConnection = conn;
			this.extension = ext;
			this.extensionID = extID;
			this.errorListener = l;
		}
		
		public void handleKaliResponse(KaliResponse evt) {
			int response = evt.getResponseCode();
			if (response == 200) {
				otp = (String)evt.getValue();
				if (EventQueue.isDispatchThread()) {
					ThreadPool.runDaemon(
							this, "Run " + extension.getClass());
				} else {
					run();
				}
			} else {
				//	Something went wrong getting the one-time
				//	password. Maybe we're trying to connect to a
				//	server that doesn't understand this. Display
				//	a nice "Upgrade Server" error.
				String reason = GUIResources
						.getText("errors",
								"This feature is not implemented in this version "
										+ "of the InterMapper server software.");
				String upgradeMsg = GUIResources.getText("errors",
						"Please upgrade the server to {0} or later.");
				String title = GUIResources.getText("errors",
						"{0} Error");
				OptionDialogFactory.showMessageDialog(null,
					getDefaultErrorStatus(),
					reason + '\n' + MessageFormat.format(upgradeMsg,
							"4.5"),
					MessageFormat.format(title, extensionID),
					JOptionPane.ERROR_MESSAGE);
			}
		}
		
		public void run() {
			String status = null;
			String reason = null;
			ChildConnection childConnection =
					new ChildConnection(parentConnection,
							parentConnection.getNextChildNum());
			try {
				String errMsg = childConnection.login(User.ofOTP(otp));
				if (errMsg == null) {
					childConnection.runExtension(extensionID,
							extension, errorListener);
				} else {
					status = getDefaultErrorStatus();
					reason = errMsg;
					CDebug.error("Extension", "Could not login for " + extension.getClass());
				}
			} catch (IOException err) {
				status = getDefaultErrorStatus();
				reason = err.getLocalizedMessage();
				if (reason == null) {
					reason = GUIResources.getText("errors", "An error occurred: {0}");
					reason = MessageFormat.format(
							reason,
							err.getClass().getName());
				}
				CDebug.error("Extension", "Could not run extension " + extension.getClass(),
					err);
			} finally {
				if (status != null && reason != null) {
					ErrorDisplayer errorDisplayer =
							new ErrorDisplayer(GUIResources.getText(
					"errors",
					"Extension Error"), status, reason, errorListener);
					if (EventQueue.isDispatchThread()) {
						errorDisplayer.run();
					} else {
						EventQueue.invokeLater(errorDisplayer);
					}
				}
			}
		}
		
		private String getDefaultErrorStatus() {
			return GUIResources.getText("errors",
					"Unable to run server extension.");
		}
		
		private static class ErrorDisplayer implements Runnable {
			private final String title;
			private final String status;
			private final String reason;
			private final KaliEventListener errorListener;
			
			ErrorDisplayer(String ttl, String stat, String err, KaliEventListener l) {
				this.title = ttl;
				this.status = stat;
				this.reason = err;
				this.errorListener = l;
			}
			
			public void run() {
				if (status != null && reason != null) {
					OptionDialogFactory.showMessageDialog(null,
							status,
							reason,
							title,
							JOptionPane.ERROR_MESSAGE);
					if (errorListener != null) {
						errorListener.handleKaliResponse(
								new KaliResponse(-1, 400, reason));
					}
				}
			}
		}
	}
	
	protected static class SocketConnector
		implements Runnable {
		//		----------------------------------------------
		private final IMConnection imc;
		private IOException error;
		private boolean done;
		//		----------------------------------------------
			
		SocketConnector(IMConnection conn) {
				this.imc = conn;
				this.done = false;
			}
			
		public void run() {
			try {
				imc.connection.connect(imc);
	    	} catch (SecurityException cantConnect) {
				String msg = cantConnect.getLocalizedMessage();
				if (msg == null)
					msg = cantConnect.getMessage();
	    		
				if (msg == null) {
					msg = GUIResources.getText("errors",
							"Could not connect to {0}.");
	    			msg = MessageFormat.format(msg, imc.getName());
	    		}
				
				error = new ConnectException(msg);
				error.initCause(cantConnect);
	    	} catch (IOException uhoh) {
	    		error = uhoh;
			} finally {
				done = true;
				synchronized (imc) {
					if (imc.socketConnector == this)
						imc.socketConnector = null;
					imc.notifyAll();
				}
			}
		}
		    	
		public boolean isDone() {
			return done;
		}
		    	
		public IOException getError() {
			return error;
		}
	}
	
	protected static class DemoTimerStarter
		implements Runnable, ConnectionListener {
		//	--------------------------------------
		private final IMConnection imc;
		//	--------------------------------------
		
		DemoTimerStarter(IMConnection conn) {
			this.imc = conn;
		}
		
		public void run() {
			if (imc.isConnected())
				SNUtilities.addDemoConnection(imc);
		}
		
		public void connectionChanged(ConnectionChangeEvent e) {
			imc.removeConnectionListener(this);
			if (imc.isConnected()) {
				EventQueue.invokeLater(this);
			}
		}
	}
	
	protected static final class DataConnectionCreator
		implements KaliEventResponder, Runnable {
		//		-------------------------------------------------------------
		private final IMConnection conn;
		private String otp;
		//		-------------------------------------------------------------
		
		DataConnectionCreator(IMConnection imc) {
			this.conn = imc;
		}
		
		public void handleKaliResponse(KaliResponse evt) {
			int response = evt.getResponseCode();
			if (response == 200) {
				//	We can make a data connection.
				otp = (String)evt.getValue();
				if (EventQueue.isDispatchThread()) {
					ThreadPool.runDaemon(
							this, "Open data connection for "
							+ conn.getName());
				} else {
					run();
				}
			} else {
				//	Something went wrong. Report the failure to
				//	whoever is waiting for a data connection.
				conn.setDataConnection(null, true);
			}
		}
		
		public void run() {
			ChildConnection childConnection =
					new ChildConnection(conn, conn.getNextChildNum());
			try {
				String errMsg = childConnection.login(User.ofOTP(otp));
				if (errMsg == null) {
					conn.setDataConnection(childConnection.connection, false);
				} else {
					conn.setDataConnection(null, true);
				}
			} catch (IOException err) {
				conn.setDataConnection(null, true);
			}
		}
	}
	
	/**
	 * Listens to connection and user changes, and resets the data
	 * connection while connected.
	 *
	 */
	private static class DataConnectionSynchronizer
		implements PropertyChangeListener, ConnectionListener, Runnable {
		//		--------------------------------------------------------------
		private final IMConnection connection;
		//		--------------------------------------------------------------
		
		private DataConnectionSynchronizer(IMConnection connection) {
			this.connection = connection;
			connection.addConnectionListener(this);
		}
		
		public void propertyChange(PropertyChangeEvent evt) {
			String property = evt.getPropertyName();
			if ("user".equalsIgnoreCase(property)) {
				if ((evt.getNewValue() != null) && connection.isConnected()) {
					EventQueue.invokeLater(this);
				}
			}
		}
		
		public void connectionChanged(ConnectionChangeEvent event) {
			if (connection.isConnected())
				EventQueue.invokeLater(this);
		}
		
		public void run() {
			if (connection.isConnected()) {
				connection.setDataConnection(null, false);
				connection.getDataConnection();
			}
		}
	}
}
