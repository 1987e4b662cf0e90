package com.dalteren.gui.swing;

/**
	This class builds on DetailedListModel by adding support for modifying
	the contents of the list model.

	@see DetailedListModel
*/

public abstract class EditableListModel<T> extends DetailedListModel<T>
{
	/**
		Changes the value at the specified index to the specified parameter and
		returns the old value. This will fire a contentsChanged for the changed
		index.

		@param index The index of the value to be changed.
		@param value The new value to set the array index to.
		@return The value that was replaced.
	*/
	public abstract T setValueAt(int index, T value);
}
