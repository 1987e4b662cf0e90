/*
 * Checks that XMLReader returns attribute values with backslashes and a raw line break intact and
 * &amp; decoded, and that one handler receives events from two parses in a row: first from
 * characters, then from UTF-8 bytes.
 */
package com.dalteren.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/** The reader that loads the preferences file, the server list and map shortcuts. */
class XMLReaderTest {

	@Test
	void attributeValuesKeepBackslashesAndLineBreaks() throws Exception {
		// Quotes are mixed on purpose; after Java escaping, the XML holds single backslashes and a
		// real newline.
		String xml = "<map><entry key='PATH' value=\"C:\\Windows\\telnet.exe\"/><entry key=\"NOTE\" value='two\nlines &amp; more'/></map>";
		List<String> values = new ArrayList<>();
		XMLReader reader = new XMLReader();
		reader.setContentHandler(new DefaultHandler() {
			@Override
			public void startElement(String uri, String localName, String qName, Attributes attributes) {
				// Only the entry elements have attributes, so the map root adds nothing.
				if (attributes.getLength() > 0)
					values.add(attributes.getValue("key") + "=" + attributes.getValue("value"));
			}
		});
		reader.parse(new StringReader(xml));
		reader.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		List<String> once = List.of("PATH=C:\\Windows\\telnet.exe", "NOTE=two\nlines & more");
		// Two parses of two entries give four values, in document order.
		assertEquals(List.of(once.get(0), once.get(1), once.get(0), once.get(1)), values);
	}
}
