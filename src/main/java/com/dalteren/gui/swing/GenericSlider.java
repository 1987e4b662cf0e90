package com.dalteren.gui.swing;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BoundedRangeModel;
import javax.swing.JSlider;
import javax.swing.plaf.SliderUI;
import javax.swing.plaf.UIResource;

/**
 * Extension of JSlider that replaces the unit and block increment key actions.
 * When snapToTicks is set, the unit actions step by half the minor tick spacing
 * plus one and the block actions by half the major tick spacing plus one;
 * otherwise both step by 1.
 */
public class GenericSlider extends JSlider {

  public GenericSlider() {
    super();
  }

  public GenericSlider(int orientation) {
    super(orientation);
  }

  public GenericSlider(BoundedRangeModel brm) {
    super(brm);
  }

  public GenericSlider(int min, int max) {
    super(min, max);
  }

  public GenericSlider(int min, int max, int value) {
    super(min, max, value);
  }

  public GenericSlider(int orientation, int min, int max, int value) {
    super(orientation, min, max, value);
  }

  /**
   * Reinstalls the custom actions after every UI install, so they take the place of the UI's
   * actions of the same names.
   */
  public void setUI(SliderUI ui) {
    super.setUI(ui);
    addCustomActions();
  }

  protected void addCustomActions () {
    // Key bindings
    String name = "positiveUnitIncrement";
    ActionMap actionMap = getActionMap ();
    actionMap.put (name, new UnitScrollAction (this, true, name));
    name = "negativeUnitIncrement";
    actionMap.put (name, new UnitScrollAction (this, false, name));

    // Key bindings special case for block increment
    name = "positiveBlockIncrement";
    actionMap.put (name, new BlockScrollAction (this, true, name));
    name = "negativeBlockIncrement";
    actionMap.put (name, new BlockScrollAction (this, false, name));
  }

  /**
   * Holds its slider and lock on that slider instance while stepping.
   */
  private static class UnitScrollAction extends AbstractAction implements UIResource {
    private final boolean direction;
    private final JSlider slider;

    public UnitScrollAction(JSlider slide, boolean increasing, String name) {
        super(name);
        direction = increasing;
        slider = slide;
    }

    public void actionPerformed (ActionEvent e) {
        synchronized (slider) {
            int oldValue = slider.getValue();
            int delta;
            // step past the midpoint so the slider snaps to the next tick
            if (slider.getSnapToTicks () && slider.getMinorTickSpacing() > 0) {
                // Stepping just past half the spacing lets snapping land on the next tick. For
                // example, a spacing of 10 gives 6, and a spacing of 1 gives 1.
                delta = slider.getMinorTickSpacing()/2 + 1;
            } else {
                // Also used when the spacing is zero or negative, which avoids a useless step of 1
                // computed from it.
                delta = 1;
            }
            if (!direction) {
                delta = -delta;
            }
            slider.setValue (oldValue + delta);
        }
    }
  }

  private static class BlockScrollAction extends AbstractAction implements UIResource {
    private final boolean direction;
    private final JSlider slider;

    public BlockScrollAction(JSlider slide, boolean increasing, String name) {
        super(name);
        direction = increasing;
        slider = slide;
    }

    public void actionPerformed (ActionEvent e) {
        synchronized (slider) {
            int oldValue = slider.getValue ();
            int delta;
            // step past the midpoint so the slider snaps to the next tick
            if (slider.getSnapToTicks () && slider.getMajorTickSpacing() > 0) {
                // For example, a major spacing of 25 gives a step of 13, and a spacing of 24 also
                // gives 13.
                delta = slider.getMajorTickSpacing()/2 + 1;
            } else {
                delta = 1;
            }
            if (!direction) {
                delta = -delta;
            }
            // Whether the result is kept in range is left to the slider's model.
            slider.setValue (oldValue + delta);
        }
    }
  }
}
