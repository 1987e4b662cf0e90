package com.dalteren.kali;

import com.dalteren.xml.XMLName;

//******************************************************************************
/* <p>
* <pre>
*
* Description:
*
* An interface required for all classes that consume XML streams compliant with
* the Kali Protocol.
* </pre> <p>
*/
public interface KaliProtocolHandler
{

	////////////////////////////////////////////////////////////////////////////
	//	Interface Methods
	////////////////////////////////////////////////////////////////////////////


	//--------------------------------------------------------------------------
	/**
	* Called when a new XML element has been detected in the stream.
	*
	* @param name the element's tag name, without the Kali 1.1 namespace prefix.
	* @param attributes an attribute list suitable for the current XML element.
	* @throws ParseException when the attributes associated with the element do
	* not conform to the Kali Protocol.
	*/
	void startElement(XMLName name, KaliAttributes attributes) throws ParseException;


	//--------------------------------------------------------------------------
	/**
	* Called when an XML element's closing tag is detected in the stream.
	*
	* @see #startElement(XMLName, KaliAttributes)
	*
	* @throws ParseException when the attributes associated with the element do
	*    not conform to the Kali Protocol.  Since the <b>reliable</b> processing
	*    of errors may only be possible at the conclusion of an element, this
	*    method provides the first opportunity to throw a ParseException in
	*    some version of the protocol.
	*/
	void endElement(XMLName name) throws ParseException;


	//--------------------------------------------------------------------------
	/**
	* Called when a block of characters between XML tags is detected in the
	* stream (this does not include "filler" whitespace along the lines of:
	* <pre>
	* &lt;someTag&lt;/someTag&lt;
	*      &lt;anotherTag&gt;someCharacters&lt;/anotherTag&lt;
	*      &lt;nextTag&lt;/nextTag&lt;    <-- these CR LF chars aren't passed.
	* </pre>
	*
	* @param ch the character(s) found in the stream
	* @param start the offset of the first character in the array ch.
	* @param length the length of the "string", in the array ch.
	*/
	void characters(char[] ch, int start, int length);

}
