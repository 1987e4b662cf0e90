/*
 * Colors log lines as they are appended to a CGenericLogPane. append splits the incoming chars at
 * newlines and, for each line, reads a short code starting at column 16. It looks that code up in
 * the static COLOR_MAP to pick a foreground color; the "****" code instead picks black and may
 * bold a fixed phrase that follows. Each line also carries the font family, size, weight and
 * posture taken from the pane's font: createDefaultAttributes caches these when the font changes,
 * and resetDefaultAttributes rebuilds the shared default map before every line.
 */
package com.dalteren.intermapper;

import com.dalteren.gui.swing.CGenericLogPane;
import com.dalteren.intermapper.text.StyleRun;

import java.awt.Color;
import java.awt.Font;
import java.awt.font.TextAttribute;
import java.text.AttributedCharacterIterator.Attribute;
import java.util.HashMap;
import java.util.Map;

import javax.swing.SwingUtilities;

public class IMLogPane extends CGenericLogPane {

  private static final char[] ErrorName = "ERR!".toCharArray();
  private static final Color ERROR_COLOR = Color.red;
  private static final char[] DownName = "DOWN".toCharArray();
  private static final char[] CriticalName = "CRIT".toCharArray();
  private static final Color DOWN_COLOR = Color.red;
  private static final char[] UpName = "UP".toCharArray();
  private static final char[] OkayName = "okay".toCharArray();
  private static final char[] ClearName = "CLEAR".toCharArray();
  private static final Color UP_COLOR = new Color(0, 150, 0);
  private static final char[] AlarmName = "alrm".toCharArray();
  private static final char[] MajorName = "MAJOR".toCharArray();
  private static final Color ALARM_COLOR = new Color(250, 125, 0);
  private static final char[] WarnName = "warn".toCharArray();
  private static final char[] MinorName = "MINOR".toCharArray();
  private static final Color WARN_COLOR = new Color(164, 164, 0);
  private static final char[] AckName = "ACK".toCharArray();
  private static final char[] ResetName = "RESET".toCharArray();
  private static final char[] RSTMName = "RSTM".toCharArray();
  private static final Color ACK_COLOR = Color.blue;
  private static final char[] UnacName = "UNAC".toCharArray();
  private static final char[] UnackName = "UNACK".toCharArray();
  private static final Color UNACK_COLOR = Color.blue;
  private static final char[] HTTPName = "http".toCharArray();
  private static final char[] TelnetName = "tlnt".toCharArray();
  private static final char[] IMRName = "imrm".toCharArray();
  private static final char[] ImportName = "impt".toCharArray();
  private static final char[] ExportName = "expt".toCharArray();
  private static final char[] BreakName = "BREAK".toCharArray();
  private static final Color INFO_COLOR = Color.gray;
  private static final char[] InfoName = "****".toCharArray();
  private static final Color DEFAULT_COLOR = Color.black;
  private static final char[] STARTING = "Starting InterMapper ".toCharArray();
  private static final char[] QUITTING = "Quitting InterMapper ".toCharArray();
  private static final char[] REOPENING = "Re-opening log file.".toCharArray();
  /**
   * Marker value in COLOR_MAP, compared by identity in append, that selects black text plus phrase
   * bolding instead of a color.
   */
  private static final Object BOLD_FLAG = new Object();
  /**
   * Several codes share one color, e.g. DOWN and CRIT both map to red. A capacity of 32 at the
   * default 0.75 load factor holds up to 24 entries, so the 22 entries below never trigger a
   * rehash.
   */
  private static final Map<CodeKey, Object> COLOR_MAP = new HashMap<>(32);
  /**
   * A code begins at column 16 of a line, and the search for the space that ends it stops before
   * column 22, so a code is at most 6 chars long.
   */
  private static final int CODE_OFFSET = 16;
  /**
   * Column 22 is also where phrase matching and the bold style run begin.
   */
  private static final int MAX_CODE_END = 22;
  static {
    COLOR_MAP.put(new CodeKey(ErrorName, 0, ErrorName.length), ERROR_COLOR);
    COLOR_MAP.put(new CodeKey(DownName, 0, DownName.length), DOWN_COLOR);
    COLOR_MAP.put(new CodeKey(CriticalName, 0, CriticalName.length), DOWN_COLOR);
    COLOR_MAP.put(new CodeKey(UpName, 0, UpName.length), UP_COLOR);
    COLOR_MAP.put(new CodeKey(OkayName, 0, OkayName.length), UP_COLOR);
    COLOR_MAP.put(new CodeKey(ClearName, 0, ClearName.length), UP_COLOR);
    COLOR_MAP.put(new CodeKey(AlarmName, 0, AlarmName.length), ALARM_COLOR);
    COLOR_MAP.put(new CodeKey(MajorName, 0, MajorName.length), ALARM_COLOR);
    COLOR_MAP.put(new CodeKey(WarnName, 0, WarnName.length), WARN_COLOR);
    COLOR_MAP.put(new CodeKey(MinorName, 0, MinorName.length), WARN_COLOR);
    COLOR_MAP.put(new CodeKey(AckName, 0, AckName.length), ACK_COLOR);
    COLOR_MAP.put(new CodeKey(ResetName, 0, ResetName.length), ACK_COLOR);
    COLOR_MAP.put(new CodeKey(RSTMName, 0, RSTMName.length), ACK_COLOR);
    COLOR_MAP.put(new CodeKey(UnacName, 0, UnacName.length), UNACK_COLOR);
    COLOR_MAP.put(new CodeKey(UnackName, 0, UnackName.length), UNACK_COLOR);
    COLOR_MAP.put(new CodeKey(InfoName, 0, InfoName.length), BOLD_FLAG);
    COLOR_MAP.put(new CodeKey(HTTPName, 0, HTTPName.length), INFO_COLOR);
    COLOR_MAP.put(new CodeKey(TelnetName, 0, TelnetName.length), INFO_COLOR);
    COLOR_MAP.put(new CodeKey(IMRName, 0, IMRName.length), INFO_COLOR);
    COLOR_MAP.put(new CodeKey(ImportName, 0, ImportName.length), INFO_COLOR);
    COLOR_MAP.put(new CodeKey(ExportName, 0, ExportName.length), INFO_COLOR);
    COLOR_MAP.put(new CodeKey(BreakName, 0, BreakName.length), INFO_COLOR);
  }
  /**
   * When a caller passes null attributes, colors are written straight into this map, so append
   * must reset it at the start of every line.
   */
  private final Map<Attribute, Object> default_attributes = new HashMap<>(6, 1.0f);
  /**
   * Cached from the current font by createDefaultAttributes; a null weight or posture means that
   * key is left out of the defaults.
   */
  private String family;
  private Float fontSize;
  private Object weight;
  private Object posture;

