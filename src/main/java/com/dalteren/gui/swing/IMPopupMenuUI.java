/*
 * createUI builds a plain BasicPopupMenuUI for the component and keeps it in baseUi; the popup
 * behaves as the inherited basic UI defines.
 */
package com.dalteren.gui.swing;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicPopupMenuUI;

/**
 * custom PopMenu UI
 */

public class IMPopupMenuUI extends BasicPopupMenuUI
{
	final ComponentUI baseUi;
	
	IMPopupMenuUI (final ComponentUI _baseUi)
	{
		baseUi = _baseUi;
	} // IMPopupMenuUI

	public static ComponentUI createUI (final JComponent x)
	{
		ComponentUI _baseUi = BasicPopupMenuUI.createUI (x);
		return new IMPopupMenuUI (_baseUi);
	} // createUI

} // IMPopupMenuUI
