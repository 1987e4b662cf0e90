/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.dalteren.gui;

class LogMenu$1
{
}
