/*
 * Declares an empty package-private class that has no fields, methods or behavior.
 */
package com.dalteren.intermapper.prefs;

class NotificationListPane$1 {}
