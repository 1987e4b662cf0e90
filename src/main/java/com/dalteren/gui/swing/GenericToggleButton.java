/*
 * A toggle button that can swap its label, action command and tool-tip between a selected set and
 * an unselected set, and can take its selected state from a ToggleAction. The seven-argument
 * constructor stores both sets and applies the one that matches the initial state. Later
 * setSelected calls apply the other set, and the text and command change is deferred to the event
 * thread. Action bindings go through DefaultActionPropertyChangeListener. The setPaintStyle
 * variants request segmented-gradient painting and cap the margins.
 */
package com.dalteren.gui.swing;

import com.dalteren.CUtils;
import com.dalteren.gui.swing.action.ToggleAction;

import java.awt.Insets;
import java.beans.PropertyChangeListener;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * toggle button with optional separate text, command and tool-tip
 * for the selected and unselected state
 */
public class GenericToggleButton extends JToggleButton {
	/**
	 * text shown if unselected
	 */
	private String 	unselectedText = null;

	/**
	 * In setSelected this command is applied only together with a non-empty unselectedText that
	 * differs from the current text.
	 */
	private String 	unselectedCmd = null;
	
	/**
	 * text shown if selected
	 */
	private String 	selectedText = null;

	/**
	 * Like unselectedCmd, setSelected switches to this command only together with a non-empty
	 * selectedText.
	 */
	private String 	selectedCmd = null;

	/**
	 * tool-tip shown if unselected
	 */
	private String 	unselectedToolTip = null;
	
	/**
	 * tool-tip shown if selected
	 */
	private String 	selectedToolTip = null;


	public GenericToggleButton(ToggleAction action) {
		this((String) action.getValue(Action.NAME), (Icon) action.getValue(Action.SMALL_ICON), action);
	}
	
	public GenericToggleButton(Icon icon, ToggleAction action) {
		this((String) action.getValue(Action.NAME), icon, action);
	}
	
	public GenericToggleButton(String text, Icon icon) {
		super(text, icon);
	}

	public GenericToggleButton(String text, Icon icon, ToggleAction action) {
		// The action is bound first, and the explicit text and icon then replace what it supplied.
		// The button is enabled only if a non-null action is itself enabled.
		super(action);
		this.setText(text);		// override action text
		this.setIcon(icon);		// override action icon
		this.setEnabled(action != null && action.isEnabled() == true);
	}

	public GenericToggleButton(String text, boolean initSelected) {
		super(text, initSelected);
	}

	public GenericToggleButton(boolean initSelected,
			String unSelText, String unSelCmd, String unselTooltip,
			String selText, String selCmd, String selToolTip) {
		// The label for the initial state is chosen in the super call, and the command and
		// tool-tip for that state are applied below.
		super((initSelected) ? selText : unSelText, initSelected);
		this.unselectedText = unSelText;
		this.unselectedCmd = unSelCmd;
		this.unselectedToolTip = unselTooltip;
		this.selectedText = selText;
		this.selectedCmd = selCmd;
		this.selectedToolTip = selToolTip;
		// Unlike setSelected, this sets the command even if the matching text is null or empty. A
		// null or empty tool-tip leaves any existing tip in place.
		if (initSelected) {
			this.setActionCommand(this.selectedCmd);
			if (this.selectedToolTip != null && this.selectedToolTip.isEmpty() == false) {
				this.setToolTipText(this.selectedToolTip);
			}
		}
		else {
			this.setActionCommand(this.unselectedCmd);
			if (this.unselectedToolTip != null && this.unselectedToolTip.isEmpty() == false) {
				this.setToolTipText(this.unselectedToolTip);
			}
		}
	}

	public void setIconOverText() {
		this.setVerticalTextPosition(SwingConstants.BOTTOM);
		this.setHorizontalTextPosition(SwingConstants.CENTER);
	}

