/*
 * Provides text search for Swing text components through one shared, lazily built find window. A
 * FindAction records the text component that fired it, then asks the singleton FindWindow to show
 * itself pointed at that action. Text typed in the window becomes the static search string. Each
 * change to that string is broadcast to every find-again action, which enables itself only while a
 * non-empty string exists. A static tracker follows keyboard window activation and points the
 * window at whichever registered component belongs to the newly active window, so the window can
 * stay open while the user moves between windows.
 */
package com.dalteren.gui.swing.action;

import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.WindowPositioner;
import com.dalteren.gui.swing.CGenericDialog;
import com.dalteren.gui.swing.CGenericFrame;
import com.dalteren.gui.swing.GenericTextField;
import com.dalteren.gui.swing.MenuBuilder;
import com.dalteren.intermapper.action.RegisterAction;
import com.dalteren.util.prefs.PrefsSavable;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JRootPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.SwingPropertyChangeSupport;
import javax.swing.text.JTextComponent;
import javax.swing.text.TextAction;

/**
 * A TextAction named "find" whose searches act on the component saved in lastTarget, which
 * actionPerformed or a find-again action sets before calling find.
 */
public class FindAction extends TextAction
{
	public static final String NOT_FOUND_MSG = GUIResources.getText("label", "Not found");

	private static final Object PROPERTY_CHANGE_SOURCE = new Object();

	/**
	 * Created when the class initializes. Its constructor already listens for window activation
	 * and builds the FindWindow singleton.
	 */
	protected static final ActiveWindowTracker windowListener = new ActiveWindowTracker();

	/**
	 * Shared by every FindAction and the window, so a term typed for one component is reused by
	 * find-again in any other.
	 */
	private static String lastSearchString;
	// created lazily by the first find-again action
	protected static PropertyChangeSupport findChangeSupport;

	protected Action findAgainAction;
	/**
	 * Written by actionPerformed and by the find-again action. It is read through
	 * getTargetComponent, which setAction uses to choose the window's target.
	 */
	protected JComponent lastTarget;

	public FindAction()
	{
		super("find");
	}

	/**
	 * TextAction.getTextComponent returns the event source if it is a text component, otherwise
	 * the focused text component. If it finds neither, the method beeps and the window is not
	 * shown.
	 */
	public void actionPerformed(ActionEvent evt)
	{
		lastTarget = getTextComponent(evt);

		if (lastTarget != null)
		{
			FindWindow.show(this);
		}

		else
			Toolkit.getDefaultToolkit().beep();
	}

	protected Component getTargetComponent()
	{
		return lastTarget;
	}

	public boolean find(String findText)
	{
		return find(findText, false);
	}

	public boolean find(String findText, boolean again)
	{
		return find(findText, again, true);
	}

	/**
	 * Searches forward from the caret, then wraps to the start once, and selects the match. After
	 * moveCaretPosition the caret sits at the end of the selection, so the next call starts
	 * searching just past the current match. The again flag is passed through without changing the
	 * search.
	 */
	public boolean find(String findText, boolean again, boolean provideErrorFeedback)
	{
		boolean found = false;
		Component tgt = getTargetComponent();

		if (tgt instanceof JTextComponent)
		{
			JTextComponent target = (JTextComponent) tgt;

			String text = target.getText();

			// Matching ignores case by lowercasing both the text and the term. Case is matched
			// only when the find window exists and its checkbox is ticked.
			if (!matchCase())
			{
				text = text.toLowerCase();
				findText = findText.toLowerCase();
			}

			int currentPos = target.getCaretPosition();
			int index = text.indexOf(findText, currentPos);

			// wrap around to the beginning of the text
			if ((index < 0) && (currentPos > 0))
				index = text.indexOf(findText, 0);

			if (index >= 0)
			{
				target.setCaretPosition(index);
				target.moveCaretPosition(index + findText.length());
				found = true;
			}
		}

		if (provideErrorFeedback && !found)
			Toolkit.getDefaultToolkit().beep();

		return found;
	}

	/**
	 * Returns false until the find window has been created.
	 */
	public boolean matchCase()
	{
		return FindWindow.matchCase();
	}

	/**
	 * Each FindAction lazily creates its own find-again action once and returns that same instance
	 * afterward.
	 */
	public Action getFindAgainAction()
	{
		if (findAgainAction == null)
			findAgainAction = createFindAgainAction();

		return findAgainAction;
	}

