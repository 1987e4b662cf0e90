/*
 * Builds the graphics preferences pane: two anti-aliasing combo boxes, a three-stop image scaling
 * slider and a label-coloring checkbox, arranged on a six-column TabularLayout grid. The
 * constructor fills the controls from the current rendering hints in GraphicsUtilities and from
 * the user Preferences node "/com/dalteren". applyChanges reads the controls back and writes them
 * to that node, to apple.awt system properties, and to a new RenderingHints set handed to
 * GraphicsUtilities. Private static helpers translate both ways between display strings or slider
 * indexes and RenderingHints constants. Nested preview panels hold one hint key and apply it while
 * painting; one of them draws a sample sentence at three font sizes.
 */
package com.dalteren.intermapper.prefs.client;

import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.GraphicsUtilities;
import com.dalteren.gui.swing.GenericComboBox;
import com.dalteren.gui.swing.LabelPane;
import com.dalteren.gui.swing.TabularLayout;
import com.dalteren.intermapper.graph.graph2d.shape.Vertex2DShape;
import com.dalteren.intermapper.prefs.AbstractPreferencePane;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.awt.geom.Rectangle2D;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.prefs.Preferences;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;

/**
 * Graphics preferences.  Allows control over anti-aliasing for graphics
 * and text, image scaling algorithm, and coloring of label text on built-in
 * shapes.
 */
public final class GraphicsPane extends ClientPreferencePane {
    
    /**
     * These strings are both the combo items and the keys the helpers compare selections against
     * with equals, so items and comparisons must use the same constants.
     */
    private static final String DEFAULT_AA = GUIResources.getText("label", "System Default");
    private static final String ON = GUIResources.getText("label", "On");
    private static final String OFF = GUIResources.getText("label", "Off");
    
    /**
     * Slider stops: getInterpolation maps 0, 1 and 2 to nearest neighbor, bilinear and bicubic,
     * and getInterpolationIndex maps them back.
     */
    private static final int SPEED = 0;
    private static final int DEFAULT = 1;
    private static final int QUALITY = 2;
    
    private final GenericComboBox textAA = new GenericComboBox(
	    new Object[] { DEFAULT_AA, ON, OFF});
    
    private final GenericComboBox graphicsAA = new GenericComboBox(
	    new Object[] { DEFAULT_AA, ON, OFF});
    
    /**
     * Three stops from SPEED to QUALITY, starting at DEFAULT; the constructor then overwrites the
     * value from the saved preference.
     */
    private final JSlider interpolation = new JSlider(SPEED, QUALITY, DEFAULT);
    
    private final JCheckBox colorTextAndOutline = new JCheckBox(
	    GUIResources.getText("label", "Use Outline Color for Label Text on Built-in Shapes"), false);
    
