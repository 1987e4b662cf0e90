package com.dalteren.util.logging;

import java.text.AttributedCharacterIterator;
import java.util.Map;

/**
 * <code>StyledLog</code> objects all receive log events from
 * <code>StyledLogger</code>s.
 */
public interface StyledLog
{
	/**
	 * Pushes a set of characters with the given text styles.
	 * 
	 * @param bufferIn Characters to add
	 * @param set Attributes that apply
	 */
	void append(char[] bufferIn, Map<? extends AttributedCharacterIterator.Attribute, Object> set);
}
