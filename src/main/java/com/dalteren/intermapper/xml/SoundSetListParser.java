/*
 * Turns a soundsetlist element into a list of SoundSet objects obtained from the MediaManager.
 * parse() starts a new list. Each soundset child fetches its set by id and fills it from the tag's
 * attributes through the static parse helper. The closing soundsetlist tag ends parsing, and
 * endParsing then drops the list.
 */
package com.dalteren.intermapper.xml;

import com.dalteren.intermapper.MediaManager;
import com.dalteren.intermapper.sound.SoundSet;
import com.dalteren.kali.KaliAttributes;
import com.dalteren.kali.KaliElementHandler;
import com.dalteren.kali.ParseException;
import com.dalteren.xml.XMLName;

import java.util.LinkedList;
import java.util.List;

/**
 * Parses a list of sound set definitions from the
 * <tt>&lt;soundsetlist&gt;</tt> tag.
 *
 */
public class SoundSetListParser extends KaliElementHandler {
	
	
	/* XML Parsing stuff */
	
	public static final String TAG = "soundsetlist";
	public static final int SOUND_SET_ID = getNameID("soundset");
	private static final int TAG_ID = getNameID(TAG);
	
	private List<SoundSet> soundSets;
	private final MediaManager mediaManager;
	
	
	/**
	 * new KaliElementHandler to parse a <tt>&lt;soundsetlist&gt;</tt> tag
	 * instance.
	 */
	public SoundSetListParser(final MediaManager media) {
		super();
		this.mediaManager = media;
	}
	
	/**
	 * Resets our list variable in preparation for parsing.
	 */
	@Override
	public void parse(XMLName name, KaliAttributes attributes, Object obj)
	throws ParseException {
		soundSets = new LinkedList<SoundSet>();
		super.parse(name, attributes, obj);
	}
	
	@Override
	public void startElement(XMLName name, KaliAttributes attributes) {
		if (name.uniqueID == SOUND_SET_ID) {
			final String ID = attributes.get("id");
			// The id attribute is passed as both arguments, and the attributes are applied to
			// whatever set the manager returns.
			SoundSet ss = mediaManager.getSoundSet(ID, ID);
			soundSets.add( parse( ss, attributes ) );
		}
	}
	
	@Override
	public void endElement(XMLName name) {
		if (name.uniqueID == TAG_ID)
			endParsing();
	}
	
	/** Returns the List of parsed sound sets. */
	@Override
	public Object getValue() { return soundSets; }
	
	/** Resets container variables after parsing */
	@Override
	protected void endParsing() {
		super.endParsing();
		soundSets = null;
	}
	
	/**
	 * Writes each sound attribute into the given set and returns that same set. The attribute okay
	 * feeds setOKSound, ndflows and ndsched feed the two nd setters, and the other attributes
	 * match their setter names. Because the method is public and static, callers outside this
	 * parser can use it.
	 */
	public static SoundSet parse(final SoundSet ss, final KaliAttributes attributes) {
		ss.setDownSound( attributes.get("down") );
		ss.setUpSound( attributes.get("up") );
		
		ss.setCriticalSound( attributes.get("critical") );
		ss.setAlarmSound( attributes.get("alarm") );
		ss.setWarningSound( attributes.get("warning") );
		ss.setOKSound( attributes.get("okay") );
		
		ss.setTrapSound( attributes.get("trap") );
		ss.setNdFlowsSound( attributes.get("ndflows") );
		ss.setNdSchedSound( attributes.get("ndsched") );
		
		return ss;
	}
	
}
