package com.dalteren.kali;

import com.dalteren.CDebug;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.MessageDisplayer;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.intermapper.text.IMDocument;
import com.dalteren.intermapper.xml.ChartParser;
import com.dalteren.intermapper.xml.EdgeParser;
import com.dalteren.intermapper.xml.VertexParser;
import com.dalteren.io.Base64Util;
import com.dalteren.io.Base64Writer;
import com.dalteren.io.BufferedInputStream;
import com.dalteren.io.InflaterInputStreamFilter;
import com.dalteren.util.Queue;
import com.dalteren.xml.XMLName;
import com.dalteren.xml.XMLSource;

import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.SocketException;
import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.zip.Inflater;

import javax.swing.JOptionPane;

//******************************************************************************
/* <p>
* <pre>
*
* Description:
*
* This class is responsible for building KaliEvents for a POST response.
* This class will be responsible for consuming a POST response, return a valid
* KaliEvent, or throw a ParseException if the POST response was badly formatted.
*
* </pre> <p>
*/
public abstract class KaliParser extends KaliElementHandler
{

	/**
	* Initializes instances of KaliParser subclasses.
	* This is a complicated parsers constructor because it must initialize parts
	* of the cyclic structure required by nested list parsing.
	*
	* @param parentParser a KaliParser or KaliListParser
	* @param read the KaliProtocolReader
	* @param buff CharArrayWriter to write characters to
	*/
	public KaliParser(Queue<KaliEvent> q, KaliParser parentParser, KaliProtocolReader read, Base64Util b64,
			Inflater inf, CharArrayWriter buff)
	{
		init(parentParser, read, buff);
		queue = q;
		base64 = b64;
		inflater = inf;
	}

