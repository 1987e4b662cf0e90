package com.dalteren.intermapper.action;

import com.dalteren.gui.GUIResources;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Objects;

import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * An enumeration used to manage export formats and associated Map/Server
 * requests.
 * <p>
 * Each value is associated with the export file format extension used by the
 * server ({@link #getExtension()}) and the description for that format
 * ({@link #getName()}). The description is generally whatever the map or
 * server server would put in the filter box when calling the standard file
 * dialog.
 * <p>
 * There are methods that support using this {@code enum} in lists of
 * selections and mapping between values and methods. For example,
 * {@code toValue(String)} tries to match text to one of the defined values
 * and {@code toValueFromFilter(FileFilter)} maps a filter back to its value.
 * The default implementation of {@code toString()} is just the name of the
 * element so it generally just needs to be kept unique.
 * 
 */
public enum ExportType {
    
    /**
     * Uses the three-String constructor with a null title, so getTitle falls back to DEFAULT_TITLE
     * for MAP.
     */
    MAP      ("map",  null,                                                 GUIResources.getText("label", "Intermapper Map")),
    
    // Note: Visio SVG files (.vsdx) are requested as "svg".
    PNG      ("png",  GUIResources.getText("label", "Portable Network Graphics"),     true),
    /**
     * Boolean-constructor entries take the filter name second and build the title from the
     * extension. true selects the map image title and false the data title.
     */
    SVG      ("svg",  GUIResources.getText("label", "Scalable Vector Graphics"),      true),
    /**
     * Three-String entries take the dialog title second and the filter name third. Here the filter
     * description becomes "Visio (*.vsdx)".
     */
    VISIO    ("vsdx", GUIResources.getText("title", "Export Map Image to Visio"),      GUIResources.getText("label", "Visio")),
    
    
    XML      ("xml",  GUIResources.getText("label", "eXtensible Markup Language"),     false),
    TAB      ("tab",  GUIResources.getText("title", "Export Data as Tab-separated Records"), GUIResources.getText("label","Tab-separated data")),
    CSV      ("csv",  GUIResources.getText("label", "Comma-Separated Variable"),       false),
    HTML     ("html", GUIResources.getText("label", "HyperText Markup Language"),      false),
    JSON     ("json", GUIResources.getText("label", "JavaScript Object Notation"),     false),
    
    JPEG     ("jpeg", GUIResources.getText("label", "Joint Photographic Experts Group"), true),
    XLS      ("xls",  GUIResources.getText("label", "Spreadsheet"),                       false),
    /**
     * getName picks names by ordinal, so adding or reordering constants changes which entries are
     * renamed.
     */
    EP       ("ep",   GUIResources.getText("label", "EtherPeek"),                         false);
    
    /** The default title for exports. */
    public static final String DEFAULT_TITLE;
    
    /** The default title for server exports. */
    public static final String DEFAULT_TITLE_SERVER;
    
    static {
        // These are assigned after every constant is constructed, so constructors must not read
        // them. getTitle reads DEFAULT_TITLE only when it is called.
        DEFAULT_TITLE        = GUIResources.getText("title", "Export Map"); //$NON-NLS-1$ //$NON-NLS-2$    
        DEFAULT_TITLE_SERVER = GUIResources.getText("title", "Export Data as Tab-separated Records");
    }
    
    /**
     * A helper method to define variables with text dependent on some value
     * (i.e. a string).
     * <p>
     * This is used to define some of the {@code enum} values that use a
     * {@code format} with <code>{0}</code> to represent the value.
     * @param format format for output with <code>{0}</code> token
     * @param extension what to represent
     * @return {@code String} with formatting applied
     */
    private static String title(String format, String extension) {
        // {0} receives the upper-cased extension; for example, "png" is inserted as "PNG".
        return MessageFormat.format(format, extension.toUpperCase());
    }
    
    /**
     * Creates a title localized with a label representing a map export format.
     * @param extension the extension representing the format
     * @return localized title using that extension
     */
    private static String imageTitle(String extension) {
        final String format = GUIResources.getText("title", "Export Map Image as {0}");
        return title(format, extension);
    }
    
    /**
     * Creates a title localized with a label representing a data export format.
     * @param extension the extension representing the format
     * @return localized title using that extension
     */    
    private static String dataTitle(String extension) {
        final String format = GUIResources.getText("title", "Export Data as {0}");
        return title(format, extension);
    }
    
    /**
     * Generates a description based on the supplied one with the given file
     * <code>extension</code> that's appended to it. This is suitable to use
     * with the fields in this {@code enum}.
     * @param text description to use
     * @param extension extension to use
     * @return description based on the <code>text</code> with the
     *         supplied <code>extension</code> included for users
     */
    private static String getDescription(String text, String extension) {
        // For example, ("Visio", "vsdx") gives "Visio (*.vsdx)".
        return new StringBuilder(text).append(" (*.").append(extension).append(")").toString(); //$NON-NLS-1$ //$NON-NLS-2$
    }
    

    // Instance Variables
    
    /** The file extension (no leading '.'). */
    private final String extension;
    
    /** The default save or export dialog title for this format. */
    private final String title;
    
    /** The filter associated with this extension format. */
    private final FileNameExtensionFilter filter;
         
    /**
     * Creates a value with the given extension, dialog title and filter name.
     * @param extension file extension sans '.'
     * @param title title to use for filter or <code>null</code>
     * @param name name to use for filter
     */
    ExportType(final String extension, final String title, final String name) {
        this.extension = extension;
        this.title = title;
        String description = getDescription(name, extension);
        this.filter = new FileNameExtensionFilter(description, extension);
    }
    
    /**
     * Equivalent to {@link #ExportType(String, String, String)} with
     * similar parameter semantics. In this variation, the
     * <code>isImage</code> parameter distinguishes between a data and
     * map export.
     * @param extension file extension sans '.'
     * @param name name to use for filter
     * @param isImage whether the title is that of an image export
     */
    ExportType(final String extension, final String name, boolean isImage) {
        this(extension,  
             isImage	
                 ? imageTitle(extension) 
                 : dataTitle(extension),
             name);
    }
    
    /**
     * Returns the registered extension. This is mostly useful as a convenient
     * way to get the extension when the {@code enum} value is needed.
     * @return extension associated with this format
     */
    public final String getExtension() {
        return extension;
    }
    
    /**
     * Returns a descriptive title for the specific type of export this
     * extension represents. This can be used for default save/export
     * dialog boxes so that users can be told, for instance, that the
     * file chosen is used to export the map image as an SVG (scalable
     * vector graphics) file.
     * @return title for file save/export dialog
     */
    public final String getTitle() {
        // A null or blank title, as MAP has, falls back to DEFAULT_TITLE.
        return title != null && !title.isBlank() 
                ? title : DEFAULT_TITLE;
    }
    
    /**
     * Returns the {@link FileFilter} for this export format.
     * @return the {@code FileNameExtensionFilter} that filters for
     *         extensions for this format
     */
    public final FileNameExtensionFilter getFilter() {
        return filter;
    }
    
    /**
     * Maps a {@link FileFilter} to a constant.
     * NOTE: This should only be called with {@link #getFilter()}
     *       results. The implementation uses {@code equals(Object)}
     *       to determine a match.
     * @param f filter that is mapped, probably from a dialog
     * @return the associated set value or <code>null</code>
     */
    public static ExportType toValueFromFilter(FileFilter f) {
        // Matching is by equals against each constant's own filter, so pass filters obtained from
        // getFilter. Returns the first match in declaration order.
        return Arrays.stream(ExportType.values())
                .filter(t -> Objects.equals(t.getFilter(), f))
                .findFirst()
                .orElse(null);
    }
    
    /**
     * True only for the filters of MAP, PNG, SVG and VISIO; false for null.
     */
    public static final boolean isMapOnlyFilter(FileNameExtensionFilter f) {
    	return f != null 
    	        && getMapFormats().stream()
    	                          .anyMatch(t -> Objects.equals(f, t.getFilter()));
    }
    
    public final boolean matchesExtension(String value) {
        // One leading dot is dropped and case is ignored, so ".PNG", "png" and "Png" all match
        // PNG.
        if (value == null || value.isBlank())
            return false;
        if (value.charAt(0) == '.')
            value = value.substring(1);
        if (value.equalsIgnoreCase(extension))
            return true;
        if (filter != null) {
            for (String e : filter.getExtensions()) {
                if (value.equalsIgnoreCase(e))
                    return true;
            }
        }
        return false;
    }
    
    /**
     * Maps a {@code String} to a constant. This tries to match the name
     * used for the declaration (e.g. "PNG") and then the extension that is
     * set for each declaration. 
     * @param value name to map, probably from a dialog
     * @return the associated set value or <code>null</code>
     */
    public static ExportType toValue(String value) {
        // valueOf matches only the exact constant name, such as "PNG" or "VISIO". Other text, such
        // as "png" or "vsdx", is tried against each extension. Unknown text like "jpg" gives null
        // because JPEG's extension is "jpeg".
        try {
            return valueOf(value);
        } catch (IllegalArgumentException e) {
            for (ExportType t : ExportType.values()) {
                if (t.matchesExtension(value))
                    return t;
            }
            return null;
        }
    }

    /**
     * Finds the last period, assumes that what follows is an extension, and
     * returns the rest lower-cased. If the last occurrence of '.' is the last
     * character, then <code>null</code> is returned (i.e. could not identify).
     * @param path file path to be parsed
     * @return extension that seems to be represented by the path or
     *         {@code null}
     */
    private static String getExtension(final String path) {
        if (path == null || path.isEmpty())
            return null;
        final int i = path.lastIndexOf('.');
        // Examples: "a.tar.gz" gives "gz", "file." gives null, and "file" gives null.
        return i < 0 || i == (path.length()-1)
                ? null : path.substring(i+1).toLowerCase();
    }
    
    /**
     * Gets the extension and maps it to a known value.
     * This is similar to {@link #toValue(String)} except for a
     * <code>path</code> that contains the extension. This may not
     * actually be the extension that the server uses, so don't
     * rely on this to do anything at that level.
     * @param path test to map
     * @return a recognized value or {@code null}
     */
    public static ExportType toValueFromPath(final String path) {
        String extension = getExtension(path);
        // A path with no usable extension gives null without calling toValue.
        return extension != null ? toValue(extension) : null;
    }
    
    /**
     * Determines if there's a file and an extension. The <code>path</code>
     * must have a non-empty file name and extension; it's also generally
     * a good idea to verify that the <code>path</code> represents a valid
     * file.
     * 
     * @param path the file path that is extension-checked
     * @param mapName name associated with the map being saved, may be
     *                <code>null</code> or empty; this is tested for in the
     *                <code>path</code> and, if found, the extension is after
     *                the <code>mapName</code>
     * @param isData whether to check against data formats instead of map
     *               formats
     * @return whether the path ends with a recognized extension
     */
    public static boolean hasValidExtension(String path, String mapName, boolean isData) {
        if (path == null || path.isEmpty())
            return false;
        // Set up quick exit when target check can't happen.
        final int lastDot = path.indexOf('.');
        // No dot anywhere means no extension, so the expensive checks are skipped.
        if (lastDot < 0)
            return false;
        // Now need consistent case.
        path = path.toLowerCase();
        if (mapName != null && !mapName.isEmpty()) {
            mapName = mapName.toLowerCase();
            // Since .map is also valid, need last recognized mapping for extension. 
            int index = path.lastIndexOf(mapName);
            // Only the text after the last occurrence of the map name is checked. For map
            // "net.map", "/x/net.map.png" leaves ".png", which is valid. "/x/net.map" leaves "",
            // which is rejected.
            if (index >= 0) {
                if (index + mapName.length() < path.length())
                    path = path.substring(index + mapName.length());
                else
                    path = "";
            }
        }
        // After checking path for mapName (if not null), if a dot can't be
        // found, this must be a folder (or else there are some strange hidden
        // files with no extension.
        if (path.indexOf('.') < 0)
            return false;
        // Now parse for the extension and check what formats are valid.
        final String extension = getExtension(path);
        // JPEG, XLS and EP belong to neither list, so their extensions never count as valid here.
        final Collection<ExportType> extensions = isData 
                ? getDataFormats()
                : getMapFormats();
        for (ExportType ext : extensions) {
            if (ext.getExtension().equals(extension)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Returns a list of recognized temporary data formats.
     * <p>
     * @return valid data formats for temporary exports
     */
    public static Collection<ExportType> getDataFormats() {
        // Each call returns a new fixed-size list; adding or removing elements throws
        // UnsupportedOperationException.
        return Arrays.asList(TAB, XML, HTML, CSV, JSON);
    }
    
    /**
     * Returns a list of recognized map formats.
     * <p>
     * @return available formats for map exports
     */
    public static Collection<ExportType> getMapFormats() {
        return Arrays.asList(MAP, PNG, SVG, VISIO);
    }
    
    public final boolean isDataType() {
        // True only for TAB, XML, HTML, CSV and JSON.
        return getDataFormats().contains(this);
    }
    
    public final String getName() {
        // Ordinal 3 is VISIO and 11 is EP; every other constant uses its declared name, such as
        // "PNG".
        switch (ordinal()) {
            case 3 : return "Visio";
            case 11: return "EtherPeek";
            default: return this.toString();
        }
    }
    
    public final String getDescription() {
        return getDescription(getName(), getExtension());
    }
    
    /**
     * Returns the text to use for the <code>request</code> parameter
     * value. Most values map to the {@link #getExtension()} value and can
     * be used to lookup the enum when a response value is processed. The
     * exception is Visio, which is requested with the SVG extension.
     * @return value to use for <code>"request"</code> on response
     */
    public final String getRequest() {
        // Visio uses the associated image format.
        final ExportType type = this == VISIO ? SVG : this;
        return type.getExtension();
    }
}
