package com.dalteren.gui.swing.action;

import com.dalteren.CDebug;
import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.intermapper.text.IMDocument;
import com.dalteren.util.StringUtils;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.text.MessageFormat;
import java.util.LinkedList;
import java.util.Locale;

import javax.swing.KeyStroke;

/**
 * Opens the help documentation. Its URL is worked out once, in the static initializer below. When
 * no help file is found, HELP_ERROR is set and the action shows that error instead of opening the
 * URL.
 */
public class HelpAction extends OpenURLAction implements KeyListener {

   public static final KeyStroke KEYSTROKE = KeyStroke.getKeyStroke(KeyEvent.VK_HELP, 0);

   public static final String CMD_OPEN_HELP = "open-help";

   public static final String HELP_FILE = "docs/InterMapperHelp/index.htm";
   public static final String HELP_FILE_DIR = "docs/InterMapperHelp/";
   private static final String DEFAULT_URL = "file://./docs/InterMapperHelp/index.htm";

   private static final String HELP_URL;
   private static final String HELP_ERROR;

   static {
      // The path may carry a query or fragment. For example, "docs/index.html#top" splits into
      // filePath "docs/index.html" and queryAndRef "#top". queryAndRef keeps its leading '?' or
      // '#' and is re-attached to the final URL.
      String defaultPath = System.getProperty("imremote.help", "docs/index.html");

      String filePath = defaultPath;
      String[] urlParts = filePath.split("[?#]", 2);
      filePath = urlParts[0];

      String queryAndRef = defaultPath.substring(filePath.length());

      // A relative path is resolved against the working directory.
      File help_file = new File(filePath);
      String error = null;

      if (!help_file.exists()) {

         // The help files aren't in the place they're supposed to be.  Look, in the following order:
         //
         // 1) /Contents/Resources/English.lproj (Mac bundle only)
         // 2) /Contents/Resources/en.lproj (Mac bundle only)
         // 3) /Contents/Resources/English.lproj with the default help file (Mac bundle only)
         // 4) com.apple.eio.FileManager.getResource() (Mac bundle only)
         // 5) The default help file relative to the location of the HelpAction class, if nothing was found
         //    above.  On Windows, this will be the installation directory.

         URL url = HelpAction.class.getResource("HelpAction.class");

         if (url != null) {

            // For a class inside a jar, the file part looks like
            // "file:/App/Contents/Java/im.jar!/com/...". Searching back from "!/" finds the slash
            // before "im.jar", so index marks the jar's directory. Outside a jar there is no "!/",
            // so index is -1 and the search below is skipped.
            String path = CUtils.unescapeURL(url.getFile());
            int index = path.lastIndexOf("!/");
            index = path.lastIndexOf("/", index);

            if (index >= 0) {

               // Null means nothing has been found yet. The fallback below runs only if this is
               // still null.
               help_file = null;
               int start = 0;
               if (path.startsWith("file:", 0)) {
                  start = "file:".length();
               }
               if (CUtils.isMac) {

                  int app = path.lastIndexOf("/Contents/", index);

                  if (app >= 0) {
                     // Path is in a Mac bundle, so look in the usual Mac-specified places.
                     int pathlen;
                     // Try English.lproj localized path
                     index = app + "/Contents/Resources/".length();
                     StringBuilder OSXRsrcPath = new StringBuilder(index + "English.lproj/".length() + filePath.length());
                     OSXRsrcPath.append(path.substring(start, app)).append("/Contents/Resources/").append("English.lproj/");
                     // Remembers the length up to "English.lproj/", so the default-file retry can
                     // truncate back to it.
                     pathlen = OSXRsrcPath.length();
                     OSXRsrcPath.append(filePath);
                     help_file = new File(new String(OSXRsrcPath));
                     if (!help_file.exists()) {
                        // Drops the first directory of the path. For example, "docs/index.html"
                        // has prefix 4, which leaves ".../English.lproj/index.html". A path with
                        // no slash, or one starting with '/', is left alone.
                        int prefix = filePath.indexOf('/', 0);
                        if (prefix > 0) {
                           // Try again without the leading directory of the help path.
                           final int deleteStart = OSXRsrcPath.length() - filePath.length();
                           OSXRsrcPath.delete(deleteStart, deleteStart + prefix + 1);
                           help_file = new File(new String(OSXRsrcPath));
                        }
                     }
                     if (!help_file.exists()) {
                        // Try en.lproj localized path
                        index = app + "/Contents/Resources/".length();
                        StringBuilder OSXRsrcPathb = new StringBuilder(index + "en.lproj/".length() + filePath.length());
                        OSXRsrcPathb.append(path.substring(start, app)).append("/Contents/Resources/").append("en.lproj/");
                        OSXRsrcPathb.append(filePath);
                        help_file = new File(new String(OSXRsrcPathb));
                        if (!help_file.exists()) {
                           int prefix = filePath.indexOf('/', 0);
                           if (prefix > 0) {
                              // Try again without the leading directory of the help path.
                              final int deleteStart = OSXRsrcPathb.length() - filePath.length();
                              OSXRsrcPathb.delete(deleteStart, deleteStart + prefix + 1);
                              help_file = new File(new String(OSXRsrcPathb));
                           }
                        }
                     }
                     if (!help_file.exists()) {
                        // Try again in English.lproj, using the default help file.
                        urlParts = HELP_FILE.split("[?#]", 2);
                        filePath = urlParts[0];
                        queryAndRef = HELP_FILE.substring(filePath.length());
                        OSXRsrcPath.setLength(pathlen);
                        OSXRsrcPath.append(filePath);
                        help_file = new File(new String(OSXRsrcPath));
                        if (!help_file.exists()) {
                           int prefix = filePath.indexOf('/', 0);
                           if (prefix > 0) {
                              // Try again without the leading directory of the help path.
                              final int deleteStart = OSXRsrcPath.length() - filePath.length();
                              OSXRsrcPath.delete(deleteStart, deleteStart + prefix + 1);
                              help_file = new File(new String(OSXRsrcPath));
                           }
                        }
                     }

                     if (!help_file.exists()) {
                        // Try using com.apple.eio.FileManager.getResource().  The result is often, but not
                        // necessarily, a File object.
                        LinkedList<String> pathToHelp = new LinkedList<String>();
                        try {
                           help_file = new File(filePath);
                           // Splits the path into names, first directory first. For example,
                           // "docs/InterMapperHelp/index.htm" becomes [docs, InterMapperHelp,
                           // index.htm]. The loop ends with help_file null.
                           while (help_file != null) {
                              pathToHelp.addFirst(help_file.getName());
                              help_file = help_file.getParentFile();
                           }
                           Method getResource;
                           Object file = null;
                           try {
                              // Loaded by name, so this class still links where the Apple class is
                              // absent.
                              Class<?> fileUtilClass = Class.forName("com.apple.eio.FileManager");
                              getResource = fileUtilClass.getMethod("getResource", new Class[] {String.class});
                              // Only the first name is looked up. The remaining names are appended
                              // to the result below.
                              file = getResource.invoke(null, pathToHelp.removeFirst());
                           } catch (InvocationTargetException e) {
                              // FileNotFoundException just means the resource is absent, so it is
                              // not logged.
                              if (!(e.getTargetException() instanceof FileNotFoundException)) {
                                 CDebug.printStackTrace(e);
                              }
                           } catch (Throwable t) {
                              // The class or method is not available.
                              CDebug.printStackTrace(t);
                           }
                           if (file instanceof File) {
                              help_file = (File) file;
                           } else if (file != null) {
                              // Not a File, so use its string form as the path.
                              help_file = new File(file.toString());
                           }
                           if (help_file != null) {
                              while (!pathToHelp.isEmpty()) {
                                 help_file = new File(help_file, pathToHelp.removeFirst());
                              }
                           }
                        } finally {
                           // When nothing exists, index moves to the slash before the .app bundle.
                           // The fallback then looks beside the bundle.
                           if (help_file == null || !help_file.exists()) {
                              index = path.lastIndexOf("/", app - 1);
                           }
                        }
                     }
                  }
               }

               if (help_file == null) {
                  // Fall back to the default help file relative to the class location.
                  urlParts = HELP_FILE.split("[?#]", 2);
                  filePath = urlParts[0];
                  queryAndRef = HELP_FILE.substring(filePath.length());
                  // Drops any "file:" prefix and keeps the directory through its trailing slash.
                  path = path.substring(start, index + 1) + filePath;
                  help_file = new File(path);
               }
            }
         }
         // The URL is still built from this missing path; only the error records the failure.
         if (!help_file.exists()) {
            error = GUIResources.getText("errors", "Help files not found at {0}.");
            error = MessageFormat.format(error, help_file);
         }
      }

      String urlString;

      try {
         String path = help_file.getAbsolutePath();

         if (File.separatorChar != '/') {
            path = path.replace(File.separatorChar, '/');
         }

         if (!path.startsWith("/")) {
            path = "/" + path;
         }

         if (!path.endsWith("/") && help_file.isDirectory()) {
            path += "/";
         }

         urlString = "file://" + path + queryAndRef;

      } catch (Throwable t) {
         CDebug.printStackTrace(t);
         // Any failure building the path falls back to the fixed relative URL.
         urlString = HelpAction.DEFAULT_URL;
      }

      // Percent-encodes the URL. On a Mac, each char of 128 or above becomes its UTF-8 bytes; for
      // example 'é' becomes "%C3%A9". Elsewhere, chars above 255 become their UTF-8 bytes, while
      // control chars, space (as "%20") and chars from 127 to 255 become one %XX from the char's
      // value. '%', '?' and '#' are left as they are.
      char[] in = urlString.toCharArray();
      StringBuilder out = new StringBuilder(in.length + 32);

      for (char ch : in) {
         if ((CUtils.isMac && ch >= 128) || ch > 255) {
            byte[] utf8;
            try {
               // UTF-8 is always supported by the platform, so the fallback is not expected to
               // run.
               utf8 = String.valueOf(ch).getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
               utf8 = String.valueOf(ch).getBytes();
            }
            int numBytes = utf8.length;
            for (int j = 0; j < numBytes; j++) {
               out.append('%');
               out.append(CUtils.HEX[(utf8[j] & 0xF0) >> 4]);
               out.append(CUtils.HEX[utf8[j] & 0xF]);
            }
         } else if (ch <= 31 || ch >= 127 || ch == ' ') {
            out.append('%');
            out.append(CUtils.HEX[(ch & 0xF0) >> 4]);
            out.append(CUtils.HEX[ch & 0xF]);
         } else {
            out.append(ch);
         }
      }

      HELP_URL = new String(out);

      if (error != null && error.length() > 0) {
         error = IMDocument.escapeIMML(error);
      }

      // Null exactly when the help file was found.
      HELP_ERROR = error;
   }

