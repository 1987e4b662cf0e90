/*
 * A component that shows how a fixed maximum is split into named usages; drawing and tooltips are
 * left to a pluggable UI object looked up by class ID. The bar owns a single change listener,
 * which it moves from the old model to the new one whenever the model is replaced. Each model
 * change then triggers a repaint. That listener refers to the bar only weakly, so a model that
 * outlives its bar does not keep the bar in memory. The bar's value and usage methods forward
 * straight to the current model. main is a standalone demo that fills a bar with random slices.
 */
package com.dalteren.gui.swing;

import java.awt.event.MouseEvent;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.util.Iterator;
import java.util.Random;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A simple utilization bar that is divided per {@link UtilizationBarModel.Usage}
 */
public class UtilizationBar extends JComponent
{
    /**
     * Key returned by getUIClassID, naming the UI delegate kind for this component.
     */
    private static final String uiClassID = "UtilizationBarUI";

    /**
     * Created once per bar during construction and reused across model swaps, so setModel can
     * always unregister it from the old model.
     */
    private final ModelListener modelListener = new ModelListener(this);
    private UtilizationBarModel model;

    public UtilizationBar(long max)
    {
        this(BigInteger.valueOf(max));
    }

    public UtilizationBar(BigInteger max)
    {
        this(new UtilizationBarModel(max));
    }

    public UtilizationBar(UtilizationBarModel model)
    {
        // The model is installed before the UI, so the UI is created for a bar that already has
        // its data.
        setModel(model);

        updateUI();
    }

    public String getUIClassID()
    {
        return uiClassID;
    }

    public void updateUI()
    {
        setUI((UtilizationBarUI) UtilizationBarUI.createUI(this));
    }

    public void setUI(UtilizationBarUI ui)
    {
        super.setUI(ui);
    }

    public UtilizationBarUI getUI()
    {
        return (UtilizationBarUI) ui;
    }

    public UtilizationBarModel getModel()
    {
        return model;
    }

    public void setModel(UtilizationBarModel newModel)
    {
        UtilizationBarModel oldModel = getModel();
        // The model class does not override equals, so this is an identity test; setting the same
        // model again does nothing.
        if ((oldModel == null) ? (newModel != null) : (!oldModel.equals(newModel)))
        {
            if (oldModel != null)
            {
                oldModel.removeChangeListener(modelListener);
            }

            model = newModel;

            if (model != null)
            {
                model.addChangeListener(modelListener);
            }

            // Notifies property listeners, then revalidates and repaints because the new model may
            // have a different size and contents.
            firePropertyChange("model", oldModel, newModel);

            revalidate();
            repaint();
        }
    }

    @Override
    public String getToolTipText(MouseEvent event)
    {
        // Tooltips are computed by the UI from the mouse position, so each part of the bar can
        // have its own text; without a UI there is none.
        UtilizationBarUI barUI = getUI();
        String tooltip;
        if (barUI != null)
        {
            tooltip = barUI.getToolTipText(this, event.getX(), event.getY());
        }
        else
        {
            tooltip = null;
        }
        return tooltip;
    }

    public void setMaxValue(BigInteger max)
    {
        // These forwarders require a non-null model.
        getModel().setMaxValue(max);
    }

    public BigInteger getMaxValue()
    {
        return getModel().getMaxValue();
    }

    public void addUsage(Object id, String name, BigInteger value, String type)
    {
        getModel().addUsage(id, name, value, type);
    }

    public void removeUsage(Object id)
    {
        getModel().removeUsage(id);
    }

    public Iterator<UtilizationBarModel.Usage> getUsages()
    {
        return getModel().getUsages();
    }

    /**
     * Repaints the bar on model changes; once the bar has been collected it
     * unregisters itself from the model.
     */
    private static class ModelListener implements ChangeListener
    {
        /**
         * Weak, so the model's listener list does not keep the bar alive.
         */
        private final Reference<UtilizationBar> barRef;

        ModelListener(UtilizationBar bar)

        {
            barRef = new WeakReference<UtilizationBar>(bar);
        }

        public void stateChanged(ChangeEvent e)
        {
            UtilizationBar utilBar = barRef.get();
            if (utilBar != null)
            {
                // Repaints only; the repaint is queued, and the UI reads the model again when
                // painting.
                utilBar.repaint();
            }
            else
            {
                // The bar has been collected: the listener detaches itself by calling
                // removeChangeListener reflectively on whatever object sent the event; any failure
                // is ignored.
                Object source = e.getSource();

                try
                {
                    source.getClass().getMethod("removeChangeListener", ChangeListener.class).invoke(source, this);
                }
                catch (Throwable ignored)
                {
                }
            }
        }
    }

    /**
     * Demo: fills a bar of 2^40 with random slices until at least 90% is used, then shows it in an
     * 800 x 400 window.
     */
    public static void main(String[] args)
    {
        JFrame frame = new JFrame("Test UtilizationBar");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        long total = 1L << 40;
        UtilizationBar utilBar = new UtilizationBar(total);
        long seed = 12345678;
        // A fixed seed makes the slice sequence the same on every run.
        Random rng = new Random(seed);
        long used = 0;
        int sliceNum = 1;
        System.out.println(0.9f * total);
        // The comparison happens in float, so used is converted to float before being compared
        // against 0.9 of the total.
        while (used < 0.9f * total)
        {
            String sliceName = String.valueOf(sliceNum++);
            // The remainder lies in (-total, total), so its absolute value is in [0, total).
            long value = Math.abs(rng.nextLong() % total);
            utilBar.addUsage(
                sliceName,
                sliceName,
                BigInteger.valueOf(value),
                UtilizationBarModel.Usage.Type.values()[rng.nextInt(UtilizationBarModel.Usage.Type.values().length)]
                    .toString());
            used += value;
            System.out.println("addUsage " + sliceName + ": " + value);
        }

        System.out.println("total : " + total);
        System.out.println(" used : " + used);

        JPanel contentPane = new CGenericPanel(null);
        contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.PAGE_AXIS));
        contentPane.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
        contentPane.add(utilBar);

        frame.setContentPane(contentPane);
        frame.setSize(800, 400);
        frame.setVisible(true);
    }
}
