/*
 * Panel that edits the ants animation type and two rendering hints. Four grouped radio buttons map
 * to ants type numbers 0 to 3, and two combo boxes hold antialiasing hint values. reset() fills
 * the controls from defaults and setCurrentValues() fills them from the live settings. apply()
 * reads the controls back and pushes the choice to AntsFactory, CGraphics, user preferences and
 * system properties.
 */
package com.dalteren.intermapper;

import com.dalteren.CDebug;
import com.dalteren.CUtils;
import com.dalteren.gui.CGraphics;
import com.dalteren.intermapper.graph.graph2d.drawable.AntsFactory;
import java.util.prefs.Preferences;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.RenderingHints;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingConstants;

public class GraphicsSettingsPane extends JPanel {
/**
 * Box row whose X alignment is 0, so each row in the vertical BoxLayout lines up on the left edge.
 */
private static class LeftAlignedBox extends Box {
  LeftAlignedBox( ){
    super(BoxLayout.X_AXIS);
  }
  public float getAlignmentX( ) { return 0.0F; }
}
/**
 * reset, setCurrentValues and apply all use this button-to-type mapping: stripes 1, strokes 0, XOR
 * 2, dashes 3.
 */
private final AbstractButton useXOR=new JRadioButton("Use XOR animations.");
private final AbstractButton useStripes=new JRadioButton("Use striped paint for ants.");
private final AbstractButton useDashes=new JRadioButton("Use dashed iterator for ants.");
private final AbstractButton useStrokes=new JRadioButton("Use stroked animations.");

/**
 * The items are the RenderingHints constants themselves, so apply can compare the selection by
 * identity with the DEFAULT constant.
 */
private final JComboBox antialiasing=new JComboBox(new Object[ ] {
                                                   RenderingHints.VALUE_ANTIALIAS_ON,
                                                   RenderingHints.VALUE_ANTIALIAS_OFF,
                                                   RenderingHints.VALUE_ANTIALIAS_DEFAULT});
private final JComboBox text_antialiasing=new JComboBox(new Object[ ] {
                                                        RenderingHints.VALUE_TEXT_ANTIALIAS_ON,
                                                        RenderingHints.VALUE_TEXT_ANTIALIAS_OFF,
                                                        RenderingHints.VALUE_TEXT_ANTIALIAS_DEFAULT});
public GraphicsSettingsPane( ) {
  super(null);
  setLayout(new BoxLayout(this,BoxLayout.Y_AXIS));
  add(useXOR);
  add(useStripes);
  add(useDashes);
  add(useStrokes);
  add(Box.createVerticalStrut(16));
  JLabel label1=new JLabel("The following settings are 'hints' for the underlying graphics system.");
  Font font=label1.getFont();
  font=font.deriveFont(Font.ITALIC);
  // fall back to a font that can be rendered in italics
  if(CUtils.isMac&&CUtils.is1_4&&!CUtils.is1_5&&Math.abs(font.getItalicAngle())==0.0f)
    font=new Font("Helvetica",font.getStyle(),font.getSize());
  label1.setFont(font);
  add(label1);
  label1=new JLabel("These 'hints' may be ignored on some systems.");
  label1.setFont(font);
  add(label1);
  add(Box.createVerticalStrut(16));

  Container iter=new LeftAlignedBox( );
  label1=new JLabel("Antialiasing:");
  label1.setHorizontalAlignment(SwingConstants.RIGHT);
  label1.setLabelFor(antialiasing);
  iter.add(label1);
  iter.add(Box.createHorizontalStrut(8));
  iter.add(antialiasing);
  add(iter);
  iter=new LeftAlignedBox( );
  JLabel label2=new JLabel("Text antialiasing:");
  label2.setLabelFor(text_antialiasing);
  iter.add(label2);
  iter.add(Box.createHorizontalStrut(8));
  iter.add(text_antialiasing);
  add(iter);
  add(Box.createVerticalStrut(14));

  // Gives the first row's label the preferred width of the second, so both combo boxes start at
  // the same x; label1 refers to the Antialiasing label here.
  Dimension preferredLabelSize=label2.getPreferredSize();
  label1.setPreferredSize(preferredLabelSize);
  // Grouping makes the four radio buttons exclusive, so at most one type is selected when apply
  // reads them.
  ButtonGroup group=new ButtonGroup();
  group.add(useXOR);
  group.add(useStripes);
  group.add(useStrokes);
  group.add(useDashes);
}
public void reset( ) {
  int type=AntsFactory.getDefaultType();
  CDebug.info("Animation","default Ants type: "+type);
  // For example, a default type of 2 selects only useXOR.
  useXOR.setSelected(type==2);
  useStripes.setSelected(type==1);
  useStrokes.setSelected(type==0);
  useDashes.setSelected(type==3);
  // For both hints the default is the DEFAULT constant, which apply treats as removing any stored
  // override.
  antialiasing.setSelectedItem(RenderingHints.VALUE_ANTIALIAS_DEFAULT);
  text_antialiasing.setSelectedItem(RenderingHints.VALUE_TEXT_ANTIALIAS_DEFAULT);
}
public void setCurrentValues( ) {
  int type=AntsFactory.getType();
  CDebug.info("Animation","current Ants type: "+type);
  useXOR.setSelected(type==2);
  useStripes.setSelected(type==1);
  useStrokes.setSelected(type==0);
  useDashes.setSelected(type==3);
  RenderingHints hints;
  Object value;

  hints=CGraphics.getRenderingHints( );
  // With no hints set, an empty set makes both lookups return null, so each combo falls back to
  // its DEFAULT item.
  if(null==hints) hints=new RenderingHints((Map)null);

  value=hints.get(RenderingHints.KEY_ANTIALIASING);
  if(null==value) value=RenderingHints.VALUE_ANTIALIAS_DEFAULT;
  antialiasing.setSelectedItem(value);

  value=hints.get(RenderingHints.KEY_TEXT_ANTIALIASING);
  if(null==value) value=RenderingHints.VALUE_TEXT_ANTIALIAS_DEFAULT;
  text_antialiasing.setSelectedItem(value);
}

public void apply( ) {
  // Stays -1 when no button is selected and is passed to forceType as is.
  int type=-1;
  if(useXOR.isSelected( )) type=2;
  else if(useStripes.isSelected( )) type=1;
  else if(useStrokes.isSelected( )) type=0;
  else if(useDashes.isSelected( )) type=3;
  AntsFactory.forceType(type);
  RenderingHints hints;
  Object value;
  // The property names depend on the is1_4 check, and so does the value format: 'on'/'off' under
  // is1_4, 'true'/'false' otherwise.
  String antialias_string_key="com.apple.macosx.AntiAliasedGraphicsOn";
  String textantialias_string_key="com.apple.macosx.AntiAliasedTextOn";
  if(CUtils.is1_4) {
    antialias_string_key="apple.awt.antialiasing";
    textantialias_string_key="apple.awt.textantialiasing";
  }

  hints=CGraphics.getRenderingHints( );
  if(null==hints) hints=new RenderingHints((Map)null);
  else hints.clear();
  boolean allow;
  Preferences prefs=Preferences.userRoot( ).node("/com/dalteren");
  value=antialiasing.getSelectedItem( );

  // For example, choosing ON under is1_4 puts the hint, stores antialias=true in preferences and
  // sets apple.awt.antialiasing to 'on'; DEFAULT removes the preference and the property instead.
  if(value!=RenderingHints.VALUE_ANTIALIAS_DEFAULT){
    hints.put(RenderingHints.KEY_ANTIALIASING,value);
    allow=(value==RenderingHints.VALUE_ANTIALIAS_ON);
    prefs.putBoolean("antialias",allow);
    System.setProperty(antialias_string_key,(CUtils.is1_4)?(allow?"on":"off"):String.valueOf(allow));
  } else {
    prefs.remove("antialias");
    System.getProperties( ).remove(antialias_string_key);
  }

  value=text_antialiasing.getSelectedItem( );
  // This has the same three effects as the branch above, for the text hint, with its own
  // preference key and property.
  if(value!=RenderingHints.VALUE_TEXT_ANTIALIAS_DEFAULT) {
    allow=(value==RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    hints.put(RenderingHints.KEY_TEXT_ANTIALIASING,value);
    prefs.putBoolean("text_antialias",allow);
    System.setProperty(textantialias_string_key,(CUtils.is1_4)?(allow?"on":"off"):String.valueOf(allow));
  } else {
    prefs.remove("text_antialias");
    System.getProperties( ).remove(textantialias_string_key);
  }
  // Hands the rebuilt set back; it holds only the keys chosen as ON or OFF.
  CGraphics.setRenderingHints(hints);
}
}
