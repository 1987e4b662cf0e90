/*
 * Parses an XML-style stream in one pass and reports each start tag with its attributes, each end
 * tag and each run of text to a KaliProtocolHandler. parse wraps the input in an XMLSource buffer
 * and skips any prolog or declarations before the first tag. parseContent then alternates between
 * passing text to the handler and handing each '<' to beginTag, which sends the tag to startTag,
 * endTag or comment, and each other escape to the entity decoder. Open element names are kept on a
 * stack so that each end tag can be matched against the innermost open element, and one attributes
 * map is reused for every start tag. filter swaps in a second source for a while, using the same
 * stack and handler, and restores the first source afterwards. Every error goes through
 * fatalError, which logs the stack, the attributes and the buffer contents before throwing.
 */
package com.dalteren.kali;

import com.dalteren.CDebug;
import com.dalteren.io.BufferedInputStream;
import com.dalteren.io.BufferedReader;
import com.dalteren.io.FilterableInputStream;
import com.dalteren.io.InflaterInputStreamFilter;
import com.dalteren.xml.XMLInputStream;
import com.dalteren.xml.XMLName;
import com.dalteren.xml.XMLNameCache;
import com.dalteren.xml.XMLSource;
import com.dalteren.xml.XMLSourceReader;
import com.dalteren.xml.XMLString;

import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.ConcurrentModificationException;
import java.util.LinkedList;
import java.util.Map;
import java.util.zip.Inflater;

/**
 * The KaliProtocolReader class is used for parsing the Kali data protocol.
 * The parse methods start reading the XML stream and call the
 * KaliProtocolHandler interface when data is being read. <p>
 *
 * The KaliProtocolHandler must be set by calling setProtocolHandler
 * before parse is called; otherwise parse does nothing. <p>
 *
 * Each source created by the reader uses an input buffer of IN_BUFFER_SIZE.
 */
public class KaliProtocolReader {

  /**
   * Buffer size given to every source made by getSource; parseContent also uses it as the length
   * at which a single run of element text triggers a warning.
   */
  public static final int IN_BUFFER_SIZE = 128 * 1024;

  public static final boolean DEBUG_FILTERS = false;

  /**
   * Tag and attribute names are looked up in this cache, so the same name yields the same uniqueID
   * and endTag can compare names by that ID.
   */
  private final XMLNameCache nameCache = XMLNameCache.getCache();
  private final LinkedList<InputStream> filtersToInsert = null;
  /**
   * Names of the open elements, innermost last; startTag pushes each non-empty element and endTag
   * pops one and checks it against the closing name.
   */
  private final LinkedList<XMLName> stack = new LinkedList<XMLName>();
  /**
   * One map is shared by every start tag and cleared at the start of startTag, so a handler that
   * needs the attributes after startElement returns must copy them.
   */
  private final KaliAttributes attributes = new KaliAttributes();
  /**
   * One-char array through which each decoded entity in element text is passed to characters(); it
   * is overwritten for every entity.
   */
  private final char[] characterEntityReplacement = new char[1];

  /**
   * Volatile so that a stopParsing call made on another thread is seen by the loop in
   * parseContent; parse sets it and clears it in its finally block.
   */
  private volatile boolean parsing;
  /**
   * Buffer currently being parsed; filter replaces it for a while and then restores it.
   */
  private XMLSource source;
  private KaliProtocolHandler protocolHandler;

  /**
   * Replaces any earlier source with a byte-stream source and parses to the end of the root
   * element or of the input.
   */
  public void parse(InputStream byteStream) throws IOException, ParseException {
    source = getSource(byteStream, null);
    parse();
  }

  /**
   * Same as the byte-stream overload, but the source reads characters, so no byte decoding is
   * involved.
   */
  public void parse(Reader charStream) throws IOException, ParseException {
    source = getSource(null, charStream);
    parse();
  }

  /**
   * parseContent checks the flag once per chunk, so parsing stops after the current text run or
   * tag has been handled, and parse then skips its check for unclosed tags.
   */
  public void stopParsing() {
    parsing = false;
  }

  public XMLSource getSource() {
    return source;
  }

