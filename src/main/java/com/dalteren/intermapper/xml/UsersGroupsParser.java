/*
 * Builds a list of users and groups from a usersgroups element: each user tag is resolved through
 * UserInfo.findUserInfo, and each group tag creates a GroupInfo whose member text, gathered
 * between its tags, is handed to setUsers at the closing tag. Both kinds go into one list, which
 * parse creates fresh on each call.
 */
package com.dalteren.intermapper.xml;

import com.dalteren.intermapper.prefs.GroupInfo;
import com.dalteren.intermapper.prefs.UserInfo;
import com.dalteren.kali.KaliAttributes;
import com.dalteren.kali.KaliElementHandler;
import com.dalteren.kali.ParseException;
import com.dalteren.xml.XMLName;

import java.util.LinkedList;
import java.util.List;

public class UsersGroupsParser extends KaliElementHandler {
    public static final String TAG = "usersgroups";
    private static final int TAG_ID = KaliElementHandler.getNameID(TAG);
    private static final int USER_ID = KaliElementHandler.getNameID("user");
    private static final int GROUP_ID = KaliElementHandler.getNameID("group");
    private static final int OLDPASSWORD_ID = KaliElementHandler.getNameID("oldpassword");

    private List<UserInfo> users;
    private GroupInfo group;

    @Override
    public void parse(XMLName name, KaliAttributes attributes, Object obj) throws ParseException {
        users = new LinkedList<>();
        super.parse(name, attributes, obj);
    }

    @Override
    public void startElement(XMLName name, KaliAttributes attributes) {
        final int ID = name.uniqueID;
        if (ID == USER_ID) {
            // oldpassword is passed only when the attribute is present; otherwise null.
            String oldPass = null;
            if (attributes.hasAttribute(OLDPASSWORD_ID)) {
                oldPass = attributes.getValue("oldpassword");
            }
            // external is true only for "true" in any case; a null result from the lookup is
            // skipped, not added.
            final UserInfo uinfo = UserInfo.findUserInfo(attributes.getValue("id"),
                    attributes.getValue("name"), attributes.getValue("guest"),
                    attributes.getValue("password"),
                    "true".equalsIgnoreCase(attributes.getValue("external")),
                    oldPass);
            if (uinfo != null) {
                users.add(uinfo);
            }
        } else if (ID == GROUP_ID) {
            group = new GroupInfo(attributes.getValue("id"), attributes.getValue("name"));
            users.add(group);
            // Starts collecting the group's text, which is read at the group's closing tag.
            buffer.reset();
        }
    }

    @Override
    public void endElement(XMLName name) {
        final int ID = name.uniqueID;
        if (ID == TAG_ID) {
            // The closing usersgroups tag ends parsing, and endParsing clears users and group
            // before the base class runs.
            endParsing();
        } else if (ID == GROUP_ID) {
            group.setUsers(buffer.toString());
            group = null;
        }
    }

    @Override
    public Object getValue() {
        return users;
    }

    @Override
    protected void endParsing() {
        users = null;
        group = null;
        super.endParsing();
    }
}
