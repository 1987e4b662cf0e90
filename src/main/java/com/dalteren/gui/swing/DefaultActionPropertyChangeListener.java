package com.dalteren.gui.swing;

import com.dalteren.gui.swing.action.ToggleAction;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JComponent;

/**
 * JComponent property change listener that updates the button when the linked
 * Action's properties change. This listener has a hard reference to its linked
 * Action and a weak reference to its associated JComponent so that the action
 * and component don't persist each other in memory. When the component is
 * garbage collected, this listener is removed from the Action's listeners
 * list. This listener should be added to an Action using the addPropertyChangeListener()
 * call, because it doesn't need to be weak and this implementation actually
 * manages its weak reference using a ReferenceQueue.
 * <P>
 * The component's target can be changed by calling setTarget(). The new target
 * must not be null.
 */
public class DefaultActionPropertyChangeListener implements PropertyChangeListener
{
	/** Reference queue used for reference queuing, shared amongst DefaultActionPropertyChangeListener instances. */
	private static ReferenceQueue<JComponent> queue;

	/** Action that this listener is linked to. */
	private final Action action;

	/** Component that this listener is linked to, but which is weakly referenced. */
	private WeakReference<JComponent> target;

	/**
	 * Constructs a DefaultActionPropertyChangeListener linked to a specific
	 * JComponent and Action.
	 * @param component component to which the listener will be linked (must not
	 *     be null)
	 * @param _action action to which the listener will be linked
	 */
	DefaultActionPropertyChangeListener(JComponent component, Action _action)
	{
		// The queue drain in setTarget only reads actions of listeners already enqueued, and this
		// one has no reference yet, so action need not be set first.
		setTarget(component);
		action = _action;
	}

	/**
	 * Sets this listener's target. The new target must not be null.
	 * @param component new target
	 */
	public void setTarget(JComponent component)
	{
		// Draining the shared queue here removes every listener whose component has been
		// collected, whichever instance calls setTarget. Each one is detached from its own Action.
		final ReferenceQueue<JComponent> queue = getQueue();
		OwnedWeakReference r;
		while ((r = (OwnedWeakReference) queue.poll()) != null) {
			//
			//	A component that was associated with a DefaultActionPropertyChangeListener has been
			//	garbage collected. Remove the listener from the Action that it was listening to.
			//
			final DefaultActionPropertyChangeListener oldPCL = r.getOwner();
			// The reference holds its owner strongly, so the listener stays reachable until it is
			// polled here.
			final Action oldAction = oldPCL.getAction();
			if (oldAction != null)
				oldAction.removePropertyChangeListener(oldPCL);
		}
		// Registering with the shared queue lets a later setTarget call find this listener once
		// the component is collected.
		target = new OwnedWeakReference(component, queue, this);
	}

	/**
	 * Returns this listener's target.
	 * @return weakly referenced target, which may be null
	 */
	public JComponent getTarget()
	{
		return target.get();
	}

	/**
	 * Returns this listener's Action.
	 * @return Action
	 */
	public Action getAction()
	{
		return action;
	}

	/**
	 * @see PropertyChangeListener#propertyChange(PropertyChangeEvent)
	 */
	public void propertyChange(PropertyChangeEvent e)
	{
		final String propertyName = e.getPropertyName();
		// The target must be an AbstractButton; any other JComponent makes this cast throw
		// ClassCastException.
		final AbstractButton button = (AbstractButton) getTarget();
		// The component is gone, so the listener detaches itself from the Action that fired the
		// event.
		if (button == null) {
			final Action srcAction = (Action) e.getSource();
			srcAction.removePropertyChangeListener(this);
		}
		else if (propertyName.equals(Action.NAME)) {
			// Text is left alone only when the button's "hideActionText" client property is
			// Boolean.TRUE.
			final Boolean hide = (Boolean) button.getClientProperty("hideActionText");
			if (hide == null || Boolean.FALSE.equals(hide)) {
				final String text = (String) e.getNewValue();
				button.setText(text);
				button.repaint();
			}
		}
		else if (propertyName.equals(Action.SHORT_DESCRIPTION)) {
			final String text = (String) e.getNewValue();
			button.setToolTipText(text);
		}
		else if (propertyName.equals("enabled")) {
			// Reads the action's current enabled state rather than the event's new value.
			button.setEnabled(((Action) e.getSource()).isEnabled());
			button.repaint();
		}
		else if (e.getPropertyName().equals(Action.MNEMONIC_KEY)) {
			final Integer mn = (Integer) e.getNewValue();
			// The new value is unboxed, so an event carrying a null mnemonic throws
			// NullPointerException.
			button.setMnemonic(mn);
			button.invalidate();
			button.repaint();
		}
		else if (propertyName.equals(Action.ACTION_COMMAND_KEY)) {
			button.setActionCommand((String) e.getNewValue());
		}
		else if (propertyName.equals(Action.SELECTED_KEY)) {
			button.setSelected(getState((Action) e.getSource()));
			button.repaint();
		}
	}

	/**
	 * Returns the state of an Action.
	 * @param a Action to check (may be null)
	 * @return state of Action: true if <code>a</code> is a ToggleAction with a true state; true if
	 *     <code>a</code> has an Action.SELECTED_KEY value of true; false otherwise
	 */
	public static final boolean getState(Action a)
	{
		// A ToggleAction's own state takes precedence over any SELECTED_KEY value; a missing
		// SELECTED_KEY counts as false.
		boolean selected;
		if (a == null)
			selected = false;
		else if (a instanceof ToggleAction)
			selected = ((ToggleAction) a).getState();
		else {
			final Boolean b = (Boolean) a.getValue(Action.SELECTED_KEY);
			selected = b != null && b;
		}
		return selected;
	}

	private static ReferenceQueue<JComponent> getQueue()
	{
		// The queue is created lazily under the class lock, so all instances share one queue.
		synchronized (DefaultActionPropertyChangeListener.class) {
			if (queue == null)
				queue = new ReferenceQueue<JComponent>();
		}
		return queue;
	}

	/**
	 * Carries its listener so an entry polled from the queue leads back to the Action it must be
	 * removed from.
	 */
	private static class OwnedWeakReference extends WeakReference<JComponent>
	{
		private final DefaultActionPropertyChangeListener owner;

		OwnedWeakReference(JComponent target, ReferenceQueue<JComponent> queue, DefaultActionPropertyChangeListener owner)
		{
			super(target, queue);
			this.owner = owner;
		}

		public DefaultActionPropertyChangeListener getOwner()
		{
			return owner;
		}
	}
}
