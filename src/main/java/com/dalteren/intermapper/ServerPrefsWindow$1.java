/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.dalteren.intermapper;

class ServerPrefsWindow$1 {}
