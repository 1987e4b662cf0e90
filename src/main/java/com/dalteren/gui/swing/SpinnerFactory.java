/*
 * Builds BoundedRangeComponent wrappers around JSpinners. The number wrapper uses an adapter model
 * that keeps an integer SpinnerNumberModel and a BoundedRangeModel in two-way sync. The time
 * wrapper shows hours and minutes with an editor that commits typed text 3000 ms after the last
 * edit. It also accepts minute counts, Dates or "h:mm" text. Both wrappers use SizedSpinner, whose
 * maximum height is capped at the standard combo box height.
 */
package com.dalteren.gui.swing;

import com.dalteren.CUtils;
import com.dalteren.gui.GuiUtils;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionListener;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.swing.BoundedRangeModel;
import javax.swing.DefaultBoundedRangeModel;
import javax.swing.JFormattedTextField;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerDateModel;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

public class SpinnerFactory {
	private SpinnerFactory() {
	}
	
	/**
	 * Creates a BoundedRangeComponent backed by a JSpinner for a number model.
	 * 
	 * @return a component wrapping a JSpinner whose model is connected to a BoundedRangeModel
	 */
	public static BoundedRangeComponent createNumberSpinner(int value, int min, int max) {
		return new NumberSpinnerWrapper(value, min, max);
	}
	
	/**
	 * Starts at today's date at hour 0, minute 0, and steps by one minute with no bounds.
	 */
	public static BoundedRangeComponent createTimeSpinner() {
		return new TimeSpinnerWrapper();
	}
	
	private static class NumberSpinnerWrapper implements BoundedRangeComponent {
		private final JSpinner spinner;
		
		NumberSpinnerWrapper(int value, int min, int max) {
			spinner = new SizedSpinner(new BoundedRangeSpinnerModel(value, min, max));
		}
		
		@Override
		public Component getComponent() {
			return spinner;
		}
		
		@Override
		public BoundedRangeModel getModel() {
			// The cast holds only while the spinner's model was set by this wrapper; replacing it
			// through getComponent would throw ClassCastException here.
			BoundedRangeSpinnerModel model = (BoundedRangeSpinnerModel)spinner.getModel();
			return model.getModel();
		}
		
		@Override
		public void setModel(BoundedRangeModel model) {
			spinner.setModel(new BoundedRangeSpinnerModel(model));
		}
		
		@Override
		public Object getValue() {
			return spinner.getValue();
		}
		
		@Override
		public void setValue(Object value) {
			// Text is parsed as an int, so "42" becomes 42. Unparsable text is passed on
			// unchanged, and SpinnerNumberModel rejects a non-Number with
			// IllegalArgumentException.
			if (value != null && !(value instanceof Number)) {
				try {
					// JSpinner's model strictly does not take in a non-Number object
					int v = Integer.parseInt(value.toString());
					value = Integer.valueOf(v);
				} catch (NumberFormatException e) {
					// ignore
				}
			}
			
			spinner.setValue(value);
		}
	}
	
	/**
	 * Each document change restarts the Swing timer, so the commit runs 3000 ms after the last
	 * edit. If the text does not parse, commitEdit throws ParseException and the typed text stays
	 * uncommitted.
	 */
	private static class DateEditor extends JSpinner.DateEditor {
		private static final int TIMEOUT = 3000;
		
		private final ActionListener onTimeout = actionEvent -> {
			JFormattedTextField f = getTextField();
			if (f.isValid()) {
				try {
					f.commitEdit();
				} catch (ParseException e) {
					// ignore
				}
			}
		};
		
		private final Timer timer = new Timer(TIMEOUT, onTimeout);
		
		private DateEditor(JSpinner spinner, String format) {
			super(spinner, format);
			
			// Attaching the listener waits until a later turn of the event dispatch thread, after
			// construction has finished.
			SwingUtilities.invokeLater(this::addDocumentListener);
		}
		
		private void addDocumentListener() {
			JTextField f = getTextField();
			Document d = f.getDocument();
			d.addDocumentListener(documentListener);
		}
		
		private final DocumentListener documentListener = new DocumentListener() {
			private void updated() {
				timer.restart();
			}
			
			@Override
			public void insertUpdate(DocumentEvent e) {
				updated();
			}
			
			@Override
			public void removeUpdate(DocumentEvent e) {
				updated();
			}
			
			@Override
			public void changedUpdate(DocumentEvent e) {
				updated();
			}
		};
	}
	
	private static class TimeSpinnerWrapper implements BoundedRangeComponent {
		private final JSpinner spinner;
		
		TimeSpinnerWrapper() {
			// Only the hour and minute are reset, so the seconds and milliseconds keep their
			// current values.
			Calendar calendar = new GregorianCalendar();
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE, 0);
			Date initDate = calendar.getTime();
			
			SpinnerDateModel dateModel = new SpinnerDateModel(initDate, null, null,
					Calendar.MINUTE);
			spinner = new SizedSpinner(dateModel);
			JSpinner.DefaultEditor editor = new DateEditor(spinner, "HH:mm");
			spinner.setEditor(editor);
		}
		
