package com.dalteren.intermapper;

/** An extension of DefaultListEntry that also holds a full path. */

public class TreeListEntry extends DefaultListEntry {

  public static final String PATH = "path";

  protected String path;

  public TreeListEntry (Object ID, String text) {
    super(ID, text);
  }

  public TreeListEntry (Object ID, String text, String aPath) {
    this(ID, text);
    setPath(aPath);
  }

  /**
   * Stores the new path and fires a PATH property change carrying the value getPath() returned
   * before. The three-argument constructor also goes through here.
   */
  public void setPath (String newPath) {

    String  oldPath = getPath();

    path = newPath;

    firePropertyChange(PATH, oldPath, newPath);

  } // end of setPath (String)

  public final String getPath () {
    return this.path;
  }

  public String paramString() {
    return "\tID: " + ID + ", path: " + getPath();
  }

} // end of class TreeListEntry
