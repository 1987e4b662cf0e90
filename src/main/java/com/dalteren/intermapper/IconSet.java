package com.dalteren.intermapper;

import com.dalteren.util.StringComparator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractListModel;
import javax.swing.Icon;

/**
 * 
 * Class: IconSet
 * 
 * Purpose: The purpose of this class is to keep track of icon names that are in the
 * current set. All icons with names identical except for the size and extension parts
 * are grouped into a single scalable icon.
 */
public class IconSet extends AbstractListModel {

  /**
   * The iconset name for backgrounds.
   */
  public static final String BACKGROUND_SET = "Backgrounds";

  /**
   * Indices into the array from parseIconName, in pattern group order: set, name, size, extension,
   * extra.
   */
  public static final int ICONSET_MATCH = 0;
  public static final int ICONNAME_MATCH = 1;
  public static final int SIZE_MATCH = 2;
  public static final int EXTENSION_MATCH = 3;
  public static final int EXTRA_MATCH = 4;

  /**
   * The pattern used for matching icon names.
   */
  public static final Pattern ICON_NAME_PATTERN = Pattern.compile("^(?:([^\\.]+)\\.)?(.*?)(?:_(\\d+))?\\.(\\w{1,4}+)(\\.\\d+)?\\s*$");

  /**
   * The unique ID identifying the icon set.
   */
  protected Object id;

  /**
   * The user recognizable name for the icon set.
   */
  protected String name;

  /**
   * The description of the icon set.
   */
  protected String description;

  /**
   * The list of icons that represents the icon set.
   */
  protected java.util.List<ScalableIcon> icons;

  /**
   * Instantiate an IconSet object using the specified unique ID.
   *
   * @param id A unique identifier for the icon set.
   */
  public IconSet(Object id) {
    this.id = id;
    this.icons = new ArrayList<ScalableIcon>(15);
  }

  /**
   * Release any resources for disposal.
   */
  public void dispose() {
    description = null;
    name = null;
    id = null;
    if (icons != null) {
      icons.clear();
    }
    icons = null;
  }

  /**
   * Get the unique ID for this icon set.
   *
   * @return The unique ID for this icon set.
   */
  public Object getID() {
    return id;
  }

  /**
   * Set the name of the icon set.
   *
   * @param name The name of the icon set.
   */
  public void setName(String name) {
    this.name = name;
  }

  /**
   * Get the name of the icon set.
   *
   * @return The icon set name.
   */
  public String getName() {
    return name;
  }

  /**
   * Set the description of the icon set.
   *
   * @param desc The description of the icon set.
   */
  public void setDescription(String desc) {
    this.description = desc;
  }

  /**
   * Get the description of the icon set.
   *
   * @return The description of the icon set.
   */
  public String getDescription() {
    return description;
  }

  /**
   * Get the index of the icon specified.
   *
   * @param icon The GenericIcon to look for.
   * @return The integer index.
   */
  public int indexOf(Icon icon) {
    int index = -1;
    if (icon instanceof GenericIcon) {
      index = indexOf(((GenericIcon)icon).getName());
    }
    return index;
  }

  /**
   * Get the index of the icon specified by name.
   *
   * @param iconName The name of the icon to look up.
   * @return The integer index.
   */
  public int indexOf(String iconName) {
    // The set, size and extension are dropped, so every size of an icon maps to one entry.
    String[] values = parseIconName(iconName);
    String iconid;
    if (values != null) {
      iconid = values[ICONNAME_MATCH];
      String extra = values[EXTRA_MATCH];
      if (extra != null) {
        iconid += extra;
      }
    }
    else {
      iconid = iconName;
    }
    return findID(iconid);
  }

  public ScalableIcon getScalableIcon(Icon icon) {
    ScalableIcon scalableIcon = null;
    if (icon instanceof ScalableIcon) {
      scalableIcon = (ScalableIcon)icon;
    }
    else if (icon instanceof GenericIcon) {
      int index = indexOf(((GenericIcon)icon).getName());
      if (index >= 0) {
        scalableIcon = (ScalableIcon)getElementAt(index);
      }
    }
    return scalableIcon;
  }

  /**
   * Get the icon identified by name.
   *
   * @param iconName The name of the icon to return.
   * @return The Icon with the specified name.
   */
  public Icon getIcon(String iconName) {
    Icon icon = null;
    int index = indexOf(iconName);
    if (index >= 0) {
      ScalableIcon scalableIcon = (ScalableIcon)getElementAt(index);
      if (scalableIcon != null) {
        String[] values = parseIconName(iconName);
        int size;
        if (values != null) {
          try {
            size = Integer.parseInt(values[SIZE_MATCH]);
          }
          catch (NumberFormatException err) {
            size = -1;
          }
        }
        else {
          size = -1;
        }
        // With no size in the name, an icon is returned only when the group holds exactly one
        // size.
        if (size == -1) {
          if (scalableIcon.getSizeCount() == 1) {
            icon = scalableIcon.getIcon(0);
          }
        }
        else {
          icon = scalableIcon.getSizedIcon(size);
        }
      }
    }
    return icon;
  }