  public IMLogPane() {
    super();
    // Field initializers run only after the superclass constructor, so the defaults are built
    // here, once the map exists.
    createDefaultAttributes();
  }

  @Override
  public void dispose() {
    super.dispose();
    default_attributes.clear();
  }

  /**
   * Overriding this just makes sure that the default attributes are properly updated.
   */
  @Override
  public void setFont(Font f) {
    if (f == null || !f.equals(getFont())) {
      super.setFont(f);
      // During the superclass constructor this field is still null, so a setFont call made then
      // skips the rebuild and the constructor does it afterwards.
      if (default_attributes != null) {
        createDefaultAttributes();
      }
    }
  }

  /**
   * Overridden here because IM log lines have very consistent patterns, wherein we can be sure
   * that the color codes exist in 16 <= i < 22 characters within a line. We pre-process this by
   * creating a color map for these colors.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void append(char[] txt, int offset, int length, Map<? extends Attribute, Object> attributes) {
    // end is the exclusive bound of the whole chunk; totalLength sums what addLine returns for
    // each line.
    int totalLength = 0, end = offset + length;
    Map<Attribute, Object> newAttributes = (Map<Attribute, Object>)attributes;
    do {
      // Clears colors or style runs left in the shared map by the previous line.
      resetDefaultAttributes();
      if (attributes == null) {
        newAttributes = default_attributes;
      }
      else {
        // Copying leaves the caller's map untouched, and putAll lets the default font entries
        // override caller entries with the same key.
        newAttributes = new HashMap<Attribute, Object>(attributes);
        try {
          // A fresh copy of the caller's map is written into for each line. If putAll throws, the
          // entries are put one by one instead.
          newAttributes.putAll(default_attributes);
        }
        catch (RuntimeException err) {
          //fall back to putting the entries one by one
          for (Map.Entry<? extends Attribute, Object> e : default_attributes.entrySet()) {
            newAttributes.put(e.getKey(), e.getValue());
          }
        }
      }
      // The first scan checks only that no newline occurs before column 16.
      int code_offset = offset + CODE_OFFSET, i;
      int len = Math.min(end, code_offset);
      //we're only looking for a newline here...
      for (i = offset; i < len; i++) {
        if (txt[i] == '\n') {
          break;
        }
      }
      // True only when 16 chars without a newline are present. For example, "short\n" stops at
      // index 5, so that line gets default attributes only.
      if (i == code_offset) {
        //float ahead
        int code_space = offset + MAX_CODE_END;
        len = Math.min(end, code_space);
        //we're only looking for the following space here!
        for (; i < len; i++) {
          if (txt[i] == ' ') {
            break;
          }
        }
        // A space right at column 16 leaves i equal to code_offset, and reaching the chunk end
        // inside the field gives i == end; neither case performs a lookup.
        if (i < end && i > code_offset) {
          len = i - code_offset;
          // The key wraps the range of txt directly, so no String is built per line.
          Object colorObj = COLOR_MAP.get(new CodeKey(txt, code_offset, len));
          if (colorObj == BOLD_FLAG) {
            newAttributes.put(TextAttribute.FOREGROUND, DEFAULT_COLOR);
            boolean match = true;
            // Compares the text from column 22 with the phrase, stopping at the first mismatch or
            // at the chunk end.
            for (int j = code_space, k = 0; j < end && k < STARTING.length && match; j++, k++) {
              match = txt[j] == STARTING[k];
            }
            if (match) {
              StyleRun[] runs = { new StyleRun(TextAttribute.WEIGHT, TextAttribute.WEIGHT_BOLD, MAX_CODE_END, MAX_CODE_END + STARTING.length) };
              newAttributes.put(CGenericLogPane.STYLE_RUNS, runs);
            }
            else {
              match = true;
              for (int j = code_space, k = 0; j < end && k < QUITTING.length && match; j++, k++) {
                match = txt[j] == QUITTING[k];
              }
              if (match) {
                StyleRun[] runs = { new StyleRun(TextAttribute.WEIGHT, TextAttribute.WEIGHT_BOLD, MAX_CODE_END, MAX_CODE_END + QUITTING.length) };
                newAttributes.put(CGenericLogPane.STYLE_RUNS, runs);
              }
              else {
                match = true;
                for (int j = code_space, k = 0; j < end && k < REOPENING.length && match; j++, k++) {
                  match = txt[j] == REOPENING[k];
                }
                if (match) {
                  StyleRun[] runs = { new StyleRun(TextAttribute.WEIGHT, TextAttribute.WEIGHT_BOLD, MAX_CODE_END, MAX_CODE_END + REOPENING.length) };
                  newAttributes.put(CGenericLogPane.STYLE_RUNS, runs);
                }
              }
            }
          }
          else {
            // Unknown codes fall back to black, so a line never keeps the previous line's color.
            if (colorObj == null) {
              colorObj = DEFAULT_COLOR;
            }
            newAttributes.put(TextAttribute.FOREGROUND, colorObj);
          }
        }
        else {
          // The space scan ignored newlines, so the newline search restarts at the line start to
          // find the true end of the line.
          i = offset;
        }
        for (; i < end; i++) {
          if (txt[i] == '\n') {
            break;
          }
        }
      }
      length = i - offset;
      // The map is copied because the default map is cleared again on the next pass.
      totalLength += addLine(new LineProxy(txt, offset, length, new HashMap<Attribute, Object>(newAttributes)));
      // Skips the newline. A chunk ending in "\n" stops here without adding an empty line, while a
      // zero-length chunk still adds one empty line.
      offset = i + 1;
    }
    while (offset < end);
    // Schedules this pane's run method on the Swing event thread after all lines are queued.
    queueLength += totalLength;
    SwingUtilities.invokeLater(this);
  }

  /**
   * Caches font properties rather than the map itself, so resetDefaultAttributes can rebuild the
   * map cheaply for every line.
   */
  private void createDefaultAttributes() {
    Font f = getFont();
    family = f.getFamily();
    fontSize = f.getSize2D();
    int style = f.getStyle();
    if ((style & Font.BOLD) != 0) {
      weight = TextAttribute.WEIGHT_BOLD;
    }
    else {
      weight = null;
    }
    if ((style & Font.ITALIC) != 0) {
      posture = TextAttribute.POSTURE_OBLIQUE;
    }
    else {
      posture = null;
    }
    resetDefaultAttributes();
  }

