/*
 * Serves one shared panel UI to every panel. Each install records the opaque panels in a static
 * weak list, skipping any already recorded, so they can be found again later without being kept
 * alive.
 */
package com.dalteren.gui.swing;

import com.dalteren.gui.GuiUtils;

import java.awt.Component;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.PanelUI;
import javax.swing.plaf.basic.BasicPanelUI;

/**
 * Shared panel UI that keeps track of opaque panels.
 */

public class IMPanelUI extends BasicPanelUI
{
	/**
	 * Created on the first createUI call and returned from every later call.
	 */
	private static PanelUI myPanelUI;
	private static final ArrayList <WeakReference<JPanel>> allOpaguePanels =
	      GuiUtils.USE_UICOLORING ? new ArrayList <WeakReference<JPanel>> (20) : null;
	private static GuiUtils.STYLE_UPDATE_PARAMS updateInfo = new GuiUtils.STYLE_UPDATE_PARAMS (false); 
	private final BasicPanelUI baseUI;
	
	private IMPanelUI (final BasicPanelUI _baseUI)
	{
		baseUI = _baseUI;
	} // IMPanelUI 

	public static ComponentUI createUI (final JComponent c)
	{
		// A basic UI is built on every call, but only the one from the first call is kept.
		final BasicPanelUI _baseUI = (BasicPanelUI)BasicPanelUI.createUI (c);
		if (myPanelUI == null)
			myPanelUI = new IMPanelUI (_baseUI);

		return myPanelUI;
	} // createUI

	@Override
	public void installUI (final JComponent c)
	{
		super.installUI (c);
		if (c instanceof JPanel)
		{
			final JPanel panel = (JPanel) c;
			if (panel.isOpaque () && !isPanelInList (panel) && !isSubPanel (panel))
			{
				allOpaguePanels.add (new WeakReference <JPanel> (panel) );
			} /* if (panel.isOpaque() && !isPanelInList( panel) */
		}
	} // installUI

	/**
	 * Matches by identity and scans the whole list; cleared references never match.
	 */
	private static boolean isPanelInList (final JPanel panel)
	{
		for (WeakReference <JPanel> refPanel : allOpaguePanels)
		{
			final JPanel local = refPanel.get();
			if (local != null && local == panel)
				return true;
		} /* for (WeakReference<JPanel> refPanel : allOpaguePanels) */
	
		return false;
	} // isPanelInList
	
	private static boolean isSubPanel (final JPanel panel)
	{
		// Walks up through all ancestors, checking each JPanel against the recorded list.
		Component parent = panel.getParent ();
		while (parent != null)
		{
			if (parent instanceof JPanel)
			{
				final JPanel parentPanel = (JPanel) parent;
				if (isPanelInList (parentPanel) )
					return false;
			}
			parent = parent.getParent ();
		} /* while (parent != null)*/
		return false;
	} //  isSubPanel
} // IMPanelUI
