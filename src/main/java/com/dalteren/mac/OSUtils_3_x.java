/*
 * Links the Mac OS about, quit, open-document and print-document events to the matching
 * Application methods, and finds the system preferences folder.
 */
package com.dalteren.mac;

import com.apple.mrj.MRJAboutHandler;
import com.apple.mrj.MRJApplicationUtils;
import com.apple.mrj.MRJFileUtils;
import com.apple.mrj.MRJOpenDocumentHandler;
import com.apple.mrj.MRJPrintDocumentHandler;
import com.apple.mrj.MRJQuitHandler;
import com.apple.mrj.jdirect.Linker;
import com.apple.mrj.macos.frameworks.Carbon;
import com.dalteren.Application;

import java.io.File;
import java.io.FileNotFoundException;

public class OSUtils_3_x extends Linker implements Carbon {

	public static void registerOSEventHandlers(final Application app) {
		// When this toolkit check fails, no handler is registered.
		if (MRJApplicationUtils.isMRJToolkitAvailable()) {
			MRJApplicationUtils.registerAboutHandler(new MRJAboutHandler() {
				public void handleAbout() {
					app.doAbout();
				}
			});


			MRJApplicationUtils.registerQuitHandler(new MRJQuitHandler() {
				// The flag lets only the first quit event call doQuit, and that call then ends by
				// throwing; later quit events return quietly.
				private boolean alreadyQuit = false;
				public void handleQuit() {
					if (!alreadyQuit) {
						alreadyQuit = true;
						app.doQuit();
						throw new IllegalStateException("Exitting in another Thread.");
					}
				}
			});


			MRJApplicationUtils.registerOpenDocumentHandler(new MRJOpenDocumentHandler() {
				public void handleOpenFile(File file) {
					app.doOpenFile(file);
				}
			});

			MRJApplicationUtils.registerPrintDocumentHandler(new MRJPrintDocumentHandler() {
				public void handlePrintFile(File file) {
					app.doPrintFile(file);
				}
			});

		}
	}



	public static File getPreferencesFolder() throws FileNotFoundException {
		// A FileNotFoundException from the lookup passes through to the caller.
		return MRJFileUtils.findFolder(MRJFileUtils.kPreferencesFolderType);
	}

}