		@Override
		public Component getComponent() {
			return spinner;
		}
		
		/**
		 * In sync with setModel, this is used only to indicate the interface contract 
		 * TimeSpinnerWrapper has with BoundedRangeComponent.
		 */
		@Override
		public BoundedRangeModel getModel() {
			return null;
		}
		
		@Override
		public void setModel(BoundedRangeModel model) {
		}
		
		@Override
		public Object getValue() {
			return spinner.getValue();
		}
		
		@Override
		public void setValue(Object value) {
			// A Number counts minutes past midnight on 1 January 2000 (month 0), so 90 becomes
			// 1:30. "9:05" gives 9:05 and "45" gives 0:45. In "ab:30" the hour fails to parse and
			// both fields stay 0. A null value reaches SpinnerDateModel, which rejects it with
			// IllegalArgumentException.
			Date date = null;
			
			if (value instanceof Number) {
				int total = ((Number)value).intValue();
				Calendar calendar = Calendar.getInstance();
				calendar.set(2000, 0, 1, total / 60, total % 60);
				date = calendar.getTime();
			} else if (value instanceof Date) {
				date = (Date)value;
			} else if (value != null) {
				int hour = 0;
				int minute = 0;
				
				try {
					String timeStr = value.toString();
					
					int index = timeStr.indexOf(':', 0);
					if (index >= 0) {
						hour = Integer.parseInt(timeStr.substring(0, index++));
					} else {
						index = 0;
					}
					
					if (index < timeStr.length()) {
						minute = Integer.parseInt(timeStr.substring(index));
					}
				} catch (NumberFormatException e) {
					// irrelevant - keep going
				}
				
				Calendar calendar = Calendar.getInstance();
				calendar.set(2000, 0, 1, hour, minute);
				date = calendar.getTime();
			}
			
			spinner.setValue(date);
		}
	}
	
	/**
	 * Adapts a BoundedRangeModel to a spinner model. The constructor copies the model's value and
	 * range with step 1, then setModel subscribes to the model and syncs from it.
	 */
	private static class BoundedRangeSpinnerModel extends SpinnerNumberModel
			implements ChangeListener {
		private BoundedRangeModel model;
		
		BoundedRangeSpinnerModel(BoundedRangeModel model) {
			super(model.getValue(), model.getMinimum(), model.getMaximum(), 1); // step size
			setModel(model);
		}
		
		BoundedRangeSpinnerModel(int value, int min, int max) {
			this(new DefaultBoundedRangeModel(value, 0, min, max));
		}
		
		public BoundedRangeModel getModel() {
			return model;
		}
		
		/**
		 * Moves the change subscription to the new model before syncing, so only the current model
		 * feeds this adapter.
		 */
		public void setModel(BoundedRangeModel m) {
			if (m != model) {
				if (model != null) {
					model.removeChangeListener(this);
				}
				
				model = m;
				
				if (model != null) {
					model.addChangeListener(this);
				}
				
				syncModels();
			}
		}
		
		@Override
		public void stateChanged(ChangeEvent evt) {
			syncModels();
		}
		
		/**
		 * @see javax.swing.AbstractSpinnerModel#fireStateChanged()
		 */
		@Override
		protected void fireStateChanged() {
			model.setRangeProperties(
				((Number)getValue()).intValue(),
				getStepSize().intValue(),
				((Number)getMinimum()).intValue(),
				((Number)getMaximum()).intValue(),
				false
			);
			super.fireStateChanged();
		}
		
		/**
		 * Pulls the bounded model's range and value into this model; each setter that changes
		 * something triggers fireStateChanged.
		 */
		private void syncModels() {
			setMaximum(model.getMaximum());
			setMinimum(model.getMinimum());
			setValue(model.getValue());
		}
	}
	
	private static class SizedSpinner extends JSpinner {
		SizedSpinner(SpinnerModel model) {
			super(model);
		}
		
		/**
		 * Layouts that honour the maximum size cannot stretch the spinner taller than its
		 * preferred height. That height is capped at the standard combo box height, plus 6 on
		 * macOS, e.g. a preferred height of 30 with a standard of 22 becomes 22. The capped value
		 * is stored as the preferred size, and the minimum height is lowered to match if needed.
		 */
		@Override
		public Dimension getMaximumSize() {
			Dimension dmSize = getPreferredSize();
			if (dmSize != null && dmSize.height > GuiUtils.getStdComboBoxHeight()) {
				dmSize.height = GuiUtils.getStdComboBoxHeight();
				if (CUtils.isMac)
					dmSize.height += 6;
				
				setPreferredSize(dmSize);
				
				Dimension dmMin = getMinimumSize();
				if (dmMin != null && dmMin.height > dmSize.height) {
					dmMin.height = dmSize.height;
					setMinimumSize(dmMin);
				}
			}
			return dmSize;
		}
	}
}
