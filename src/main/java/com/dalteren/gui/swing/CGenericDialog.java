/*
 * Provides a JDialog base class and static helpers for building dialogs. Each constructor applies
 * the default locale's component orientation to the content pane and then runs init, which binds
 * debug, bug-report and close keystrokes, attaches the resize tracker and queues a weak
 * registration. Static helpers lay out OK/Cancel rows with platform-dependent order and width, and
 * size red error labels. They also wire text components to an InputChecker through
 * TextInputVerifier, which enables a button and shows or clears an error label on every change.
 * Codependent fields or verifiers are rechecked after each check, and a reentrancy flag stops
 * loops.
 */
package com.dalteren.gui.swing;

import com.dalteren.CDebug;
import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.GraphicsUtilities;
import com.dalteren.gui.GuiUtils;
import com.dalteren.gui.WindowPositioner;
import com.dalteren.gui.swing.action.ButtonClickAction;
import com.dalteren.gui.swing.action.CloseWindowAction;

import java.awt.Color;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.InputMap;
import javax.swing.InputVerifier;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.LookAndFeel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

import net.miginfocom.swing.MigLayout;

/**
 * A Swing logical descendant of {@link java.awt.Dialog awt.Dialog}.
 */

public class CGenericDialog extends JDialog
	implements ResizeTrackable
	{
	// STATIC CONSTANTS

	private static final List<WeakReference<CGenericDialog>> ALL_DIALOGS =
	(GuiUtils.USE_UICOLORING) ? new ArrayList<WeakReference<CGenericDialog>>(10) : null;

	/**
	 * Shared by all Swing components, so setToolTipDelay changes the global dismiss delay rather
	 * than one component's delay.
	 */
	private static final ToolTipManager TOOL_TIP_MANAGER = ToolTipManager.sharedInstance();
	/**
	 * Read once at class load, so mouseExited always restores this value, not a delay set
	 * elsewhere later.
	 */
	private static final int DEFAULT_TOOL_TIP_DISMISS_TIMEOUT = TOOL_TIP_MANAGER.getDismissDelay();

	// STATIC METHODS

	public static void setToolTipDelay(JComponent target, final int milliseconds)
		{
		// Each call adds one more listener. The custom delay holds only while the pointer is over
		// target, because the global manager is changed on entry and reset on exit.
		target.addMouseListener(
			new MouseAdapter()
				{
				@Override
				public final void mouseEntered(MouseEvent e)
					{
					TOOL_TIP_MANAGER.setDismissDelay(milliseconds);
					}

				@Override
				public final void mouseExited(MouseEvent e)
					{
					// If the pointer leaves one target and enters another, the second target's
					// mouseEntered sets its own delay again after this reset.
					TOOL_TIP_MANAGER.setDismissDelay(DEFAULT_TOOL_TIP_DISMISS_TIMEOUT);
					}
				}
			);
		}

	/**
	 * style is a JRootPane decoration constant such as PLAIN_DIALOG. On platforms other than the
	 * Mac and Windows, the look and feel draws the frame only when it reports support for window
	 * decorations.
	 */
	public static void LAFDecorate(JDialog dialog, int style)
		{
		// LAF decoration is skipped on the Mac and on Windows.

		if (!CUtils.isMac && !CUtils.isWindows)
			{
			LookAndFeel laf = UIManager.getLookAndFeel();

			if (laf.getSupportsWindowDecorations())
				{
				// AWT rejects setUndecorated with IllegalComponentStateException once the dialog
				// is displayable, so this must run before pack or show.
				dialog.setUndecorated(true);
				dialog.getRootPane().setWindowDecorationStyle(style);
				}
			}
		}

	protected final void LAFDecorate(int style)
		{
		LAFDecorate(this, style);
		}

	protected final void LAFDecorate()
		{
		LAFDecorate(JRootPane.PLAIN_DIALOG);
		}

	// INSTANCE VARIABLES

	private final ResizeTracker rt = new ResizeTracker()
		{
		// When a resize ends, restoring the cursor goes through ResizeTracker.defer rather than
		// running at once; restoreCursor puts back the last non-resize cursor that setCursor
		// recorded.
		@Override
		public void resizeCompleted()
			{
			ResizeTracker.defer(() -> CGenericDialog.this.restoreCursor());
			}
		};

	/**
	 * Holds the last non-resize cursor set while LAF decoration is active. It stays null until
	 * then, and restoring null makes AWT show the parent's cursor.
	 */
	private Cursor savedCursor = null;

	// RESIZETRACKABLE IMPLEMENTATION

	@Override
	public final void resizeTrackableMousePressed(MouseEvent e)
		{
		// Both mouse callbacks forward to rt, which init attached to this dialog.
		rt.resizeTrackableMousePressed(e);
		}

	@Override
	public final void resizeTrackableMouseReleased(MouseEvent e)
		{
		rt.resizeTrackableMouseReleased(e);
		}

	// JDialog OVERRIDES

	@Override
	public final void setCursor(Cursor cursor)
		{
		// Resize cursors shown while dragging a LAF-drawn border are not recorded, so
		// restoreCursor returns to the cursor from before the drag.
		if (WindowManager.usingLAFDecoration() && !WindowManager.isResizeCursor(cursor))
			savedCursor = cursor;

		super.setCursor(cursor);
		}

	public final void restoreCursor()
		{
		super.setCursor(savedCursor);
		}

	// CONSTRUCTORS

	/**
	* Creates a new, initially invisible, modeless {@code CGenericDialog} with no title
	* and no parent.
	*/

	public CGenericDialog()
		{
		// The cast selects the Frame overload; a bare null would be ambiguous among the Frame,
		// Dialog and Window constructors.
		this((Frame)null);
		}

	/**
	* Creates a new, initially invisible {@code CGenericDialog} with the specified owner
	* and no title.
	*/

	public CGenericDialog(Frame owner)
		{
		this(owner, false);
		}

	/**
	* Creates a new, initially invisible {@code CGenericDialog} with the specified modality
	* and parent.
	*/

	public CGenericDialog(Frame owner, boolean modal)
		{
		this(owner, null, modal);
		}

	/**
	* Creates a new, initially invisible {@code CGenericDialog} with the specified title
	* and parent.
	*/

	public CGenericDialog(Frame owner, String title)
		{
		this(owner, title, false);
		}

	/**
	* Creates a new, initially invisible {@code CGenericDialog} with the specified title,
	* modality and parent.
	*/

	public CGenericDialog(Frame owner, String title, boolean modal)
		{
		super(owner, title, modal);

		// The orientation follows the default locale, e.g. right to left for Arabic or Hebrew,
		// unless GUIResources says to ignore it; setContentPane repeats this for a replacement
		// pane.
		Container pane = getContentPane();

		if (!GUIResources.ignoreComponentOrientation())
			pane.applyComponentOrientation(ComponentOrientation.getOrientation(Locale.getDefault()));

		// init runs after the orientation step. The Dialog and Window constructors do the same, so
		// every constructor path ends with identical key bindings and registration.
		init();
		}

	/**
	* Creates a new, initially invisible {@code CGenericDialog} with the specified parent
	* and no title.
	*/

	public CGenericDialog(Dialog owner)
		{
		this(owner, false);
		}

	/**
	* Creates a new, initially invisible {@code CGenericDialog} with the specified modality
	* and parent.
	*/

	public CGenericDialog(Dialog owner, boolean modal)
		{
		this(owner, null, modal);
		}

	/**
	* Creates a new, initially invisible {@code CGenericDialog} with the specified title
	* and parent.
	*/

	public CGenericDialog(Dialog owner, String title)
		{
		this(owner, title, false);
		}

	/**
	* Creates a new, initially invisible {@code CGenericDialog} with the specified title,
	* modality and parent.
	*/

	public CGenericDialog(Dialog owner, String title, boolean modal)
		{
		super(owner, title, modal);

		Container pane = getContentPane();

		if (!GUIResources.ignoreComponentOrientation())
			pane.applyComponentOrientation(ComponentOrientation.getOrientation(Locale.getDefault()));

		init();
		}

	/**
	* Creates a new, initially invisible {@code CGenericDialog} with the specified parent
	* and no title.
	*/

	public CGenericDialog(Window owner)
		{
		this(owner, false);
		}

	/**
	* Creates a new, initially invisible {@code CGenericDialog} with the specified modality
	* and parent.
	*/

	public CGenericDialog(Window owner, boolean modal)
		{
		this(owner, null, modal);
		}

	/**
	* Creates a new, initially invisible {@code CGenericDialog} with the specified title
	* and parent.
	*/

	public CGenericDialog(Window owner, String title)
		{
		this(owner, title, false);
		}

	/**
	* Creates a new, initially invisible {@code CGenericDialog} with the specified title,
	* modality and parent.
	*/

	public CGenericDialog(Window owner, String title, boolean modal)
		{
		// A modal dialog gets the default modality type; otherwise it is modeless.

		super(owner, title, (modal) ? DEFAULT_MODALITY_TYPE : ModalityType.MODELESS);

		Container pane = getContentPane();

		if (!GUIResources.ignoreComponentOrientation())
			pane.applyComponentOrientation(ComponentOrientation.getOrientation(Locale.getDefault()));

		init();
		}

	// PUBLIC CONSTANT METHODS

	public static final Window getParentForDialog(Component c)
		{
		// With a null c, windowForComponent is skipped, and getFrameForComponent(null) yields
		// JOptionPane's shared root frame.
		Window window = (c != null) ? SwingUtilities.windowForComponent(c) : null;

		// A dialog can serve as parent directly; otherwise use the owning frame.

		return (window instanceof Dialog) ? window : JOptionPane.getFrameForComponent(c);
		}

	// PRIVATE STATIC METHODS

	private static synchronized void registerDialog(CGenericDialog dialog)
		{
		// ALL_DIALOGS exists only when GuiUtils.USE_UICOLORING is set. Weak references let a
		// disposed dialog be garbage collected while still listed, and the class lock guards the
		// plain ArrayList.
		if (ALL_DIALOGS != null)
			ALL_DIALOGS.add(new WeakReference<CGenericDialog>(dialog));
		}

	// JDialog OVERRIDES

	@Override
	public final void setEnabled(boolean enabled)
		{
		// Attempts to disable the dialog are logged and ignored.

		if (!enabled)
			CDebug.warn("Ignoring attempt to disable dialog \"" + getTitle() + "\"" +
			" in deference to the failings of jre-5u2 on Mac OS X 10.5 (ref: RT70858)");

		// The argument is only logged; true is always passed on, so the dialog stays enabled.
		super.setEnabled(true);
		}

	/**
	 * Being final, this call from the constructors cannot dispatch to a subclass override whose
	 * fields are not yet initialised.
	 */
	@Override
	public final Container getContentPane()
		{
		return super.getContentPane();
		}

	@Override
	public final void setContentPane(Container content)
		{
		super.setContentPane(content);

		// Reapplies the locale orientation to the new pane and to any children it already holds,
		// matching what the constructors do for the first pane.
		Container pane = getContentPane();

		if (!GUIResources.ignoreComponentOrientation())
			pane.applyComponentOrientation(ComponentOrientation.getOrientation(Locale.getDefault()));
		}

	/**
	 * locateByParent is opt-in. mapped becomes true on the first show and is never reset, so
	 * positioning happens once even if the dialog is hidden and shown again.
	 */
	private boolean locateByParent = false, mapped = false;

	protected final void setLocateByParent(boolean locateByParent)
		{
		this.locateByParent = locateByParent;
		}

	@Override
	public void setVisible(boolean visible)
		{
		if (visible && !mapped)
			{
			mapped = true;

			// Position relative to the parent the first time the dialog is shown.

			if (locateByParent)
				{
				// A window's getParent is its owner, which may be null for an ownerless dialog;
				// the value is passed to WindowPositioner as is.
				Container parent = getParent();
				WindowPositioner.setLocationRelativeTo(parent, this);
				}
			}

		super.setVisible(visible);
		}

	/**
	 * modalityType is a Dialog.ModalityType ordinal, as held in the MODELESS to TOOLKIT_MODAL
	 * constants.
	 */
	public void setModality(int modalityType)
		{
		setModality(this, modalityType);
		}

	public void setModality(int modalityType, boolean sheet)
		{
		setModality(this, modalityType, sheet);
		}

	public int getModality()
		{
		return getModality(this);
		}

	// PRIVATE METHODS

	private final void init()
		{
		JRootPane rootPanel = getRootPane();
		// WHEN_IN_FOCUSED_WINDOW bindings fire wherever focus lies inside this dialog, not only
		// when the root pane has focus.
		InputMap inputMap = rootPanel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		ActionMap actionMap = rootPanel.getActionMap();
		Action action;
		Object cmd;

		// Debug console toggle.

		action = CGenericFrame.TOGGLE_DEBUG_WINDOW;
		// The action's NAME is the key that links the three keystrokes in the input map to the
		// action in the action map.
		cmd = action.getValue(Action.NAME);
		inputMap.put(CGenericFrame.DEBUG_KEYSTROKE_1, cmd);
		inputMap.put(CGenericFrame.DEBUG_KEYSTROKE_2, cmd);
		inputMap.put(CGenericFrame.DEBUG_KEYSTROKE_3, cmd);
		actionMap.put(cmd, action);

		// Bug report submission.

		action = CGenericFrame.SUBMIT_BUG_ACTION;
		cmd = action.getValue(Action.NAME);
		inputMap.put(CGenericFrame.BUG_REPORT_KEYSTROKE_1, cmd);
		inputMap.put(CGenericFrame.BUG_REPORT_KEYSTROKE_2, cmd);
		inputMap.put(CGenericFrame.BUG_REPORT_KEYSTROKE_3, cmd);
		actionMap.put(cmd, action);

		// Close the window on Cmd-W or ESC.

		action = new CloseWindowAction(this);
		// Cmd-W takes MenuBuilder.META_KEY as its modifier and ESC takes none. A focused
		// component's own ESC binding takes precedence over this window-level one.
		cmd = "close-window-action";

		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_W, MenuBuilder.META_KEY), cmd);
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), cmd);
		actionMap.put(cmd, action);

		rt.attach(this);

		// Registration is posted to the event queue instead of running inside the constructor.
		SwingUtilities.invokeLater(() -> registerDialog(this));
		}

	/**
	 * Ordinals follow ModalityType declaration order: MODELESS 0, DOCUMENT_MODAL 1,
	 * APPLICATION_MODAL 2, TOOLKIT_MODAL 3.
	 */
	public static final int MODELESS = Dialog.ModalityType.MODELESS.ordinal();
	public static final int APPLICATION_MODAL = Dialog.ModalityType.APPLICATION_MODAL.ordinal();
	public static final int DOCUMENT_MODAL = Dialog.ModalityType.DOCUMENT_MODAL.ordinal();
	public static final int TOOLKIT_MODAL = Dialog.ModalityType.TOOLKIT_MODAL.ordinal();

	public static final void setModality(Dialog dialog, int modalityType)
		{
		setModality(dialog, modalityType, false);
		}

	public static final void setModality(Dialog dialog, int modalityType, boolean asSheet)
		{
		// A null dialog is ignored without error.
		if (dialog != null)
			{
			// The sheet client property is set only on the Mac, only for a JDialog and only when
			// asSheet is true; nothing here removes it later.
			if (CUtils.isMac && (dialog instanceof JDialog) && asSheet)
				{
				JDialog jd = (JDialog)dialog;
				Container parent = dialog.getParent();

				// A sheet is only requested when the parent is showing.

				if (parent != null && parent.isShowing())
					jd.getRootPane().putClientProperty("apple.awt.documentModalSheet", "true");
				}

			// values()[modalityType] turns the int back into the enum, e.g. 1 gives
			// DOCUMENT_MODAL. A value outside 0 to 3 throws ArrayIndexOutOfBoundsException.
			dialog.setModalityType(Dialog.ModalityType.values()[modalityType]);
			}
		}

	public static final int getModality(Dialog dialog)
		{
		// Unlike setModality, a null dialog here throws NullPointerException.
		return dialog.getModalityType().ordinal();
		}

	// PUBLIC METHODS

	public static Border getDialogBorder()
		{
		// Returns a new empty border on each call: 20 pixels per side on the Mac and 11 elsewhere.
		Border dialogBorder;

		if (CUtils.isMac)
			dialogBorder = BorderFactory.createEmptyBorder(20, 20, 20, 20);
		else
			{
			dialogBorder = BorderFactory.createEmptyBorder(11, 11, 11, 11);
			}

		return dialogBorder;
		}

	public final JPanel getDefaultContentPane()
		{
		// Builds a fresh panel on each call without installing it as the content pane; the 3 is
		// passed to CGenericPanel unchanged.
		return new CGenericPanel(3, getDialogBorder());
		}

	public static final void initCancelButton(AbstractButton cancel)
		{
		// The command key "cancel" links the keystrokes in the button's input map to the click
		// action in its action map.
		String cmd = "cancel";
		Action cancelAction;
		InputMap inputMap;
		ActionMap actionMap;

		// Because the map is WHEN_IN_FOCUSED_WINDOW, ESC anywhere in the window reaches this
		// action, which is built around the cancel button.
		cancelAction = new ButtonClickAction(cmd, cancel);
		inputMap = cancel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), cmd);

		// On Mac OS X only, also bind <COMMAND>-{PERIOD}.

		if (CUtils.isMac)
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_PERIOD, MenuBuilder.META_KEY), cmd);

		actionMap = cancel.getActionMap();
		actionMap.put(cmd, cancelAction);
		}

	/**
	 * On the Mac the buttons have no gap and a minimum width of 68; elsewhere the gap is 9 and the
	 * width is 75.
	 */
	private static final int CONFIRMATION_BUTTON_GAP = CUtils.isMac ? 0 : 9;
	private static final int BUTTON_WIDTH = CUtils.isMac ? 68 : 75;

	public static final void layoutConfirmationButtons(Container row, JButton ok, JButton cancel)
		{
		// Preferred sizes are read before any margin change below, so the final size still
		// reflects the original label metrics.
		Dimension okSize = ok.getPreferredSize();
		Dimension cancelSize = cancel.getPreferredSize();

		// The Mac puts Cancel before OK.

		JButton firstButton, secondButton;

		if (CUtils.isMac)
			{
			firstButton = cancel;
			secondButton = ok;
			}
		else
			{
			firstButton = ok;
			secondButton = cancel;
			}

		// A vertical strut as tall as the taller button fixes the row height, even after both
		// buttons get forced sizes.
		row.add(Box.createVerticalStrut(Math.max(okSize.height, cancelSize.height)));
		row.add(firstButton);

		if (CONFIRMATION_BUTTON_GAP != 0)
			row.add(Box.createHorizontalStrut(CONFIRMATION_BUTTON_GAP));

		row.add(secondButton);

		int buttonWidth = BUTTON_WIDTH;

		// Widen both buttons when the OK label does not fit the standard width.

		String btnText = ok.getText();
		// A label of exactly OK, in any case, keeps the standard width; any other label is
		// measured. E.g. text 90 wide with insets 14 and 14 gives 118 > 75, so buttonWidth becomes
		// 118.
		if (btnText != null && !btnText.equalsIgnoreCase("OK"))
			{
			Insets insets = ok.getInsets();
			int textWidth = GraphicsUtilities.getTextWidth(btnText, ok.getFont());

			if (insets != null)
				textWidth += (insets.left + insets.right);

			if (textWidth > BUTTON_WIDTH)
				{
				buttonWidth = textWidth;

				// Halve the side margins of the OK button.

				if (insets != null)
					{
					// The halved insets are set as OK's margin only; Cancel keeps its own margins
					// but still receives the wider size.
					insets.left /= 2;
					insets.right /= 2;

					ok.setMargin(insets);
					}
				}
			}

		// Both buttons get one size: the width is the largest of the two preferred widths and
		// buttonWidth, and the height is the taller preferred height. E.g. widths 70 and 80 with
		// width 75 give 80. The minimum is set too, so layouts cannot squeeze them.
		Dimension size = new Dimension(Math.max(Math.max(okSize.width, cancelSize.width), buttonWidth),
			Math.max(okSize.height, cancelSize.height));

		ok.setPreferredSize(size);
		ok.setMinimumSize(size);
		cancel.setPreferredSize(size);
		cancel.setMinimumSize(size);
		}

	/**
	 * Default error label height in pixels. It also caps the font-shrinking target in
	 * initErrorLabel.
	 */
	public static final int ERROR_LABEL_HEIGHT = 12;

	public static void initErrorLabel(JLabel label)
		{
		initErrorLabel(label, ERROR_LABEL_HEIGHT, null);
		}

	public static void initErrorLabel(JLabel label, int height)
		{
		initErrorLabel(label, height, null);
		}

	/**
	 * Returns the preferred width of longestText in the final font, or 0 when the label has no
	 * font or longestText is null or empty. Whenever a font exists, the label's text ends empty.
	 */
	public static int initErrorLabel(JLabel label, int height, String longestText)
		{
		int result = 0;

		label.setForeground(Color.RED);
		label.setVerticalAlignment(SwingConstants.TOP);
		label.setHorizontalAlignment(SwingConstants.LEADING);

		Font font = label.getFont();

		if (font != null)
			{
			// Shrink the font until a sample text fits the requested height.

			String testText = "PLACEHOLDER TEXT!ypgq08W";

			// A fixed sample is measured because the label may still be empty when it is being set
			// up.
			label.setText(testText);

			float fontSize = font.getSize2D();

			// The target is min(12, height), so asking for more than 12 still aims at 12. Each
			// pass sets the font to the current size, then lowers the size by one, stopping at 2.
			// E.g. from 13.0, a too-tall label gets size 13 set, and 12 is tried on the next pass.
			while (fontSize > 2 && label.getPreferredSize().height > Math.min(ERROR_LABEL_HEIGHT, height))
				{
				label.setFont(font.deriveFont(fontSize));
				fontSize--;
				}

			// Measure the longest expected message ...

			if (longestText != null && !longestText.isEmpty())
				{
				label.setText(longestText);
				result = label.getPreferredSize().width;
				}

			// ... and clear the text.

			label.setText("");
			}

		return result;
		}

	public static final JPanel layoutErrorLabel(JTextField textField, JLabel errorLabel)
		{
		return layoutErrorLabel(textField, errorLabel, ERROR_LABEL_HEIGHT);
		}

	public static final JPanel layoutErrorLabel(JTextField textField, JLabel errorLabel, String longestText)
		{
		return layoutErrorLabel(textField, errorLabel, ERROR_LABEL_HEIGHT, longestText);
		}

	public static final JPanel layoutErrorLabel(JTextField textField, JLabel errorLabel, int height)
		{
		return layoutErrorLabel(textField, errorLabel, height, null);
		}

	/**
	 * Each layoutErrorLabel overload ends here, filling in ERROR_LABEL_HEIGHT and a null
	 * longestText where they are omitted.
	 */
	public static final JPanel layoutErrorLabel(JTextField textField, JLabel errorLabel, int height,
		String longestText)
		{
		return new ErrorLabel(textField, errorLabel, height, longestText);
		}

	/**
	 * The verifier starts listening only once its setUp has run on the event thread. The returned
	 * handle is what addCodependent and touch accept.
	 */
	public static final TextInputVerifier createDependencies(JTextComponent textField, AbstractButton button,
		JLabel errorLabel, InputChecker checker, boolean noHide, boolean noInitCheckIfEmpty)
		{
		return new TextInputVerifier(textField, button, errorLabel, checker, noHide, noInitCheckIfEmpty);
		}

	public static final TextInputVerifier createDependencies(JTextComponent textField, AbstractButton button,
		JLabel errorLabel, InputChecker checker)
		{
		return createDependencies(textField, button, errorLabel, checker, false, false);
		}

	/**
	 * Watches one text component and runs its InputChecker after every document edit, document
	 * swap and enabled change. The result enables or disables the button and fills or clears the
	 * error label.
	 */
	public static final class TextInputVerifier
		implements DocumentListener, PropertyChangeListener
		{
		private final JTextComponent textField;
		private final AbstractButton button;
		private final JLabel errorLabel;
		private final InputChecker inputChecker;
		private final boolean noHide;
		private final boolean noInitialCheckIfEmpty;
		/**
		 * Holds only JTextFields and TextInputVerifiers; duplicates, judged by equals, are
		 * skipped.
		 */
		private final List<Object> codependents = new ArrayList<Object>();

		private TextInputVerifier(JTextComponent textField, AbstractButton button, JLabel errorLabel,
			InputChecker checker, boolean noHide, boolean noInitialCheckIfEmpty)
			{
			this.textField = textField;
			this.button = button;
			this.errorLabel = errorLabel;
			this.inputChecker = checker;
			this.noHide = noHide;
			this.noInitialCheckIfEmpty = noInitialCheckIfEmpty;

			// Places any icon to the right of the text.
			if (errorLabel != null)
				errorLabel.setHorizontalTextPosition(SwingConstants.LEFT);

			if (textField == null)
				throw new IllegalArgumentException("Argument \"textField\" may not be null");

			if (checker == null)
				throw new IllegalArgumentException("Argument \"checker\" may not be null");

			// Listeners are added later on the event thread; initialCheck then checks whatever
			// text is present by that time.
			SwingUtilities.invokeLater(this::setUp);
			}

		private void setUp()
			{
			// Track the field's enabled state and document, then run the first check.

			textField.addPropertyChangeListener("enabled", this);
			textField.addPropertyChangeListener("document", this);

			Document document = textField.getDocument();
			if (document != null)
				document.addDocumentListener(this);

			initialCheck();
			}

		private void addCodependent(JTextField field)
			{
			if (!codependents.contains(field))
				codependents.add(field);
			}

		private void addCodependent(TextInputVerifier verifier)
			{
			if (!codependents.contains(verifier))
				codependents.add(verifier);
			}

		/**
		 * With noInitialCheckIfEmpty, a null or empty text skips the first check, so a fresh form
		 * shows no error and button enablement is left unchanged.
		 */
		private void initialCheck()
			{
			boolean check = true;

			if (noInitialCheckIfEmpty)
				{
				String text = textField.getText();
				check = (text != null && !text.isEmpty());
				}

			if (check)
				checkInput();
			}

		private void setErrorMessage(String errorMessage)
			{
			// A null or empty message means the input is valid: the button is enabled and the
			// label cleared.
			boolean ok = (errorMessage == null || errorMessage.isEmpty());

			if (button != null)
				button.setEnabled(ok);

			if (errorLabel != null)
				{
				Container container = errorLabel.getParent();
				LayoutManager layout = (container != null) ? container.getLayout() : null;
				// The blank-text branch below applies only when the label has no window or sits in
				// a visible Dialog; otherwise a valid input hides the label.
				Window window = SwingUtilities.windowForComponent(errorLabel);

				// Under MigLayout with noHide, keep the label and show a blank instead of hiding it.

				if (noHide && layout instanceof MigLayout &&
					(window == null || ((window instanceof Dialog) && window.isVisible())))
					{
					errorLabel.setVisible(true);
					// A single space rather than empty text keeps the label's line height under
					// MigLayout, so the rows do not shift as errors come and go.
					errorLabel.setText((ok) ? " " : errorMessage);
					}
				else
					{
					// Hide the label when there's no message.

					errorLabel.setVisible(!ok);
					errorLabel.setText(errorMessage);
					}
				}
			}

		/**
		 * Runs its own check first, then each codependent in insertion order: fields are touched
		 * so their enabled listeners fire, and verifiers are rechecked directly.
		 */
		protected void checkInputBody()
			{
			setErrorMessage(inputChecker.checkInput(textField));

			codependents.forEach(object ->
				{
				if (object instanceof JTextField)
					touch((JTextField)object);
				else if (object instanceof TextInputVerifier)
					{
					TextInputVerifier v = (TextInputVerifier)object;
					v.checkInput();
					}
				});
			}

		// Guards against re-entrant checks among codependents.

		private boolean checkingEnabled = true;

		/**
		 * checkingEnabled is cleared for the whole run, so if a codependent cascade leads back
		 * here the nested call does nothing; finally restores the old value. E.g. if A lists B and
		 * B lists A, A checks, B checks, and B's call to A returns at once.
		 */
		protected final void checkInput()
			{
			boolean wasEnabled = checkingEnabled;

			try
				{
				checkingEnabled = false;
				if (wasEnabled)
					checkInputBody();
				}
			catch (RuntimeException e)
				{
				throw e;
				}
			finally
				{
				checkingEnabled = wasEnabled;
				}
			}

		/**
		 * Inserts, removes and attribute changes all trigger the same full recheck.
		 */
		@Override
		public final void insertUpdate(DocumentEvent event)
			{
			checkInput();
			}

		@Override
		public final void removeUpdate(DocumentEvent event)
			{
			checkInput();
			}

		@Override
		public final void changedUpdate(DocumentEvent event)
			{
			checkInput();
			}

		@Override
		public final void propertyChange(PropertyChangeEvent event)
			{
			// Property names are compared ignoring case.
			String propertyName = event.getPropertyName();

			if ("enabled".equalsIgnoreCase(propertyName))
				checkInput();
			else if ("document".equalsIgnoreCase(propertyName))
				{
				Document oldDocument = (Document)event.getOldValue();
				Document newDocument = (Document)event.getNewValue();

				// The listener moves from the old document to the new one, so edits to a replaced
				// document stop triggering checks.
				if (oldDocument != newDocument)
					{
					if (oldDocument != null)
						oldDocument.removeDocumentListener(this);

					if (newDocument != null)
						{
						// Recheck the new document later.

						SwingUtilities.invokeLater(() -> initialCheck());

						newDocument.addDocumentListener(this);
						}
					}
				}
			}
		} // PUBLIC STATIC FINAL CLASS TextInputVerifier

	/**
	 * A panel with no layout manager that holds one label and lines it up horizontally with
	 * textField in doLayout.
	 */
	protected static final class ErrorLabel extends JPanel
		{
		private final JLabel errorLabel;
		private final JTextField textField;

		private ErrorLabel(JTextField textField, JLabel errorLabel, int height, String longestText)
			{
			// With a null layout only doLayout sizes and places the label.
			super(null);

			this.textField = textField;
			this.errorLabel = errorLabel;

			setOpaque(false);

			// The label's font is fitted to ERROR_LABEL_HEIGHT while the panel takes height; the
			// measured width of longestText feeds the preferred width.
			int errorWidth = initErrorLabel(errorLabel, ERROR_LABEL_HEIGHT, longestText);
			int textWidth = textField.getPreferredSize().width;

			setMinimumSize(new Dimension(textField.getMinimumSize().width, height));
			// The preferred width covers the wider of the field and the longest message; the
			// height is fixed in all three sizes, while the maximum width lets the panel stretch.
			setPreferredSize(new Dimension(Math.max(textWidth, errorWidth), height));
			setMaximumSize(new Dimension(Short.MAX_VALUE, height));

			add(errorLabel);
			}

		@Override
		public final void doLayout()
			{
			// Converts the field's top-left corner into this panel's coordinates, so fieldX can be
			// compared with this panel's width.
			Point fieldLocation = SwingUtilities.convertPoint(textField, 0, 0, this);

			int fieldX = fieldLocation.x;
			int fieldWidth = textField.getWidth();

			Dimension labelSize = errorLabel.getPreferredSize();

			// The label is at least as wide as the field.

			int labelWidth = Math.max(labelSize.width, fieldWidth);

			int x;

			// Align with the field's leading edge.

			if (getComponentOrientation().isLeftToRight())
				{
				// Left to right, the label starts at the field's left edge but moves left to stay
				// inside the panel. E.g. panel 300, field at 40 and 200 wide, label 280: x =
				// min(40, 20) = 20.
				x = Math.min(fieldX, getWidth() - labelWidth);
				}
			else
				{
				// Right to left, the label ends at the field's right edge without going below 0.
				// E.g. field at 60 and 200 wide, label 280: max(-20, 0) = 0.
				x = Math.max((fieldX + fieldWidth) - labelWidth, 0);
				}

			// A negative x is clamped to 0, and the label fills the panel's full height.
			errorLabel.setBounds((x > 0) ? x : 0, 0, labelWidth, getHeight());
			}
		}

	/**
	 * A null field, a disabled field, or one without an InputVerifier counts as verified.
	 */
	protected final boolean isVerified(JTextField f)
		{
		if (f == null || !f.isEnabled() || f.getInputVerifier() == null)
			return true;

		return f.getInputVerifier().verify(f);
		}

	// INNER CLASSES

	public interface InputChecker
		{
		/**
		* Returns the error message for the component's input, or {@code null} if there
		* is none.
		*/

		default String checkInput(JTextComponent textField)
			{
			// The string check runs only for an enabled component whose InputVerifier is absent or
			// rejects the input; input the verifier accepts returns null without it.
			InputVerifier v = textField.getInputVerifier();

			if (textField.isEnabled() && (v == null || !(v.verify(textField))))
				{
				String input = textField.getText();
				return checkInput(input);
				}

			return null;
			}

		/**
		 * Accepts any input by default; implementers override this or the component version.
		 */
		default String checkInput(String input)
			{
			return null;
			}
		}

	// Toggles the field's enabled state and restores it later, to trigger its listeners.

	public static final void touch(JTextField field)
		{
		// A null or invisible field is skipped. The flip fires the enabled property change now,
		// and the later restore fires it again, so a TextInputVerifier on that field checks twice.
		if (field != null && field.isVisible())
			{
			boolean enabled = field.isEnabled();

			field.setEnabled(!enabled);
			SwingUtilities.invokeLater(() -> field.setEnabled(enabled));
			}
		}

	/**
	 * Rechecks at once; a null handle throws NullPointerException.
	 */
	public static final void touch(TextInputVerifier handle)
		{
		handle.checkInput();
		}

	/**
	 * The link is one way: checks on handle cascade to the codependent but not back. Null gets
	 * NullPointerException, and any other type gets IllegalArgumentException.
	 */
	public static final void addCodependent(TextInputVerifier handle, Object codependent)
		{
		if (codependent instanceof JTextField)
			handle.addCodependent((JTextField)codependent);
		else if (codependent instanceof TextInputVerifier)
			handle.addCodependent((TextInputVerifier)codependent);
		else if (codependent == null)
			throw new NullPointerException("Codependent may not be null");
		else
			throw new IllegalArgumentException("Codependents may not be of class \"" +
				codependent.getClass().getSimpleName() + "\"");
		}

	// A button that can only be enabled while its predicate holds.

	public class ConditionalButton extends JButton
		{
		final BooleanSupplier predicate;

		public ConditionalButton(final String text, final BooleanSupplier predicate)
			{
			super(text);

			// The predicate is read only inside setEnabled, so a change in its value takes effect
			// on the next setEnabled call.
			this.predicate = predicate;
			}

		public ConditionalButton(final BooleanSupplier predicate)
			{
			// The text is looked up through GUIResources with the keys button and OK.
			this(GUIResources.getText("button", "OK"), predicate);
			}

		@Override
		public final void setEnabled(boolean enabled)
			{
			// The button is enabled only when both the request and the predicate are true. E.g.
			// TextInputVerifier's setErrorMessage(null) calls setEnabled(true), but the button
			// stays disabled while the predicate is false.
			super.setEnabled(enabled && predicate.getAsBoolean());
			}
		} // PUBLIC INNER CLASS ConditionalButton

	/**
	 * An inner class, so it needs an enclosing CGenericDialog instance, and attach and detach act
	 * on that dialog.
	 */
	public class ButtonPanel extends Box
		{
		private final JButton ok, cancel, button3;

		public ButtonPanel(int atStart, JButton ok, JButton cancel, JButton button3, int afterButton3)
			{
			super(BoxLayout.LINE_AXIS);

			// A missing ok or cancel button is created with resource text; button3 may stay null.
			this.ok = (ok != null) ? ok : new JButton(GUIResources.getText("button", "OK"));
			this.cancel = (cancel != null) ? cancel : new JButton(GUIResources.getText("button", "Cancel"));
			this.button3 = button3;

			// ESC, and Cmd-period on the Mac, clicks Cancel anywhere in the window.
			initCancelButton(this.cancel);

			if (atStart > 0)
				super.add(Box.createHorizontalStrut(atStart));

			if (button3 != null)
				{
				super.add(button3);

				if (afterButton3 > 0)
					{
					// Glue after button3 pushes OK and Cancel to the trailing end, and the strut
					// keeps at least afterButton3 pixels between them; with afterButton3 of 0 or
					// less there is neither.
					super.add(Box.createHorizontalGlue());
					super.add(Box.createHorizontalStrut(afterButton3));
					}
				}

			// OK and Cancel are added last, after the start strut, button3 and its
			// spacing.
			setUp();
			}

		private void setUp()
			{
			layoutConfirmationButtons(this, ok, cancel);
			}

		public ButtonPanel()
			{
			this(0, null, null, null, 0);
			}

		public ButtonPanel(JButton ok, JButton cancel)
			{
			this(0, ok, cancel, null, 0);
			}

		public JButton getOk()
			{
			return ok;
			}

		public JButton getCancel()
			{
			return cancel;
			}

		public JButton getButton3()
			{
			return button3;
			}

		// Registers the enclosing dialog, if it is an ActionListener, with the buttons.

		public void attach()
			{
			// Acts only when the dialog subclass implements ActionListener. Buttons keep duplicate
			// listeners, so each attach needs a matching detach.
			if (CGenericDialog.this instanceof ActionListener)
			 	{
				ActionListener listener = (ActionListener)CGenericDialog.this;

				for (JButton button : new JButton[] { ok, cancel, button3 })
					if (button != null)
						button.addActionListener(listener);
				}
			}

		/**
		 * Removes the listener that attach added, skipping null buttons such as a missing button3.
		 */
		public void detach()
			{
			if (CGenericDialog.this instanceof ActionListener)
			 	{
				ActionListener listener = (ActionListener)CGenericDialog.this;

				for (JButton button : new JButton[] { ok, cancel, button3 })
					if (button != null)
						button.removeActionListener(listener);
				}
			}
		} // PUBLIC INNER CLASS ButtonPanel
	}