	/**
	 * segmented gradient painting
	 */
	public void setPaintStyle() {
		this.putClientProperty("JButton.buttonType", "segmentedGradient");
		this.putClientProperty("JButton.segmentPosition", "middle");
		if (CUtils.isMac) {
			this.setFocusable(false);
		}
		// margins at most 2
		Insets buttonMargin = this.getMargin();
		// Each side is capped at 2 and smaller values are kept, so insets of 3,14,1,14 become
		// 2,2,1,2.
		buttonMargin.top = Math.min(buttonMargin.top, 2);
		buttonMargin.left = Math.min(buttonMargin.left, 2);
		buttonMargin.bottom = Math.min(buttonMargin.bottom, 2);
		buttonMargin.right = Math.min(buttonMargin.right, 2);
		this.setMargin(buttonMargin);
	}

	/**
	 * segmented gradient painting
	 * @param vertMargin     if < 0 use default
	 * @param horiMargin if < 0 use default
	 */
	public void setPaintStyle(int vertMargin, int horiMargin) {
		this.putClientProperty("JButton.buttonType", "segmentedGradient");
		this.putClientProperty("JButton.segmentPosition", "middle");
		if (CUtils.isMac) {
			this.setFocusable(false);
		}
		Insets buttonMargin = this.getMargin();
		// A negative argument is replaced by 2, so (-1, 5) caps top and bottom at 2 and left and
		// right at 5.
		if (vertMargin < 0) {
			vertMargin = 2;
		}
		if (horiMargin < 0) {
			horiMargin = 2;
		}
		// margins at most the given values
		if (vertMargin >= 0) {
			buttonMargin.top = Math.min(buttonMargin.top, vertMargin);
			buttonMargin.bottom = Math.min(buttonMargin.bottom, vertMargin);
		}
		if (horiMargin >= 0) {
			buttonMargin.left = Math.min(buttonMargin.left, horiMargin);
			buttonMargin.right = Math.min(buttonMargin.right, horiMargin);
		}
		this.setMargin(buttonMargin);
	}

	@Override
	protected PropertyChangeListener createActionPropertyChangeListener(Action action) {
		// Property changes of the bound action are routed to DefaultActionPropertyChangeListener
		// instead of the JToggleButton default.
		return new DefaultActionPropertyChangeListener(this, action);
	}

	@Override
	protected void configurePropertiesFromAction(Action action) {
		// The icon and selection are taken from the action before super runs. The selection goes
		// through the setSelected override, so the matching text and tool-tip set is applied as
		// well.
		setIcon((action != null) ? (Icon) action.getValue(Action.SMALL_ICON) : null);
		setSelected(DefaultActionPropertyChangeListener.getState(action));

		super.configurePropertiesFromAction(action);
	}

	@Override
	public void setSelected(boolean bSel) {
		// The model is updated at once. The label and command change only if the target text is
		// non-empty and differs, and it is queued with invokeLater, so getText still returns the
		// old label right after this call. For example, with selectedText "On" while "Off" is
		// showing, setSelected(true) queues the switch to "On". The tool-tip is set immediately.
		super.setSelected(bSel);

		if (bSel == true) {
			if (this.selectedText != null && this.selectedText.isEmpty() == false) {
				String txt = this.getText();
				if (txt.equals(this.selectedText) == false) {
					SwingUtilities.invokeLater(() -> {
						this.setText(this.selectedText);
			        	this.setActionCommand(this.selectedCmd);
			    		this.revalidate();
					});
				}
			}
			if (this.selectedToolTip != null && this.selectedToolTip.isEmpty() == false) {
				this.setToolTipText(this.selectedToolTip);
			}
		}
		else {
			if (bSel == false && this.unselectedText != null && this.unselectedText.isEmpty() == false) {
				String txt = this.getText();
				if (txt.equals(this.unselectedText) == false) {
					SwingUtilities.invokeLater(() -> {
						this.setText(this.unselectedText);
						this.setActionCommand(this.unselectedCmd);
			    		this.revalidate();
					});
				}
			}
			if (this.unselectedToolTip != null && this.unselectedToolTip.isEmpty() == false) {
				this.setToolTipText(this.unselectedToolTip);
			}
		}
	}
}
