/*
 * Tracks at most two logged-in users, a base user in slot 0 and a super user in slot 1, with
 * userLevel indexing the top slot (NO_USER when empty). pushUser adds a user only when the stack
 * has room and the user differs from the current top; popUser removes a matching user and shifts
 * any higher one down. Once the stack is empty the privilege list is cleared. Privileges are kept
 * sorted so binarySearch can be used to find, add and remove them. Stack fields are guarded by
 * this object's lock and the privilege list by its own lock, and property events are sent after
 * those locks are released.
 */
package com.dalteren.intermapper;

import com.dalteren.BoundPropertyChanges;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.event.SwingPropertyChangeSupport;

public class UserStack implements BoundPropertyChanges
{
    public static final int NO_USER = -1;
    public static final int BASE_USER = 0;
    public static final int SUPER_USER = 1;

    public static final String ADMIN_PRIV = "priv.admin";
    public static final String LAYER2_ADMIN_PRIV = "priv.layer2";

    private PropertyChangeSupport changeSupport;
    /**
     * Sized SUPER_USER + 1, so it has room for exactly two users; userLevel never exceeds
     * SUPER_USER because pushUser refuses once isSuperUser() holds.
     */
    private final User[] users = new User[SUPER_USER + 1];
    private final List<String> privileges = new ArrayList<>(SUPER_USER + 1);
    private int userLevel = NO_USER;

	//----- Constructors --------------------------------------------------------------------------

	public UserStack()
	{
	}

    public UserStack(UserStack other)
    {
        this();

        // Locks the source so its level and slots are read as a consistent pair; only user
        // references are copied, not privileges or listeners.
        synchronized (other)
        {
            userLevel = other.userLevel;

            for (int i = 0; i < other.users.length; i++)
                users[i] = other.users[i];
        }
    }

	//----- Stack stuff ---------------------------------------------------------------------------

	public synchronized int getUserLevel()
	{
		return userLevel;
	}

	public synchronized int getUserLevel(User usr)
	{
		if (usr != null)
		{
			// Searches from the top down, so a user held in both slots reports SUPER_USER.
			for (int i = users.length - 1; i >= BASE_USER; i--)
			{
				if (usr.equals(users[i]) )
					return i;
			}
		}

		return NO_USER;
	}

    public boolean pushUser(User usr)
    {
        User oldUser = null;
        boolean changed = false;

        synchronized (this)
        {
            if (isSuperUser())
                return false;

            oldUser = getUser(userLevel);
            // Only the current top is compared: on an empty stack pushing A gives level 0, pushing
            // B then gives level 1, while pushing A again at level 0 returns false and changes
            // nothing.
            changed = (oldUser != usr && (oldUser == null || ! oldUser.equals(usr)) );

            if (changed)
                users[++userLevel] = usr;
        }

        // Fired outside the lock; the new value is read again through getUser(), so a concurrent
        // change may already show through.
        if (changed && changeSupport != null)
            changeSupport.firePropertyChange("user", oldUser, getUser());

        return changed;
    }

    public boolean popUser()
    {
        return popUser( getUser() );
    }

	public boolean popUser(User usr)
	{
		if (usr != null && isUser())
		{
            User oldUser = usr;

			synchronized (this)
			{
				int i = BASE_USER;

				// The first match is removed and every higher slot moves down one: with [A, B],
				// popping A leaves [B, null] at level 0.
				for (; i <= userLevel; i++)
				{
					if ( usr.equals(users[i]) )
					{
						for (int j = i + 1; j <= userLevel; j++, i++)
							users[i] = users[j];

						users[i    ] = null;
						userLevel--;
						break;
					}
				}
			}

            User newUser = getUser();

            // The old value is the user that was asked for, not necessarily the former top, so
            // popping the base user A from [A, B] reports A to B even though B stays on top.
            if ( ! oldUser.equals(newUser) && changeSupport != null)
                changeSupport.firePropertyChange("user", oldUser, newUser);
		}

        boolean stillUser = isUser();

        // Emptying the stack drops all privileges; setPrivileges fires "privs" only if the list
        // was not already empty.
        if ( ! stillUser)
            setPrivileges(Collections.emptyList());

        return stillUser;
	}

    public void popAll()
    {
        // Each pass pops the current top until no user remains, so the last pass also clears the
        // privileges.
        while (isUser())
            popUser();
    }

    public synchronized User getBaseUser()
    {
        return users[0];
    }