    public GraphicsPane() {
	// This BoxLayout is replaced by the TabularLayout installed further down.
	setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
	
	textAA.ensureMinimumTextWidth(0);
	graphicsAA.ensureMinimumTextWidth(0);

	JLabel subheading = AbstractPreferencePane.createHeader(GUIResources.getText("label", "Anti-aliasing"));
	LabelPane antialiasDescription = new LabelPane(GUIResources.getText("label",
		"Anti-aliasing is used to smooth the jagged " +
		"look of diagonal and round lines.  Some " +
		"people may find that anti-aliased text or " +
		"lines are blurry or fuzzy."));
	LabelPane hintText = new LabelPane(GUIResources.getText("label",
		"The following settings are 'hints' for the " +
		"underlying graphics system.  These 'hints' " +
		"may be ignored on some systems."));
	
	LabelPane scalingText = new LabelPane(GUIResources.getText("label",
		"An image interpolation algorithm is used when " +
		"zooming map views.  The choice of algorithm " +
		"may affect application performance at map " +
		"scales other than 100%."));
	
	LabelPane colorText = new LabelPane(GUIResources.getText("label",
		"The label color setting controls the color of outlines for built-in shapes (rectangle, oval, cloud, wire). For these objects, the outline is colored, but label text is black or white for contrast. To set label text to the same color as the outline color for built-in shapes, check the box below."));

	List<JLabel> labels = new LinkedList<JLabel>();
	
	JLabel textLabel = new JLabel(GUIResources.getText("label", "Text:"));
	textLabel.setLabelFor(textAA);
	labels.add(textLabel);
	
	JLabel graphicsLabel = new JLabel(GUIResources.getText("label", "Graphics:"));
	graphicsLabel.setLabelFor(graphicsAA);
	labels.add(graphicsLabel);
	
	JLabel scalingSubheading = AbstractPreferencePane.createHeader(GUIResources.getText("label", "Image Scaling"));
	JLabel scalingLabel = new JLabel(GUIResources.getText("label", "Scaling Algorithm:"));
	scalingLabel.setLabelFor(interpolation);
	labels.add(scalingLabel);
	
	// Only the two end stops get text; the middle DEFAULT stop is unlabelled.
	Dictionary<Integer, JLabel> labelTable = new Hashtable<Integer, JLabel>(4);
	labelTable.put(SPEED, new JLabel(GUIResources.getText("label", "Speed")));
	labelTable.put(QUALITY, new JLabel(GUIResources.getText("label", "Quality")));
	interpolation.setLabelTable(labelTable);
	interpolation.setPaintTicks(false);
	interpolation.setPaintLabels(true);
	// A major spacing of 1 with snap-to-ticks holds the slider on the integers 0, 1 and 2 even
	// though ticks are not painted.
	interpolation.setMajorTickSpacing(1);
	interpolation.setMinorTickSpacing(0);
	interpolation.setSnapToTicks(true);
	interpolation.setRequestFocusEnabled(false);
	interpolation.setToolTipText(GUIResources.getText("tooltip", "Drag to select graphics performance"));
	
	JLabel coloringSubheading = AbstractPreferencePane.createHeader(GUIResources.getText("label", "Label Coloring"));
	
	setBorder(null);
	
	// Column 5 is sized from the "System Default" text plus room for the combo arrow; for example,
	// a text width of 90 on a Mac gives 138 pixels.
	int addedWidth = CUtils.isMac ? 48 : 36; // add combo arrow width & padding
	int sysDefualtWidth = GraphicsUtilities.getTextWidth(DEFAULT_AA, graphicsAA.getFont()) + addedWidth;
	
	// Column 0 stays empty as an indent, descriptions start at column 1 and span five columns,
	// anti-aliasing labels sit in column 4 with combos in 5, and the scaling label sits in column
	// 2 with the slider spanning columns 3 to 5.
	final int maxCols = 6;
	int rowIndex = 0;
	TabularLayout tbLayout = new TabularLayout(this, 4, 6, 6, "graphics");
	setLayout(tbLayout);
	tbLayout.setLeftMargin(10);
	tbLayout.setRightMargin(10);
	tbLayout.setTopMargin(8);
	tbLayout.addComponent(rowIndex, subheading, maxCols);
	rowIndex++;
	tbLayout.addEmptyCellAt(rowIndex, 0);
	tbLayout.addComponentAt(rowIndex, 1, antialiasDescription, maxCols - 1);
	rowIndex++;
	tbLayout.addComponentAt(rowIndex, 1, hintText, maxCols - 1);
	rowIndex++;
	tbLayout.addComponentAt(rowIndex, 4, textLabel);
	tbLayout.addComponentAt(rowIndex, 5, textAA);
	rowIndex++;
	tbLayout.addComponentAt(rowIndex, 4, graphicsLabel);
	tbLayout.addComponentAt(rowIndex, 5, graphicsAA);
	rowIndex++;
	tbLayout.addSpaceRow(3);
	rowIndex++;
	tbLayout.addComponent(rowIndex, scalingSubheading, maxCols);
	rowIndex++;
	tbLayout.addComponentAt(rowIndex, 1, scalingText, maxCols - 1);
	rowIndex++;
	tbLayout.addComponentAt(rowIndex, 2, scalingLabel);
	tbLayout.addComponentAt(rowIndex, 3, interpolation, maxCols - 3);
	rowIndex++;
	tbLayout.addSpaceRow(3);
	rowIndex++;
	tbLayout.addComponent(rowIndex, coloringSubheading, maxCols);
	rowIndex++;
	
	tbLayout.addComponentAt(rowIndex, 1, colorText, maxCols - 1);
	rowIndex++;
	tbLayout.addComponentAt(rowIndex, 1, colorTextAndOutline, maxCols - 1);
	
	// Columns 0, 2 and 4 fit their text, column 1 is fixed at 200, and column 5 is fixed at the
	// combo width computed above.
	tbLayout.setColumnWidthFitText(0, 0);
	tbLayout.setColumnWidth(1, 200);
	tbLayout.setColumnWidthFitText(2, 0);
	tbLayout.setColumnWidthFitText(4, 0);
	tbLayout.setColumnWidth(5, sysDefualtWidth, true);
	tbLayout.setColumnTextHoriAlign(2, 4);
	tbLayout.setColumnTextHoriAlign(4, 4);
	
	RenderingHints hints = GraphicsUtilities.getRenderingHints();
	// An empty hint set makes every get below return null, which the display helpers turn into
	// System Default for both combos.
	if(hints == null) hints = new RenderingHints(null);
	
	// The same node is read here and written by applyChanges.
	Preferences prefs = Preferences.userRoot().node("/com/dalteren");
	
	textAA.setSelectedItem(getDisplayValueText(hints.get(RenderingHints.KEY_TEXT_ANTIALIASING)));
	graphicsAA.setSelectedItem(getDisplayValueGraphics(hints.get(RenderingHints.KEY_ANTIALIASING)));
	// The saved value is one of the strings written by applyChanges; when nothing is saved it is
	// null, which falls back to bilinear, so the slider lands on DEFAULT.
	interpolation.setValue(getInterpolationIndex(prefs.get("image_scaling_algorithm", null)));
	
	colorTextAndOutline.setSelected(prefs.getBoolean("color_label_text", false));
	// The loaded setting is pushed into the shape flag at once, so shapes follow the saved choice
	// before any apply.
	Vertex2DShape.NEWER_STYLE = colorTextAndOutline.isSelected();
	
	textAA.setToolTipText(GUIResources.getText("tooltip", "Turn text anti-aliasing on or off"));
	graphicsAA.setToolTipText(GUIResources.getText("tooltip", "Turn graphics anti-aliasing on or off"));
	colorTextAndOutline.setToolTipText(GUIResources.getText("tooltip", "Turn coloring of label text on or off"));
    }
    