  /**
   * Rebuilds the map from the cached values; it is called before every line and after every font
   * change.
   */
  private void resetDefaultAttributes() {
    Map<Attribute, Object> attributes = default_attributes;
    attributes.clear();
    attributes.put(TextAttribute.FAMILY, family);
    attributes.put(TextAttribute.SIZE, fontSize);
    if (weight != null) {
      attributes.put(TextAttribute.WEIGHT, weight);
    }
    else {
      attributes.remove(TextAttribute.WEIGHT);
    }
    if (posture != null) {
      attributes.put(TextAttribute.POSTURE, posture);
    }
    else {
      attributes.remove(TextAttribute.POSTURE);
    }
  }


  /**
   * Lookup key over a range of a char array, used to find the color of a log code.
   */
  private static class CodeKey {

    /**
     * Refers to the array without copying it, so a lookup key built from txt costs no allocation
     * of chars.
     */
    private final char[] code;
    private final int offset;
    private final int len;
    private final int hash;

    /**
     * The hash is computed once here and returned by hashCode.
     */
    CodeKey(char[] code, int offset, int len) {
      this.code = code;
      this.offset = offset;
      this.len = len;
      int i, h = 0, end = offset + len;
      for (i = offset; i < end; i++) {
        h = 31 * h + code[i++];
      }
      this.hash = h;
    }

    @Override
    public boolean equals(Object o) {
      boolean equal = false;
      if (o instanceof CodeKey) {
        // Different hashes reject quickly; equal keys then need the same length and the same chars
        // over their ranges.
        if (o.hashCode() == this.hashCode()) {
          CodeKey key = (CodeKey)o;
          if (key.len == this.len) {
            equal = true;
            char[] this_code = this.code, other_code = key.code;
            int this_offset = this.offset, other_offset = key.offset;
            int max = this.len;
            for (int i = 0; i < max && equal; i++) {
              equal = this_code[this_offset + i] == other_code[other_offset + i];
            }
          }
        }
      }
      return equal;
    }

    @Override
    public int hashCode() {
      return hash;
    }
  }


}