  /**
   * Parses the given stream as content nested at the current point, with the same stack,
   * attributes and handler. parseContent only loops while parsing is true, so this reads nothing
   * unless a parse is in progress. The finally block restores the outer source on every path, so
   * the outer parse resumes from its own buffer position.
   */
  public void filter(InputStream filter) throws ParseException {
    XMLSource old_source = source;
    source = getSource(filter, null);
    try {
      parseContent();
    } catch (EOFException eof) {
      // The EOF is logged here and then turned into a ParseException below, after some extra
      // diagnostics.
      CDebug.warn("XML", "Unexpected EOF", eof);

      try {
        CDebug.warn("XML", filter.available() + " available bytes to be read, but we got an EOF!");
      } catch (Throwable t) {
        CDebug.warn("XML", "available() threw " + t, t);
      }

      // The diagnostics go down through nested FilterableInputStream wrappers until they reach an
      // InflaterInputStreamFilter, report its Inflater state, and stop there or at the first
      // stream of another kind.
      if (filter instanceof FilterableInputStream) {
        // the java.io.EOFException is "never thrown during normal operations;
        // it is thrown only when a stream is improperly handled.  For instance,
        //  it can occur when a data gram input stream is closed prematurely, or
        // when the underlying input stream is corrupted."
        // Therefore let's add a little extra logging to this error
        // before we throw a new ParseException.
        InputStream is = ((FilterableInputStream) filter).getInputStream();

        while (is != null) {
          // If the FilterableInputStream is an InflaterInputStreamFilter,
          // and its Inflater looks like it's in a bad state then that would
          // probably explain the EOFException.
          // If the FilterableInputStream's available() returns 0 then that would
          // probably explain the EOFException.

          if (is.getClass() == InflaterInputStreamFilter.class) {
            // The exact class is compared, so only an InflaterInputStreamFilter itself gets its
            // Inflater state reported.
            Inflater inflater = ((InflaterInputStreamFilter) is).getInflater();
            if (inflater == null) {
              CDebug.error("XML", "Inflater is null!");
            } else {
              StringBuilder s = new StringBuilder();
              s.append("Inflater Info:\nInflater ").append(inflater.needsInput() ? "*still needs*" : "does not need").append(" more input.\n");
              s.append(inflater.getRemaining()).append(" bytes remaining in Inflater.\n");
              s.append("Inflater is ").append(inflater.finished() ? "" : " NOT ").append(" finished.\n");

              try {
                // This is the stream that feeds compressed bytes to the Inflater.
                InputStream x = ((InflaterInputStreamFilter) is).getInputStream();
                s.append(x.available()).append(" available bytes to be read into Inflater.");
              } catch (Throwable t) {
                CDebug.warn("XML", "innerStream.available() threw " + t, t);
              }

              CDebug.warn("XML", s.toString());
            }
            is = null;
          } else if (is instanceof FilterableInputStream) {
            is = ((FilterableInputStream) is).getInputStream();
          } else {
            is = null;
          }
        }
      }

      // fatalError logs the backtrace and throws, so the EOF reaches the caller as a
      // ParseException that carries the EOFException as its cause.
      fatalError(new ParseException("Unexpected EOF whilst parsing FilterableInputStream " + filter, eof));
      return;
    } catch (IOException io) {
      // Any other I/O failure in the nested stream is also wrapped as a ParseException.
      fatalError(new ParseException("IOException whilst parsing FilterableInputStream " + filter, io));
      return;
    } finally {
      source = old_source;
    }
  }

  /**
   * This must be set before parse; while it is null, parse returns at once without reading
   * anything.
   */
  public void setProtocolHandler(KaliProtocolHandler handler) {
    this.protocolHandler = handler;
  }

  public KaliProtocolHandler getProtocolHandler() {
    return protocolHandler;
  }

  public XMLNameCache getNameCache() {
    return nameCache;
  }

  /**
   * Warnings are only logged, and parsing goes on.
   */
  public void warning(String s) {
    CDebug.warn("XML", "WARNING! \n\t" + s);
  }

  public void warning(ParseException e) {
    warning(e.getMessage());
  }

  /**
   * Unless a subclass overrides this method, errors are as fatal as fatalError, so the fallback
   * values that callers assign after calling error only take effect in such a subclass.
   */
  public void error(ParseException e) throws ParseException {
    fatalError(e);
  }

  /**
   * The backtrace is logged before the throw, so the buffer shows the position at which the
   * failure happened.
   */
  public void fatalError(ParseException e) throws ParseException {
    logBackTrace();
    throw e;
  }

  /**
   * With no output stream, logBackTraceImpl sends the buffer dump to CDebug.error.
   */
  public void logBackTrace() {
    logBackTrace(null);
  }