    @SuppressWarnings("unchecked")
    public void applyChanges() {
	Object hint;
	String property;

	Preferences prefs = Preferences.userRoot().node("/com/dalteren");
	
	// The hint set is rebuilt from scratch on every apply, starting from the toolkit's desktop
	// font hints, so earlier applied values are not carried over.
	RenderingHints hints = new RenderingHints(null);
	
	Map<?, ?> map = (Map<?, ?>)Toolkit.getDefaultToolkit().getDesktopProperty("awt.font.desktophints");
	if(map != null) hints.putAll(map);
	
	// Graphics anti-aliasing is turned on here only when the desktop map lacks that key and the
	// system is a Mac or Windows 7; a non-default combo choice below still overrides it.
	if((map == null || !map.containsKey(RenderingHints.KEY_ANTIALIASING))
		&& (CUtils.isMac || CUtils.isWin7)) {
	    // The desktop hints don't set graphics anti-aliasing; turn it on by default on these systems.
	    hints.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
	}
	
	property = "apple.awt.antialiasing";
	hint = getAntialising(graphicsAA.getSelectedItem());
	// A non-default choice is saved as a boolean and as "on" or "off". System Default removes
	// both, leaving whatever the desktop or platform default put in the hint set.
	if(hint != RenderingHints.VALUE_ANTIALIAS_DEFAULT) {
	    boolean bool = hint == RenderingHints.VALUE_ANTIALIAS_ON;
	    prefs.putBoolean("antialias", bool);
	    System.setProperty(property, bool ? "on" : "off");
	    hints.put(RenderingHints.KEY_ANTIALIASING, hint);
	} else {
	    prefs.remove("antialias");
	    System.getProperties().remove(property);
	}
	
	property = "apple.awt.textantialiasing";
	hint = getTextAntialising(textAA.getSelectedItem());
	if(hint != RenderingHints.VALUE_TEXT_ANTIALIAS_DEFAULT) {
	    boolean bool = hint == RenderingHints.VALUE_TEXT_ANTIALIAS_ON;
	    prefs.putBoolean("text_antialias", bool);
	    System.setProperty(property, bool ? "on" : "off");
	    hints.put(RenderingHints.KEY_TEXT_ANTIALIASING, hint);
	} else {
	    prefs.remove("text_antialias");
	    System.getProperties().remove(property);
	}
	
	// Interpolation is always written; there is no default case to remove. Its saved strings are
	// the ones getInterpolationIndex recognises in the constructor.
	property = "apple.awt.interpolation";
	hint = getInterpolation(interpolation.getValue());
	String interpValue;
	if(hint == RenderingHints.VALUE_INTERPOLATION_BICUBIC) interpValue = "bicubic";
	else if(hint == RenderingHints.VALUE_INTERPOLATION_BILINEAR) interpValue = "bilinear";
	else interpValue = "nearestneighbor";
	System.setProperty(property, interpValue);
	hints.put(RenderingHints.KEY_INTERPOLATION, hint);
	prefs.put("image_scaling_algorithm", interpValue);
	// This must follow all three puts so the stored set holds the final anti-aliasing and
	// interpolation values.
	GraphicsUtilities.setRenderingHints(hints);
	
	prefs.putBoolean("color_label_text", colorTextAndOutline.isSelected());
	Vertex2DShape.NEWER_STYLE = colorTextAndOutline.isSelected();
    }
    
