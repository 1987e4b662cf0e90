/*
 * Shows one shared modal login window that collects a realm, user name and password, and hands the
 * result back through a listener. Callers use getUserAndPass, which wraps each request in an
 * InputRunner queued by WindowManager. The runner gets or builds the dialog through getDialog,
 * waits for a static lock keyed on its listener, loads the message, error, realms and user, then
 * shows the window. Closing the window runs hide, which builds a User and fires an ActionEvent at
 * the listener. A static count of pending requests keeps the dialog from being disposed until
 * release finds the count at zero and the window hidden.
 */
package com.dalteren.intermapper;

import com.dalteren.AppInfo;
import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.GuiUtils;
import com.dalteren.gui.WindowPositioner;
import com.dalteren.gui.swing.CGenericDialog;
import com.dalteren.gui.swing.CGenericFrame;
import com.dalteren.gui.swing.CGenericPanel;
import com.dalteren.gui.swing.GenericComboBox;
import com.dalteren.gui.swing.GenericTextField;
import com.dalteren.gui.swing.LabelPane;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.gui.swing.PassivePasswordField;
import com.dalteren.gui.swing.PassiveTextField;
import com.dalteren.gui.swing.WindowManager;
import com.dalteren.intermapper.prefs.UserInfo;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

public class LoginDialog
extends CGenericDialog
implements ActionListener, Runnable {
	/**
	 * Number of InputRunner requests created but not yet finished. acquire raises it in the
	 * runner's constructor and release lowers it after the dialog is shown. While it is above
	 * zero, dispose does nothing.
	 */
	private static volatile int invocations = 0;
	/**
	 * Weak link to the shared dialog, so that getDialog can reuse it for the same parent. release
	 * clears it after disposing.
	 */
	private static Reference<LoginDialog> dialog = null;
	
	/**
	 * Object currently allowed to fill the dialog, normally the caller's listener; null means the
	 * lock is free. It is only read or written while holding lock.
	 */
	private static volatile Object lock_holder = null;
	private static final Object lock = new Object();
	
	private final JComboBox realm = new GenericComboBox<Object>();
	private final GenericTextField user = new PassiveTextField();
	private final JPasswordField pass = new PassivePasswordField();
	private final JCheckBox save = new JCheckBox(GUIResources.getText("button", "Save Name and Password"), false);
	private final JButton ok = new JButton(GUIResources.getText("button", "Log In"));
	private final JButton cancel = new JButton(GUIResources.getText("button", "Cancel"));
	/**
	 * Row left of the buttons that setError fills with an icon and text. When empty it holds a
	 * 72-pixel strut so the button row keeps its width.
	 */
	private final Container errorPane = new Box(BoxLayout.LINE_AXIS);
	
	/**
	 * Starts true, and show and hide both reset it to true, so only a valid Log In press, recorded
	 * in actionPerformed, makes hide build a User.
	 */
	private boolean cancelled = true;
	
	// 0: saved login may be stored as cleartext, 1: saved login is hashed, 2: saving is not offered
	private static int DEFAULT_CONFIGURATION = 0;
	/**
	 * Mode read once by init, to decide whether the save box is laid out, and again on every click
	 * by actionPerformed to pick the warning text.
	 */
	private static int configuration = DEFAULT_CONFIGURATION;
	
	/**
	 * Null restores mode 0; values outside 0 to 2 throw IllegalArgumentException. A dialog that is
	 * already built keeps its save-box layout, because init read the mode only once.
	 */
	public static void setConfiguration(Integer configuration) {
		if ( configuration == null ) {
			// The parameter is reassigned here, and the line below copies it into the static
			// field.
			configuration = DEFAULT_CONFIGURATION;
		} else if ( configuration < 0 || configuration > 2 ) {
			throw new IllegalArgumentException("Method \"setConfiguration()\" in class \"com.darware.intermapper.LoginDialog\" does not recognise configuration value #" + configuration);
		}
		LoginDialog.configuration = configuration;
	}

	private ActionListener listener;
	/**
	 * User built by hide from the entered fields. getUser hands it over once and then clears it.
	 */
	private volatile User usr;
	
	private LoginDialog(Frame f) {
		super(f, GUIResources.getText("title", "Log In"), true);
		init();
	}

	private LoginDialog(Dialog d) {
		super(d, GUIResources.getText("title", "Log In"), true);
		init();
	}

	/**
	 * Builds the form from top to bottom: a message slot as the first child, then the realm, name,
	 * password and save rows, then the error pane and buttons. It also routes OK and Cancel to
	 * actionPerformed and makes OK the default button.
	 */
	@SuppressWarnings("deprecation")
	private void init() {
		final boolean showSave = configuration < 2;
		super.setDefaultCloseOperation(HIDE_ON_CLOSE);
		JPanel p = new CGenericPanel(null);
		p.setLayout(new BoxLayout(p, BoxLayout.PAGE_AXIS));
		if ( !GuiUtils.isIMClassicStyle() ) {
			p.setBackground(GuiUtils.getWindowBackground());
			save.setBackground(GuiUtils.getWindowBackground());
		}
		// This label is child 0 of the content pane; setMessage removes and replaces whatever sits
		// at that index.
		p.add(new JLabel(GUIResources.getText("label", "Login:")));
		p.add(Box.createVerticalStrut(6));
		Container c = new Box(BoxLayout.LINE_AXIS);
		JLabel realmLabel = new JLabel(GUIResources.getText("label", "Realm: "));
		realmLabel.setLabelFor(realm);
		realmLabel.setHorizontalAlignment(SwingConstants.TRAILING);
		c.add(realmLabel);
		realm.setEditable(true);
		c.add(realm);
		c.add(Box.createHorizontalGlue());
		p.add(c);
		// Gap under the realm row that shrinks to zero height whenever setRealms hides that row,
		// so the form keeps no empty space.
		p.add(new Box.Filler(null, null, null) {
			public final Dimension getPreferredSize() {
				return new Dimension(0, realm.isShowing() ? 10 : 0);
			}
			public final Dimension getMinimumSize() { return getPreferredSize(); }
			public final Dimension getMaximumSize() { return getPreferredSize(); }
		});
		c = new Box(BoxLayout.LINE_AXIS);
		JLabel nameLabel = new JLabel(GUIResources.getText("label", "Name: "));
		nameLabel.setLabelFor(user);
		nameLabel.setHorizontalAlignment(SwingConstants.TRAILING);
		c.add(nameLabel);
		c.add(user);
		p.add(c);
		p.add(Box.createVerticalStrut(10));
		c = new Box(BoxLayout.LINE_AXIS);
		JLabel l = new JLabel(GUIResources.getText("label", "Password: "));
		l.setLabelFor(pass);
		c.add(l);
		c.add(pass);
		p.add(c);
		Dimension d = l.getPreferredSize();
		if ( d.height > 200 ) {
			// measure once more if the first result is implausibly tall
			d = l.getPreferredSize();
		}
		// The name and realm labels get the password label's size, so all three fields start at
		// the same left edge.
		nameLabel.setPreferredSize(d);
		nameLabel.setMinimumSize(d);
		nameLabel.setSize(d);
		realmLabel.setPreferredSize(d);
		realmLabel.setMinimumSize(d);
		realmLabel.setSize(d);
		pass.setFont(user.getFont());
		p.add(Box.createVerticalStrut(10));
		c = new Box(BoxLayout.LINE_AXIS);
		// Indent for the save box equal to the label width, less the checkbox's left inset and, on
		// Mac, its border inset, so the box lines up under the text fields.
		Dimension d2 = new Dimension(d.width, 0);
		Insets i = save.getInsets();
		if ( i != null ) {
			d2.width -= i.left;
		}
		if ( CUtils.isMac ) {
			Border b = save.getBorder();
			if ( b != null ) {
				i = b.getBorderInsets(save);
				if ( i != null ) {
					d2.width -= i.left;
				}
			}
		}
		// When saving is not offered, the row is added empty and save has no parent; hide checks
		// that parent to report saving as off.
		if ( showSave ) {
			c.add(new Box.Filler(d2, d2, d2));
			save.setHorizontalAlignment(SwingConstants.LEADING);
			c.add(save);
			c.add(Box.createHorizontalGlue());
		}
		p.add(c);
		p.add(Box.createVerticalStrut(12));
		Box buttons = new Box(BoxLayout.LINE_AXIS);
		errorPane.add(Box.createHorizontalStrut(72));
		buttons.add(errorPane);
		buttons.add(Box.createRigidArea(new Dimension(8, 0)));
		layoutConfirmationButtons(buttons, ok, cancel);
		p.add(buttons);
		p.setBorder(BorderFactory.createEmptyBorder(10, 20, 12, 20));
		setContentPane(p);
		setResizable(false);
		getRootPane().setDefaultButton(ok);
		ok.addActionListener(this);
		cancel.addActionListener(this);
		initCancelButton(cancel);
		// Dialogs without an owner get the default icons only when none are set. getIconImages is
		// called reflectively, and any failure counts as having no icons.
		if ( getOwner() == null ) {
			List<?> iconImages;
			try {
				iconImages = (List<?>)Window.class.getMethod("getIconImages", (Class<?>[])null).invoke(this, (Object[])null);
			} catch ( Throwable e ) {
				iconImages = null;
			}
			if ( iconImages == null || iconImages.size() == 0 ) {
				CGenericFrame.setDefaultIconImages(this);
			}
		}
		user.setToolTipText(GUIResources.getText("tooltip", "Enter user name"));
		pass.setToolTipText(GUIResources.getText("tooltip", "Enter password"));
		if ( showSave ) {
			save.setToolTipText(GUIResources.getText("tooltip", "Remember login information"));
		}
	}
	
	/**
	 * Walks up from parent past hidden windows to the first visible ancestor, or to the topmost
	 * hidden one if none is visible. For example, a hidden dialog inside a visible frame resolves
	 * to the frame. The cached dialog is reused only if that window is already its parent.
	 * Otherwise a new dialog is built with the matching constructor, with other window types
	 * mapped to their frame, and cached weakly.
	 */
	public static synchronized LoginDialog getDialog(Window parent) {
		Window name = parent;
		while ( parent != null && !parent.isVisible() ) {
			name = parent;
			parent = (Window)parent.getParent();
		}
		if ( parent == null ) {
			parent = name;
		}
		LoginDialog d = null;
		if ( dialog != null ) {
			d = dialog.get();
			if ( d != null ) {
				if ( d.getParent() != parent ) {
					d = null;
				}
			}
		}
		if ( d == null ) {
			if ( parent instanceof Frame ) {
				d = new LoginDialog((Frame)parent);
			} else if ( parent instanceof Dialog ) {
				d = new LoginDialog((Dialog)parent);
			} else if ( parent == null ) {
				d = new LoginDialog((Frame)null);
			} else {
				d = new LoginDialog(JOptionPane.getFrameForComponent(parent));
			}
			dialog = new WeakReference<LoginDialog>(d);
		}
		return d;
	}
	
	/**
	 * Carries one login request onto the event thread. Constructing it counts as a pending
	 * request, and run removes that count only after the dialog has been shown.
	 */
	private static class InputRunner
	implements Runnable {
		private Window parent;
		private Component comp;
		private Object msg;
		private final Object error;
		private final Icon errorIcon;
		private User usr;
		private final List<?> realms;
		private ActionListener listener;

		InputRunner(Window f, Component comp, Object msg, Object error, Icon errorIcon, User usr, List<?> realms, ActionListener listener) {
			// Without an explicit owner, the active frame for comp becomes the parent.
			if ( f == null ) {
				f = WindowManager.getActiveFrame(comp);
			}
			this.parent = f;
			this.comp = comp;
			this.msg = msg;
			this.error = error;
			this.errorIcon = errorIcon;
			this.usr = usr;
			this.realms = realms;
			this.listener = listener;
			acquire();
		}

		public void run() {
			LoginDialog d = LoginDialog.getDialog(parent);
			// Loops until gotLock confirms this listener holds the lock; getLock blocks while
			// another holder owns it.
			if ( !d.gotLock(listener) ) {
				do {
					d.getLock(listener);
				} while ( !d.gotLock(listener) );
			}
			// Content is loaded before pack so that the window is sized to the new message, error
			// and realm rows.
			d.setMessage(msg);
			d.setError(error, errorIcon);
			d.setRealms(realms);
			d.setUser(usr);
			d.pack();
			WindowPositioner.setLocationRelativeTo(comp, d);
			d.show(listener);
			// Drops the references so the runner keeps nothing alive, then lowers the pending
			// count, which may dispose the hidden dialog.
			comp = null;
			msg = null;
			usr = null;
			listener = null;
			parent = null;
			release();
		}
	}

	public static void getUserAndPass(Frame f, Component c, Object msg, User usr, ActionListener listener) {
		getUserAndPass(f, c, msg, null, null, usr, listener);
	}

	public static void getUserAndPass(Frame owner, Component comp, Object msg, Object error, Icon errorIcon, User usr, ActionListener listener) {
		getUserAndPass(owner, comp, msg, error, errorIcon, usr, null, listener);
	}
	
	/**
	 * Queues the request and returns at once. The result arrives later through listener: the event
	 * source is the dialog, and its getUser returns the entered User, or null if the login was
	 * cancelled.
	 */
	public static void getUserAndPass(Frame owner, Component comp, Object msg, Object error, Icon errorIcon, User usr, List<?> realm, ActionListener listener) {
		WindowManager.showModalDialogLater(new InputRunner(owner, comp, msg, error, errorIcon, usr, realm, listener));
	}
	
	public boolean gotLock(Object obj) {
		synchronized ( lock ) {
			return lock_holder == obj;
		}
	}
	
	/**
	 * Waits on lock until there is no holder, then records obj. Interrupts are swallowed and the
	 * wait goes on.
	 */
	public void getLock(Object obj) {
		synchronized ( lock ) {
			while ( lock_holder != null ) {
				try {
					lock.wait();
				} catch ( InterruptedException e ) {
				}
			}
			lock_holder = obj;
		}
	}
	
	/**
	 * Only the current holder can free the lock, and freeing it wakes one waiter; calls from any
	 * other object are ignored.
	 */
	public void releaseLock(Object obj) {
		synchronized ( lock ) {
			if ( lock_holder == obj ) {
				lock_holder = null;
				lock.notify();
			}
		}
	}
	
	/**
	 * Skipped while any request is pending, so a queued runner can still reuse this instance.
	 * release calls it again once the count reaches zero.
	 */
	public void dispose() {
		if ( invocations <= 0 ) {
			super.dispose();
		}
	}
	
	@Deprecated
	public void show() {
		cancelled = true;
		getRootPane().setDefaultButton(ok);
		SwingUtilities.invokeLater(() -> {
			final JTextField field = !user.getText().isEmpty() ? pass : user;
			field.requestFocusInWindow();
			field.selectAll();				
			toFront();
		});
		super.show();
	}
	
	public void run() {
		pack();
		show();
	}
	
	/**
	 * Stores the listener that hide will notify, and shows the dialog on the event thread, queuing
	 * itself when called from another thread.
	 */
	private void show(ActionListener aListener) {
		listener = aListener;
		if ( !SwingUtilities.isEventDispatchThread() ) {
			SwingUtilities.invokeLater(this);
		} else {
			run();
		}
	}
	
	@Deprecated
	public void hide() {
		if ( isVisible() ) {
			super.hide();
			usr = null;
			if ( !cancelled ) {
				char[] passbytes = pass.getPassword();
				// A null or empty password array becomes the empty string.
				String passstr =  (passbytes == null || passbytes.length <= 0)
					? ""
					: new String(passbytes);
				String realmStr = (String)realm.getSelectedItem();
				if ( passstr.length() > 0 && !AppInfo.isConsole() ) {
					UserInfo.saveInitialUser(realmStr, user.getText(), passstr);
				}
				usr = new User(user.getText(), passstr);
				usr.setRealm(realmStr);
				usr.setSaveInfo(save.getParent() != null && save.isSelected());
			}
			pass.setText("");
			if ( listener != null ) {
				listener.actionPerformed(new ActionEvent(this, 301, "login"));
				listener = null;
			}
			cancelled = true;
			dispose();
		}
	}
	
	/**
	 * A String becomes a bold label in a panel, then any Component replaces the first child of the
	 * content pane. Other types, including null, leave the current message in place.
	 */
	public void setMessage(Object message) {
		if ( message instanceof String ) {
			JLabel msg = new JLabel((String)message);
			msg.setFont(msg.getFont().deriveFont(Font.BOLD));
			JPanel panel = new CGenericPanel();
			if ( !GuiUtils.isIMClassicStyle() ) {
				panel.setBackground(GuiUtils.getWindowBackground());
			}
			panel.add(msg);
			message = panel;
		}
		if ( message instanceof Component ) {
			Container contentPane = getContentPane();
			contentPane.remove(0);
			contentPane.add((Component)message, 0);
		}
	}
	
	/**
	 * Breaks text after the first sentence ending in '.', '?' or '!', searching from the second
	 * character, and turns the whitespace after it into a single newline. For example, "Bad login.
	 * Try again" becomes "Bad login.\nTry again". A mark followed by a non-space character, or
	 * sitting at the end of the text, leaves the text as it is.
	 */
	public void setError(Object message, Icon icon) {
		if ( message instanceof String ) {
			StringBuilder b = new StringBuilder(((String)message).trim());
			int index = -1, index2=-1, index3=-1;
			index2 = b.indexOf(".", 1);
			index3 = b.indexOf("?", 1);
			if ( index2 > 0 && (index3 <= 0 || index3 > index2) ) {
				index = index2;
			} else {
				index = index3;
			}
			index2 = b.indexOf("!", 1);
			if ( index <= 0 || (index2 > 0 && index2 < index) ) {
				index = index2;
			}
			// break the line after the first sentence
			if ( index > 0 && index < b.length() - 1 ) {
				if ( ++index >= b.length() ) {
					b.append('\n');
				} else if ( Character.isWhitespace(b.charAt(index)) ) {
					b.setCharAt(index++, '\n');
					while ( index < b.length() && Character.isWhitespace(b.charAt(index)) ) {
						b.delete(index, index+1);
					}
				}
			}
			message = new String(b);
			LabelPane msg = new LabelPane((String)message);
			msg.setColumns(20);
			msg.setSize(msg.getPreferredSize());
			message = msg;
		}
		errorPane.removeAll();
		if ( icon != null ) {
			errorPane.add(new JLabel(icon));
		}
		if ( message instanceof Component ) {
			if ( icon != null ) {
				errorPane.add(Box.createHorizontalStrut(4));
			}
			errorPane.add((Component)message);
		}
		// An empty pane gets the 72-pixel strut back, so the layout width matches the initial one.
		if ( errorPane.getComponentCount() == 0 ) {
			errorPane.add(Box.createHorizontalStrut(72));
		}
	}
	
	/**
	 * A user with a password fills the name, password and realm. Otherwise only the name is kept,
	 * and a null user or null name clears it. The save box follows the user's shouldSaveInfo flag.
	 */
	public void setUser(User u) {
		if ( u != null && u.getPass() != null ) {
			user.setText(u.getName());
			pass.setText(u.getPass());
			realm.setSelectedItem(u.getRealm());
		} else {
			if ( u != null && u.getName() != null ) {
				user.setText(u.getName());
			} else {
				user.setText("");
			}
			pass.setText("");
		}
		save.setSelected(u != null && u.shouldSaveInfo());
	}
	
	public User getUser() {
		User u = usr;
		usr = null;
		return u;
	}
	
	/**
	 * The realm row is shown only when more than one realm is offered; null or a single entry
	 * hides it, which also collapses the gap below it.
	 */
	public void setRealms(List<?> r) {
		ComboBoxModel m;
		if ( r != null ) {
			m = new DefaultComboBoxModel(r.toArray());
		} else {
			m = new DefaultComboBoxModel();
		}
		realm.setModel(m);
		realm.getParent().setVisible(r != null && r.size() > 1);
	}

	/**
	 * OK with an empty name keeps the dialog open and puts focus back on the name field.
	 * Otherwise, OK with the save box shown and ticked asks for confirmation, with the cleartext
	 * warning for mode 0 and the hashed one for mode 1. Choosing the first option keeps the box
	 * ticked. Hiding the window then runs hide, which builds the result.
	 */
	public void actionPerformed(ActionEvent evt) {
		Object source = evt.getSource();
		boolean isCancelled = source == cancel;
		if ( !isCancelled && user.getText().length() == 0 ) {
			user.requestFocus();
			user.selectAll();
		} else {
			cancelled = isCancelled;
			final boolean showSave = configuration < 2;
			if ( !isCancelled && showSave && save.isVisible() && save.isSelected() ) {
				final String okText = GUIResources.getText("button", "Save Password");
				final String cancelText = GUIResources.getText("button", "Don\'t Save");
				final Object[] options = { okText, cancelText };
				final int defaultOption = 0;
				final String lformat;
				final String lformat2;
				if ( configuration == 0 ) {
					lformat = GUIResources.getText("errors", "This password will not be saved securely.");
					lformat2 = GUIResources.getText("errors", "The login information may be saved as unaltered cleartext upon successful authentication.");
				} else {
					lformat = GUIResources.getText("errors", "Login information will be saved on the client.");
					lformat2 = GUIResources.getText("errors", "The login information is hashed before being stored upon successful authentication.");
				}
				final int option = OptionDialogFactory.getOptionNow(this, lformat, lformat2, GUIResources.getText("errors", "Save Login Information"), -1, 2, options, cancelText, CGenericDialog.DOCUMENT_MODAL, true);
				if ( CUtils.isMac && CUtils.JAVA_VERSION_MAJOR == 4 && CUtils.JAVA_VERSION_MINOR == 2 ) {
					try {
						Thread.sleep(75);
					} catch ( InterruptedException e ) {
					}
				}
				final boolean doSave = option == defaultOption;
				save.setSelected(doSave);
				if ( usr != null ) {
					usr.setSaveInfo(doSave);
				}
			}
			setVisible(false);
		}
	}

	private static void acquire() {
		invocations++;
	}
	
	/**
	 * Once no request is pending and the dialog is hidden, this disposes it and clears the weak
	 * link, so the next getDialog builds a fresh dialog.
	 */
	private synchronized static void release() {
		invocations--;
		LoginDialog d = null;
		if ( dialog != null ) {
			d = dialog.get();
		}
		if ( invocations <= 0 && d != null && !d.isVisible() ) {
			d.dispose();
			dialog.clear();
		}
	}
}