  public void logBackTrace(OutputStream output) {
    try {
      // Clone the stack and attributes before printing them. If a
      // ConcurrentModificationException is thrown then it is only logged.
      Object s = stack.clone();
      Object a = attributes.clone();
      CDebug.error("XML", "KaliProtocolReader Stack: " + s);
      CDebug.error("XML", "KaliProtocolReader attributes: " + a);
    } catch (ConcurrentModificationException cme) {
      CDebug.error("XML", "Cannot print stack/attributes for logBackTrace() due to a ConcurrentModificationException.", cme);
    } catch (RuntimeException e) {
      CDebug.error("XML", "Cannot print stack/attributes for logBackTrace() due to " + e.getClass(), e);
    }

    // This dumps whichever source is current, so inside filter it shows the nested stream's
    // buffer.
    logBackTraceImpl(source, output);
  }


  public void insertFilter(InputStream fis) {
  }


  /**
   * Prints name-cache statistics to standard output.
   */
  public void printStats() {
    System.out.println("stats: ");
    nameCache.printStats();
  }

  protected void parse() throws IOException, ParseException {
    // Because of the parsing flag, a second call made while a parse is running returns silently
    // instead of parsing the same reader twice.
    if (parsing || protocolHandler == null) {
      return;
    }
    parsing = true;
    try {

    // Read up to the the <tag> of the document.
    // skip whitespace, <?prolog?>, and <!declarations>
    boolean scanning = true;
    // Each pass of the loop skips whitespace and one '<?...>' or '<!...>' item, and the loop ends
    // at the first real tag.
    int b = 0;
    do {
      // skipWhitespace returns false at end of input, so empty or all-whitespace input fails here.
      if (!source.skipWhitespace()) {
        fatalError(new ParseException("Invalid XML: no start-tag found: EOF encountered before first non-whitespace character.", new EOFException("EOF at input buffer position: " + source.getPosition())));
      }

      b = source.read();
      if (b < 0) {
        fatalError(new ParseException("Invalid XML: no start-tag found: EOF encountered.", new EOFException("EOF at start of stream.  read() returns " + b)));
      } else if ((char) b != '<') {
        fatalError(new ParseException("Invalid XML: no start-tag found. Invalid character: '" + (char) b + "'"));
      }
      // The character after '<' decides the case: '?' means a prolog and '!' a declaration, and
      // both are skipped up to '>'; anything else starts the root tag.
      b = source.read();
      if (b < 0) {
        unexpectedEOF("Unexpected EOF after '<'.", "Unexpected EOF in the middle of a tag.");
      }
      char control = (char) b;
      if (control == '?' || control == '!') {
        if (!source.skipTo('>')) {
          String reason = (control == '?') ? "No matching '>' found for prolog." : "No matching '>' found for declaration.";
          fatalError(new ParseException("Invalid XML: " + reason));
        }
      } else {
        // The name character goes back into the source so that beginTag reads the whole name
        // itself.
        source.pushBack();
        beginTag();
        scanning = false;
      }
    } while (scanning);

    // Reads everything after the root start tag, nested elements included, until end of input or
    // stopParsing.
    parseContent();

    // Hitting end of input with elements still open is fatal, unless parsing was stopped; the
    // message names the innermost open element.
    if (!stack.isEmpty() && parsing) {
      unexpectedEOF("No closing tag found for " + stack.removeLast(), "Unexpected EOF between tags.");
    }
    } finally {
      parsing = false;
    }
  }


  /**
   * Walks the buffer in chunks: siftContent moves over plain text and reports whether it stopped
   * at markup, the text between start and the current position goes to the handler, and the markup
   * is then handled before sifting resumes.
   */
  protected void parseContent() throws ParseException, IOException {
    // Index in the current buffer where the text not yet reported begins.
    int start = source.getPosition();
    boolean EOF = false;

    // Counts the text characters since the last tag, so that a very long run can be reported.
    int totalContentLen = 0;

    while (!EOF && parsing) {
      boolean foundEscape = source.siftContent();
      int len;

      // Here len is first the number of new characters and then becomes the end index, e.g. start
      // 10 and position 25 give 15 characters and getString(10, 25).
      len = source.getPosition() - start;
      if (len > 0) {
        len = start + len;
        XMLString xmlStr = source.getString(start, len);
      
        int xLen = xmlStr.getLength();
        totalContentLen += xLen;
        protocolHandler.characters(xmlStr.getChars(), xmlStr.getOffset(), xLen);
        start = len;
      } else {
        // The loop ends only when no text was pending, the stream is exhausted and no markup
        // character is waiting.
        EOF = source.atEndOfStream() && !foundEscape;
      }

      if (foundEscape) {
        // This is the character at which siftContent stopped.
        char b = source.unsafeRead();
        if (b == '<') {
          if (totalContentLen >= IN_BUFFER_SIZE) {
            CDebug.warn("XML", "Large element content copied to character buffer: " + totalContentLen + "\n\tStack is: " + stack);
          }
          totalContentLen = 0;

          // beginTag consumes the whole tag, comment or element, up to its closing '>', and runs
          // the handler callbacks for it.
          beginTag();
        } else {
          // Any other stop character is treated as the '&' of an entity, and the text up to ';' is
          // decoded into one character.
          characterEntityReplacement[0] = parseEntity();
          protocolHandler.characters(characterEntityReplacement, 0, 1);
          ++totalContentLen;
        }
        if (source.atEndOfBuffer()) {
          // start should not be adjusted to the position, because
          // by that time the bytes in that range are not available!
          start = 0;
        } else {
          // The next run of text starts right after the tag or entity just consumed.
          start = source.getPosition();
        }
      } else if (source.atEndOfBuffer()) {
        // start should not be adjusted to the position, because
        // by that time the bytes in that range are not available!
        start = 0;
      }
    }
  }


