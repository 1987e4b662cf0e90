package com.dalteren.gui.swing;

import com.dalteren.gui.swing.text.PercentDocumentFilter;
import com.dalteren.util.Percent;

import java.awt.Component;

import javax.swing.ComboBoxEditor;
import javax.swing.ComboBoxModel;
import javax.swing.text.AbstractDocument;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

/** A simple GenericComboBox for getting a Percent value.  If the combo box is
 * editable, then the editor is a JTextField with a PercentDocumentFilter attached,
 * limiting the possible range of the Percent values to 1% - 1000%. */
public class PercentComboBox extends GenericComboBox
{
	public PercentComboBox(Percent[] items)
	{ super(items); }

	public PercentComboBox(ComboBoxModel aModel)
	{ super(aModel); }

	/** Get the selected PercentComboBox value as a float. */
	public float getSelectedValue()
	{
		float value;
		Object item = getSelectedItem();
		// Requires a selected item. Only an exact Percent instance is read directly; anything
		// else, such as text typed into an editable editor, goes through parsing.
		if (item.getClass() == Percent.class)
		{
			value = ((Percent) item).floatValue();
		}
		else
		{
			// Text that cannot be parsed yields 100% rather than an exception.
			try { value = Percent.parsePercent(item.toString()); }
			catch (NumberFormatException nfe) { value = Percent.ONE_HUNDRED.floatValue(); }
		}
		return value;
	}

	/** Adds a Percent item to the GenericComboBox. */
	public void addItem(Object anObject)
	{
		// Rejecting non-Percent items keeps every model entry readable by the direct Percent
		// branch of getSelectedValue.
		if (!(anObject instanceof Percent))
		{ throw new ClassCastException("PercentComboBox.addItem only accepts Percent instances."); }
		super.addItem(anObject);
	}

	/** Inserts a Percent item to the GenericComboBox at the specified index. */
	public void insertItemAt(Object anObject, int index)
	{
		if (!(anObject instanceof Percent))
		{ throw new ClassCastException("PercentComboBox.insertItemAt only accepts Percent instances."); }
		super.insertItemAt(anObject, index);
	}

	/** Overridden to ensure that the editor has a PercentDocumentFilter on
	 * it so that the Percent values entered are valid (between 1% and 1000%). */
	public void setEditor(ComboBoxEditor editor)
	{
		// The filter goes on before the editor is installed. Editors without a text component or
		// an AbstractDocument are installed unfiltered.
		if (editor != null)
		{
			Component comp = editor.getEditorComponent();
			if (comp instanceof JTextComponent)
			{
				Document doc = ((JTextComponent) comp).getDocument();
				if (doc instanceof AbstractDocument)
				{
					((AbstractDocument) doc).setDocumentFilter(new PercentDocumentFilter(1.0F, 1000.0F));
				}
			}
		}
		super.setEditor(editor);
	}
}