	//--------------------------------------------------------------------------
	@Override
	public void startElement(XMLName name, KaliAttributes attributes) throws ParseException
	{
		int ID = name.uniqueID;

		// The buffer is reset at every start and end tag, so it holds only the text of the element
		// most recently opened.
		buffer.reset();
		if (ID == BASE64)
		{
			String filename = attributes.get("name");
			InputStream input = getInputStream();
			Object file = writeFile(base64, input, filename, "BASE64", event);

			// A KaliEvent here is the error response from writeFile, and it replaces the current
			// event. Any other result becomes the event's value.
			if (file instanceof KaliEvent)
				event = (KaliEvent) file;
			else
				event.setValue(file);
		}
		else if (ID == ZIP)
		{
			// The Inflater is shared across <zip> elements, so its state from an earlier stream
			// must be cleared before a new one is inflated.
			inflater.reset();
			InputStream input = getInputStream();
			input = new BufferedInputStream(new InflaterInputStreamFilter(input, inflater, 16384));

			String filename = attributes.get("name");
			if (filename != null)
			{
				// The <zip> element is actually a file download
				Object file = writeFile(base64, input, filename, "ZIP", event);

				if (file instanceof KaliEvent)
					event = (KaliEvent) file;
				else
					event.setValue(file);
			}
			else
			{
				// The <zip> element is just a blob of ZIPped XML data
				try
				{
					// The inflated XML is fed back into the same parser, so the elements inside it
					// reach these same handlers.
					parser.filter(input);
				}
				catch (ParseException err)
				{
					// May want to throw a KaliParseException or something, not really sure yet

					CDebug.error("XML", "ParseException while parsing ZIPed input: " + err.getMessage());
					logBackTrace();

					// The error is rethrown after logging, so the caller still stops.
					throw err;
				}
			}
		}
		else if (ID == RAW)
		{
			// Stop XML parsing at a <raw> element.
			parser.stopParsing();
		}
		else if (ID == DATA)
		{
			String datasetName = attributes.get("name");
			data = new BinaryData(datasetName);

			// The first <data> turns a null value into a list. Later ones are appended only when
			// the value is already a List, and are otherwise left out of the value.
			if (event.getValue() == null) // Change the form of the KaliEvent's value to List
			{
				List<BinaryData> list = new LinkedList<>();
				list.add(data);
				event.setValue(list);
			} // else check that the value is a List, as it should be
			else
			{
				Object oldValue = event.getValue();
				if (oldValue instanceof List) // and also modify the List
				{
					List<BinaryData> list = castAsList(oldValue);
					list.add(data);
				}
			}

			// If the next character in the XML stream is a Base64 character,
			// then treat this as a non-empty dataset, otherwise, treat it as
			// an empty dataset.  Testing for base64 protects us if some evil
			// server manages to put some other crap in between <data></data>.
			// An anal version of this code might look for the </data> string.
			// NOTE: This may fail if there is whitespace between <data>
			// and the </data> end tag.
			XMLSource source = parser.getSource();
			boolean emptyData = true;
			if (!source.atEndOfStream())
			{
				try
				{
					int ch = source.read();
					// Only a character that cannot be base64, such as the '<' of "</data>", marks
					// the dataset as empty. A negative read counts as non-empty, so decoding is
					// still attempted.
					emptyData = ch >= 0 && !Base64Util.isBase64Char((char) ch);
					// The peeked character is pushed back so the base64 reader or the XML parser
					// reads it next.
					source.pushBack();
				}
				catch (IOException ioe)
				{
					CDebug.warn("XML", "Could not peek at next char to detect empty dataset.", ioe);
					// If the peek fails, the dataset is treated as non-empty so decoding is still
					// attempted.
					emptyData = false;
				}
			}
			if (emptyData)
			{
				CDebug.debug("XML", "<data> element appears to be empty.");
				// An empty dataset gets a zero-length array rather than null.
				data.setData(new byte[0], 0, 0);
			}
			else
			{
				// Record the decoded data in the data object
				ByteArrayOutputStream byteStream = new ByteArrayOutputStream(2048);
				// Output for this dataset name goes to byteStream rather than a file. The result
				// of writeFile is not used here.
				base64.redirectFile(datasetName, byteStream);
				InputStream input = getInputStream();
				writeFile(base64, input, datasetName, "DATA", event);
				data.setData(byteStream.toByteArray(), 0, byteStream.size());
				try
				{
					byteStream.close();
				}
				catch (IOException e)
				{
					CDebug.debug("XML", "Unexpected error closing ByteArrayOutputStream for DATA.", e);
				}
			}
		}
		else if (ID == VALUE)
		{
			value = new AttributeValue(attributes.get("target"));

			if (event.getValue() == null) // Change the form of the KaliEvent's value to List
			{
				LinkedList<AttributeValue> list = new LinkedList<>();
				list.add(value);
				event.setValue(list);
			} // else check that the value is a List, as it should be
			else
			{
				Object oldValue = event.getValue();
				if (oldValue instanceof List) // and also modify the List
				{
					List<AttributeValue> list = castAsList(oldValue);
					list.add(value);
				}
			}
		}
		else // Not a zip, base64, raw, data or value element so find the real ElementParser
		{
			// The handler receives the current event value, and whatever it returns replaces that
			// value.
			KaliElementHandler handler = getParser(name.toString());
			if (handler != null)
			{
				handler.init(parser.getProtocolHandler(), parser, buffer);
				handler.parse(name, attributes, event.getValue());
				event.setValue(handler.getValue());
			}
			else if (ID == ChartParser.TAG_ID || ID == VertexParser.TAG_ID || ID == EdgeParser.TAG_ID)
			{
				String msg = null;
				if (event.getValue() != null)
					msg = event.getValue().toString();

				CDebug.info("XML", "Ignoring tag: " + name + ".");
				CDebug.debug("XML", "Kali event value is: " + msg);
				logBackTrace();
			}
		}
	}

	@Override
	public void endElement(XMLName name) throws ParseException
	{
		int ID = name.uniqueID;

		if (ID == DATA)
		{
			if (buffer.size() > 0)
				CDebug.warn("XML", "<data> buffer is non-empty: " + buffer.toString());

			data = null;
		}
		else if (ID == VALUE)
		{
			// Text content fills the value only when none was set and the text is not empty.
			if (value.getValue() == null)
			{
				String chars = buffer.toString();

				if (chars != null && chars.length() > 0)
					value.setValue(chars);
			}

			value = null;
		}
		else // Before finishing, check to see if the current parser is a KaliListParser instance
		{
			if (parser.getProtocolHandler() instanceof KaliListParser)
			{
				KaliListParser listparser = (KaliListParser) parser.getProtocolHandler();
				// The list parser's value is copied to the event only when the closing tag is the
				// one it is registered for.
				if (listparser == getParser(name.toString()))
					event.setValue(listparser.getValue());
			}
		}

		buffer.reset();
	}