  /**
   * Reads the name after '<'. A leading '/' or '!' is stored in word[0] and the name is read from
   * index 1, so the word holds "/name" or "!--..." and its first character picks the handler.
   */
  protected void beginTag() throws ParseException, IOException {
    // Whitespace between '<' and the name is accepted.
    if (!source.skipWhitespace()) {
      unexpectedEOF("Unexpected EOF after '<'.",
          "Unexpected EOF in the middle of a tag.");
    }

    char b = source.unsafeRead();
    int offset = 0;
    if (b == '/' || b == '!') {
      offset = 1;
      // The prefix is written straight into the source's word buffer, ahead of the name that
      // readName appends.
      source.getWord()[0] = b;
    } else {
      source.pushBack();
    }

    // readName returns false at end of input.
    if (source.readName(offset)) {
      // offset now holds the full word length, prefix included; zero means no name character could
      // be read.
      offset = source.getWordLength();
      if (offset == 0) {
        fatalError(new ParseException("Unexpected character in XML tag name: " + b, null));
      } else {
        char[] word = source.getWord();
        b = word[0];
        if (b == '/') {
          endTag();
        } else if (b == '!' && word[1] == '-' && offset > 2 && word[2] == '-') {
          comment();
        } else {
          startTag();
        }
      }
    } else {
      unexpectedEOF("Unexpected EOF before XML tag name.",
          "Unexpected EOF in the middle of a tag.");
    }
  }


  protected void startTag() throws ParseException, IOException {
    // The attributes of the previous start tag are discarded here, since the same map is passed to
    // every startElement.
    attributes.clear();

    char[] name = source.getWord();
    int len = source.getWordLength();
    boolean emptyTag = (name[len - 1] == '/');

    if (emptyTag) {
      // The slash is removed before the lookup, so "br/" is cached as "br" and matches a later
      // "br" by uniqueID.
      --len;
    }

    XMLName xmlName = nameCache.get(name, 0, len);

    // emptyTag is true if this tag was "singular" like this:
    //    <br/>
    // In that case, just fall through to startElement().
    if (!emptyTag) {
      // skip whitespace to next attribute
      while (true) {
        // Each pass reads whitespace and then '/', '>' or one attribute; a '/' only marks the tag
        // as empty, and the loop goes on until '>', so "<a x='1' />" ends as an empty element.
        if (!source.skipWhitespace()) {
          unexpectedEOF("Invalid start-tag.  No matching '>' found for " + xmlName + ".", "Unexpected EOF in the middle of a start-tag.");
        }
        char b = source.unsafeRead();
        if (b == '/') {
          emptyTag = true;
        } else if (b == '>') {
          break;
        } else {
          // The first character of the attribute name goes back so that readName reads it.
          source.pushBack();
          if (source.readName(0)) {
            if (source.getWordLength() == 0) {
              fatalError(new ParseException("Unexpected character in XML tag: " + b, null));
            } else {
              // parseAttribute reads the name just read by readName, plus '=' and the quoted
              // value, and stores them in the shared map.
              parseAttribute(attributes);
            }
          } else {
            unexpectedEOF("Invalid start-tag.  No matching '>' found for " + xmlName + ".", "Unexpected EOF in the middle of a start-tag.");
          }
        }
      }
    }

    protocolHandler.startElement(xmlName, attributes);

    // An empty element gets its endElement at once and is never pushed, so the stack only holds
    // elements that wait for a closing tag.
    if (emptyTag) {
      protocolHandler.endElement(xmlName);
    } else {
      stack.addLast(xmlName);
    }
  }


