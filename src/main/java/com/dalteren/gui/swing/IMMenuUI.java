package com.dalteren.gui.swing;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicMenuUI;

/**
 * Menu UI based on the basic look and feel.
 */
public class IMMenuUI extends BasicMenuUI
   {
    public static ComponentUI createUI(JComponent x)
    {
     // A new instance for each menu, since nothing is shared.
     return new IMMenuUI();
    }
   } //  public class IMMenuUI extends BasicMenuUI