	//--------------------------------------------------------------------------

	/** Adds an element parser keyed under its associated XML element tag */
	public void putParser(String tag, KaliElementHandler handler)
	{
		synchronized (this)
		{
			if (parsers == null)
				parsers = new HashMap<>(20);

			// Handlers for a tag are kept in order of registration. getParser returns the earliest
			// one still present, and removeParser removes that same one.
			List<KaliElementHandler> tagParsers = parsers.get(tag);
			if (tagParsers == null)
			{
				tagParsers = new LinkedList<>();
				parsers.put(tag, tagParsers);
			}
			tagParsers.add(handler);
		}
	}

	/**
	* Gets the element parser for the specified XML element tag.
	* This is an inefficient name (string) based lookup - this may be a
	* performance issue.
	*/
	public KaliElementHandler getParser(String tag)
	{
		// When this parser has no handler for the tag, the lookup falls back to each ancestor
		// KaliParser in turn.
		KaliElementHandler handler = null;
		synchronized (this)
		{
			if (parsers != null)
			{
				List<KaliElementHandler> tagParsers = parsers.get(tag);
				if (tagParsers != null)
				{
					// An empty list is dropped during the lookup.
					if (tagParsers.size() > 0)
						handler = tagParsers.get(0);
					else
						parsers.remove(tag);
				}
			}
		}

		// Let parent parsers handle this element if we don't.
		if (handler == null && parent instanceof KaliParser)
				handler = ((KaliParser) parent).getParser(tag);

		return handler;
	}

	/** Removes an element parser */
	public void removeParser(String tag)
	{
		synchronized (this)
		{
			if (parsers != null)
			{
				List<KaliElementHandler> tagParsers = parsers.get(tag);
				if (tagParsers != null)
				{
					if (tagParsers.size() > 0)
						tagParsers.remove(0);

					if (tagParsers.isEmpty())
						parsers.remove(tag);
				}
			}
		}
	}

	//--------------------------------------------------------------------------
	/**
	* Logs information about the current parser (and its parents) to help in
	* debugging mysterious parsing failures and deadlocked threads.
	*/
	public void logBackTrace()
	{
		logBackTrace(null);
	}

	/**
	* @see #logBackTrace()
	*/
	public void logBackTrace(OutputStream out)
	{
		CDebug.error("KaliParser", this + "\n\t" + paramString());

		if (parser != null)
			parser.logBackTrace(out);
	}

	/**
	* Gets a string containing relavent parameters for this parser.
	*/
	public String paramString()
	{
		return "event: " + event +
				"\n\tqueue: " + queue;
	}

	/** Constructs an InputStream for this parser. */
	protected InputStream getInputStream()
	{
		XMLSource source = parser.getSource();
		InputStream input;
		// The source must be an InputStream or a Reader, since anything else fails the cast.
		if (source instanceof InputStream)
			input = base64.getInputStream((InputStream) source);
		else
			input = base64.getInputStream((Reader) source);
		return input;
	}

	// avoid repeating the same error over and over
	private static IOException previousIOErr = null;
	private static Instant previousIOErrTimestamp = null;

	/**
	 * Returns true only for the same error, by CDebug.equals, within one day of when it was last
	 * reported. The timestamp moves only when the error is reported, so the day counts from the
	 * first report. A match at 09:00 and again at 20:00 is suppressed; one the next day at 10:00
	 * is reported and starts a new day. These fields are static, so the window is shared by all
	 * parsers.
	 */
	private static boolean filterDuplicateIOException(IOException e)
	{
		Instant now = Instant.now();
		boolean result = (previousIOErrTimestamp != null) && CDebug.equals(e, previousIOErr) &&
				(Duration.between(previousIOErrTimestamp, now).compareTo(Duration.ofDays(1)) < 0);
		if (!result)
		{
			previousIOErr = e;
			previousIOErrTimestamp = now;
		}
		return result;
	}

