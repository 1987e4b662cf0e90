/*
 * Extends MessageDisplayer to ask a question with a set of options and record which one the user
 * picked. It is shown through MessageDisplayer.displayMessage like any displayer. run stores the
 * chosen index in result, which is read afterwards with getResult or wasClosed.
 */
package com.dalteren.gui;

import com.dalteren.gui.swing.OptionDialogFactory;

import java.awt.Component;
import java.awt.Dialog;

import javax.swing.Icon;
import javax.swing.JOptionPane;

public final class OptionDisplayer extends MessageDisplayer {
	private final int optionType;
	private final Object[] options;
	private final Object initialValue;

	private final boolean center;
	private final int modality;
	private final boolean sheet;

	/**
	 * Stays 0 until run has finished. When displayMessage queues the displayer with invokeLater,
	 * the caller must wait for run before reading it, because 0 is also a real answer
	 * (YES_OPTION).
	 */
	private int result;

	public OptionDisplayer(final Component parent, final String status, final String reason, final String title,
			final int messageType, final Icon icon, final boolean usePlainJOption, final int optionType,
			final Object[] options, final Object initialValue, final boolean center, final int modality,
			final boolean sheet) {
		super(parent, status, reason, title, messageType, icon, usePlainJOption);

		this.optionType = optionType;
		this.options = options;
		this.initialValue = initialValue;

		this.center = center;
		this.modality = modality;
		this.sheet = sheet;
	}

	public static OptionDisplayer of(final Component parent, final String status, final String reason,
			final String title, final int messageType, final Icon icon, final boolean usePlainJOption,
			final int optionType, final Object[] options, final Object initialValue, final boolean center,
			final int modality, final boolean sheet) {
		return new OptionDisplayer(parent, status, reason, title, messageType, icon, usePlainJOption, optionType, options,
				initialValue, center, modality, sheet);
	}

	public static OptionDisplayer of(final Component parent, final String status, final String question,
			final String title, final Object[] options, final Object initialValue) {
		// Question defaults: QUESTION_MESSAGE with YES_NO_OPTION, the OptionDialogFactory dialog
		// unless the question is blank, centered, application-modal (passed as the ModalityType
		// ordinal), and not a sheet.
		return new OptionDisplayer(parent, status, question, title, JOptionPane.QUESTION_MESSAGE, null, false,
				JOptionPane.YES_NO_OPTION, options, initialValue, true, Dialog.ModalityType.APPLICATION_MODAL.ordinal(),
				false);
	}

	public static OptionDisplayer of(final String status, final String question, final String title, final Object[] options,
			final Object initialValue) {
		return of(null, status, question, title, options, initialValue);
	}

	public final int getOptionType() {
		return optionType;
	}

	public final Object[] getOptions() {
		return options;
	}

	public final Object getInitialValue() {
		return initialValue;
	}

	public final int getResult() {
		return result;
	}

	public final boolean wasClosed() {
		// CLOSED_OPTION is what JOptionPane returns when the dialog is dismissed without choosing
		// an option.
		return result == JOptionPane.CLOSED_OPTION;
	}

	@Override
	public final void run() {
		if (usePlainJOption) {
			// The plain path shows only status; center, modality and sheet are used only by
			// OptionDialogFactory.
			result = JOptionPane.showOptionDialog(parent, status, title, optionType, messageType, icon, options, initialValue);
		} else {
			result = OptionDialogFactory.getOptionNow(parent, status, reason, title, optionType, messageType, options,
					initialValue, center, modality, sheet);
		}
	}
}