  protected void endTag() throws ParseException, IOException {
    // A word of length 1 holds only '/', as in "</ name>", so whitespace is skipped and the name
    // is read after the slash at index 1.
    if (source.getWordLength() == 1) {
      if (!source.skipWhitespace() || !source.readName(1)) {
        unexpectedEOF("Unexpected EOF in XML end-tag name.", "Unexpected EOF in the middle of an end tag.");
      }
    }
    // The '/' prefix is left out of the lookup: "/item" has length 5, so the name is taken from
    // index 1 with length 4, "item".
    XMLName xmlName = nameCache.get(source.getWord(), 1,
        source.getWordLength() - 1);

    // The innermost open element is popped before the check and compared by uniqueID, so an end
    // tag that is out of order is fatal.
    XMLName lastTag = stack.isEmpty() ? null : stack.removeLast();
    if (lastTag == null) {
      fatalError(new ParseException("Got end-tag for '" + xmlName + "', but no matching start-tag has been seen!", null));
    } else if (xmlName.uniqueID != lastTag.uniqueID) {
      fatalError(new ParseException(lastTag.toString() + " must be balanced with </" + lastTag + ">, not </" + xmlName + ">.", null));
    }
    // now read until ">"
    if (!source.skipWhitespace()) {
      unexpectedEOF("Unexpected EOF in XML end-tag.", "Unexpected EOF in the middle of an end-tag.");
    }
    // Only whitespace may come between the end-tag name and '>'.
    char b = source.unsafeRead();
    if (b != '>') {
      source.pushBack();
      fatalError(new ParseException("Invalid end-tag: '</" + xmlName + "' no closing '>' found.", null));
    }

    protocolHandler.endElement(xmlName);
  }


  /**
   * Skip ahead to the next '-->' characters.
   */
  protected void comment() throws ParseException, IOException {
    boolean endComment = false;
    boolean EOF = false;
    do {
      // After each '-' the next two characters are checked for "->"; on any mismatch the search
      // starts again at the next '-'.
      if (source.skipTo('-')) {
        int b = source.read();
        if (b >= 0) {
          if ('-' == b) {
            b = source.read();
            if (b >= 0) {
              endComment = ('>' == b);
            } else {
              EOF = true;
            }
          }
        } else {
          EOF = true;
        }
      } else {
        EOF = true;
      }
    } while (!endComment && !EOF);

    // Running out of input before "-->" is fatal.
    if (EOF) {
      unexpectedEOF("Unbalanced tags: '<!--' must be balanced with '-->'", "Unexpected EOF in the middle of an XML comment.");
    }
  }


  protected void parseAttribute(Map<XMLName, String> attributes)
      throws IOException, ParseException {
    // The attribute name is the word that startTag's readName left in the source.
    XMLName name = nameCache.get(source.getWord(), 0, source.getWordLength());

    if (!source.skipWhitespace()) {
      unexpectedEOF("EOF after attribute name: " + name, "Unexpected EOF after an Attribute name.");
    }
    char b = source.unsafeRead();
    // Whitespace is allowed on both sides of '=' but the '=' itself is required.
    if (b != '=') {
      fatalError(new ParseException("Invalid start-tag.  Expected '=' after attribute name (" + name + "), but got: " + b, null));
    }
    if (!source.skipWhitespace()) {
      unexpectedEOF("EOF after '=' in attribute: " + name, "Unexpected EOF before an Attribute value.");
    }
    b = source.unsafeRead();
    // Single and double quotes are both accepted; the one found here is the terminator passed to
    // readWord, so a value in double quotes may contain single quotes and the other way round.
    if (b != '\'' && b != '"') {
      fatalError(new ParseException("Invalid attribute.  Expected a quoted value after '=', but got: " + b, null));
    }

    if (!source.readWord(0, b)) {
      unexpectedEOF("EOF in attribute value for: " + name, "Unexpected EOF in the middle of an Attribute value.");
    }

    // A value with nothing between its quotes is stored as an empty string.
    String value = "";
    if (source.getWordLength() > 0) {
      char[] word = source.getWord();
      // Entities are decoded in place in the word buffer, and only the shortened length is used
      // for the String.
      int newLength = parseEntities(word, 0, source.getWordLength());
      value = new String(word, 0, newLength);
    }

    // Map.put replaces the value, so for a repeated attribute name the last value wins.
    attributes.put(name, value);
  }


