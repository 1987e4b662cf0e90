package com.dalteren.intermapper.prefs;

/**
 * A piece of code can implement this to signify that it would
 * like to be enabled when appropriate to the preference pane's
 * connection.
 */
public interface ConnectionEnablable {

    /**
     * Defaults to true, so implementers are enabled on every connection unless they override this.
     */
    public default boolean isAppropriateToConnection() {
        return true;
    }
}
