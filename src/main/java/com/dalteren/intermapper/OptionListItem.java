/*
 * A list entry that also carries an icon.
 */
package com.dalteren.intermapper;

import javax.swing.Icon;

public class OptionListItem extends DefaultListEntry {

    public final Icon icon;

    public OptionListItem(Object uid, Icon i, String desc) {
        super(uid, desc);
        icon = i;
    }
}