	// heuristic
	private static boolean isENOSPC(IOException e)
	{
		// A null message counts as no match. The check is on message text, matched without regard
		// to case.
		String m = e != null && e.getMessage() != null ? e.getMessage().toLowerCase() : "";
		return (m.contains("not enough space") || m.contains("space left on device"));
	}

	/**
	* Receives files from a server and saves them locally on behalf of a user.
	* @param input the binary contents of a file
	* @param filename the file will be saved to a file with this name
	* @param type "BASE64", "ZIP" or "DATA" (used for error messages)
	*/
	protected static Object writeFile(Base64Util base64, InputStream input, String filename,
			String type, KaliEvent event) throws ParseException
	{
		Object value;
		Base64Writer writer = base64.getFileWriter();
		try
		{
			value = base64.setOutputFile(filename);
			writer.rawWrite(input);
		}
		catch (SocketException sktErr)
		{
			CDebug.error("XML", "SocketException while writing " + type + " contents: " +
					sktErr.getMessage());
			// Only socket errors abort parsing. Other I/O errors are reported and turned into a
			// response.
			throw new ParseException(sktErr);
		}
		catch (IOException io)
		{
			// On either branch the result becomes a KaliResponse with code 801 that carries the
			// exception, or null when there is no event. Processing of the command continues.
			if (filterDuplicateIOException(io))
			{
				CDebug.warn("XML", "Repeated IOException: " + io, io);
			}
			else
			{
				String base;
				// The disk-full text is used only when the event is a KaliResponse.
				if (isENOSPC(io) && event instanceof KaliResponse)
					base = GUIResources.getText("errors", "The disk seems to be full.");
				else
					base = GUIResources.getText("errors", "I/O error while writing file:");
				String reason = base + "\n" + IMDocument.escapeIMML(io.getLocalizedMessage());
				// try to recover with a message window
				String statusPattern = GUIResources.getText("errors", "Cannot download ''{0}''.");
				String status = MessageDisplayer.getStatusWithArguments(statusPattern, filename);
				String title = GUIResources.getText("errors", "Download Failed");
				OptionDialogFactory.showMessageDialogLater(status, reason, title, JOptionPane.ERROR_MESSAGE);
			}
			// not using throws, don't abort the command processing!
			value = (event == null) ? null
					: new KaliResponse(event.getID(), 801, io);
		}
		finally
		{
			try
			{
				// The writer is closed on every path, including the rethrown socket error.
				writer.close();
			}
			catch (IOException ioerr)
			{
				CDebug.warn("XML", "Could not close Base64Writer: " + ioerr, ioerr);
			}
		}

		return value;
	}

	//--------------------------------------------------------------------------
	// Protected Data

	/** A Kali Protocol content encoding for binary data. */
	protected static final int BASE64 = getNameID("base64");

	//
	// Pre-prepared ElementNameSpace IDs for performance increase.
	//
	protected static final int ZIP = getNameID("zip");
	protected static final int RAW = getNameID("raw");
	protected static final int DATA = getNameID("data");
	protected static final int VALUE = getNameID("value");

	/** The queue of Kali events. */
	protected final Queue<KaliEvent> queue;

	/** Decodes base64 data sent by a server. */
	protected final Base64Util base64;

	/** Decompresses data fetched from the server. */
	protected final Inflater inflater;


	//--------------------------------------------------------------------------
	// Protected Temp Data

	/** The current event this parser is processing. */
	protected KaliEvent event;

	/** data represents the current <data> element being parsed. */
	protected BinaryData data;

	/** value represents the current <value> element being parsed. */
	protected AttributeValue value;

	//--------------------------------------------------------------------------

	/**
	* A lookup table for tag names to a list of element parsers for that tag.
	* This is an inefficient name (string) based lookup - this may be a
	* performance issue.
	*/
	private Map<String, List<KaliElementHandler>> parsers;
}