  /**
   * Called just after '&' in element text; the word receives the entity name up to ';', without
   * the ampersand or the semicolon, e.g. "lt".
   */
  protected char parseEntity() throws ParseException, IOException {
    if (!source.readWord(0, ';')) {
      unexpectedEOF("Malformed character entity.",
          "Unexpected EOF in character entity.");
    }
    return getEntityValue(source.getWord(), 0,
        source.getWordLength());
  }


  /**
   * Decodes entities in place in word[offset, length) and returns the new length; characters past
   * that length are stale leftovers. An '&' followed by a space stays literal, and an '&' with no
   * ';' before the next '&' or the end is reported as an error.
   */
  protected int parseEntities(char[] word, int offset, int length)
      throws ParseException {
    // scan for ampersand
    int cursor = offset;
    while (cursor < length) {
      char b = word[cursor];
      if (b == '&') {
        break;
      }
      ++cursor;
    }
    while (cursor < length) {
      // start is the index of the first character after the '&'.
      int start = cursor + 1;

      // scan for end of entity, stopping at ';', a space or another ampersand
      while (true) {
        ++cursor;
        if (cursor >= length) {
          break;
        }
        char b = word[cursor];
        if (b == ' ' || b == ';' || b == '&') {
          break;
        }
      }
      // The entity text between '&' and ';' is collapsed in place to one char and the tail shifts
      // left. For "a&lt;b" (length 6), '&' is at 1 and ';' at 4, so word[1] becomes '<', word[5]
      // moves to word[2], and length drops by 3 to 3, giving "a<b".
      if (cursor < length && word[cursor] == ';') {
        // single character, replace ampersand with entity value
        word[start - 1] = getEntityValue(word, start, cursor);
        // get rid of the rest of the entity string
        System.arraycopy(word, cursor + 1, word, start, length - (cursor + 1));
        length -= cursor - (start - 1);
        // Scanning goes on right after the replacement character, which is now at index start - 1.
        cursor = start;
      } else if (cursor < length && word[cursor] == ' ') {
        // unescaped ampersand followed by space (e.g. "cats & dogs"), skip past it
        ++cursor;
      } else if (cursor >= length || word[cursor] == '&') {
        // unescaped ampersand without a terminating ';'
        error(new ParseException("Unescaped ampersand in '" + new String(word, offset, length) + "'", null));
        cursor = length;
      }
      // scan for next ampersand
      while (cursor < length) {
        if (word[cursor] == '&') {
          break;
        }
        ++cursor;
      }
    }
    // Callers must use only the returned length, because the shifted tail leaves the old
    // characters in place after it.
    return length;
  }


  /**
   * Decodes the entity name in word[start, end), which holds neither '&' nor ';'. A leading '#'
   * gives a numeric reference; otherwise only lt, gt, amp, apos and quot are recognized.
   */
  protected char getEntityValue(char[] word, int start, int end)
      throws ParseException {
    char value = 32;
    int cursor = start;

    // Names shorter than 2 characters are rejected, so "&;" and "&a;" are malformed.
    int length = end - cursor;
    if (length < 2) {
      error(new ParseException("Malformed entity: &" + new String(word, start, length), null));
      value = '&';
    } else {
      char b = word[cursor++];
      if (b == '#') {
        // Decimal by default, hex after 'x'. Both "&#65;" and "&#x41;" give 'A'. The result is
        // cast to char, so only the low 16 bits are kept.
        int radix = 10;
        if (word[cursor] == 'x') {
          ++cursor;
          radix = 16;
        }
        int v = 0;
        int digit = 0;
        // Digits are added up until the end of the name or the first character that is not a
        // digit, which is reported as an invalid reference.
        while (digit >= 0 && cursor < end) {
          b = word[cursor];
          digit = Character.digit(b, radix);
          if (digit >= 0) {
            v = v * radix + digit;
          } else {
            error(new ParseException("Invalid character reference: &" + new String(word, start, length), null));
            cursor = end;
          }
          ++cursor;
        }
        value = (char) v;
      } else if (Character.isWhitespace(b)) {
        // An '&' followed by whitespace is an unescaped ampersand, not an entity.
        error(new ParseException("Unescaped ampersand."));
        value = '&';
      } else {
        boolean EOF = false;
        boolean valid = false;
        // The second character is checked for 't' first, since "lt" and "gt" are the only
        // two-letter names; every other name needs more characters.
        char c = word[cursor++];
        if (c == 't') {
          if (b == 'l') {
            value = '<';
            valid = true;
          } else if (b == 'g') {
            value = '>';
            valid = true;
          }
        } else {
          // Names other than "lt" and "gt" need a third character, so a two-letter name such as
          // "am" is unknown.
          EOF = (cursor >= end);
          if (!EOF) {
            if (b == 'a') {
              if (c == 'm') {
                c = word[cursor++];
                if (c == 'p') {
                  value = '&';
                  valid = true;
                }
              } else if (c == 'p') {
                c = word[cursor++];
                if (c == 'o') {
                  EOF = (cursor >= end);
                  if (!EOF) {
                    c = word[cursor++];
                    if (c == 's') {
                      value = '\'';
                      valid = true;
                    }
                  }
                }
              }
            } else if (b == 'q') {
              if (c == 'u') {
                c = word[cursor++];
                if (c == 'o') {
                  EOF = (cursor >= end);
                  if (!EOF) {
                    c = word[cursor++];
                    if (c == 't') {
                      value = '"';
                      valid = true;
                    }
                  }
                }
              }
            }
          }
        }
        // EOF is reused here to mean characters remain after the matched name, so "ltx" or "amps"
        // match a prefix but are still rejected.
        EOF = (cursor < end);
        if (valid && EOF) {
          valid = false;
        }
        if (!valid) {
          error(new ParseException("Unknown entity &" + new String(word, start, length), null));
          // An unknown entity is reported through error; '?' is only returned if that call does
          // not throw.
          value = '?';
        }
      }
    }

    return value;
  }

