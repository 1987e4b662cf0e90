package com.dalteren.xml;

import java.util.ArrayDeque;

/**
 * The names of the open elements, innermost on top. peek() gives null when no element is open.
 */
public class ElementStack extends ArrayDeque<String> {
}
