package com.dalteren.intermapper.prefs;

import com.dalteren.CDebug;
import com.dalteren.gui.swing.JListWithSeparator;
import com.dalteren.util.CGenericResourceBundle;
import com.dalteren.util.StringUtils;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import javax.swing.AbstractListModel;

/**
 * List model holding the preference pane entries, with separators between
 * groups of panes.
 */
public final class PrefPaneListModel extends AbstractListModel<PrefPaneListEntry> implements
									JListWithSeparator.SeparatorIdentifier
{
	/**
	 * Kept sorted by setNodes, with no separator at either end. Every change fires the matching
	 * list event.
	 */
	private final List<PrefPaneListEntry> prefNodes = new ArrayList<>(20);

	public PrefPaneListModel()
	{

	}

	/**
	 * Constructs a new <code>PrefPaneListModel</code> containing all the
	 * <tt>PrefPaneListEntry</tt> objects found in the specified
	 * <code>List&lt;PrefPaneListEntry&gt;</code>.
	 *
	 * @param nodes The list of <tt>PrefPaneListEntry</tt> objects to display
	 * in the new <code>PrefPaneListModel</code>.
	 */
	public PrefPaneListModel(final List<PrefPaneListEntry> nodes)
	{
		this();
		setNodes(nodes);
	}

	@Override
	public int getSize()
	{
		return prefNodes.size();
	}

	@Override
	public PrefPaneListEntry getElementAt(final int index)
	{
		return prefNodes.get(index);
	}

	/**
	 * Removes the entry with the specified name from this
	 * <code>PrefPaneListModel</code>.
	 *
	 * @param name A string name representing the child, located anywhere within
	 * this model, that should be removed (if present).
	 */
	public void remove(final String name)
	{
		// Only the first entry with a matching name is removed. A null or unknown name removes
		// nothing and fires no event.
		int index = -1, i=0;
		for( final PrefPaneListEntry entry : prefNodes )
		{
			if( entry.getName().equals(name) )
			{
				index = i;
				break;
			}
			i++;
		}

		if( index >= 0 )
		{
			prefNodes.remove(index);
			fireIntervalRemoved(this, index, index);
		}
	}

	public void removeAt(final int index)
	{
		if( prefNodes != null && (index >= 0) && (index < prefNodes.size()) )
		{
			prefNodes.remove(index);
			fireIntervalRemoved(this, index, index);
		}
	}

	private void setNodes(final List<PrefPaneListEntry> nodes)
	{
		// The old size is taken before clearing so the removal event covers the rows the listeners
		// still know.
		final int oldSize = getSize();
		prefNodes.clear();
		if( oldSize > 0 )
		{
			fireIntervalRemoved(this, 0, oldSize - 1);
		}
		prefNodes.addAll(nodes);
		Collections.sort(prefNodes);

		// Remove leading separator nodes.
		PrefPaneListEntry entry = null;
		ListIterator<PrefPaneListEntry> itr = prefNodes.listIterator();
		// entry starts as null, which counts as a separator, so the loop is entered. It stops
		// right after the first real entry is visited.
		while( itr.hasNext() && isSeparator(entry) )
		{
			entry = itr.next();
			if( isSeparator(entry) )
			{
				itr.remove();
			}
		}

		// Remove trailing separator nodes, if any.
		entry = null;
		itr = prefNodes.listIterator(prefNodes.size());
		// This walks backwards from the end in the same way, until the last real entry is visited.
		while( itr.hasPrevious() && isSeparator(entry) )
		{
			entry = itr.previous();
			if( isSeparator(entry) )
			{
				itr.remove();
			}
		}

		if( getSize() > 0 )
		{
			fireIntervalAdded(this, 0, getSize() - 1);
		}
	}

	@Override
	public boolean isSeparator(final Object entry)
	{
		// A separator is either null or an entry whose toString() gives null. The trimming loops
		// in setNodes rely on null counting as one.
		return (entry == null || entry.toString() == null);
	}

	public Map<String,Class<? extends Component>> loadPrefPaneList(final String resourcePath,
																   final String[] excludedKeys)
	{
		final CGenericResourceBundle resources = CGenericResourceBundle.getBundle(resourcePath);
		final Map<String,PrefPaneListEntry> nodes = new HashMap<>(24);
		final Map<String,Class<? extends Component>> classes = new HashMap<>(24);
		final List<PrefPaneListEntry> paneEntries = new ArrayList<>(classes.size());
		String key, value;
		final Enumeration<String> keys = resources.getKeys();
		while( keys.hasMoreElements() )
		{
			key = keys.nextElement();

			// First, filter out irrelevant placeholder keys.
			if( key.endsWith(".order") ||
				key.endsWith(".class") ||
				(excludedKeys != null && StringUtils.findStringInArray(excludedKeys, key, false) >= 0) )
			{
				continue;
			}

			/* Compute the order value for `key', which may be either a parent
			 * or a child pane.
			 */
			value = resources.getString(key + ".order");
			int order;
			try
			{
				order = Integer.parseInt(value);
			} catch( final Throwable t )
			{
				CDebug.printStackTrace(key + ".order = " + value, t);
				order = -1;
			}

			// Only keys of the form parent.child are loaded. Keys with no dot or a leading dot are
			// skipped, and a parent supplies only its .order.
			int delimiter = key.indexOf('.', 0);
			if( delimiter > 0 )
			{
				final String className = resources.getString(key + ".class");
				final String label = resources.getString(key);

				// Load parent and child node
				String parent = key.substring(0, delimiter++);
				// delimiter was moved past the dot, so "a.b.c" gives parent "a" and child "b.c".
				key = key.substring(delimiter);
				PrefPaneListEntry parentNode = nodes.get(parent);

				// 1 step: fill in parent and order entry
				if( parentNode == null )
				{
					value = resources.getString(parent + ".order");
					int porder;
					try
					{
						porder = Integer.parseInt(value);
					} catch( final Throwable t )
					{
						CDebug.printStackTrace(parent + ".order = " + value, t);
						porder = -1;
					}
					// Each parent is created once, only to hold its order. It enters the list as a
					// separator with that order, not as an entry.
					parentNode = new PrefPaneListEntry(parent, parent, -1, porder);
					paneEntries.add( PrefPaneListEntry.createSeparator(porder) );

					nodes.put(parent, parentNode);
				}

				// 2 step: load class name and fill it in
				try
				{
					if( className != null )
					{
						@SuppressWarnings("unchecked")
						final Class<? extends Component> clazz =
										(Class<? extends Component>)Class.forName(className);
						classes.put(key, clazz);
					}
					else
					{
						CDebug.error("ServerPrefs", "No class found for " + key);
					}
				}
				catch( final Throwable t )
				{
					// A failed class load is only logged, and the child entry is still added
					// below.
					CDebug.error("ServerPrefs", "Error loading class " + className, t);
				}

				// 3 step: fill in label and order
				PrefPaneListEntry childNode = nodes.get(key);
				// A child name seen before, under any parent, reuses the first entry and only its
				// label is replaced.
				if( childNode == null )
				{
					final int porder = parentNode.getOrder();
					childNode = new PrefPaneListEntry(key, key, porder, order);
					nodes.put(key, childNode);
					paneEntries.add(childNode);
				}
				childNode.setLabel(label);
			}
		}
		Collections.sort(paneEntries);

		// Filter out repeated contiguous separator nodes.
		boolean prevWasSeparator = false;
		final ListIterator<PrefPaneListEntry> itr = paneEntries.listIterator();
		while( itr.hasNext() )
		{
			final PrefPaneListEntry childNode = itr.next();
			final boolean childIsSeparator = isSeparator(childNode);
			// Only the first of consecutive separators survives. Leading and trailing ones are
			// removed in setNodes.
			if( childIsSeparator && prevWasSeparator )
			{
				itr.remove();
			}
			prevWasSeparator = childIsSeparator;
		}

		setNodes(paneEntries);
		nodes.clear();
		return classes;
	}
}