    /**
     * Returns the fixed identifier "graphics", the same string passed to TabularLayout in the
     * constructor.
     */
    public String getName() {
	return "graphics";
    }
    
    /**
     * Anything other than DEFAULT_AA or ON, including null, maps to the OFF hint.
     */
    private static Object getTextAntialising(Object value) {
	Object antialiasing;
	
	if(DEFAULT_AA.equals(value))
	    antialiasing = RenderingHints.VALUE_TEXT_ANTIALIAS_DEFAULT;
	else if(ON.equals(value))
	    antialiasing = RenderingHints.VALUE_TEXT_ANTIALIAS_ON;
	else
	    antialiasing = RenderingHints.VALUE_TEXT_ANTIALIAS_OFF;
	
	return antialiasing;
    }
    
    /**
     * Null or any unrecognised hint shows as System Default; for example, an LCD text hint from
     * the desktop map shows as System Default rather than On.
     */
    private static Object getDisplayValueText(Object key) {
	if(key == null) key = RenderingHints.VALUE_TEXT_ANTIALIAS_DEFAULT;
	
	Object value;
	
	if(key.equals(RenderingHints.VALUE_TEXT_ANTIALIAS_OFF))
	    value = OFF;
	else if(key.equals(RenderingHints.VALUE_TEXT_ANTIALIAS_ON))
	    value = ON;
	else // default
	    value = DEFAULT_AA;

	return value;
    }
    
