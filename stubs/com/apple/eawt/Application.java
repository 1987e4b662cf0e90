/*
 * STAND-IN: this is not Apple's class. It stands in for com.apple.eawt.Application, part of the
 * Mac-only Apple Java API that can't be had on Linux, so that com.dalteren.mac.OSUtils compiles.
 * Only the member OSUtils calls is here; the program calls it only on a Mac.
 */
package com.apple.eawt;

public class Application {

    private static final Application application = new Application();

    private Application() {
    }

    /** The one Application object of this program. */
    public static Application getApplication() {
        return application;
    }
}