  /**
   * Add the specified icon, which should not be null.
   *
   * @param icon The icon to add.
   */
  public void addIcon(Icon icon) {
    int index = addImpl(icon);
    if (index >= 0) {
      fireIntervalAdded(this, index, index);
    }
  }

  /**
   * Add the specified icons, which should not contain any null icons.
   *
   * @param newIcons The icons to add.
   */
  public void addIcons(List<Icon> newIcons) {
    // Fires one added event for each new group, at the index where it was inserted.
    Iterator<Icon> itr = newIcons.iterator();
    while (itr.hasNext()) {
      Icon icon = itr.next();
      int index = addImpl(icon);
      if (index >= 0) {
        fireIntervalAdded(this, index, index);
      }
    }
  }

  public Iterator<ScalableIcon> getScalableIcons() {
    return icons.iterator();
  }

  @Override
  public int getSize() {
    return icons.size();
  }

  @Override
  public Object getElementAt(int index) {
    return icons.get(index);
  }

  @Override
  public String toString() {
    StringBuilder str = new StringBuilder(icons.size() * 24 + 24);
    str.append(getName()).append(": [");
    if (icons.size() > 0) {
      ScalableIcon[] copiedIcons;
      synchronized (icons) {
        copiedIcons = icons.toArray(new ScalableIcon[icons.size()]);
      }
      int k;
      for (k = 0; k + 1 < copiedIcons.length; k++) {
        str.append(copiedIcons[k].toString()).append(",");
      }
      str.append(copiedIcons[k].toString());
    }
    str.append("]");
    return str.toString();
  }

  /**
   * Returns the insertion index when a new group was created. It returns a negative value when the
   * icon joined an existing group or is not a GenericIcon, so addIcon fires no event for those.
   */
  protected int addImpl(Icon icon) {
    int index;
    if (icon instanceof GenericIcon) {
      String iconName = ((GenericIcon)icon).getName();
      String[] values = parseIconName(iconName);
      String iconid;

      ScalableIcon scalableIcon;
      int size = -1;
      if (values != null) {
        String iconset = values[ICONSET_MATCH];
        String iconname = values[ICONNAME_MATCH];
        iconid = iconname;
        try {
          size = Integer.parseInt(values[SIZE_MATCH]);
        }
        catch (NumberFormatException e) {
          //no op
        }
        String extra = values[EXTRA_MATCH];
        if (extra != null) {
          iconid += extra;
        }
        index = findID(iconid);
        if (index >= 0) {
          scalableIcon = icons.get(index);
        }
        else {
          scalableIcon = new ScalableIcon(iconName, ((GenericIcon)icon).getFileName(), iconset, iconid);
          // Inserted at the point findID reports, keeping icons sorted by icon ID as the binary
          // search requires.
          icons.add(-(index + 1), scalableIcon);
        }
        // A found index becomes negative, and an insertion point becomes the non-negative index
        // just used.
        index = -(index + 1);
      }
      else {
        scalableIcon = new ScalableIcon(iconName, ((GenericIcon)icon).getFileName(), getID(), iconName);
        index = icons.size();
        icons.add(scalableIcon);
      }
      // A size of -1 means the name gave no size.
      scalableIcon.addIcon(icon, size);
    }
    else {
      index = -(icons.size() + 1);
    }
    return index;
  }

  /**
   * Binary search over icons sorted by icon ID with StringComparator. It returns the index, or
   * -(insertion point + 1) when the ID is absent.
   */
  protected int findID(Object iconID) {
    int cmp;
    int low = 0, mid, high = getSize() - 1;
    ScalableIcon entry;
    while (low <= high) {
      mid = (low + high) / 2;
      entry = icons.get(mid);
      cmp = StringComparator.INSTANCE.compare(entry.getIconID(), iconID);
      if (cmp < 0) {
        low = mid + 1;
      }
      else if (cmp > 0) {
        high = mid - 1;
      }
      else {
        return mid;
      }
    }
    return -(low + 1);
  }

  /**
   * Example: "basic.Router_32.png" gives set "basic", name "Router", size "32", extension "png"
   * and extra null. "Router.png" gives a null set and size, so parsing the size fails and it is
   * treated as -1. Returns null when the name does not match.
   */
  public static String[] parseIconName(String name) {
    Matcher m = ICON_NAME_PATTERN.matcher(name);
    String[] values;
    // The array has one slot more than the group count, and the last slot stays null.
    if (m.matches() && m.groupCount() >= 2) {
      values = new String[m.groupCount() + 1];
      for (int i = 1; i <= m.groupCount(); i++) {
        values[i - 1] = m.group(i);
      }
    }
    else {
      values = null;
    }
    return values;
  }


}