    /**
     * Same mapping as the text version, using the general anti-aliasing constants; null or unknown
     * values give OFF.
     */
    private static Object getAntialising(Object value) {
	Object antialiasing;
	
	if(DEFAULT_AA.equals(value))
	    antialiasing = RenderingHints.VALUE_ANTIALIAS_DEFAULT;
	else if(ON.equals(value))
	    antialiasing = RenderingHints.VALUE_ANTIALIAS_ON;
	else
	    antialiasing = RenderingHints.VALUE_ANTIALIAS_OFF;
	
	return antialiasing;
    }
    
    /**
     * Null or any value other than the ON and OFF constants displays as System Default.
     */
    private static Object getDisplayValueGraphics(Object key) {
	if(key == null) key = RenderingHints.VALUE_ANTIALIAS_DEFAULT;
	
	Object value;
	
	if(key.equals(RenderingHints.VALUE_ANTIALIAS_OFF))
	    value = OFF;
	else if(key.equals(RenderingHints.VALUE_ANTIALIAS_ON))
	    value = ON;
	else // default
	    value = DEFAULT_AA;

	return value;
    }

    /**
     * The Integer is unboxed for the switch. Any index outside 0 and 2, for example 5, falls to
     * bilinear.
     */
    private static Object getInterpolation(Integer index) {
	Object antialiasing;
	
	switch(index) {
	case SPEED:
	    antialiasing = RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR;
	    break;
	    
	case QUALITY:
	    antialiasing = RenderingHints.VALUE_INTERPOLATION_BICUBIC;
	    break;
	    
	case DEFAULT:
	default:
	    antialiasing = RenderingHints.VALUE_INTERPOLATION_BILINEAR;
	    break;
	}

	return antialiasing;
    }
    
    /**
     * Accepts either a hint constant or a saved string; null becomes bilinear, giving index 1,
     * while "bicubic" gives 2.
     */
    private static int getInterpolationIndex(Object interpValue) {
	if(interpValue == null) interpValue = RenderingHints.VALUE_INTERPOLATION_BILINEAR;
	
	int index;
	
	if(interpValue.equals(RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR) ||
		interpValue.equals("nearestneighbor")) {
	    index = SPEED;
	} else if(interpValue.equals(RenderingHints.VALUE_INTERPOLATION_BICUBIC) ||
		interpValue.equals("bicubic")) {
	    index = QUALITY;
	} else {
	    index = DEFAULT;
	}

	return index;
    }

    /**
     * Stores a value for one hint key and merges it into the Graphics before the normal paint, so
     * children render with that hint.
     */
    private static class RenderingHintPreviewPane extends JPanel {

	protected final RenderingHints hints = new RenderingHints(null);
	
	protected final Object hintKey;

	RenderingHintPreviewPane(Object key) {
	    super();
	    hintKey = key;
	}

	/**
	 * Passing null removes the key, so painting falls back to the Graphics' own setting for it.
	 */
	public void setHint(Object hint) {
	    if(hint != null)
		hints.put(hintKey, hint);
	    else
		hints.remove(hintKey);
	    
	    revalidate();
	    repaint();
	}

	/**
	 * The set is final and never null. The empty check skips the merge when no hint is stored, and
	 * the merge precedes super.paint so paintComponent sees it.
	 */
	public void paint(Graphics g) {
	    if(hints != null && !hints.isEmpty())
		((Graphics2D)g).addRenderingHints(hints);
	    
	    super.paint(g);
	}
    }
    
    /**
     * Shows the sample sentence at the component font size minus 2, at the size itself, and plus
     * 2, for judging text anti-aliasing.
     */
    private static final class TextRenderingPreview extends RenderingHintPreviewPane {
	
	private final String exampleText = GUIResources.getText("label", "The quick brown fox jumps over the lazy dog.");
	
	private TextRenderingPreview() {
	    super(RenderingHints.KEY_TEXT_ANTIALIASING);
	    setOpaque(true);
	}
	
