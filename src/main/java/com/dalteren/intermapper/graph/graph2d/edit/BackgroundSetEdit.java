/*
 * Reads an image file once, at construction, and keeps its Base64 text inside a base64 element
 * whose name attribute is the escaped filename; that string is the edit's value. Like the other
 * request-only edits, it cannot be undone or redone, is not significant and ignores listeners.
 */
package com.dalteren.intermapper.graph.graph2d.edit;

import com.dalteren.gui.GUIResources;
import com.dalteren.intermapper.graph.graph2d.Graph2D;
import com.dalteren.io.Base64Util;
import com.dalteren.io.BufferedInputStream;
import com.dalteren.kali.KaliEditListener;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;

/**
* An edit that contains the background image data.
*/
public class BackgroundSetEdit extends AbstractKaliEdit {
	
	private final String data;
	
	public BackgroundSetEdit(Graph2D graph, String path, String filename)
		throws IOException
	{
		super(graph);
		
		InputStream input = new FileInputStream(path);
		try {
			// Sizes the buffer from available(), which is only an estimate: twice that byte count,
			// at least 100, plus 90 more for the tags and the name.
			int len = input.available() * 2;
			if (len < 100) len = 100;
			StringWriter writer = new StringWriter(len + 90);
			
			writer.write("<base64 name='");
			writer.write(escapeAttribute(filename));
			writer.write("'>");
			
			Base64Util.encode(new BufferedInputStream(input), writer);
			
			writer.write("</base64>");
			writer.flush();
			writer.close();
			data = writer.toString();
		} finally {
			input.close();
		}
	}
	
	public boolean canUndo() {
		return false;
	}
	
	public boolean canRedo() {
		return false;
	}
	
	public boolean isSignificant() {
		return false;
	}
	
	public String getPresentationName() {
		return GUIResources.getText("label", "Background Image");
	}
	
	public String getKaliEditName() {
		return "setbackground";
	}
	
	public Object getKaliEditValue() {
		return data;
	}
	
	public String getErrorStatusString() {
		return GUIResources.getText("errors", "Unable to set the background of the map.");
	}
	
	public void addEditListener(KaliEditListener listener) {}
	
	protected void toggle() {}
	
	/**
	 * Replaces the five XML special characters with entities so the name stays inside the quoted
	 * attribute; "a&b's" becomes "a&amp;b&apos;s". s must not be null.
	 */
	private static String escapeAttribute(String s) {
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '\'': sb.append("&apos;"); break;
				case '"': sb.append("&quot;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
}
