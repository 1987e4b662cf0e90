package com.dalteren.intermapper;

import com.dalteren.BoundPropertyChanges;

import java.beans.PropertyChangeListener;
import java.util.List;

/*
    This interface provides a basic contract for items in a list.  It is mainly
    here for the generic KaliList class.  Generally, all that is needed by the
    KaliList class is the ability to return a value for item identification and its
    textual name for display.

    ListEntry also manages the open/close status for a list entry.

*/

public interface ListEntry extends BoundPropertyChanges
{
	/**
	 * NAME and ID match the default attribute keys KaliList uses to read an entry's name and ID.
	 */
	public static final String NAME = "name";
	public static final String ID = "id";
	public static final String OPEN_STATUS = "open";
	public static final String PUSH_LIST = "pushlist";
	public static final String POP_LIST = "poplist";

	public Object getID();
	public void setID(Object newid);

	public String getName();
	public void setName(String name);

	public boolean isOpen();
	public void setOpen(boolean newOpen);

	/**
	 * KaliList calls pushList when it adds an entry and popList when it removes one, passing
	 * itself.
	 */
	public void pushList(KaliList<?> list);
	public void popList(KaliList<?> list);
	public boolean inList();
	public List<KaliList<?>> getKaliLists();
	public int getKaliListSize();
		
	public void addPropertyChangeListener(String prop, PropertyChangeListener l);
	public void removePropertyChangeListener(String prop, PropertyChangeListener l);
}
