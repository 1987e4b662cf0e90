/*
 * Declares an empty package-private class with no fields, constructors or methods.
 */
package com.dalteren.gui.swing;

class CGenericMenuBar$1 {
}
