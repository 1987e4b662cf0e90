/*
 * Holds a value together with a list of target names, which the constructor parses once from a
 * comma-separated spec.
 */
package com.dalteren.kali;

import java.util.LinkedList;
import java.util.List;

public class AttributeValue {
	private List targets;
	private Object value;
	
	public AttributeValue(String targetSpec) {
		this.targets = parseTargets(targetSpec);
	}

	public List getTargets() {
		return targets;
	}

	public void setValue(Object value) {
		this.value = value;
	}
	
	public Object getValue() {
		return value;
	}
	
	/**
	 * Splits at each comma: "a,b" gives [a, b], and a trailing comma adds no empty target.
	 */
	private static List parseTargets(String targets) {
		LinkedList targetList = new LinkedList();
		int startIdx = 0;
		int endIdx = targets.indexOf(',', startIdx);
		while(endIdx > 0) {
			String target = targets.substring(startIdx, endIdx);
			targetList.add(target);
			startIdx = endIdx + 1;
			endIdx = targets.indexOf(',', startIdx);
		}
		if(startIdx < targets.length()) {
			targetList.add(targets.substring(startIdx));
		}
		// Keeps the list non-empty: an empty spec becomes one target holding the spec itself.
		if(targetList.isEmpty()) {
			targetList.add(targets);
		}

		return targetList;
	}
}
