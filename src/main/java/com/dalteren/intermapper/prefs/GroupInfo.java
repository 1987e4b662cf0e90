/*
 * Represents a group account on top of UserInfo, with an optional list of member names. The
 * administrator flag follows the name: setName sets it when the name is Administrators. setAdmin,
 * setPassword and setGuestAccess do nothing. Members come in as a newline-terminated string or one
 * at a time, and toXML writes them back in the same newline-terminated form. Equality, hashing and
 * ordering treat every group named Administrators as the same group, so the shared getAdminGroup
 * instance matches any of them as a map key.
 */
package com.dalteren.intermapper.prefs;

import com.dalteren.CUtils;

import java.util.LinkedList;
import java.util.List;

/**
 * GroupInfo instances can be added as objects to Vectors, Hashtables, etc.
 * Instances of this class are immutable as long as no one calls one of the
 * toplevel setXXX methods.
 */
public final class GroupInfo extends UserInfo
{
    private static final String ADMIN_NAME = "Administrators";
    /**
     * Shared instance with no id; because equality goes by the Administrators name, it matches any
     * other group with that name.
     */
    private static final GroupInfo ADMIN_GROUP = new GroupInfo(null, ADMIN_NAME);
    private LinkedList<String> users;

    public GroupInfo(final Object id, final String nm)
    { super(id, nm, null); }

    public void setName(final String nameIn)
    {
        super.setName(nameIn);
        // Reads the name back through getName rather than using nameIn, so admin status follows
        // whatever the base class stored.
        super.setAdmin(getName().equals(ADMIN_NAME));
    }

    /** Only allow one ADMIN group. */
    public void setAdmin(final boolean newAdmin)
    {/* nothing (see setName) */}

    /** Disallow. */
    public final void setPassword(final String newPw)
    {/* nothing */}

    /** Disallow. */
    public final void setGuestAccess(final String newGuestAccess)
    {/* nothing */}

    /**
     * Returns the live list, or null when no member was ever set or added.
     */
    public List<String> getUsers()
    { return users; }

    /**
     * Appends to the existing list rather than replacing it, one member per newline-terminated
     * line, without the duplicate check that addUser makes. Text after the last newline is
     * dropped: "alice\nbob\ncarol" adds alice and bob only.
     */
    public void setUsers(final String userList)
    {
        final List<String> usersList=createAndGetUsers();
        int start=0;
        for(int index=userList.indexOf('\n', start); index>0;
             index=userList.indexOf('\n', start)) {
            usersList.add(userList.substring(start, index++));
            start=index;
        }
    }

    public void addUser(final String usrName)
    {
        final List<String> usersList=createAndGetUsers();
        if (!usersList.contains(usrName)) {
            usersList.add(usrName);
        }
    }

    /**
     * Does nothing when the list was never created; otherwise removes the first matching name.
     */
    public void removeUser(final String usrName)
    {
        if (users!=null) {
            users.remove(usrName);
        }
    }

    /**
     * Creates the list lazily, so groups without members keep users null.
     */
    private List<String> createAndGetUsers() {
        if (users==null) {
            users=new LinkedList<String>();
        }
        return users;
    }

    /**
     * Don't supply a password. Ever.
     * @param sendEmptyPassword ignored
     */
    public final String toXML(final boolean sendEmptyPassword, final boolean isServer661)
    {
        // Deleted groups send no members. Each member is escaped and ends with a newline, matching
        // what setUsers parses. Example: id 7, name Ops and members a and b give <group id='7'
        // name='Ops'>a\nb\n</group>; a null id leaves the id attribute empty.
        final String userlist;
        if (deleted() || users==null || users.isEmpty()) {
            userlist="";
        } else {
            final StringBuilder list=new StringBuilder(users.size()*150);
            for(String user: users) {
                list.append(CUtils.escapeXML(user)).append('\n');
            }
            userlist=list.toString();
        }
        final StringBuilder xml=new StringBuilder(70+userlist.length());
        xml.append("<group id='");
        if (getID()!=null) {
            xml.append(getID());
        }
        if (deleted()) {
            xml.append("' delete='true");
        }
        xml.append("' name='").append(CUtils.escapeXML(getName())).append("'>");
        xml.append(userlist);
        xml.append("</group>");
        return new String(xml);
    }

    public final boolean equals(final Object object)
    {
        if (this==object) {
            return true;
        }
        if (!(object instanceof GroupInfo))
            return false;
        final GroupInfo that=(GroupInfo)object;
        // Two groups both named Administrators are equal regardless of id; other groups fall back
        // to UserInfo equality.
        if (ADMIN_NAME.equals(this.getName()) && this.getName().equals(that.getName())) {
            return true;
        }
        return super.equals(object);
    }

    public final int hashCode()
    {
        // Admin groups hash by the name alone, so any two that equals calls equal also hash alike.
        return (ADMIN_NAME.equals(this.getName())
                ?ADMIN_NAME.hashCode()
                :super.hashCode());
    }

    public final int compareTo(final UserInfo otherObject)
    {
        final int ret;
        // A null or non-GroupInfo argument always sorts this group after it.
        if (otherObject==null || otherObject.getClass()!=this.getClass()) {
            ret=1;
        } else {
            if (ADMIN_NAME.equals(this.getName()) &&
                ADMIN_NAME.equals(otherObject.getName())) {
                /* can't have more than one "Administrators" group. */
                ret=0;
            } else {
                ret=super.compareTo(otherObject);
            }
        }
        return ret;
    }

    /** Return the "administrators" group. It can be used in HashMap, etc. */
    public static GroupInfo getAdminGroup()
    { return ADMIN_GROUP; }
}