	/**
	 * The shared change support is created on the first call. The new action is attached to it
	 * through a weak proxy, so the static support does not keep the action alive.
	 */
	protected Action createFindAgainAction()
	{
		FindAction.FindAgainAction againAction = new FindAgainAction();

		if (findChangeSupport == null)
		{
			findChangeSupport = new SwingPropertyChangeSupport(PROPERTY_CHANGE_SOURCE);
		}

		findChangeSupport.addPropertyChangeListener("search-term", new PropertyChangeListenerProxy(againAction));

		return againAction;
	}

	/**
	 * Links this action to a component. When that component's window becomes active, the find
	 * window switches to this action.
	 */
	protected final void registerForComponent(Component c)
	{
		registerActionForComponent(this, c);
	}

	protected static void registerActionForComponent(FindAction action, Component c)
	{
		windowListener.addAction(action, c);
	}

	/**
	 * Reuses the most recent search string on the component that triggers it, with the
	 * caret-relative search and wrap-around of find.
	 */
	protected class FindAgainAction extends TextAction implements PropertyChangeListener
	{
		static final String FIND_AGAIN = "find-again";

		protected FindAgainAction()
		{
			super(FIND_AGAIN);
			setEnabled(true);
		}

		/**
		 * Whatever b is, the action stays disabled while the search string is null or empty. For
		 * example, setEnabled(true) with a search string of "" leaves the action disabled.
		 */
		public void setEnabled(boolean b)
		{
			String search = getSearchString();
			super.setEnabled(b && (search != null) && (search.length() > 0));
		}

		public void actionPerformed(ActionEvent evt)
		{
			String search = getSearchString();

			if (search != null)
			{
				// Retargets the enclosing FindAction, so a find-again shortcut pressed in another
				// text component searches there instead.
				lastTarget = getTextComponent(evt);
				find(search, true);
			}

			else
				Toolkit.getDefaultToolkit().beep();
		}

		/**
		 * Runs on each "search-term" change and re-checks whether a usable search string now
		 * exists.
		 */
		public void propertyChange(PropertyChangeEvent evt)
		{
			setEnabled(true);
		}
	}

	/**
	 * An event fires only when the value really changes, and the comparison handles null. "foo" to
	 * "foo" fires nothing, while null to "" fires. Before any find-again action exists, the value
	 * is stored silently.
	 */
	public static void setSearchString(String find)
	{
		String search = getSearchString();

		if (((search == null) ? (find != null) : !search.equals(find)))
		{
			String oldValue = search;

			lastSearchString = find;

			if (findChangeSupport != null)
				findChangeSupport.firePropertyChange("search-term", oldValue, getSearchString());
		}
	}

	public static String getSearchString()
	{
		return lastSearchString;
	}

	/**
	 * Forwards events while the wrapped listener is still reachable. After the listener is garbage
	 * collected, the next event removes this proxy from the shared support.
	 */
	protected static class PropertyChangeListenerProxy implements PropertyChangeListener
	{
		private final Reference<PropertyChangeListener> listener;

		PropertyChangeListenerProxy(PropertyChangeListener l)
		{
			listener = new WeakReference<PropertyChangeListener>(l);
		}

		public void propertyChange(PropertyChangeEvent e)
		{
			PropertyChangeListener l = listener.get();

			if (l != null)
				l.propertyChange(e);

			else
				findChangeSupport.removePropertyChangeListener("search-term", this);
		}
	}

	/**
	 * A single window shared by all FindActions. setAction switches which component it searches
	 * and which find-again action its menu and keys use.
	 */
	public static class FindWindow extends JFrame implements ActionListener, WindowListener, PrefsSavable
	{
		private static FindWindow INSTANCE;

		private final JTextField findField = new GenericTextField(16);
		private final JCheckBox matchCase = new JCheckBox(GUIResources.getText("button", "Match case"));
		private final JCheckBox wholeWord = new JCheckBox(GUIResources.getText("button", "Whole word"));
		private final JButton cancel = new JButton(GUIResources.getText("button", "Cancel"));
		private final JLabel notFound = new JLabel(NOT_FOUND_MSG);

		/**
		 * Both the target and the finder are cleared when the window is hidden. They are set again
		 * by setAction on the next show or window activation.
		 */
		private Component target;
		private FindAction finder;