   /**
    * Static initializers run in textual order. This must stay below the static block, or the
    * constructor would receive a null HELP_URL.
    */
   public static final HelpAction INSTANCE = new HelpAction();

   private HelpAction() {
      super(CMD_OPEN_HELP, HELP_URL);
   }

   /**
    * Converts a path containing docs/InterMapperHelp/ into the corresponding path under
    * /Resources/English.lproj/docs/InterMapperHelp/, keeping the part of the path before the help directory.
    * 
    * Returns null when not running on a Mac, or when 'currentTriedHelpFile' does not contain
    * "docs/InterMapperHelp/".
    * 
    * @param currentTriedHelpFile A full or relative path to a file in the docs/InterMapperHelp/ directory.
    * @return the corresponding path under /Resources/English.lproj/, or null if none can be calculated.
    */
   public static String getAlternativeHelpURLForMac(String currentTriedHelpFile) {
      if (!CUtils.isMac)
         return null;

      String helpFileDir = HELP_FILE_DIR;
      // Returns null when the help directory is not in the path.
      int index = StringUtils.indexOfSubstr(currentTriedHelpFile, 0, helpFileDir, false);
      if (index < 0)
         return null;

      // For example, "docs/InterMapperHelp/index.htm" becomes
      // "/Resources/English.lproj/docs/InterMapperHelp/index.htm".
      String helpFileName = currentTriedHelpFile.substring(index + helpFileDir.length());

      // Keep the part of the path before the help directory
      StringBuilder builder = new StringBuilder(currentTriedHelpFile.substring(0, index));

      // Append a path to the Mac bundle folder where InterMapperHelp is located
      builder.append("/Resources/");

      // Append the localized folder
      Locale.getDefault();
      // The folder is always English.lproj, whatever the locale.
      builder.append("English." + "lproj/");

      // Append a path to help file.
      builder.append(HELP_FILE_DIR + helpFileName);

      return builder.toString();
   }