	public synchronized User getUser(int level)
	{
		// Any negative level returns null instead of indexing the array.
		return (level > NO_USER) ? users[level] : null;
	}

    public synchronized User getUser()
    {
        return getUser( getUserLevel() );
    }

	public final boolean authenticated()
	{
		// True only when a second user sits above the base user.
		return getUserLevel() > BASE_USER;
	}

	public final boolean isUser()
	{
		return getUserLevel() > NO_USER;
	}

	public final synchronized boolean isUser(User usr)
	{
		boolean validUser = false;

		if (usr != null)
		{
			for (int i = BASE_USER; i <= userLevel && ! validUser; i++)
				validUser = usr.equals(users[i]);
		}

		return validUser;
	}

    public final boolean isSuperUser()
    {
        return getUserLevel() >= SUPER_USER;
    }

    public boolean isAdmin()
    {
        return hasPrivilege(ADMIN_PRIV);
    }

    //----- Privileges stuff ----------------------------------------------------------------------

    public List<String> getPrivileges()
    {
        List<String> list;

        synchronized (privileges)
        {
            // Returns a read-only view backed by the live list, so later privilege changes show
            // through it; the lock covers only the wrapping.
            list = Collections.unmodifiableList(privileges);
        }

        return list;
    }

    public void setPrivileges(List<String> privs)
    {
        boolean changed;

        synchronized (privileges)
        {
            // A different size or a missing entry counts as a change; an equal set of entries in
            // another order is left as it is.
            changed = (privileges.size() != privs.size() || ! privileges.containsAll(privs));

            if (changed)
            {
                privileges.clear();

                if (privs.size() > 0)
                {
                    privileges.addAll(privs);

                    // Sorting keeps the list ordered for the binarySearch calls in hasPrivilege,
                    // addPrivilege and removePrivilege.
                    if (privileges.size() > 1)
                        Collections.sort(privileges);
                }
            }
        }

        if (changed && changeSupport != null)
            changeSupport.firePropertyChange("privs", null, privs);
    }

    public void clearPrivileges()
    {
        // The size is read before taking the lock, and the event's new value is the list object
        // itself, which is now empty.
        int size = privileges.size();

        synchronized (privileges)
        {
            privileges.clear();
        }

        if (size > 0 && changeSupport != null)
            changeSupport.firePropertyChange("privs", null,  privileges);
    }

    public void addPrivilege(String priv)
    {
        boolean changed = false;

        synchronized (privileges)
        {
            int index = Collections.binarySearch(privileges, priv);

            if (index < 0)
            {
                // A miss returns -(insertion point) - 1: with ["a", "c"], adding "b" gives -2, so
                // index 1 and ["a", "b", "c"]; an entry already present is not added twice.
                index = -(index + 1);
                privileges.add(index, priv);
                changed = true;
            }
        }

        if (changed && changeSupport != null)
            changeSupport.firePropertyChange("privs", null, priv);
    }

    public boolean hasPrivilege(String priv)
    {
        synchronized (privileges)
        {
            return (Collections.binarySearch(privileges, priv) >= 0);
        }
    }

    public void removePrivilege(String priv)
    {
        boolean changed = false;

        synchronized (privileges)
        {
            int index = Collections.binarySearch(privileges, priv);

            if (index >= 0)
                changed = (privileges.remove(index) != null);
        }

        if (changed && changeSupport != null)
            changeSupport.firePropertyChange("privs", priv, null);
    }

    //----- Property support stuff ----------------------------------------------------------------

    public void addPropertyChangeListener(PropertyChangeListener lstn)
    {
        if (changeSupport == null)
        {
            boolean deferToEDT = true;
            // With this flag SwingPropertyChangeSupport delivers every event on the event dispatch
            // thread, whichever thread changed the stack.
            changeSupport = new SwingPropertyChangeSupport(this, deferToEDT);
        }

        changeSupport.addPropertyChangeListener(lstn);
    }

    public void removePropertyChangeListener(PropertyChangeListener lstn)
    {
        if (changeSupport != null)
            changeSupport.removePropertyChangeListener(lstn);
    }

    //----- Object stuff --------------------------------------------------------------------------

    public String toString()
    {
        StringBuilder str = new StringBuilder(128);

        // Both slots are listed, empty ones as "null", each followed by ", ".
        for (User user : users)
            str.append(user).append(", ");

        return new String(str);
    }
}