	/**
	 * @see javax.swing.JComponent#getPreferredSize()
	 */
	public Dimension getPreferredSize() {
	    // Width is the widest of the three string bounds and height is their sum plus 4; with a
	    // 12-point font, the measured sizes are 10, 12 and 14.
	    Dimension size = new Dimension(0, 0);
	    
	    // Measuring uses an identity transform without anti-aliasing or fractional metrics, so the
	    // size does not depend on the hint being previewed.
	    FontRenderContext frc = new FontRenderContext(null, false, false);
	    Font origFont = getFont();
	    Font f = origFont.deriveFont(origFont.getSize2D() - 2.0f);
	    Rectangle2D bounds = f.getStringBounds(exampleText, frc);
	    if(bounds.getWidth() > size.width)
		size.width = (int)bounds.getWidth();
	    size.height += bounds.getHeight();
	    
	    f = origFont;
	    bounds = f.getStringBounds(exampleText, frc);
	    if(bounds.getWidth() > size.width)
		size.width = (int)bounds.getWidth();
	    size.height += bounds.getHeight();
	    
	    f = origFont.deriveFont(origFont.getSize2D() + 2.0f);
	    bounds = f.getStringBounds(exampleText, frc);
	    if(bounds.getWidth() > size.width)
		size.width = (int)bounds.getWidth();
	    size.height += bounds.getHeight();
	    
	    size.height += 4;

	    return size;
	}
	
	/**
	 * @see javax.swing.JComponent#getMinimumSize()
	 */
	public Dimension getMinimumSize() {
	    // Minimum and maximum both return the preferred size, so layouts cannot stretch or shrink
	    // the preview.
	    return getPreferredSize();
	}
	
	/**
	 * @see javax.swing.JComponent#getMaximumSize()
	 */
	public Dimension getMaximumSize() {
	    return getPreferredSize();
	}
	
	/**
	 * @see javax.swing.JComponent#paintComponent(java.awt.Graphics)
	 */
	protected void paintComponent(Graphics g) {
	    // The background is filled only when opaque, which the constructor sets to true.
	    if(isOpaque()) {
		g.setColor(getBackground());
		g.fillRect(0, 0, getWidth(), getHeight());
	    }
	    
	    g.setColor(getForeground());
	    System.out.println(((Graphics2D)g).getRenderingHints());

	    Font origFont = getFont();
	    final char[] chars = exampleText.toCharArray();
	    
	    // Each line's baseline is reached by adding ascent and descent, plus leading for the
	    // second and third lines; each increment is truncated to int before drawing.
	    int y = 0;
	    Font f = origFont.deriveFont(origFont.getSize2D() - 2.0f);
	    g.setFont(f);
	    
	    LineMetrics lineMetrics = f.getLineMetrics(chars, 0, chars.length, ((Graphics2D)g).getFontRenderContext());
	    y += (int)(lineMetrics.getDescent() + lineMetrics.getAscent());
	    g.drawChars(chars, 0, chars.length, 0, y);
	    
	    f = origFont;
	    g.setFont(f);
	    lineMetrics = f.getLineMetrics(chars, 0, chars.length, ((Graphics2D)g).getFontRenderContext());
	    y += (int)(lineMetrics.getLeading() + lineMetrics.getDescent() + lineMetrics.getAscent());
	    g.drawChars(chars, 0, chars.length, 0, y);
	    
	    f = origFont.deriveFont(origFont.getSize2D() + 2.0f);
	    g.setFont(f);
	    lineMetrics = f.getLineMetrics(chars, 0, chars.length, ((Graphics2D)g).getFontRenderContext());
	    y += (int)(lineMetrics.getLeading() + lineMetrics.getDescent() + lineMetrics.getAscent());
	    g.drawChars(chars, 0, chars.length, 0, y);
	}
    }
}
