package com.dalteren.intermapper.prefs;

import java.awt.Component;
import java.util.Map;

import javax.swing.border.Border;

/**
  * PreferencePane is an interface for creating panes to display in the
  * PrefsDialog.  This interface defines the methods that allow
  * PrefsDialog to coordinate the handling of changes in panes.
  */
public interface PreferencePane
{
	public static final String VALID_PROPERTY = "valid";

	/**
	 * Applies the changes made in this preference pane.
	 */
	public void applyChanges();

	/**
	 * Cancels any changes made to this preferences pane that have not yet
	 * been applied by the user.
	 */
	public default void cancelChanges(){}

	/**
	 * Returns a string suitable for display in the source list
	 * used in the Preferences dialog.
	 */
	public String getName();

	/**
	 * Performs final memory management on the preference pane before it gets
	 * cleared from the Preferences dialog.
	 */
	public default void dispose(){}

	/**
	 * Validates the data entered in this preference pane.
	 *
	 * @return A String object describing the problem encountered, or null
	 *         if no problem is present or detectable.
	 */
	public String validateData();

	/**
	 * Returns a map containing any changes the user has made.
	 */
	public Map<String,Object> getChanges(boolean apply);

	/**
	* Returns the number of outstanding responses that are needed
	* to be received before changes can be written and the Preference
	* Dialog closed.
	*/
	public int outstandingResponses();

	/**
	 * Returns true if changes in this preference pane are immediately
	 * applied.
	 */
	public boolean updateImmediately();

	/**
	 * Subclass and implement this method if you need to return something
	 * different from the default border for this pane.
	 */
	public default Border getPaneBorder()
	{
		// Returning null keeps the default border.
		return null;
	}

	/**
	 * Refreshes the contents of this preference pane.
	 */
	public void refresh();

	/**
	 * Returns the PreferencePane's Component object.  By default this pane
	 * itself is returned, cast to <tt>java.awt.Component</tt>.
	 */
	public default Component getComponent()
	{
		// Implementations that are not Components must override this, or the cast throws
		// ClassCastException.
		return (Component)this;
	}

	/**
	 * Ensures that the given width is used to render all the components of
	 * this PreferencePane, if applicable.
	 */
	public default void onConfirmCommonWidth(int finalWidth) { }
}
