/*
 * Writes a Preferences node and its whole subtree as a UTF-8 XML preferences document. The
 * constructor emits the prolog once; write then wraps one root element around writeNodeData, which
 * writes a node's key/value map and recurses into each child node. All key, value and node-name
 * text passes through escapeAttribute, and write flushes the writer without closing the stream.
 */
package com.dalteren.util.prefs;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

class Exporter {
   private Writer output;
   
   /**
    * Characters escapeAttribute replaces: the five markup characters get named entities, while
    * newline and carriage return get numeric references.
    */
   private static final String RESERVED         = "<>&'\"\n\r";
   private static final String CHARSET          = "UTF-8";
   private static final String PROLOG           =  "<?xml version=\"1.0\" encoding=\"" + CHARSET + "\"?>" +
                                                   "<!DOCTYPE preferences \"http://java.sun.com/dtd/preferences.dtd\">";
   

   public Exporter(OutputStream stream) throws IOException { 
      this.output = new OutputStreamWriter(stream, CHARSET);
      initStream();
   }

   private void initStream() throws IOException {  
     output.write(PROLOG);
   }

public void write(Preferences pref) throws IOException {
    output.write("<preferences>");
    startRoot(pref);
    writeNodeData(pref);
    endRoot();
    output.write("</preferences>");
    output.flush();
  }
  
  private void startRoot(Preferences root) throws IOException { 
    output.write("<root type=\"");
    // The root's type attribute comes from whichever tree the passed node belongs to, not from the
    // top of that tree.
    output.write(root.isUserNode() ? "user" : "system");
    output.write("\">");
  }
  
  private void endRoot() throws IOException { 
    output.write("</root>");
  }
  
  private void writeMap(Preferences prefs) throws IOException {
    output.write("<map>");

    String[] keys = null;
    
    // If the store fails, keys stays null and an empty map element is still written.
    try {
      keys = prefs.keys();
    } catch (BackingStoreException e) {
      // this should never happen
    }

    if (keys != null) {
        for (int i = 0; i < keys.length; i++) {
           if (keys[i] != null) {
              output.write("<entry key=\"");
              output.write(escapeAttribute(keys[i]));
              output.write("\" value=\"");
              // The empty default is written if a key disappears between keys() and get().
              output.write(escapeAttribute(prefs.get(keys[i], "")));
              output.write("\"/>");
           }
        }
    }

    output.write("</map>");
  }
  
  public void writeNodeData(Preferences node) throws IOException {

    writeMap(node);
    
    String[] children = null;

    try {
      // A failure here leaves children null, so the node is written with its map but no child
      // elements.
      children = node.childrenNames();  
    } catch (BackingStoreException e) {
      // this should never happen
    }
    
    if (children != null) {
        for (int i = 0; i < children.length; i++) {
           Preferences child = node.node(children[i]);
           if (child != null) {
              startNode(child);
              // Recursion depth equals the subtree depth, and each child's map is written before
              // its own children.
              writeNodeData(child);
              endNode();
           }
        }
    }

  }
  
  private void startNode(Preferences node) throws IOException {
    output.write("<node name=\"");
    output.write(escapeAttribute(node.name()));
    output.write("\">");
  }

  private void endNode() throws IOException { 
     output.write("</node>");
  }
  
  private static String escapeAttribute(String value) {
		StringBuffer sb = new StringBuffer(value.length() + 32);

		sb.append(value);

		// The bound is reread on every pass because replacements lengthen the buffer while
		// scanning.
		for (int i = 0; i < sb.length(); i++) {
			char c = sb.charAt(i);

			if (RESERVED.indexOf(c, 0) >= 0) {
				switch (c) {
					// replace(i++, i, ...) replaces the single character at the old i. For "<" at
					// 0: i becomes 1, then 3, and the loop's i++ lands on 4, just past "&lt;".
					case '<':  sb.replace(i++, i, "&lt;");   i += 2; break;
					case '>':  sb.replace(i++, i, "&gt;");   i += 2; break;
					case '&':  sb.replace(i++, i, "&amp;");  i += 3; break;
					case '\'': sb.replace(i++, i, "&apos;"); i += 4; break;
					case '"':  sb.replace(i++, i, "&quot;"); i += 4; break;
					default: {
						// Escapes newline and carriage return numerically. For example, '\n'
						// becomes "&#10;", and i ends on the ';' before the loop advances past it.
						sb.setCharAt(i++, '&');
						sb.insert(i++, '#');

						String code = String.valueOf((int)c);

						sb.insert(i, code);
						// After the digits are inserted, i moves past them so the semicolon lands
						// right after the code.
						sb.insert(i += code.length(), ';');
					}
				}
			}
		}

		return new String(sb);
	}
}
