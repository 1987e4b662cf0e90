/*
 * Keeps a text run from breaking across lines unless its host text component allows wrapping
 * through the "LineWrap" client property, read whenever attributes are set; the break methods then
 * defer to LabelView or refuse.
 */
package com.dalteren.intermapper.text;

import javax.swing.JComponent;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;
import javax.swing.text.LabelView;
import javax.swing.text.View;

public class IMLabelView extends LabelView
{
	private boolean wrap;

	public IMLabelView(Element elem)
	{
		super(elem);
	}

	protected void setPropertiesFromAttributes()
	{
		super.setPropertiesFromAttributes();

		JComponent container = (JComponent)getContainer();
		
		if (container instanceof JTextComponent)
		{
			Boolean wrapSet = container != null ?
					(Boolean)container.getClientProperty("LineWrap") : Boolean.TRUE;

				// A missing property counts as wrapping on.
				wrap = wrapSet == null || wrapSet.booleanValue();
		}
		else
		{
			wrap = false;
		}
	}

	public int getBreakWeight(int axis, float pos, float len)
	{
		if (wrap)
			return super.getBreakWeight(axis, pos, len);
		
		// Tells the layout never to break this view.
		return BadBreakWeight;
	}

	public View breakView(int axis, int p0, float pos, float len)
	{
		if (wrap)
			return super.breakView(axis, p0, pos, len);
		// Returning the whole view keeps the run unbroken.
		return this;
	}
}
