/*
 * Builds the client preference pane for animation: a checkbox that turns animation on or off and
 * an inverted slider for the repaint rate, both seeded from AnimationTimer when the pane is built.
 * Negative slider positions mean that many repaints per second, and non-negative positions mean
 * one repaint every position+2 seconds. fromSliderToRate and fromRateToSlider convert between a
 * position and the timer delay in milliseconds. The listeners only update labels and enabled
 * state; AnimationTimer changes only when applyChanges runs.
 */
package com.dalteren.intermapper.prefs.client;

import com.dalteren.gui.GUIResources;
import com.dalteren.gui.swing.AnimationTimer;
import com.dalteren.gui.swing.LabelPane;
import com.dalteren.gui.swing.TabularLayout;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Dictionary;
import java.util.Hashtable;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
* Allows the user to set their animation preferences.
*/

public class AnimationPane extends ClientPreferencePane
  implements ChangeListener, ActionListener
{
  /**
   * Positions -5 to -1 give 5 down to 1 repaints per second, and 0 to 13 give one repaint every 2
   * to 15 seconds, so no position lies between once per second and once every two seconds.
   */
  private final JSlider slider = new JSlider(-5,13,-5);
  private final JCheckBox toggle =
      new JCheckBox(GUIResources.getText("label","Display Animations"),true);
  private final JLabel sliderLabel;
  private final JLabel rateLabel;
  
  public AnimationPane()
    {
    JLabel anim = createHeader( GUIResources.getText("label","Animation Settings") );
    LabelPane rateLabel = new LabelPane(
        GUIResources.getText("label","The rate of animation affects the speed of moving 'ants', " +
            "flashing down devices, error 'drops', and highlight effects.") );
    LabelPane cpuLabel = new LabelPane(
        GUIResources.getText("label","Decreasing the rate of animation repaints may decrease memory " +
            "and/or CPU usage.") );
    this.sliderLabel = new JLabel(GUIResources.getText("label","Animation rate: "));
    this.rateLabel =
      new JLabel(GUIResources.getPlural("label",888,"{0,number,integer} time per second",
            "{0,number,integer} times per second",true));
    
    Dictionary<Integer,JLabel> table = new Hashtable<Integer,JLabel>(2);
    table.put(this.slider.getMaximum(), new JLabel(GUIResources.getText("label","Better Performance")));
    table.put(this.slider.getMinimum(), new JLabel(GUIResources.getText("label","Smoother Animation")));
    this.slider.setLabelTable(table);
    this.slider.setPaintTicks(true);
    this.slider.setPaintLabels(true);
    this.slider.setMinorTickSpacing(1);
    this.slider.setSnapToTicks(true);
    // With inversion the maximum sits at the left end, so "Smoother Animation" (position -5)
    // appears on the right.
    this.slider.setInverted(true);
    this.slider.setRequestFocusEnabled(false);
    
    this.setBorder(null);
    int y = 0;
    TabularLayout layout = new TabularLayout(this,4,6,6);
    this.setLayout(layout);
    layout.setLeftMargin(10);
    layout.setRightMargin(15);
    layout.setTopMargin(10);

    layout.addComponent(y,anim,6);
    y++;
    layout.addEmptyCellAt(y,0);
    layout.addComponentAt(y,1,rateLabel,5);
    y++;
    layout.addComponentAt(y,1,cpuLabel,5);
    y++;
    layout.addEmptyCellAt(y,1);
    layout.addComponentAt(y,2,this.toggle,2);
    y++;
    layout.addComponentAt(y,2,this.sliderLabel,2);
    layout.addComponentAt(y,5,this.rateLabel);
    layout.setRowGapAdjustment(y,-10);
    y++;
    layout.addComponentAt(y,2,this.slider,4);

    for( int i = 0; i < 3; i++ ) layout.setColumnWidthFitText(i,0);
    this.toggle.addActionListener(this);
    this.slider.addChangeListener(this);
    // setValue and setSelected fire no event when the value is unchanged, and setSelected never
    // fires an ActionEvent. The handlers are therefore called directly to sync the label text and
    // enabled state; both ignore their argument, so null is accepted.
    this.slider.setValue(fromRateToSlider(AnimationTimer.getAnimationDelay()));
    this.toggle.setSelected(AnimationTimer.isEnabled());
    stateChanged(null);
    actionPerformed(null);
    this.toggle.setToolTipText(
        GUIResources.getText("tooltip","Select to display, clear to disable") );
    this.slider.setToolTipText(
        GUIResources.getText("tooltip","Drag to select animation rate") );
    }

  public void applyChanges()
    {
    // Converts the position to a delay in milliseconds: position -4 gives -1000 / -4 = 250 ms, and
    // position 3 gives (3+2)*1000 = 5000 ms.
    AnimationTimer.setAnimationDelay( fromSliderToRate(this.slider.getValue()) );
    AnimationTimer.setEnabled( this.toggle.isSelected() );
    }
  
  public String getName()
    {
    return "animation";
    }
  
  /**
   * Greys out the slider and both labels when animation is switched off, but keeps their values so
   * they return unchanged when it is re-enabled.
   */
  public void actionPerformed( ActionEvent e )
    {
    boolean enabled = this.toggle.isSelected();
    this.slider.setEnabled(enabled);
    this.rateLabel.setEnabled(enabled);
    this.sliderLabel.setEnabled(enabled);
    }
  
  public void stateChanged( ChangeEvent e )
    {
    // Shows the rate the position stands for, using the same split as fromSliderToRate: -3 reads
    // as 3 times per second and 1 as every 3 seconds.
    int value = this.slider.getValue();
    String rate;
    if( value < 0 )
      {
      rate = GUIResources.getPlural("label",-value,"{0,number,integer} time per second",
          "{0,number,integer} times per second",true);
      }
    else
      {
      rate =
        GUIResources.getPlural("label",value+2,"Every {0,number,integer} second",
            "Every {0,number,integer} seconds",true);
      }
    this.rateLabel.setText(rate);
    }
  
  private int fromSliderToRate( int value )
    {
    int rate;
    if( value < 0 )
      {
      rate = -1000 / value;
      }
    else
      {
      rate = (value+2)*1000;
      }
    return rate;
    }
  
  /**
   * Inverse of fromSliderToRate. Delays up to 1000 ms map to negative positions (200 ms gives -5);
   * longer ones use integer division, so 3500 ms gives 3 - 2 = 1, which stands for 3000 ms.
   */
  private int fromRateToSlider( int rate )
    {
    int value;
    if( rate <= 1000 )
      {
      value = -1000 / rate; // will be -1000 if rate = 1, etc.
      }
    else
      {
      value = (rate / 1000 - 2);
      }
    return value;
    }
  }