  /**
   * The EOFException cause lets a handler of the ParseException tell truncated input apart from
   * malformed input.
   */
  private void unexpectedEOF(String s, String throwableMessage) throws ParseException {
    fatalError(new ParseException(s, new EOFException(throwableMessage)));
  }

  ////////////////////////////////////////////////////////////////////////
  protected static XMLSource getSource(InputStream is, Reader reader) {
    // A Reader takes precedence over an InputStream, and when both are null the source is null.
    XMLSource source = null;

    if (reader != null) {
      source = new XMLSourceReader(reader, IN_BUFFER_SIZE);
    } else if (is != null) {
      source = new XMLInputStream(is, IN_BUFFER_SIZE);
    }

    return source;
  }

  /* ****************************************************************************
   * STATIC FUNCTIONS
   ******************************************************************************/

  private final static void logBackTraceImpl(XMLSource input, OutputStream output) {

    // Dumps the current buffer of the source if it is a BufferedInputStream (bytes decoded as
    // UTF-8) or a BufferedReader (chars); other sources only produce a warning.
    String data = null;
    char posc = 0;
    int len = -1;
    int pos = -1;
    // Minus one stands for "unknown" in len, pos and count until a supported buffer type fills
    // them in.
    int count = -1;

    if (input instanceof BufferedInputStream) {
      BufferedInputStream bis = (BufferedInputStream) input;
      byte[] bytes = bis.getFullBuffer();
      pos = bis.getPositionInBuffer();
      count = bis.getCurrentBufferSize();
      len = bytes.length;
      // The byte at pos is cast straight to char without decoding, and 0 is used when pos lies
      // outside the buffer.
      posc = (pos < 0 || pos >= bytes.length) ? 0 : (char) bytes[pos];

      // For an empty byte buffer the buffer is fetched again and decoded only if its first byte is
      // positive; otherwise the data is empty.
      if (bytes.length == 0) {
        bytes = bis.getFullBuffer();
        if (bytes.length == 0) {
          data = "";
        } else if (bytes[0] > 0) {
          try {
            // We read everything in from the stream. so lets guess it
            // is still UTF-8 ...
            data = new String(bytes, 0, bytes.length, "UTF-8");
          } catch (UnsupportedEncodingException err) {
            CDebug.error("XML", "Unable to print old XML buffer contents because of an UnsupportedEncodingException.");
          }
        } else {
          data = "";
        }
      } else {
        try {
          data = new String(bytes, 0, bytes.length, "UTF-8");
        } catch (UnsupportedEncodingException err) {
          CDebug.error("XML", "Unable to print backtrace of XML stream because of an UnsupportedEncodingException.");
        }
      }

    } else if (input instanceof BufferedReader) {
      BufferedReader rdr = (BufferedReader) input;
      char[] bytes = rdr.getFullBuffer();
      pos = rdr.getPositionInBuffer();
      count = rdr.getCurrentBufferSize();
      len = bytes.length;
      posc = (pos < 0 || pos >= bytes.length) ? 0 : bytes[pos];
      if (len == 0) {
        data = "";
      } else {
        data = new String(bytes, 0, bytes.length);
      }

    } else {
      CDebug.warn("XML", "Unable to print backtrace of XML stream because stream is: " + input);
    }

    // data stays null for unsupported sources or when decoding fails, and nothing more is logged
    // then.
    if (data != null) {
      if (len > 0) {
        String meta;
        String restOfMessage;
        // When pos lies inside the buffer the header reports the character at pos; otherwise it
        // just describes the buffer contents.
        if (pos >= 0 && pos < len) {
          StringBuilder str = new StringBuilder(64);
          str.append("Backtrace of XML Stream (").append(len).append(" chars");
          if (count > 0) {
            str.append(" [count=").append(count).append(']');
          }
          str.append("):");
          meta = str.toString();
          restOfMessage = " (char " + pos + "=" + posc + ")\n";
        } else {
          if (pos <= 0) {
            CDebug.warn("XML", "Unable to print backtrace of XML stream because buffer was just refilled.");
          }

          StringBuilder str = new StringBuilder(64);
          str.append("XML Stream Buffer contains (").append(len).append(" chars");
          if (count > 0) {
            str.append(" [count=").append(count).append(']');
          }
          str.append("):");
          meta = str.toString();
          restOfMessage = " (pos = " + pos + ")\n";
        }

        boolean outputError = false;

        // When count is below len, the dump is split at count: the filled part, an end marker,
        // then the rest of the buffer, e.g. count 100 prints 100 characters before the marker.
        if (output != null) {
          try {
            // print to file rather than stderr for legibility
            output.write(meta.getBytes("UTF-8"));
            output.write(restOfMessage.getBytes("UTF-8"));
            if (count >= len) {
              // entire buffer
              output.write(data.getBytes("UTF-8"));
              output.write("\n---End Current Buffer---\n".getBytes("UTF-8"));
            } else if (count > 0) {
              // buffer contents up to count
              output.write(data.substring(0, count).getBytes("UTF-8"));
              output.write("\n---End Current Buffer---\n".getBytes("UTF-8"));
              // buffer contents after count
              output.write(data.substring(count).getBytes("UTF-8"));
            } else {
              // no count, print the whole buffer
              output.write(data.getBytes("UTF-8"));
            }
          } catch (IOException ioerr) {
            CDebug.error("XML", "Unable to save backtrace of XML to file.", ioerr);
            outputError = true;
          }
        } else {
          // With no output stream, or after a write failure, the whole dump goes to CDebug.error.
          outputError = true;
        }

        if (outputError) {
          CDebug.error("XML", meta + restOfMessage + data);
        }
      } else {
        // A length of zero means no buffer contents can be shown beyond what data holds.
        CDebug.warn("XML", "XML stream buffer was just refilled.");
        if (data.length() == 0) {
          CDebug.warn("XML", "Unable to print old XML stream buffer because it is empty!\n(Buffer position = " + pos + ")");
        } else {
          CDebug.error("XML", "Old XML stream buffer contains (" + len + " chars): (pos = " + pos + ")\n" + data);
        }
      }
    }
  }

