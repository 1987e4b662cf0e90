/*
 * Edits a file rotation schedule as a CardLayout of four cards (once or twice a day, once or twice
 * a week), each a ScheduledRotatePane with time spinners and, on weekly cards, weekday combo
 * boxes. Schedules travel as strings such as "2,06:30:1,18:00:4": parseRotations splits one into
 * RotationTime values, setRotations loads them into every card, and getRotateInterval rebuilds a
 * string from the visible card. Edits in a card reach this pane's listeners as ChangeEvents. With
 * a focus controller registered, the pane also tracks focus across the controller and the cards'
 * controls and notifies an ActionListener when that group focus changes.
 */
package com.dalteren.gui.swing;

import com.dalteren.gui.GUIResources;
import com.dalteren.gui.GuiUtils;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.DefaultFormatter;

import net.miginfocom.swing.MigLayout;

public class FileRotationPane extends EnablePane
	implements ChangeListener
{
	/**
	 * Holds one parsed rotation entry: hour, minute and a weekday index, with -1 in day for a
	 * daily entry, plus the text before any day suffix.
	 */
	public static class RotationTime {

		// rotation pattern in rotateInterval ( optional [ ":" day ] ) ( "," hour ":" minute ( optional [ ":" day ] ) )
		public final int day;
		public final int hour;
		public final int minute;

		private final String rotationString;

		public final boolean isDaily() {
			return day < 0;
		}

		/**
		 * The kept text is hour + ":" + minute without padding, so 6 and 5 give "6:5".
		 */
		public RotationTime(int day, int hour, int minute) {
			this.day = day;
			this.hour = hour;
			this.minute = minute;
			this.rotationString = hour + ":" + minute;
		}

		/**
		 * Parses "hour:minute" or "hour:minute:day". For "6:30:2" the first colon (at 1) gives
		 * hour 6, the last colon (at 4) gives day 2 and text "6:30", and minute comes from between
		 * them. For "6:30" the last colon is the first one, so day is -1 and the whole string is
		 * kept. Text with no colon yields a daily 00:00. Unparsable parts fall back to 0, or -1
		 * for the day.
		 */
		public RotationTime(String rotate) {

			int tmpHour;
			int tmpDay;
			int tmpMin;
	
			int len = rotate.length();
			int index = rotate.indexOf(':', 0);
			if (index >= 0) {
	
				try {
					tmpHour = Integer.parseInt(rotate.substring(0, index)) % 24;
				}
				catch (NumberFormatException t) {
					tmpHour = 0;
				}

				// lastIndex is where the minute starts; a last colon before it means there is only
				// one colon, so the minute runs to the end and there is no day.
				int lastIndex = ++index;
				index = rotate.lastIndexOf(':', len);
				if (index < lastIndex) {
					rotationString = rotate;
					index = len;
					tmpDay = -1;
				}
				else {
					rotationString = rotate.substring(0, index);
					try {
						tmpDay = Integer.parseInt(rotate.substring(index+1, len)) % 7;
					}
					catch (NumberFormatException t) {
						tmpDay = -1;
					}
				}

				if (index >= 0) {
					try {
						tmpMin = Integer.parseInt(rotate.substring(lastIndex, index)) % 60;
					}
					catch (NumberFormatException t) {
						tmpMin = 0;
					}
				}
				else {
					tmpMin = 0;
				}
			}
			else {
				tmpHour = tmpMin = 0;
				tmpDay = -1;
				rotationString = rotate;
			}

			hour = tmpHour;
			minute = tmpMin;
			day = tmpDay;
		}

		/**
		 * Returns a string representation of the rotation time, without the day.
		 * <p>
		 * @return a string representation of the rotation time, in the format of <code>hh:mm</code>.
		 */
		@Override
		public final String toString() {
			return rotationString;
		}

		@Override
		public final int hashCode() {
			// Packs the fields into minutes: day 2 at 06:30 gives (48+6)*60+30 = 3270, while daily
			// entries with day -1 hash negative.
			return (day * 24 + hour) * 60 + minute;
		}

		@Override
		public final boolean equals(Object object) {

			if (object == this) {
				return true;
			}

			if (!(object instanceof RotationTime)) {
				return false;
			}

			RotationTime that = (RotationTime)object;

			// The text is compared too, so "06:30" and "6:30" parse to the same fields yet are
			// unequal; their hash codes still match, which keeps the contract.
			return that.day == this.day && that.hour == this.hour && that.minute == this.minute &&
				Objects.equals(this.rotationString, that.rotationString);
		}
	}

	/**
	 * Base card type through which setRotations and getSchedulePane reach the cards; the defaults
	 * load nothing and report "0".
	 */
	private static class SchedulePane extends EnablePane {
		public SchedulePane() {
			super(3);
		}

		protected void init(String[] days, Date[] times) {}

		public String getRotateInterval() {
			return "0";
		}
	}

	/**
	 * One card: weekly adds weekday combo boxes and twice adds a second time. Spinner changes and
	 * combo actions are forwarded as ChangeEvents to this card's listeners, and its focusable
	 * controls join the outer pane's focus tracking.
	 */
	private final class ScheduledRotatePane extends SchedulePane
		implements ActionListener, ChangeListener
	{
		/**
		 * The same two models are passed to every card, so both weekly cards share the first-day
		 * selection.
		 */
		protected final DefaultComboBoxModel day1;
		protected final DefaultComboBoxModel day2;

		/**
		 * Each card has its own spinners; the second is created for single-time cards too but is
		 * only laid out when twice is set.
		 */
		protected final BoundedRangeComponent timeField1 = SpinnerFactory.createTimeSpinner();
		protected final BoundedRangeComponent timeField2 = SpinnerFactory.createTimeSpinner();

		protected final boolean twice;
		protected final boolean weekly;

		private ScheduledRotatePane(final boolean weekly, final boolean twice, final DefaultComboBoxModel[] days) {

			this.twice = twice;
			this.weekly = weekly;

			this.day1 = days[0];
			this.day2 = days[1];

			doLayout(weekly, twice, days);
		}

		@Override
		protected final void init(String[] days, Date[] times) {

			// Only the first one or two entries are used; a shorter array leaves the remaining
			// controls unchanged.
			if (days.length > 0) {
				day1.setSelectedItem(days[0]);
				if (days.length > 1) {
					day2.setSelectedItem(days[1]);
				}
			}
			if (times.length > 0) {
				timeField1.setValue(times[0]);
				if (times.length > 1) {
					timeField2.setValue(times[1]);
				}
			}
		}

		@Override
		public String getRotateInterval() {

			// Builds "count,HH:mm[:day][,HH:mm[:day]]"; twice weekly at 06:30 on day 1 and 18:00
			// on day 4 gives "2,06:30:1,18:00:4", which parseRotations reads back.
			StringBuilder rotate = new StringBuilder(16);
			if (twice) {
				rotate.append("2,");
			}
			else {
				rotate.append("1,");
			}

			SimpleDateFormat format = new SimpleDateFormat("HH:mm");
			Date date = (Date)timeField1.getValue();
			rotate.append(format.format(date));

			if (weekly) {
				// The day number is the position in the weekday model, 0 for the first name; a
				// selection not in the list maps to 0.
				int dayIndex = day1.getIndexOf(day1.getSelectedItem());
				if (dayIndex < 0) {
					dayIndex = 0;
				}
				rotate.append(':').append(dayIndex);
			}

			if (twice) {

				rotate.append(',');

				date = (Date)timeField2.getValue();
				rotate.append(format.format(date));

				if (weekly) {
					int dayIndex = day2.getIndexOf(day2.getSelectedItem());
					if (dayIndex < 0) {
						dayIndex = 0;
					}
					rotate.append(':').append(dayIndex);
				}
			}

			return new String(rotate);
		}

		/**
		 * Depth-first over c and its descendants, handing each focusable one to the consumer, so
		 * nested parts such as a spinner's editor field are reached.
		 */
		private void walk(Component c, Consumer<Component> consumer) {
			if (c != null) {
				if (c.isFocusable()) {
					consumer.accept(c);
				}
				if (c instanceof Container container) {
					for (Component e : container.getComponents()) {
						walk(e, consumer);
					}
				}
			}
		}

		private void addToPane(Container pane, JComponent c) {
			pane.add(c);
			// addFocusable adds nothing unless a focus controller is already registered.
			walk(c, e -> addFocusable(e));
		}

		private void addDayChoiceToPane(Container pane, JComboBox<?> dayComboBox, ActionListener listener) {
			addToPane(pane, dayComboBox);
			dayComboBox.addActionListener(listener);
		}

		/**
		 * With commitsOnValidEdit the spinner value, and so its change events, updates on every
		 * valid keystroke rather than on commit; overwrite mode makes typing replace characters.
		 */
		private void configureCommitEager(JSpinner spinner, boolean eager, boolean overwrite) {

			JComponent editor = spinner.getEditor();
			if (editor != null && editor.getComponent(0) instanceof JFormattedTextField) {
	
				JFormattedTextField field = (JFormattedTextField)editor.getComponent(0);
				JFormattedTextField.AbstractFormatter formatter = field.getFormatter();
				if (formatter instanceof DefaultFormatter) {
	
					DefaultFormatter df = (DefaultFormatter)formatter;
					df.setCommitsOnValidEdit(eager);
					df.setOverwriteMode(overwrite);
				}
			}
		}

		private void addSpinnerToPane(Container pane, BoundedRangeComponent brc, ChangeListener listener) {

			JSpinner spinner = (JSpinner)brc.getComponent();
			configureCommitEager(spinner, eagerSpinner, overwriteSpinner);
			addToPane(pane, spinner);
			spinner.addChangeListener(listener);

			// Deferred through the event queue so the overridable getToolTipTextForSpinner is not
			// called from inside the FileRotationPane constructor; a non-blank result replaces the
			// default "Set time" tip.
			SwingUtilities.invokeLater(() -> {
				String tip = getToolTipTextForSpinner();
				if (tip != null && !tip.isBlank()) {
					spinner.setToolTipText(tip);
				}
			});
		}

		/**
		 * Lays out one row: on weekly cards a day combo and "at" label before each spinner, on
		 * daily cards an "Every day at" label, and an "and" label between two times when twice is
		 * set.
		 */
		private void doLayout(boolean weekly, boolean twice, DefaultComboBoxModel[] days) {

			setBackground(Color.white);

			EnablePane pane = new EnablePane();
			String dayChoiceTooltip = GUIResources.getText("tooltip", "Choose day of week");
			pane.setBackground(GuiUtils.getLightPaneBackground());

			pane.setLayout(new MigLayout("insets 0", "", ""));
			pane.setBackground(GuiUtils.getLightPaneBackground());

			if (weekly) {

				GenericComboBox dayChoice = new GenericComboBox<>(day1);
				dayChoice.setToolTipText(dayChoiceTooltip);
				addDayChoiceToPane(pane, dayChoice, this);

				JLabel label = new JLabel(GUIResources.getText("label", "at"));
				pane.add(label);
			}
			else {
				JLabel label = new JLabel(GUIResources.getText("label", "Every day at"));
				pane.add(label);
			}

			addSpinnerToPane(pane, timeField1, this);

			if (twice) {

				pane.add(new JLabel(GUIResources.getText("label", "and")));
				add(pane);

				if (weekly) {

					GenericComboBox dayChoice = new GenericComboBox(day2);
					dayChoice.setToolTipText(dayChoiceTooltip);
					addDayChoiceToPane(pane, dayChoice, this);

					JLabel label = new JLabel(GUIResources.getText("label", "at"));
					pane.add(label);
				}

				addSpinnerToPane(pane, timeField2, this);
			}

			add(pane);

			Component component = timeField1.getComponent();
			if (component instanceof JComponent) {
				((JComponent)component).setToolTipText(GUIResources.getText("tooltip", "Set time"));
			}

			component = timeField2.getComponent();
			if (component instanceof JComponent) {
				((JComponent)component).setToolTipText(GUIResources.getText("tooltip", "Set time"));
			}
		}

		private void addChangeListener(ChangeListener l) {
			listenerList.add(ChangeListener.class, l);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// A day combo selection is reported the same way as a spinner change.
			fireStateChanged();
		}

		private void fireStateChanged() {

			// The event is created only when a listener exists and is shared by all listeners.
			ChangeEvent e = null;
			for (ChangeListener l : listenerList.getListeners(ChangeListener.class)) {
				if (e == null) {
					e = new ChangeEvent(this);
				}
				l.stateChanged(e);
			}
		}

		@Override
		public void stateChanged(ChangeEvent e) {
			fireStateChanged();
		}
	}

	/**
	 * Order matters: entries 0 to 3 pair with the four cards added in the constructor, and these
	 * strings serve both as card names and as the values getRotationChoices hands out for show.
	 */
	private static final String[] ROTATE_CHOICES = {
		GUIResources.getText("label", "Once a Day"),
		GUIResources.getText("label", "Twice a Day"),
		GUIResources.getText("label", "Once a Week"),
		GUIResources.getText("label", "Twice a Week") };

	private final CardLayout rotateLayout;
	private final String[] daysOfWeek;
	/**
	 * Element 0 is always the controller from addFocusController; other components are added only
	 * after it.
	 */
	private final List<Component> focusables = new ArrayList<>();
	private final boolean eagerSpinner;
	private final boolean overwriteSpinner;
	private boolean hasFocus = false;

	/**
	 * Override to supply a tooltip for every time spinner; null or blank keeps the default.
	 */
	protected String getToolTipTextForSpinner() {
		return null;
	}

	/**
	 * Folds focus moves among tracked components into one group state, ignoring temporary changes.
	 * Moving between two tracked components keeps the state, since focusLost clears it only when
	 * the opposite component lies outside. Each flip fires fireEvent.
	 */
	private final FocusListener focusListener = new FocusListener() {

		@Override
		public final void focusGained(FocusEvent e) {

			boolean hadFocus = hasFocus;
			if (!e.isTemporary() && !hasFocus && isContained(e.getComponent())) {
				hasFocus = true;
			}
			if (hasFocus != hadFocus) {
				fireEvent();
			}
		}

		@Override
		public final void focusLost(FocusEvent e) {

			boolean hadFocus = hasFocus;
			if (!e.isTemporary() && hasFocus && isContained(e.getComponent()) && !isContained(e.getOppositeComponent())) {
				hasFocus = false;
			}
			if (hasFocus != hadFocus) {
				fireEvent();
			}
		}

		// Walks up the parent chain, so a child of a tracked component counts as inside; null
		// gives false.
		private boolean isContained(Component c) {
			for (; c != null; c = c.getParent()) {
				if (focusables.contains(c)) {
					return true;
				}
			}
			return false;
		}

		private void fireEvent() {

			if (!focusables.isEmpty()) {

				Component c = focusables.get(0);
				// A JComboBox is itself an ActionListener, so for a combo controller its own
				// listener is only a fallback and the nearest listening ancestor is preferred.
				boolean skip = c instanceof JComboBox;
				ActionListener listener = getActionListener(c, skip);
				if (listener != null) {
					ActionEvent event = new ActionEvent(FileRotationPane.this, ActionEvent.ACTION_PERFORMED, "");
					listener.actionPerformed(event);
				}
			}
		}

		// Climbs from c through its parents and returns the first ActionListener; with skip set, a
		// listener on the start component (i == 0) is provisional and returned only if no ancestor
		// listens.
		private ActionListener getActionListener(Component c, boolean skip) {

			ActionListener result = null;
			ActionListener provisional = null;
			int i = 0;

			do {
				if (c instanceof ActionListener) {
					ActionListener listener = (ActionListener)c;
					if (skip && i <= 0) {
						provisional = listener;
					}
					else {
						result = listener;
					}
				}
				else if (c == null) {
					break;
				}

				++i;
				c = c.getParent();
			} while (result == null);

			return result != null ? result : provisional;
		}
	};

	public FileRotationPane() {
		this(null, null, false, false);
	}

	public FileRotationPane(RotationTime[] rotations) {
		this(rotations, null, false, false);
	}

	public FileRotationPane(Component controller) {
		this(null, controller, false, false);
	}
	
	public FileRotationPane(Component controller, boolean eager, boolean overwrite) {
		this(null, controller, eager, overwrite);
	}

	public FileRotationPane(RotationTime[] rotations, Component controller) {
		this(rotations, controller, false, false);
	}
	
	/**
	 * The shorter constructors all land here, passing null for absent rotations or controller and
	 * false for both spinner flags.
	 */
	public FileRotationPane(RotationTime[] rotations, Component controller, boolean eagerSpinner, boolean overwriteSpinner) {

		super(new CardLayout());

		rotateLayout = (CardLayout)getLayout();

		// Must come before the cards are built: addFocusable ignores components while focusables
		// is empty, so otherwise none of the cards' controls are tracked. The field initializers
		// for focusables and focusListener have already run here.
		if (controller != null) {
			addFocusController(controller);
		}

		// Read by addSpinnerToPane while the cards are built below, so they are set first.
		this.eagerSpinner = eagerSpinner;
		this.overwriteSpinner = overwriteSpinner;

		final Date times[] = new Date[2];
		final DefaultComboBoxModel days[] = new DefaultComboBoxModel[times.length];

		// getWeekdays is indexed by Calendar day constants with element 0 unused; the copy drops
		// it and keeps at most getMaximum(DAY_OF_WEEK) names, so index 0 names Calendar.SUNDAY.
		String[] weekdays = new DateFormatSymbols().getWeekdays();
		Calendar calendar = Calendar.getInstance();
		if (weekdays.length > calendar.getMaximum(Calendar.DAY_OF_WEEK)) {
		}
		// weekday names start at index 1
		String[] tmp = new String[Math.min(weekdays.length-1, calendar.getMaximum(Calendar.DAY_OF_WEEK))];
		System.arraycopy(weekdays, 1, tmp, 0, tmp.length);
		weekdays = tmp;
		daysOfWeek = weekdays;

		// A fixed date at midnight, so only the time of day differs between values.
		calendar.set(2000, Calendar.JANUARY, 1, 0, 0);
		Date t = calendar.getTime();

		for (int i = 0; i < times.length; ++i) {
			times[i] = t;
			days[i] = new DefaultComboBoxModel(weekdays);
		}

		ScheduledRotatePane srp1 = new ScheduledRotatePane(false, false, days);
		ScheduledRotatePane srp2 = new ScheduledRotatePane(false, true, days);
		ScheduledRotatePane srp3 = new ScheduledRotatePane(true, false, days);
		ScheduledRotatePane srp4 = new ScheduledRotatePane(true, true, days);

		add(srp1, ROTATE_CHOICES[0]);
		add(srp2, ROTATE_CHOICES[1]);
		add(srp3, ROTATE_CHOICES[2]);
		add(srp4, ROTATE_CHOICES[3]);

		// Each card's ChangeEvents reach this pane's stateChanged and are relayed to its own
		// listeners.
		srp1.addChangeListener(this);
		srp2.addChangeListener(this);
		srp3.addChangeListener(this);
		srp4.addChangeListener(this);

		setRotations(rotations);
	}

	/**
	 * Removes the focus listener from every tracked component, the controller included; afterwards
	 * addFocusable adds nothing until a controller is registered again.
	 */
	public final void dispose() {
		clearFocusables();
	}

	@Override
	public final boolean hasFocus() {
		return hasFocus;
	}

	private void addFocusable(Component c) {

		if (!focusables.isEmpty() && !focusables.contains(c) && c.isFocusable()) {
			focusables.add(c);
			c.addFocusListener(focusListener);
		}
	}

	private void removeFocusable(Component c) {

		if (focusables.contains(c)) {
			c.removeFocusListener(focusListener);
			focusables.remove(c);
		}
	}

	private void clearFocusables() {
		while (focusables.size() > 0) {
			removeFocusable(focusables.get(0));
		}
	}

	/**
	 * Registers the first tracked component, whose own or ancestor ActionListener hears group
	 * focus changes. Throws if anything is already tracked or c is not focusable; null throws
	 * NullPointerException.
	 */
	public final void addFocusController(Component c) {

		Objects.requireNonNull(c);
		if (!focusables.isEmpty()) {
			throw new IllegalStateException("Attempt to add duplicate focus controller");
		}
		if (!c.isFocusable()) {
			throw new IllegalStateException("Attempt to add non-focusable component \"" + c + "\" as pane controller");
		}
		focusables.add(c);
		c.addFocusListener(focusListener);
	}

	/**
	 * Turns each rotation into a weekday name and a time on the fixed date, then hands the same
	 * arrays to every card. A daily entry selects the first weekday; a null entry becomes 00:00
	 * with no day name. Null or empty input changes nothing.
	 */
	public void setRotations(RotationTime[] rotations) {

		if (rotations != null && rotations.length > 0) {

			Date[] times = new Date[rotations.length];
			String[] days = new String[rotations.length];

			int i = 0;
			for (RotationTime rot : rotations) {
	
				int hour;
				int minute;
	
				if (rot != null) {
					int dayIndex = rot.isDaily() ? 0 : rot.day;
					days[i] = daysOfWeek[dayIndex];
					hour = rot.hour;
					minute = rot.minute;
				}
				else {
					hour = minute = 0;
				}
	
				Calendar calendar = Calendar.getInstance();
				calendar.set(2000, Calendar.JANUARY, 1, hour, minute);

				times[i++] = calendar.getTime();
			}

			for (Component pane : getComponents()) {

				if (pane instanceof SchedulePane) {
					((SchedulePane)pane).init(days, times);
				}
			}
		}
	}

	/**
	 * rotateChoice should be one of getRotationChoices; CardLayout ignores unknown names.
	 */
	public void show(String rotateChoice) {
		rotateLayout.show(this, rotateChoice);
	}

	public String getRotateInterval() {
		SchedulePane pane = getSchedulePane();
		return pane == null ? null : pane.getRotateInterval();
	}

	public void addChangeListener(ChangeListener l) {
		listenerList.add(ChangeListener.class, l);
	}

	@Override
	public void stateChanged(ChangeEvent e) {
		fireStateChanged();
	}

	public void fireStateChanged() {

		ChangeEvent e = null;
		for (ChangeListener l : listenerList.getListeners(ChangeListener.class)) {
			if (e == null) {
				e = new ChangeEvent(this);
			}
			l.stateChanged(e);
		}
	}

	/**
	 * CardLayout keeps only the current card visible, so the first visible SchedulePane is the
	 * selected one.
	 */
	private SchedulePane getSchedulePane() {

		Component[] panes = getComponents();
		for (Component pane : panes) {
			if (pane instanceof SchedulePane && pane.isVisible()) {
				return (SchedulePane)pane;
			}
		}
		return null;
	}

	public static String[] getRotationChoices() {
		return ROTATE_CHOICES.clone();
	}

	/**
	 * Reads the count before the first comma, then up to that many comma-separated entries, so
	 * "2,06:30:1,18:00:4" yields two RotationTimes. Returns null for null input, no comma, or a
	 * count that is unparsable or not positive; if fewer entries follow than the count, the rest
	 * stay null.
	 */
	public static RotationTime[] parseRotations(String rotate) {

		RotationTime dates[] = null;

		if (rotate != null) {
			int rotateLen = rotate.length();
			int index = rotate.indexOf(',', 0);
			if (index >= 0) {

				int frequency = 0;
				try {
					frequency = Integer.parseInt(rotate.substring(0, index++));
				}
				catch (Throwable t) {}

				if (frequency > 0) {

					dates = new RotationTime[frequency];
					int i = 0;
					while (i < frequency && index < rotateLen) {
						int nextDate = rotate.indexOf(',', index);
						if (nextDate < 0) {
							nextDate = rotateLen;
						}
						dates[i++] = new RotationTime(rotate.substring(index, nextDate));
						index = nextDate + 1;
					}
				}
			}
		}

		return dates;
	}
}