		private FindWindow()
		{
			super(GUIResources.getText("title", "Find"));

			Container contentpane = getContentPane();

			if (!GUIResources.ignoreComponentOrientation())
			{
				contentpane.applyComponentOrientation(ComponentOrientation.getOrientation(Locale.getDefault()));
			}

			if (contentpane instanceof JComponent)
				((JComponent) contentpane).setBorder(BorderFactory.createEmptyBorder(16, 18, 12, 18));

			contentpane.setLayout(new BoxLayout(contentpane, BoxLayout.PAGE_AXIS));

			Container panel = new Box(BoxLayout.LINE_AXIS);

			panel.add(new JLabel(GUIResources.getText("label", "Find: ")));

			findField.addActionListener(this);
			findField.setText(getSearchString());
			findField.setToolTipText(GUIResources.getText("tooltip", "Enter search string"));

			panel.add(findField);
			contentpane.add(panel);
			contentpane.add(Box.createVerticalStrut(4));

			panel = new Box(BoxLayout.LINE_AXIS);

			matchCase.setToolTipText(GUIResources.getText("tooltip", "Select to match case in search"));
			panel.add(matchCase);

			wholeWord.setEnabled(false);
			wholeWord.setVisible(false);

			panel.add(wholeWord);
			contentpane.add(panel);
			contentpane.add(Box.createVerticalStrut(6));

			Box boxPanel = new Box(BoxLayout.LINE_AXIS);

			boxPanel.add(notFound);

			// The label is measured while it still shows the not-found text and fixed at that
			// size. Showing or clearing the message later then never changes the layout. An alpha
			// of 200 out of 255 makes the text slightly translucent.
			Dimension minSize = notFound.getPreferredSize();
			Color fg = notFound.getForeground();

			notFound.setForeground(new Color(fg.getRed(), fg.getGreen(), fg.getBlue(), 200));
			notFound.setSize(minSize);
			notFound.setMinimumSize(minSize);
			notFound.setPreferredSize(minSize);
			notFound.setMaximumSize(minSize);

			cancel.addActionListener(this);
			CGenericDialog.initCancelButton(cancel);

			JButton find = new JButton(GUIResources.getText("button", "Find"));

			find.addActionListener(this);
			CGenericDialog.layoutConfirmationButtons(boxPanel, find, cancel);
			contentpane.add(boxPanel);

			getRootPane().setDefaultButton(find);

			setResizable(false);
			enableEvents(AWTEvent.KEY_EVENT_MASK);

			CGenericFrame.setDefaultIconImages(this);

			pack();

			JRootPane jrootpane = getRootPane();
			InputMap inputMap = jrootpane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
			ActionMap actionMap = jrootpane.getActionMap();
			String cmd;
			Action action;

			CGenericFrame.addAction(CGenericFrame.TOGGLE_DEBUG_WINDOW, actionMap);
			CGenericFrame.addAction(CGenericFrame.SUBMIT_BUG_ACTION, actionMap);
			CGenericFrame.addAction(new CloseWindowAction(this), actionMap);

			cmd = "find-again";
			// The find-again key inside this window clicks the Find button, so it searches with
			// whatever is in the field. It is stored under two keys so both the menu command and
			// the keystroke binding resolve to it.
			action = new AbstractAction(cmd)
			{
				public void actionPerformed(ActionEvent e)
				{
					find.doClick();
				}
			};

			actionMap.put(cmd, action);
			actionMap.put("find-again-key-action", action);
			cmd = "select-all";
			action = ContextualAction.getInstance(cmd);
			actionMap.put(cmd, action);
			// Inside this window, the Find command selects the field's text instead of opening
			// another search.
			actionMap.put("find", action);
			cmd = "close-window";
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_W, MenuBuilder.META_KEY), cmd);
			cmd = "cancel";
			action = new ButtonClickAction(cmd, cancel);
			actionMap.put(cmd, action);
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), cmd);

			// On the Mac, shortcuts come from a menu bar built from this action map. Elsewhere,
			// the shortcuts are bound directly in the input map.
			if (CUtils.isMac)
			{
				inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_PERIOD, MenuBuilder.META_KEY), cmd);
				CGenericFrame.addAction(HelpAction.INSTANCE, actionMap);
				CGenericFrame.addAction(new MinimizeAction(this), actionMap);
				CGenericFrame.addAction(new RegisterAction(), actionMap);
				action = SubmitScreenshotAction.createInstance(this);

				if (action != null)
					CGenericFrame.addAction(action, actionMap);

				CGenericFrame.addAction(CGenericFrame.SHOW_DEBUG_WINDOW, actionMap);
				CGenericFrame.addDefaultContextualActions(actionMap);
				setJMenuBar((new MenuBuilder(actionMap, "imdoc", "com/dalteren/resource/menu", "com/dalteren/resource/menu_default")).getJMenuBar());
			}

			else
			{
				Object actionKey;

				action = CGenericFrame.TOGGLE_DEBUG_WINDOW;
				actionKey = action.getValue(Action.NAME);
				inputMap.put(CGenericFrame.DEBUG_KEYSTROKE_1, actionKey);
				action = CGenericFrame.SUBMIT_BUG_ACTION;
				actionKey = action.getValue(Action.NAME);
				inputMap.put(CGenericFrame.BUG_REPORT_KEYSTROKE_1, actionKey);
				inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_W, MenuBuilder.META_KEY), "close-window");
				inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_G, MenuBuilder.META_KEY), "find-again-key-action");
				inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F, MenuBuilder.META_KEY), "select-all");
			}

			// Additional keystrokes for toggling the debug window and submitting a bug report
			Object actionKey;

			action = CGenericFrame.TOGGLE_DEBUG_WINDOW;
			actionKey = action.getValue(Action.NAME);
			inputMap.put(CGenericFrame.DEBUG_KEYSTROKE_2, actionKey);
			inputMap.put(CGenericFrame.DEBUG_KEYSTROKE_3, actionKey);
			action = CGenericFrame.SUBMIT_BUG_ACTION;
			actionKey = action.getValue(Action.NAME);
			inputMap.put(CGenericFrame.BUG_REPORT_KEYSTROKE_2, actionKey);
			inputMap.put(CGenericFrame.BUG_REPORT_KEYSTROKE_3, actionKey);

			notFound.setText(null); // the label keeps the size measured with its text, but starts out empty
		}

		/**
		 * Both setVisible(false) and the cancel path go through here. Bounds are stored only when
		 * the window really became hidden. The target and finder are cleared in every case so the
		 * window does not hold a hidden component.
		 */
		@Deprecated
		public void hide()
		{
			if (isVisible())
			{
				super.hide();

				if (!isVisible())
					WindowPositioner.storeWindowBounds(getKey(), this);
			}

			reset();
		}

		@Deprecated
		public void show()
		{
			// Focus is requested before showing, so the search field receives focus when the
			// window appears.
			findField.requestFocusInWindow();
			super.show();
		}

		private void reset()
		{
			target = null;
			finder = null;
		}

		public Component getTarget()
		{
			return target;
		}

		/**
		 * The preference node name is built from the window title. findIn checks this same path to
		 * decide where to place the window.
		 */
		public String getKey()
		{
			return "windows/" + CUtils.escapePreferenceNode(getTitle());
		}

		public void save(Preferences prefs)
		{
			WindowPositioner.storeWindowBounds(prefs, this);
		}

		public boolean init(Preferences prefs)
		{
			return WindowPositioner.initWindowBounds(prefs, this);
		}

		private static FindWindow getWindow()
		{
			if (INSTANCE == null)
				INSTANCE = new FindWindow();

			return INSTANCE;
		}

		public static void show(FindAction action)
		{
			getWindow().findIn(action);
		}

		public static boolean matchCase()
		{
			return (INSTANCE != null) && INSTANCE.matchCase.isSelected();
		}

		/**
		 * A null action clears the target and removes the find-again entry from the root pane's
		 * action map.
		 */
		public void setAction(FindAction a)
		{
			target = (a != null) ? a.getTargetComponent() : null;
			finder = a;

			Action findAgainAction;

			if (finder != null)
				findAgainAction = finder.getFindAgainAction();

			else
				findAgainAction = null;

			getRootPane().getActionMap().put(FindAgainAction.FIND_AGAIN, findAgainAction);
		}

		/**
		 * Placement and field reset happen only when the window is hidden, so a visible window
		 * keeps its position and typed text. If the preference lookup throws, hasPrefs stays false
		 * and the window is placed next to the target's window.
		 */
		private void findIn(FindAction action)
		{
			setAction(action);

			if (!isVisible())
			{
				findField.setText(getSearchString());
				notFound.setText(null);

				// If we find our preferences, don't try to place the window
				// next to the active window; we should find the last position.
				boolean hasPrefs = false;

				try
				{
					Preferences prefs = Preferences.userRoot().node("/com/dalteren/remote");

					hasPrefs = prefs.nodeExists(getKey());
				}

				catch (BackingStoreException e) { }

				if (hasPrefs)
				{
					WindowPositioner.placeNewWindow(this);
				}

				else
				{
					Component c = target;

					// The target is resolved to its enclosing window for positioning. A null
					// target is passed through unchanged.
					if ((c != null) && !(c instanceof Window))
						c = SwingUtilities.windowForComponent(c);

					WindowPositioner.setLocationRelativeTo(c, this);
				}
			}

			setVisible(true);
		}

		/**
		 * Uses the three-argument find with error feedback on, so a miss both beeps and shows the
		 * label.
		 */
		private void findText()
		{
			boolean found = finder.find(findField.getText());
			String msg;

			if (found)
				msg = null;

			else
				msg = NOT_FOUND_MSG;

			notFound.setText(msg);
		}

		/**
		 * Enter in the field and the Find button both lead here. Refocusing and selecting the
		 * field first means the next typing replaces the term. The term is saved before searching
		 * so find-again actions update even when no finder is set.
		 */
		public void actionPerformed(ActionEvent e)
		{
			findField.requestFocusInWindow();
			findField.selectAll();

			Object source = e.getSource();

			if (source != cancel)
			{
				String searchTerm = findField.getText();
				setSearchString(searchTerm);

				if ((finder != null) && (searchTerm.length() > 0))
				{
					findText();
				}

				else
				{
					notFound.setText(null);
					getToolkit().beep();
				}
			}

			else
			{
				setVisible(false);
			}
		}

		public void windowOpened(WindowEvent e)
		{
			findField.requestFocusInWindow();
		}

		/**
		 * Hides the window rather than disposing it, so the singleton and its bounds are reused.
		 */
		public void windowClosing(WindowEvent e)
		{
			setVisible(false);
		}

		public void windowClosed(WindowEvent e)
		{
		}

		public void windowIconified(WindowEvent e)
		{
		}

		public void windowDeiconified(WindowEvent e)
		{
		}

		public void windowActivated(WindowEvent e)
		{
		}

		public void windowDeactivated(WindowEvent e)
		{
		}
	}

	/**
	 * Keeps the find window aimed at the registered component in the active window, using only
	 * weak references so registration does not keep components or actions alive.
	 */
	private static class ActiveWindowTracker implements PropertyChangeListener
	{
		/**
		 * Both keys and values are weak. The map supplies the action for a component, while the
		 * list below keeps registration order for the fallback search.
		 */
		private final Map<Component, Reference<FindAction>> actions = new WeakHashMap<Component, Reference<FindAction>>(20);
		private final List<Reference<Component>> components = new LinkedList<Reference<Component>>();
		private Reference<Window> activeWindow;

		ActiveWindowTracker()
		{
			KeyboardFocusManager.getCurrentKeyboardFocusManager().addPropertyChangeListener("activeWindow", this);
			setActiveWindow(KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow());
		}

		/**
		 * A null new value, meaning no window is active, is ignored, so the previous target stays
		 * selected.
		 */
		public void propertyChange(PropertyChangeEvent e)
		{
			Window win = (Window) e.getNewValue();

			if (win != null)
				setActiveWindow(win);
		}

		public void addAction(FindAction action, Component c)
		{
			components.add(new WeakReference<Component>(c));
			actions.put(c, new WeakReference<FindAction>(action));
		}

		/**
		 * Activations of the find window itself are ignored, so focusing it keeps the previous
		 * target. The first call also creates the window through getWindow.
		 */
		public synchronized void setActiveWindow(Window win)
		{
			if ((getActiveWindow() != win) && (win != FindWindow.getWindow()))
			{
				Window newActiveWindow = null;

				Component targetedComponent = null;

				if ((win != null) && win.isShowing())
				{
					Component c = win.getFocusOwner();
					Iterator<Reference<Component>> itr = components.iterator();

					// prefer the registered component that owns the focus
					if (c != null)
					{
						// Scans the whole list without stopping, so cleared references are pruned
						// along the way.
						while (itr.hasNext())
						{
							Reference<Component> ref = itr.next();
							Component refComp = ref.get();

							if (refComp != null)
							{
								if (c == refComp)
								{
									newActiveWindow = win;
									targetedComponent = c;
								}
							}

							else
								itr.remove();
						}
					}

					// otherwise take the first registered component inside the window
					if (newActiveWindow == null)
					{
						itr = components.iterator();

						while (itr.hasNext() && (newActiveWindow == null))
						{
							Reference<Component> ref = itr.next();

							if (ref != null)
							{
								c = ref.get();

								if (c != null)
								{
									if ((win == c) || win.isAncestorOf(c))
									{
										newActiveWindow = win;
										targetedComponent = c;
									}
								}

								else
									itr.remove();
							}
						}
					}
				}

				// When nothing matched, the stored window is null and the find window gets a null
				// action. The same happens when win is null or not showing.
				activeWindow = new WeakReference<Window>(newActiveWindow);

				Reference<FindAction> actionRef = actions.get(targetedComponent);

				FindWindow.getWindow().setAction((actionRef != null) ? actionRef.get() : null);
			}
		}

		/**
		 * Returns null before the first activation and after the referenced window has been
		 * garbage collected.
		 */
		private synchronized Window getActiveWindow()
		{
			Window win;

			if (activeWindow != null)
				win = activeWindow.get();

			else
				win = null;

			return win;
		}
	}
}
