/*
 * Shared colour constants and pane accessors for both appenders, which pick a foreground by level
 * and add FATAL_BG behind FATAL text.
 */
package com.dalteren;

import com.dalteren.gui.swing.CGenericLogPane;

import java.awt.Color;

/**
 * An interface to route messages to the default TextPane.
 * @see CGenericLogPane
 */
public interface TextPaneAppender
{
    public static final Color FATAL_FG = Color.black;
    public static final Color FATAL_BG = Color.red;
    public static final Color ERROR_COLOR = Color.red;
    /**
     * An RGB orange for warnings.
     */
    public static final Color WARN_COLOR = new Color(250, 125, 0);
    public static final Color INFO_COLOR = Color.black;
    public static final Color DEBUG_COLOR = Color.gray;

    CGenericLogPane getTextPane();

    void setTextPane(final CGenericLogPane value);
}