  /* ****************************************************************************
   * INNER CLASS
   ******************************************************************************/

  public static class Test implements KaliProtocolHandler {
    /**
     * Handler that prints each start tag with its attributes, each end tag and each text run to
     * standard output.
     */
    public void startElement(XMLName name, KaliAttributes attributes) {
      System.out.println("startElement: " + name + "\tattr: " + attributes);
    }

    public void endElement(XMLName name) {
      System.out.println("endElement: " + name);
    }

    public void characters(char[] ch, int start, int length) {
      System.out.println("characters: " + new String(ch, start, length));
    }

    public static void main(String[] args) {
      /**** Test Code for KaliProtocolReader. ****/

      InputStream is = null;

      // Get filename to open for reading.
      if (args.length > 0) {
        // The first argument names the input file; standard input is used when it is absent or
        // cannot be opened.
        String filename = args[0];
        if (filename != null) {
          // Try to open file as an InputStream.
          try {
            is = new FileInputStream(filename);
          } catch (IOException ioerr) {
            System.err.println("Could not open '" + filename + "' for reading.  Using stdin.");
          }
        }
      }

      // Default to stdin for reading.
      if (is == null) {
        is = System.in;
      }

      KaliProtocolReader reader = new KaliProtocolReader();
      reader.setProtocolHandler(new Test());

      // Parse the buffer!
      try {
        // A ParseException has already logged a backtrace in fatalError before it was thrown, so a
        // parse error is logged twice here.
        reader.parse(is);
      } catch (Throwable t) {
        t.printStackTrace();
        reader.logBackTrace();
      }
    }
  }

}
