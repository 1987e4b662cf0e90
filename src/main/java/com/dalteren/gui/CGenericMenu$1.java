/*
 * Empty package-private class holding no fields or methods.
 */
package com.dalteren.gui;

class CGenericMenu$1
{
}
