/*
 * Turns XML text into SAX events using a java.io.StreamTokenizer whose character classes are
 * switched as parsing moves between prolog, text, tags and entities. parse(InputSource) picks a
 * byte stream, a character stream or a URL, and each route builds a tokenizer and calls parse(),
 * which skips the prolog, hands the first element to startTag and then loops in parseContent until
 * end of input. parseContent emits text as characters events, sends '<' to beginTag, which
 * dispatches to startTag, endTag or comment, and sends '&' to parseEntity. Open element names are
 * kept on stack so end tags can be matched, and one AttributesImpl is refilled for each start tag.
 * Errors go to the error handler, by default this object, which logs a dump of the buffered input
 * and rethrows.
 */
package com.dalteren.xml;

import com.dalteren.CDebug;
import com.dalteren.io.AbstractFilterableInputStream;
import com.dalteren.io.BufferedInputStream;
import com.dalteren.io.FilterableInputStream;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StreamTokenizer;
import java.io.UnsupportedEncodingException;
import java.net.URL;

import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * A minimal SAX parser built on StreamTokenizer.
 **/
public class XMLReader implements org.xml.sax.XMLReader, ErrorHandler {
	/**
	 * Size in bytes of the BufferedInputStream that parse(InputStream) wraps around its input;
	 * logBackTrace prints that stream's buffer.
	 */
	public static final int IN_BUFFER = 65536;
	// Token types reported by the tokenizer.
	private static final int TT_WORD = -3;
	/**
	 * Both values equal StreamTokenizer's TT_WORD and TT_EOF, so they compare directly with
	 * nextToken() results.
	 */
	private static final int TT_EOF = -1;
	/**
	 * Replaced by each parse(InputStream) and parse(Reader); parse, parseContent, startTag and
	 * parseEntity keep changing its character classes, and each relies on the classes the previous
	 * step left behind.
	 */
	private StreamTokenizer input;
	protected ContentHandler content;
	/**
	 * By default error and fatalError log a backtrace and throw, while warning only logs; a
	 * handler that returns instead of throwing lets the methods below carry on after the failed
	 * check.
	 */
	protected ErrorHandler error = this;
	/**
	 * These hold element names: startElement puts the new element in publicID and moves the old
	 * publicID to systemID. They are passed as the ids of every SAXParseException raised.
	 */
	protected String publicID,systemID;

	/** Reuse the same Attributes for each startElement.
	 **/
	protected final AttributesImpl attributes = new AttributesImpl();
	/**
	 * Names of open elements: startTag pushes each non-empty start tag, endTag pops and compares,
	 * and parse reports any name left at end of input.
	 */
	protected final ElementStack stack = new ElementStack();

	/**
	 * Set for the length of parse(); a call made while it is true returns at once without sending
	 * events.
	 */
	protected volatile boolean parsing;

