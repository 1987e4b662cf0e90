/*
 * Extends ActionMap lookup with a fallback map. get asks the normal chain, this map and then its
 * parent, before the other parent. allKeys merges the key sets of both.
 */
package com.dalteren.gui.swing;

import java.util.LinkedHashSet;
import java.util.Set;

import javax.swing.Action;
import javax.swing.ActionMap;

/**
 * An ActionMap with a second parent: a key that neither this map nor its parent holds is looked
 * up in the other parent.
 */
public class DualParentActionMap extends ActionMap {

	private ActionMap otherParent;

	public DualParentActionMap() {
		super();
	}

	public void setOtherParent(ActionMap map) {
		otherParent = map;
	}

	@Override
	public Action get(Object key) {
		final Action action = super.get(key);
		// An action found in the normal chain hides the same key in the other parent.
		return (action == null && otherParent != null) ? otherParent.get(key) : action;
	}

	@Override
	public Object[] allKeys() {
		final Object[] keys = super.allKeys();
		if (otherParent == null)
			return keys;
		// The LinkedHashSet drops keys present in both maps while keeping this map's keys first.
		final Set<Object> all = new LinkedHashSet<Object>();
		if (keys != null)
			for (Object key : keys) all.add(key);
		final Object[] otherKeys = otherParent.allKeys();
		if (otherKeys != null)
			for (Object key : otherKeys) all.add(key);
		return all.toArray();
	}
}