   @Override
   public void actionPerformed(ActionEvent evt) {
      if (HELP_ERROR != null) {
         Component comp = null;
         if (evt.getSource() instanceof Component) {
            comp = (Component) evt.getSource();
         }

         final String command = evt.getActionCommand();
         // On a Mac, an open-help command on the default help URL is still passed to doAction.
         // doAction may switch to the English.lproj path; every other case reports HELP_ERROR.
         if (CUtils.isMac && url.indexOf(HELP_FILE) >= 0 && command != null && command.equalsIgnoreCase(CMD_OPEN_HELP)) {
            // try to open alternative help file location [OSX BUNDLE ONLY]
            doAction(url, comp, command);
         } else {
            showError(url, comp, new IOException(HELP_ERROR));
         }
      } else {
         super.actionPerformed(evt);
      }
   }

   @Override
   public void keyPressed(KeyEvent e) {

      // Unlike actionPerformed, the Help key always shows the error when HELP_ERROR is set.
      if (e.getKeyCode() == KeyEvent.VK_HELP) {
         if (HELP_ERROR != null) {
            showError(url, e.getComponent(), new IOException(HELP_ERROR));
         } else {
            doAction(url, e.getComponent(), "open-help");
         }
      }

   }

   @Override
   public void keyReleased(KeyEvent e) {

   }

   @Override
   public void keyTyped(KeyEvent e) {

   }

   /**
    * Public entry to the static doAction.
    */
   public void myDoAction(String url, Component comp, String command) {
      doAction(url, comp, command);
   }

   public static void main(String[] args) {
      HelpAction ac = new HelpAction();
      String url = "file:///Volumes/InterMapper_RemoteAccess_5.8d1.dmg/IM%20RemoteAccess.app/Contents/Java/docs/InterMapperHelp/index.htm";
      File f = new File(url);
      boolean b = false;
      if (!f.exists()) {
         f = new File("/Volumes/InterMapper_RemoteAccess_5.8d1.dmg/IM RemoteAccess.app/Contents/Resources/English.lproj/docs/InterMapperHelp/index.htm");
         if (f.exists()) {
            b = true;
         }
      }
      ac.myDoAction(url, null, CMD_OPEN_HELP);
   }
}
