/*
 * Declares an empty class that adds nothing to what Object provides.
 */
package com.dalteren.intermapper;

/**
 * Package-private, so only code in this package can reference it.
 */
class MapTableModel$1 extends Object {}
