/*
 * STAND-IN: this is not Apple's class. It stands in for com.apple.eio.FileManager, part of the
 * Mac-only Apple Java API that can't be had on Linux, so that com.dalteren.mac.OSUtils compiles.
 * Only the member OSUtils calls is here; the program calls it only on a Mac.
 */
package com.apple.eio;

import java.io.File;
import java.io.FileNotFoundException;

public class FileManager {

    private FileManager() {
    }

    /**
     * The path of a user folder named by its four-character code: 'pref' is ~/Library/Preferences,
     * 'docs' is ~/Documents. Other codes aren't known here.
     */
    public static String findFolder(int folderType) throws FileNotFoundException {
        String home = System.getProperty("user.home");
        if (folderType == 0x70726566) { // 'pref'
            return new File(home, "Library/Preferences").getPath();
        }
        if (folderType == 0x646f6373) { // 'docs'
            return new File(home, "Documents").getPath();
        }
        // Only two codes resolve in this stub; Apple's class also resolves macOS's other folder
        // codes.
        throw new FileNotFoundException("Unknown folder type " + folderType);
    }
}