	/* (non-Javadoc)
	 * @see org.xml.sax.ErrorHandler#error(org.xml.sax.SAXParseException)
	 */
	public void error(SAXParseException exception) throws SAXException {
		// Rethrowing makes every error reported to this handler end the parse.
		logBackTrace();
		throw exception;
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ErrorHandler#fatalError(org.xml.sax.SAXParseException)
	 */
	public void fatalError(SAXParseException exception) throws SAXException {
		logBackTrace();
		throw exception;
	}

	/**
	 * Set only by parse(InputStream); the tokenizer reads through it, so filter() can swap the
	 * stream beneath without rebuilding the tokenizer.
	 */
	private FilterableInputStream byteStream;

	/**
	 * Set only by parse(Reader). Quoted attribute values are read straight from it, or from
	 * byteStream when it is null.
	 */
	private Reader charStream;

	/**
	 * (Almost) atomically filter the incoming stream: parses content
	 * from the given stream, then restores the original source stream.
	 **/
	public void filter(InputStream filter) throws SAXException {
		// Requires byteStream from a prior parse(InputStream). Swapping its inner stream makes
		// parseContent consume the filter until that stream's end of input.
		InputStream sourceStream = byteStream.getInputStream();
		byteStream.setInputStream(filter);
		try {
			// Only content is parsed, so '<' and '&' must already be ordinary, as parse() leaves
			// them once the first start tag is read.
			parseContent();
		} catch (EOFException eof) {
			logBackTrace();
			// The line number comes from the tokenizer; no column is tracked, hence -1.
			throw new SAXParseException("Unexpected EOF whilst parsing FilterableInputStream " + filter, publicID, systemID, input.lineno(), -1, eof);
		} catch (IOException io) {
			logBackTrace();
			throw new SAXParseException("IOException whilst parsing FilterableInputStream " + filter, publicID, systemID, input.lineno(), -1, io);
		} finally {
			// Restored even when parsing fails, so the outer document continues from its own
			// stream.
			byteStream.setInputStream(sourceStream);
		}
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.XMLReader#getContentHandler()
	 */
	public ContentHandler getContentHandler() {
		return content;
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.XMLReader#getDTDHandler()
	 */
	public DTDHandler getDTDHandler() {
		// setDTDHandler stores nothing, so this is null whatever was set.
		return null;
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.XMLReader#getEntityResolver()
	 */
	public EntityResolver getEntityResolver() {
		// setEntityResolver stores nothing, so this is null whatever was set.
		return null;
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.XMLReader#getErrorHandler()
	 */
	public ErrorHandler getErrorHandler() {
		return error;
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.XMLReader#getFeature(java.lang.String)
	 */
	public boolean getFeature(String name) throws SAXNotRecognizedException, SAXNotSupportedException {
		// Every feature name is refused, standard SAX ones included.
		throw new SAXNotSupportedException("Sorry, features are not supported by this (rather limited) SAX parser.");
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.XMLReader#getProperty(java.lang.String)
	 */
	public Object getProperty(String name) throws SAXNotRecognizedException, SAXNotSupportedException {
		throw new SAXNotSupportedException("Sorry, properties are not supported by this (rather limited) SAX parser.");
	}

	/**
	 * Returns what byteStream currently wraps: the buffered stream made by parse(InputStream), or
	 * the filter while filter() runs.
	 */
	public InputStream getSourceStream() {
		// No byte stream exists when parsing from a Reader.
		return byteStream == null ? null : byteStream.getInputStream();
	}

	/**
	 * Logs the open element names, then, when the source is a BufferedInputStream, its whole
	 * buffer decoded as UTF-8 with the byte at the current position. When parsing from a Reader
	 * there is no byte stream, so only a warning is logged.
	 */
	public void logBackTrace() {
		CDebug.error("XML", "XMLReader Stack: " + stack);
		InputStream inputStream = getSourceStream();

		if (inputStream instanceof BufferedInputStream) {
			BufferedInputStream in = (BufferedInputStream)inputStream;
			int pos = in.getPositionInBuffer();
			byte[] buf = in.getFullBuffer();
			// A position of 0 is taken to mean the buffer was just refilled, so the dump may not
			// hold the text that caused the error.
			if (pos > 0) {
				if (buf.length > 0) {
					try {
						String charDescription;
						// pos can equal buf.length once the buffer is consumed, so the marker
						// character is shown only for a smaller position.
						if (pos < buf.length) {
							charDescription = " (char " + pos + "=" + (char)buf[pos] + ")";
						} else {
							charDescription = "";
						}
						CDebug.error("XML", "Backtrace of XML Stream (" + buf.length + " chars):" + charDescription + "\n" + new String(buf, 0, buf.length, "UTF-8"));
					} catch (UnsupportedEncodingException err) {
						CDebug.error("XML", "Unable to print backtrace of XML stream because of an UnsupportedEncodingException.");
					}
				} else {
					CDebug.warn("XML", "Unable to print backtrace of XML stream because buffer is empty!");
				}
			} else {
				CDebug.warn("XML", "Unable to print backtrace of XML stream because buffer was just refilled.");
				if (buf.length > 0) {
					try {
						CDebug.error("XML", "XML Stream Buffer contains (" + buf.length + " chars): (char " + pos + "=" + (char)buf[pos] + ")\n" + new String(buf, 0, buf.length, "UTF-8"));
					} catch (UnsupportedEncodingException err) {
						CDebug.error("XML", "Unable to print backtrace of XML stream because of an UnsupportedEncodingException.");
					}
				}
			}
		} else {
			CDebug.warn("XML", "Unable to print backtrace of XML stream because stream is: " + inputStream);
		}
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.XMLReader#parse(org.xml.sax.InputSource)
	 */
	public void parse(InputSource source) throws IOException, SAXException {
		// Sources are tried in order: byte stream, character stream, then the system id opened as
		// a URL. Only the stream opened here is closed; streams from the caller stay open.
		InputStream inputStream = source.getByteStream();

		if (inputStream != null) {
			parse(inputStream);
		} else if (source.getCharacterStream() != null) {
			parse(source.getCharacterStream());
		} else {
			// With neither stream, the system id is opened.
			InputStream systemStream = new URL(source.getSystemId()).openStream();
			try {
				parse(systemStream);
			} finally {
				systemStream.close();
			}
		}
	}

	public void parse(InputStream in) throws IOException, SAXException {
		// Each call builds a new chain: a 64 KiB buffer that logBackTrace can dump, inside a
		// filterable stream that filter() can swap.
		byteStream = new AbstractFilterableInputStream(new BufferedInputStream(in, IN_BUFFER));
		// Cleared so parseAttribute reads quoted values from byteStream, not from a Reader left by
		// an earlier parse(Reader).
		charStream = null;
		// The cast selects StreamTokenizer's InputStream constructor, which reads one byte per
		// character.
		input = new StreamTokenizer((InputStream)byteStream);
		initTokenizer(input);
		parse();
	}

	public void parse(Reader charStream) throws IOException, SAXException {
		// byteStream is left as it was; the tokenizer and parseAttribute both read this Reader.
		this.charStream = charStream;
		input = new StreamTokenizer(charStream);
		initTokenizer(input);
		parse();
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.XMLReader#parse(java.lang.String)
	 */
	public void parse(String systemId) throws IOException, SAXException {
		// The string is used as a system id and opened as a URL by parse(InputSource).
		parse(new InputSource(systemId));
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.XMLReader#setContentHandler(org.xml.sax.ContentHandler)
	 */
	public void setContentHandler(ContentHandler handler) {
		this.content = handler;
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.XMLReader#setDTDHandler(org.xml.sax.DTDHandler)
	 */
	public void setDTDHandler(DTDHandler handler) {
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.XMLReader#setEntityResolver(org.xml.sax.EntityResolver)
	 */
	public void setEntityResolver(EntityResolver resolver) {
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.XMLReader#setErrorHandler(org.xml.sax.ErrorHandler)
	 */
	public void setErrorHandler(ErrorHandler handler) {
		this.error = handler;
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.XMLReader#setFeature(java.lang.String, boolean)
	 */
	public void setFeature(String name, boolean value) throws SAXNotRecognizedException, SAXNotSupportedException {
		throw new SAXNotSupportedException("Sorry, features are not supported by this (rather limited) SAX parser.");
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.XMLReader#setProperty(java.lang.String, java.lang.Object)
	 */
	public void setProperty(String name, Object value) throws SAXNotRecognizedException, SAXNotSupportedException {
		throw new SAXNotSupportedException("Sorry, properties are not supported by this (rather limited) SAX parser.");
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ErrorHandler#warning(org.xml.sax.SAXParseException)
	 */
	public void warning(SAXParseException exception) throws SAXException {
		// Warnings only log, so parsing goes on with the substitute the caller chose, such as '?'
		// for an unknown entity.
		CDebug.warn("XML", "WARNING! \n\t" + exception.getMessage());
	}

	/**
	 * Called by parseContent just after a '<' token, with whitespace skipped and '>' ordinary.
	 * Because '/' and '!' are word characters, "</a" arrives as the word "/a" and "<!--x" as
	 * "!--x".
	 */
	protected void beginTag() throws SAXException, IOException {
		int ttype;
		char ch;
		if ((ttype = input.nextToken()) != TT_WORD) {
			error.fatalError(new SAXParseException("Invalid tag.  Expected a NAME, got token: " + input.toString(), publicID, systemID, input.lineno(), -1));
		}

		if ((ch = input.sval.charAt(0)) == '/') {
			endTag();
		} else if (ch == '!' && input.sval.charAt(1) == '-' && input.sval.length() > 2 && input.sval.charAt(2) == '-') {
			comment();
		} else {
			startTag();
		}
	}

	protected void comment() throws SAXException, IOException {
		// Reads tokens until the closing "--" and '>' are seen; end of input inside a comment is fatal.
		String previous = null;
		// With '>' ordinary, "<!--a-->" gives the word "!--a--" then the token '>': the word fails
		// the "-->" test and becomes previous, and the following '>', whose previous ends in "--",
		// ends the loop.
		while (input.sval == null ? !(input.ttype == '>' && previous != null && previous.endsWith("--")) : !input.sval.endsWith("-->")) {
			previous = input.sval;
			if (input.nextToken() == TT_EOF) {
				error.fatalError(new SAXParseException("Unbalanced tags: '<!--' must be balanced with '-->'", publicID, systemID,
					input.lineno(), -1, new EOFException("Unexpected EOF in the middle of an XML comment.")));
			}
		}
	}

	/**
	 * stack.peek() names the innermost element still open, i.e. the parent of the one just closed,
	 * because endTag has popped it and an empty element is never pushed.
	 */
	protected void endElement(String tag) throws SAXException {
		publicID = systemID;
		systemID = stack.peek();
		content.endElement("", tag, tag);
	}

	/**
	 * Entered with a word starting '/'. A bare "/" means whitespace followed the slash, as in "</
	 * a>", so the name is the next word.
	 */
	protected void endTag() throws SAXException, IOException {
		int ttype;
		String tag = input.sval;
		if (tag.length() == 1) {
			ttype = input.nextToken();

			if (ttype != TT_WORD) {
				error.fatalError(new SAXParseException("Invalid end-tag.  Should be </WORD>.", publicID, systemID, input.lineno(), -1));
			}
			tag = input.sval;
		} else {
			tag = tag.substring(1);
		}

		// Whatever this block throws, the mismatch error raised in it included, is replaced by the
		// exception below once a backtrace is logged.
		try {
			Object expected = stack.pop();
			if (!expected.equals(tag)) {
				error.fatalError(new SAXParseException(new String(new StringBuilder(expected.toString()).append(" must be balanced with </").append(expected)
					.append(">, not </").append(tag).append(">.")), publicID, systemID, input.lineno(), -1));
			}
		} catch (Throwable t) {
			logBackTrace();
			throw new SAXParseException("Got end-tag for '" + tag + "', but no matching start-tag has been seen!", publicID, systemID, input.lineno(), -1);
		}

		// Whitespace is skipped inside tags, so "</a >" is accepted.
		ttype = input.nextToken();
		if (ttype != '>') {
			error.fatalError(new SAXParseException(new String(new StringBuilder("Invalid end-tag: '</").append(tag).append("' no closing '>' found.")), publicID,
				systemID, input.lineno(), -1));
		}

		endElement(tag);
	}

	protected void parse() throws IOException, SAXException {
		// No events are sent and no error is raised when a parse is already running, no content
		// handler is set or no tokenizer exists.
		if (parsing || content == null) {
			return;
		} else if (input == null) {
			return;
		}
		parsing = true;
		// Drops names left by an earlier parse that failed part way.
		stack.clear();
		try {
			int ttype;
			content.startDocument();
			// In the prolog '>' must be its own token so declarations and "<!...>" items can be
			// closed.
			input.ordinaryChar('>');

			boolean scanning = true;
			// Only word tokens matter in the prolog; ordinary tokens such as a stray '>' are
			// passed over.
			while (scanning && ((ttype = input.nextToken()) != TT_EOF)) {
				if (ttype == TT_WORD) {
					char ch;
					if ((ch = input.sval.charAt(0)) == '<') {
						if (input.sval.charAt(1) == '?') {
							// '?' becomes whitespace so the closing "?>" of a declaration reduces
							// to '>' for startTag; the "<?..." name that startTag pushes is then
							// popped.
							input.whitespaceChars('?', '?');
							startTag();
							stack.pop();
							// ordinaryChar first clears the whitespace flag; wordChars alone would
							// only add the word flag, and the tokenizer tests whitespace first, so
							// '?' would stay whitespace.
							input.ordinaryChar('?');
							input.wordChars('?', '?');
						} else if (input.sval.charAt(1) == '!') {
							// Skips a "<!...>" item up to the next '>' token or end of input.
							while (((ttype = input.nextToken()) != TT_EOF) && (ttype != '>')) {
							}
						} else {
							// The first element: a word such as "<root" loses its '<' to give the
							// name. From here '<' and '&' are ordinary, so text breaks at them.
							input.sval = input.sval.substring(1);
							input.ordinaryChar('<');
							input.ordinaryChar('&');
							startTag();
							scanning = false;
						}
					} else {
						// Any other word before the first element is rejected outright, without
						// going through the error handler.
						CDebug.error("XML", new String(new StringBuilder(input.toString()).append("\t").append(input.sval)));
						logBackTrace();
						throw new SAXException("Invalid XML: no start-tag found.");
					}
				}
			}
			// In content '>' is plain text; parseContent makes it ordinary only inside tags.
			input.wordChars('>', '>');

			// Content is read to end of input, not to the root's end tag, so text after the root
			// still becomes characters events.
			parseContent();

			// Reports the innermost unclosed element; endDocument is sent only when every element
			// was closed.
			if (!stack.isEmpty()) {
				error.fatalError(new SAXParseException("No closing tag found for " + stack.pop(), publicID, systemID, input.lineno(), -1, new EOFException(
					"Unexpected EOF between tags.")));
			} else {
				content.endDocument();
			}
		} finally {
			// Reset on every exit so a failed parse does not block the next one.
			parsing = false;
		}
	}

	/**
	 * Entered with the attribute name as the current word, while startTag keeps '=' and both
	 * quotes ordinary.
	 */
	protected void parseAttribute(AttributesImpl attributesImpl) throws IOException, SAXException {
		String name = input.sval;

		int ttype;
		if ((ttype = input.nextToken()) != '=') {
			error.fatalError(new SAXParseException(new String(new StringBuilder("Invalid start-tag.  Expected '=' after attribute name (").append(name).append(
				"), but got token: ").append(input.toString())), publicID, systemID, input.lineno(), -1));
		}

		ttype = input.nextToken();

		// A quote comes back as an ordinary token, after which the tokenizer holds no lookahead,
		// so reading the source directly resumes just past the quote. Reading stops at the same
		// quote character or at end of input.
		if (ttype == '"' || ttype == '\'') {
			// The value is read from the source up to its closing quote, keeping backslashes and
			// line breaks as they are.
			StringBuilder value = new StringBuilder();
			int c;
			// Bytes from byteStream are cast one at a time to char.
			while ((c = (charStream != null) ? charStream.read() : ((InputStream)byteStream).read()) >= 0 && c != ttype) {
				value.append((char)c);
			}
			input.sval = value.toString();
		}

		// sval is null only when the token after '=' was an ordinary character other than a quote,
		// such as '>' in "a=>".
		if (input.sval == null) {
			error.fatalError(new SAXParseException("Invalid attribute.  Expected a value after '=', but got token: " + input.toString(), publicID, systemID,
				input.lineno(), -1));
		} else if (ttype == TT_WORD) {
			error.warning(new SAXParseException("According to the XML 1.0 specification, attribute values should be enclosed in quotes.", publicID, systemID,
				input.lineno(), -1));
		}

		String attr = parseEntity(input.sval);
		// An empty value, as in a="", adds no attribute.
		if (attr.length() > 0) {
			attributesImpl.addAttribute("", name, name, "CDATA", attr);
		}
	}

	protected void parseContent() throws SAXException, IOException {
		int ttype;
		// Clearing 0..32 first drops their whitespace flag, so wordChars makes spaces and line
		// breaks part of text words; "a b\n" comes back as one word and is passed on whole.
		input.ordinaryChars(0, 32);
		input.wordChars(0, 32);
		while ((ttype = input.nextToken()) != TT_EOF) {
			switch (ttype) {
				case TT_WORD:
					content.characters(input.sval.toCharArray(), 0, input.sval.length());
					break;
				// Inside a tag whitespace separates tokens and '>' ends the tag; afterwards both
				// are put back for text.
				case '<':
					input.whitespaceChars(0, 32);
					input.ordinaryChar('>');
					beginTag();
					// The ordinaryChar/wordChars pair leaves '>' with only the word flag, whatever
					// the tag code set.
					input.ordinaryChar('>');
					input.wordChars('>', '>');
					input.ordinaryChars(0, 32);
					input.wordChars(0, 32);
					break;
				case '&':
					content.characters(new char[] { parseEntity() }, 0, 1);
					break;
				// Other ordinary tokens are logged and dropped, with no characters event.
				default:
					String warning = new StringBuffer("XMLReader ignoring: ").append(ttype).append("\t").append(input.sval).toString();
					CDebug.out(warning);
					CDebug.warn("XML", warning);
					break;
			}
		}
	}

	/**
	 * Called after a '&' token; ';' is made ordinary so "lt;" splits into the word "lt" and ';'.
	 * Example: "&#x41;" gives the word "#x41", "41" parsed in base 16 is 65, i.e. 'A', and then
	 * the ';' is consumed.
	 */
	protected char parseEntity() throws SAXException, IOException {
		input.ordinaryChar(';');
		String ent;
		char c;
		int ttype = input.nextToken();
		if (ttype == TT_WORD) {
			ent = input.sval;
			if (ent.charAt(0) == '#') {
				try {
					if (ent.charAt(1) == 'x') {
						ent = ent.substring(2);
						c = (char)Integer.parseInt(ent, 16);
					} else {
						ent = ent.substring(1);
						c = (char)Integer.parseInt(ent, 10);
					}
				} catch (NumberFormatException nfe) {
					logBackTrace();
					error.warning(new SAXParseException("Malformed character entity: " + input.sval, publicID, systemID, input.lineno(), -1));
					// The word is pushed back so parseContent emits it as text after the returned
					// '&'.
					input.pushBack();
					return '&';
				}
			} else if ("lt".equals(ent)) {
				c = '<';
			} else if ("gt".equals(ent)) {
				c = '>';
			} else if ("amp".equals(ent)) {
				c = '&';
			} else if ("apos".equals(ent)) {
				c = '\'';
			} else if ("quot".equals(ent)) {
				c = '"';
			} else {
				error.warning(new SAXParseException("Unknown entity " + ent, publicID, systemID, input.lineno(), -1));
				c = '?';
			}
		} else {
			error.warning(new SAXParseException("Malformed character entity. Got token: " + input.toString(), publicID, systemID, input.lineno(), -1));
			// A non-word after '&', such as '<', is pushed back for parseContent and the '&' is
			// kept literally.
			input.pushBack();
			return '&';
		}

		ttype = input.nextToken();
		if (ttype != ';') {
			error.warning(new SAXParseException("Malformed character entity. Expected a ';'- got token: " + input.toString(), publicID, systemID,
				input.lineno(), -1));
			// Without a ';' the token just read is pushed back, so it is not lost.
			input.pushBack();
		}
		// ';' becomes plain text again for the content that follows.
		input.wordChars(';', ';');

		return c;
	}

	/**
	 * Decodes entities inside an attribute value. "a&lt;b" gives "a<b": the name "lt" lies between
	 * index 2 and the ';' at 4, and decoding goes on from 5.
	 */
	protected String parseEntity(String s) throws SAXException {
		int index = s.indexOf('&', 0);
		if (index < 0) {
			return s;
		}
		StringBuilder str = new StringBuilder(s.length());

		String ent;
		char c;
		int semi = 0;
		while (index >= 0) {
			str.append(s.substring(semi, index));
			// The search for ';' starts at the '&', then index moves past it to the first
			// character of the name.
			semi = s.indexOf(';', index++);
			if (semi < 0) {
				error.warning(new SAXParseException(new String(new StringBuilder("Malformed entity at ").append(index).append(" in ").append(s)), publicID,
					systemID, input.lineno(), -1));
				// With no ';' decoding stops and the text after the '&' is copied unchanged: "x&y"
				// gives "xy".
				semi = index;
				break;
			} else {
				// semi moves past the ';' so the next copy starts after it.
				ent = s.substring(index, semi++);
				if (ent.charAt(0) == '#') {
					try {
						if (ent.charAt(1) == 'x') {
							ent = ent.substring(2);
							c = (char)Integer.parseInt(ent, 16);
						} else {
							ent = ent.substring(1);
							c = (char)Integer.parseInt(ent, 10);
						}
					} catch (NumberFormatException nfe) {
						logBackTrace();
						error.warning(new SAXParseException("Malformed entity: " + s, publicID, systemID, input.lineno(), -1));
						// A bad numeric reference abandons decoding and returns the whole input
						// undecoded.
						return s;
					}
				} else if ("lt".equals(ent)) {
					c = '<';
				} else if ("gt".equals(ent)) {
					c = '>';
				} else if ("amp".equals(ent)) {
					c = '&';
				} else if ("apos".equals(ent)) {
					c = '\'';
				} else if ("quot".equals(ent)) {
					c = '"';
				} else {
					error.warning(new SAXParseException("Unknown entity " + ent, publicID, systemID, input.lineno(), -1));
					c = '?';
				}
				str.append(c);
			}
			// The next '&' is searched in the input after the ';', so a decoded '&' is never
			// decoded again.
			index = s.indexOf('&', semi);
		}

		str.append(s.substring(semi));
		return new String(str);
	}

	protected void startElement(String tag, AttributesImpl attr) throws SAXException {
		systemID = publicID;
		publicID = tag;
		content.startElement("", tag, tag, attr);
	}

	protected void startTag() throws SAXException, IOException {

		boolean empty;
		String name = input.sval;
		// The shared Attributes object is cleared for each start tag, so a handler sees only this
		// tag's attributes, and they change at the next start tag.
		attributes.clear();

		// A name ending in '/', as in "<br/>", marks an empty element whose next token must be
		// '>'.
		if (empty = name.charAt(name.length() - 1) == '/') {
			name = name.substring(0, name.length() - 1);
			if (input.nextToken() != '>') {
				error.fatalError(new SAXParseException("Invalid start-tag.  Expected '>' after '/', but got token: " + input.toString(), publicID, systemID,
					input.lineno(), -1));
			}
		} else {
			int ttype;
			// Inside a start-tag, '&' stays inside words so parseEntity(String) decodes it in
			// values. A quote that opens a value and '=' are separate tokens.
			input.wordChars('&', '&');
			input.ordinaryChar('\'');
			input.ordinaryChar('"');
			input.ordinaryChar('=');
			// Tokens are read until '>': each word is an attribute name, or "/" as in "<br />"
			// marking an empty element; anything else is fatal.
			while ((ttype = input.nextToken()) != '>') {
				if (ttype == TT_WORD) {
					if ("/".equals(input.sval)) {
						// Common blunder:
						empty = true;
					} else {
						parseAttribute(attributes);
					}
				} else if (ttype == TT_EOF) {
					error.fatalError(new SAXParseException("Invalid start-tag.  No matching '>' found.", publicID, systemID, input.lineno(), -1, new EOFException(
						"Unexpected EOF in the middle of a start-tag.")));
				} else {
					error.fatalError(new SAXParseException("Invalid start-tag.  Expected attributes or end of tag, but got token: " + input.toString(), publicID,
						systemID, input.lineno(), -1));
				}
			}
			// Undoes the attribute settings so text tokenizes as before: '=' and quotes are words
			// again and '&' is ordinary.
			input.wordChars('=', '=');
			input.wordChars('\'', '\'');
			input.wordChars('"', '"');
			input.ordinaryChar('&');
		}

		// Names starting "<?" are declarations, which are not reported as elements.
		if (!name.startsWith("<?")) {
			startElement(name, attributes);
		}

		// Empty elements close at once and are never pushed; others wait on the stack for endTag.
		if (empty) {
			endElement(name);
		} else {
			stack.push(name);
		}
	}

	/**
	 * Digits, '.' and '-' stop being parsed as numbers; then every character from '!' to 255 gets
	 * the word flag, so text, names, '/' and quotes come back as words until later calls make
	 * single characters ordinary.
	 */
	private void initTokenizer(StreamTokenizer toker) {
		toker.ordinaryChars('0', '9');
		toker.ordinaryChar('.');
		toker.ordinaryChar('-');
		toker.wordChars('!', 255);
	}
}
