/*
 * Builds Interface objects from an interface-list element and its interface child tags, as a
 * handler that the Kali parser drives. parse takes the value handed down by the parent and adopts
 * it as the result list, or wraps a lone Interface in a new list. It then reads the header's map
 * id and xml mode, decides whether the 6.1 attribute rules apply, and passes the opening tag to
 * startElement. Each interface tag goes to one of two builders, chosen by serverAtLeast610; both
 * remove attributes as they read them and append the finished Interface to the shared list. An
 * optional KaliEventListener2 may take the list at periodic points, after which it is cleared. The
 * handler's own closing tag calls endParsing, which drops the list, so getValue returns null after
 * that.
 */
package com.dalteren.intermapper.xml;

import com.dalteren.intermapper.Interface;
import com.dalteren.kali.KaliAttributes;
import com.dalteren.kali.KaliElementHandler;
import com.dalteren.kali.KaliEventListener2;
import com.dalteren.kali.ParseException;
import com.dalteren.util.StringUtils;
import com.dalteren.xml.XMLName;

import java.util.LinkedList;
import java.util.List;

/**
 * InterfaceListParser is an ElementHandler for parsing more than one interface.
 * Each tag is fed to the interface object to process as it comes.
 */
public class InterfaceListParser extends KaliElementHandler {

	// Elements:
	public static final String INTERFACELIST_TAG = "interfacelist";
	public static final String INTERFACE = "interface";

	// Attributes:
	public static final String NOT_POLLING_SHORT = "np";
	/**
	 * Status text that a short "np" status is expanded to in the 6.1 path; that path also compares
	 * against it, ignoring case, to choose the default visibility.
	 */
	public static final String NOT_POLLING_REAL = "not polling";

	// Get ID's:
	private static final int INTERFACE_ID = getNameID(INTERFACE);
	/**
	 * Header attribute that parse reads and removes, then stores in xmlmode.
	 */
	private static final int XML_MODE = getNameID("xmlmode");
	/**
	 * Header attribute that parse removes; it fills mapId and sets headerHasMapId.
	 */
	private static final int MAP_ID = getNameID("map");

	// Attributes ID's:
	private static final int ID = getNameID("id");
	private static final int EDGE_ID = getNameID("edge");

	/**
	 * For each long/short pair, the older path accepts either name and prefers the long one (see
	 * valueOfOfKeys). The 6.1 path reads only the short form of the pairs it uses.
	 */
	private static final int START_VERTEX = getNameID("startVertex");
	private static final int START_VERTEX2 = getNameID("svtx");
	private static final int END_VERTEX = getNameID("endVertex");
	private static final int END_VERTEX2 = getNameID("evtx");

	private static final int ALIAS = getNameID("alias");
	private static final int NAME = getNameID("name");
	private static final int TYPE = getNameID("type");
	private static final int VLAN = getNameID("vlan");

	private static final int INDEX = getNameID("index");
	private static final int DESCRIPTION = getNameID("description");
	private static final int DESCRIPTION2 = getNameID("desc");
	private static final int IP_ADDRESS = getNameID("ipaddress");
	private static final int IP_ADDRESS2 = getNameID("ipad");

	private static final int TX_SPEED = getNameID("txspeed");
	private static final int TX_SPEED2 = getNameID("txsp");
	private static final int RX_SPEED = getNameID("rxspeed");
	private static final int RX_SPEED2 = getNameID("rxsp");
	private static final int UPTIME = getNameID("uptime");
	private static final int UPTIME2 = getNameID("uptm");
	private static final int VISIBLE = getNameID("visible");
	private static final int VISIBLE2 = getNameID("vsbl");
	private static final int STATUS = getNameID("status");
	private static final int STATUS2 = getNameID("stat");

	private static final int IGNORED = getNameID("ignored");
	private static final int IGNORED2 = getNameID("ignd");
	private static final int IGNORE_ERRORS = getNameID("ignoreerrors");
	private static final int IGNORE_ERRORS2 = getNameID("iger");
	private static final int IGNORE_UTILIZATION = getNameID("ignoreutilization");
	private static final int IGNORE_UTILIZATION2 = getNameID("igut");
	private static final int IGNORE_DISCARDS = getNameID("ignorediscards");
	private static final int IGNORE_DISCARDS2 = getNameID("igds");


	/**
	 * Rate and per-minute pairs are read only by the older path; the 6.1 path receives these
	 * figures packed in the aggrs5/rcvds5/trsms5 attributes.
	 */
	private static final int UTILIZATION = getNameID("utilization");
	private static final int UTILIZATION2 = getNameID("util");
	private static final int ERROR_RATE = getNameID("errorrate");
	private static final int ERROR_RATE2 = getNameID("errt");
	private static final int DISCARDS_RATE = getNameID("discardsrate");
	private static final int DISCARDS_RATE2 = getNameID("dsrt");

	private static final int ERRORS_PER_MIN = getNameID("errorspermin");
	private static final int ERRORS_PER_MIN2 = getNameID("erpm");
	private static final int DISCARDS_PER_MIN = getNameID("discardspermin");
	private static final int DISCARDS_PER_MIN2 = getNameID("dspm");

	/***** Receive Bandwidth *******/
	private static final int IN_UTILIZATION = getNameID("inutilization");
	private static final int IN_UTILIZATION2 = getNameID("iutl");
	private static final int IN_ERROR_RATE = getNameID("inerrorrate");
	private static final int IN_ERROR_RATE2 = getNameID("iert");
	private static final int IN_DISCARDS_RATE = getNameID("indiscardsrate");
	private static final int IN_DISCARDS_RATE2 = getNameID("idrt");

	private static final int IN_ERRORS_PER_MIN = getNameID("inerrorspermin");
	private static final int IN_ERRORS_PER_MIN2 = getNameID("irpm");
	private static final int IN_DISCARDS_PER_MIN = getNameID("indiscardspermin");
	private static final int IN_DISCARDS_PER_MIN2 = getNameID("idpm");
		

	/***** Send Bandwidth *******/
	private static final int OUT_UTILIZATION = getNameID("oututilization");
	private static final int OUT_UTILIZATION2 = getNameID("outl");
	private static final int OUT_ERROR_RATE = getNameID("outerrorrate");
	private static final int OUT_ERROR_RATE2 = getNameID("oert");
	private static final int OUT_DISCARDS_RATE = getNameID("outdiscardsrate");
	private static final int OUT_DISCARDS_RATE2 = getNameID("odrt");

	private static final int OUT_ERRORS_PER_MIN = getNameID("outerrorspermin");
	private static final int OUT_ERRORS_PER_MIN2 = getNameID("oepm");
	private static final int OUT_DISCARDS_PER_MIN = getNameID("outdiscardspermin");
	private static final int OUT_DISCARDS_PER_MIN2 = getNameID("odpm");


	/** Alert levels */
	private static final int UTILIZATION_ALERT_LEVEL = getNameID("utilizationalertlevel");
	/**
	 * Alert levels are read one by one as a Byte only in the older path; the 6.1 path takes them
	 * packed in ALERT_DETAILS_610.
	 */
	private static final int UTILIZATION_ALERT_LEVEL2 = getNameID("utalv");
	private static final int ERRORS_ALERT_LEVEL = getNameID("errorsalertlevel");
	private static final int ERRORS_ALERT_LEVEL2 = getNameID("eralv");
	private static final int DISCARDS_ALERT_LEVEL = getNameID("discardsalertlevel");
	private static final int DISCARDS_ALERT_LEVEL2 = getNameID("dsalv");

	private static final int IN_UTILIZATION_ALERT_LEVEL = getNameID("inutilizationalertlevel");
	private static final int IN_UTILIZATION_ALERT_LEVEL2 = getNameID("iualv");
	private static final int IN_ERRORS_ALERT_LEVEL = getNameID("inerrorsalertlevel");
	private static final int IN_ERRORS_ALERT_LEVEL2 = getNameID("iealv");
	private static final int IN_DISCARDS_ALERT_LEVEL = getNameID("indiscardsalertlevel");
	private static final int IN_DISCARDS_ALERT_LEVEL2 = getNameID("idalv");

	private static final int OUT_UTILIZATION_ALERT_LEVEL = getNameID("oututilizationalertlevel");
	private static final int OUT_UTILIZATION_ALERT_LEVEL2 = getNameID("oualv");
	private static final int OUT_ERRORS_ALERT_LEVEL = getNameID("outerrorsalertlevel");
	private static final int OUT_ERRORS_ALERT_LEVEL2 = getNameID("oralv");
	private static final int OUT_DISCARDS_ALERT_LEVEL = getNameID("outdiscardsalertlevel");
	private static final int OUT_DISCARDS_ALERT_LEVEL2 = getNameID("odalv");

	private static final int ROUTER = getNameID("router");
	private static final int ROUTER2 = getNameID("rter");
	/**
	 * Read only in the 6.1 path as a byte; any nonzero value means true.
	 */
	private static final int HAS_NOTIFY = getNameID("ntf");
	private static final int MAINTENANCED_TYPE = getNameID("maintenanced_type");
	private static final int MAINTENANCED_TYPE2 = getNameID("mntt");
	
	/**
	 * Packed attributes. Each value is handed to StringUtils.strToInt32s with a count of five, or
	 * nine for ALERT_DETAILS_610, and the filled outValues array is then passed to a setter.
	 */
	private static final int AGGREGATE_610 = getNameID("aggrs5");
	private static final int RECEIVED_610 = getNameID("rcvds5");
	private static final int TANSMITTED_610 = getNameID("trsms5");
	private static final int ALERT_DETAILS_610 = getNameID("alerts9");
	
	

	// Variables:
	private List<Interface> interfaceList;
	/**
	 * Optional; when it is null the list only grows until getValue is read.
	 */
	private KaliEventListener2 listener2 = null;
	/**
	 * The interface currently being built; endElement nulls it at the interface's end tag.
	 */
	private Interface interfaceObj;
	/**
	 * Tag that opened this handler; endElement ends parsing only when this tag closes.
	 */
	private int startTagID;
	/**
	 * Kept across parse calls, because parse overwrites it only when the header carries xmlmode.
	 * In the 6.1 path, 0 or 1 gives the short nine-argument build, above 1 adds speeds and
	 * visibility, 3 and up adds packed aggregate/received/transmitted values, and 4 and up adds
	 * packed alert levels.
	 */
	private byte xmlmode = 5;						// defaults to 5
	/**
	 * Holds only names starting with "g"; any other name leaves it empty.
	 */
	private String defMapId = "";					// for loading older responses
	/**
	 * Kept across parse calls; the default is used only while this is still empty.
	 */
	private String mapId="";
	private boolean serverAtLeast610 = false;		// new tag- parsing rules
	private boolean serverAtLeast640 = false;		// new tag- parsing rules 2
	/**
	 * Decides whether the 6.1 path prefixes a bare interface id with mapId.
	 */
	private boolean headerHasMapId=false;			// map id given in the header tag
	/**
	 * Allocated once, on first need, with room for the nine alert values; reused for every packed
	 * attribute on every tag.
	 */
	private int[] outValues=null;

	
	/**
	 * Short attribute names whose presence on the opening tag switches parsing to the 6.1 rules,
	 * even when no connection version is known.
	 */
	static final int[] server610NewIDs = new int[] {
		DESCRIPTION2,
		START_VERTEX2,
		END_VERTEX2,
		IGNORED2,
		VISIBLE2,
		STATUS2,
		ROUTER2,
		MAINTENANCED_TYPE2,
		IGNORE_ERRORS2,
		AGGREGATE_610
	};
	
	/**
	 * Stops at the first id found. Only the attributes of the tag given to parse are checked.
	 */
	private static final boolean contains610Attribute(KaliAttributes attributes) {
		for (int k = 0; k < server610NewIDs.length; k++) {
			if (attributes.hasAttribute(server610NewIDs[k])) {
				return true; 
			}
		}
		return false;
	}

	/**
	 * Both version flags stay false until parse works them out for each element.
	 */
	public InterfaceListParser(String defaultMapName) {
		serverAtLeast610 = false;
		serverAtLeast640 = false;
		setDefaultMapName(defaultMapName);
	}

	public void setKaliEventListener2(KaliEventListener2 listner) {
		this.listener2=listner;
	}

	/**
	 * For example "g12" is kept, while "map1", "" and null all give an empty default.
	 */
	public void setDefaultMapName(String defaultMapName) {
		// old responses don't have mapId attribute:
		if(defaultMapName != null && !defaultMapName.isEmpty() && defaultMapName.startsWith("g")) {
			defMapId = defaultMapName;
		} else {
			defMapId = "";
		}
	}

	/**
	 * Called before any tag is parsed, the one in object is the incoming obj.
	 * 
	 * @param name the current tag name.
	 * @param attributes the attributes for the current tag.
	 * @param obj This the value from the parent.  This method must
	 *            take this value and pass it to the lower method.
	 * @exception ParseException if the parent handler fails to parse
	 */
	@Override
	public void parse(XMLName name, KaliAttributes attributes, Object obj) throws ParseException {
		// A List from the parent is adopted and appended to. Otherwise a new list is made, seeded
		// with the parent's Interface if there is one, and that list replaces obj for super.parse.
		if(obj instanceof List){
			interfaceList = castAsList(obj);
		} else {
			interfaceList = new LinkedList<Interface>();
			if(obj instanceof Interface) {
				interfaceList.add((Interface)obj);
			}
			obj=interfaceList;
		}
		// Reset on every call so flags from a previous element do not carry over.
		this.serverAtLeast610 = false;	
		this.serverAtLeast640 = false;	
		
		// owningConnection is inherited; without it the version is known only from the attributes
		// below.
		if(owningConnection!=null){
            serverAtLeast610 = isServerAtLeastVersion("6.1");
            serverAtLeast640 = isServerAtLeastVersion("6.4");
		}
		// force 610 tag match when the attributes show it
		if(!serverAtLeast610){
			serverAtLeast610 = contains610Attribute(attributes);
		}
		
		// The map id is removed here, so startElement, which receives the same attributes, does
		// not see it again.
		headerHasMapId=false;
		String value=attributes.remove(MAP_ID);
		if(value!=null && !value.isEmpty() ) {
			this.mapId = value;
			headerHasMapId=true;
		}else{
			// no map id given, fall back to the default one
			if (name.uniqueID != INTERFACE_ID &&  
				mapId.isEmpty() && !defMapId.isEmpty()) {
				this.mapId = defMapId;
			}
		}
		value = attributes.remove(XML_MODE);
		if(value != null && !value.isEmpty()) {
			// Byte.parseByte throws NumberFormatException for non-numeric text or values outside
			// -128..127.
			this.xmlmode = Byte.parseByte(value);
		}
	
		// The parent receives the list rather than the original obj, so it sees the same list this
		// handler appends to.
		super.parse(name, attributes, obj);
		// Recorded before startElement so endElement can recognise the closing tag. Passing the
		// opening tag on means a handler opened on an interface tag builds that interface at once.
		startTagID = name.uniqueID; 
		this.startElement(name, attributes);
	}

	/** when the tag starts, the parent get another interface.
	 * @param name the element name. */
	@Override
	public void startElement(XMLName name, KaliAttributes attributes) {
	
		if (serverAtLeast610) {
			startElement610(name, attributes);
		} else {
			startElement604nOlder(name, attributes);
		}
	}

	/**
	 * 6.1 rules: mostly short attribute names, with measurements packed into lists whose presence
	 * is gated by xmlmode.
	 */
	private void startElement610(XMLName name, KaliAttributes attributes) {
		int tag = name.uniqueID;
		if (tag == INTERFACE_ID) {
			String value ="";
			int index = -1;
			// The index is -1 when the attribute is absent and 0 when it is present but empty; for
			// example index="7" gives 7.
			if( attributes.hasAttribute(INDEX)){
				value = attributes.remove(INDEX);
				if (value != null && !value.isEmpty()){
					index = Integer.parseInt(value);
				} else {
					index = 0;
				}
			}
			// For example status "np" becomes "not polling"; any other value, or null, is kept as
			// it is.
			String status=attributes.remove(STATUS2);
			if(status!=null && status.equals(NOT_POLLING_SHORT)){
				status = NOT_POLLING_REAL;
			}
			String actualMapId=mapId;
			
			// toString is called on the removed value, so the id attribute must be present.
			String realID = attributes.remove(ID).toString();
			// With mapId "g1": "g3-17" gives k=2, and because "g3" differs, actualMapId becomes
			// "g3" with the id unchanged. "17" has no dash (k=-1), so it becomes "g1-17" only if
			// the header gave a map id. A leading dash (k=0) counts as no map id.
			int k=(realID!=null && !realID.isEmpty()) ? realID.indexOf('-') : -1;
			if(k>0){
				if(realID!=null && !realID.substring(0,k).equals(mapId)){
					actualMapId = realID.substring(0,k);
				}
			}else {   //does not have mapId
				if(headerHasMapId) //map id at header was passed
					realID = mapId + "-" + realID;	
			}
			
			// Only the nine-argument form takes actualMapId explicitly; the fourteen-argument form
			// carries the map only inside realID.
			if( xmlmode == 0 || xmlmode == 1){
				interfaceObj = Interface.getCachedInterface9(
					actualMapId,
					realID,
					attributes.remove(EDGE_ID),
					attributes.remove(NAME),
					attributes.remove(START_VERTEX2),
					attributes.remove(END_VERTEX2),
					index,
					attributes.remove(DESCRIPTION2),
					status
				);
				
			}else{
				long uptime;
				long txspeed;
				long rxspeed;
				int vlan;
				boolean visible;
				
				
				// Missing numbers default to 0; Long.parseLong and Integer.parseInt throw on text
				// that is not a number.
				value = attributes.remove(TX_SPEED2);
			    txspeed= (value!=null) ? Long.parseLong(value) : 0 ;  

				value = attributes.remove(RX_SPEED2);
			    rxspeed = value!=null ? Long.parseLong(value) : 0;
			    
			    value = attributes.remove(UPTIME2);
			    uptime = value!=null ? Long.parseLong(value) : 0;
	
			    value = attributes.remove(VLAN);
			    vlan = value!=null ? Integer.parseInt(value) : 0;
 
				// An explicit visible attribute wins; Boolean.valueOf is true only for "true" in
				// any case. Without it, the interface is visible unless the status equals "not
				// polling" ignoring case, and a missing status gives false.
				value = attributes.remove(VISIBLE2);
				visible=(value!=null) ? Boolean.valueOf(value) :
											status!=null ?
												!status.equalsIgnoreCase(NOT_POLLING_REAL) : false;		
				
				interfaceObj = Interface.getCachedInterface14(
					realID,
					attributes.remove(EDGE_ID),
					attributes.remove(NAME),
					attributes.remove(START_VERTEX2),
					attributes.remove(END_VERTEX2),
					index,
					attributes.remove(DESCRIPTION2),
					status,
					attributes.remove(ALIAS),
					attributes.remove(TYPE),
					txspeed,
					rxspeed,
					vlan,
					visible
				);
			 
			}
			
			// Optional attributes change the interface only when present and non-empty.
			String s;

			if((s=attributes.remove(ROUTER2)) != null && !s.isEmpty()) interfaceObj.setRouter(s);
			if((s=attributes.remove(HAS_NOTIFY)) != null && !s.isEmpty())  {
				// For example "1" gives true and "0" gives false.
				Byte val = Byte.valueOf(s);
				interfaceObj.setHasNofifier(val.byteValue() != 0);
			}
			if((s=attributes.remove(MAINTENANCED_TYPE2)) != null && !s.isEmpty()) interfaceObj.setMaintenancedType(Byte.valueOf(s));			
			if((s = attributes.remove(IP_ADDRESS2)) != null && !s.isEmpty()) interfaceObj.setIPAddress(s);
			
			
			// The rx flags are copied from the tx flags only after setIgnoreAllFlags has run, so
			// this order must be kept.
			if((s = attributes.remove(IGNORED2)) != null && !s.isEmpty()) {
				interfaceObj.setIgnoreAllFlags(Byte.valueOf(s));
				if(!serverAtLeast640){
					// before 6.4 the rx ignore flags mirror the tx ones
					interfaceObj.setIgnoreRxErrors(interfaceObj.isIgnoreTxErrors());
					interfaceObj.setIgnoreRxDiscards(interfaceObj.isIgnoreTxDiscards());
					interfaceObj.setIgnoreRxUtilization(interfaceObj.isIgnoreTxUtilization());
				}
			}
			
			// xml mode heading 2 :
			if (xmlmode > 1) {
				// The buffer is sized for nine values so the alert details below can reuse it.
				if (xmlmode >= 3) {
					if(outValues==null){
						outValues=new int[9];
					}
					if((s=attributes.remove(AGGREGATE_610)) != null && !s.isEmpty()) {
						StringUtils.strToInt32s(outValues, 5, s);
						interfaceObj.setAggregateParams5(outValues);
					}
					if((s=attributes.remove(RECEIVED_610)) != null && !s.isEmpty()) {
						StringUtils.strToInt32s(outValues, 5, s);
						interfaceObj.setReceivedParams5(outValues);
					}
					if((s=attributes.remove(TANSMITTED_610)) != null && !s.isEmpty()) {
						
						StringUtils.strToInt32s(outValues, 5, s);
						interfaceObj.setTransmittedParams(outValues);
					}
					
				}
				// xml mode heading 3
				if (xmlmode >= 4) {
					if((s = attributes.remove(ALERT_DETAILS_610)) != null && !s.isEmpty()) {
						// Nine values here, against five for the packed attributes above.
						StringUtils.strToInt32s(outValues,9, s);
						interfaceObj.setAlertLevels9(outValues);
					}
				}
			}
			// The interface is added only once it is fully built; listen2 may then hand the list
			// off and clear it.
			interfaceList.add(interfaceObj);
			listen2();
			
		} else {
			buffer.reset();
		}

	}
	
	/**
	 * After a periodic hand-off the list is cleared, so getValue returns only the interfaces added
	 * since then.
	 */
	private void listen2(){
		// hand the collected interfaces over when the listener wants a periodic update:
		if(this.listener2 != null && this.listener2.isPeriodicUpdateTime(interfaceList)){
			this.listener2.onPeriodicKaliResponse(interfaceList);
			interfaceList.clear();
		}	
	}



	// removes and returns the value of key, else of alterKey, else null
	private static String valueOfOfKeys(KaliAttributes attributes, int key, int alterKey) {
		// When both names are present, only key is removed and alterKey stays in the attributes.
		if (attributes.hasAttribute(key)) {
				return attributes.remove(key);
		} else {
			if (attributes.hasAttribute(alterKey)) {
				return attributes.remove(alterKey);
			} else {
				return null;
			}
		}
	}
	
	/**
	 * Clamps to 0..32767: -5 gives 0, 1200 stays 1200, and 40000 gives 32767, because the mask
	 * keeps i only when it has no bits above 15. Integer.valueOf throws on non-integer text.
	 */
	private short getShort(String s){
		int i=Integer.valueOf(s);
		short v;
		if(i<0){
			v= 0;
		}else if((i&Short.MAX_VALUE)==i){
			v=(short)i;
		}else{
			v=Short.MAX_VALUE;
		}
		return v;
	}
	
	/**
	 * Older rules: each field may appear under its long or its short name, and every measurement
	 * is a separate attribute.
	 */
	private void startElement604nOlder(XMLName name, KaliAttributes attributes) {
		int tag = name.uniqueID;
		if (tag == INTERFACE_ID) {
			long uptime;
			long txspeed;
			long rxspeed;
			int vlan;
			int index;
			boolean visible;
			String s = null;
			String value = valueOfOfKeys(attributes, TX_SPEED, TX_SPEED2);
		    txspeed = value!=null ? Long.parseLong(value) : 0;
		    
	   
			value =  valueOfOfKeys(attributes, RX_SPEED, RX_SPEED2);
		    rxspeed = value!=null ? Long.parseLong(value) : 0;	
		    
			value = valueOfOfKeys(attributes, UPTIME, UPTIME2);
		    uptime = value!=null ? Long.parseLong(value) : 0;
		    
			value = attributes.remove(VLAN);
		    vlan = value!=null ? Integer.parseInt(value) : 0;    
		    
			// A missing index defaults to 0 here, where the 6.1 path uses -1.
			value = attributes.remove(INDEX);
			index = value!=null ? Integer.parseInt(value) : 0;
			s=valueOfOfKeys(attributes, STATUS, STATUS2);
		    
		    value=valueOfOfKeys(attributes, VISIBLE, VISIBLE2);
			visible= value!=null ? Boolean.valueOf(value) : 
										s!=null ? 
												!s.equalsIgnoreCase(Interface.Status.NOT_POLLING.toString()) : false;		
			// With mapId "g1": "17" becomes "g1-17", "g117" stays as it is because it already
			// starts with the map id, and "g3-17" is unchanged. Unlike the 6.1 path, prefixing
			// does not depend on headerHasMapId, and a missing id passes through as null.
			value = attributes.remove(ID); // check if it contains the mapId
			if(value!=null){
					int k=value.indexOf('-');
					if(k> 0){//contains -
						//nothing changes
					}else{
						//no mapId, prefix the current one
						if(!mapId.isEmpty()) {
							if(!value.startsWith(mapId)){
								value = mapId+'-'+value;
							} //else nothing changes
						}
					}
			}
			String startVtx =  valueOfOfKeys(attributes, START_VERTEX, START_VERTEX2);
			String endVtx = valueOfOfKeys(attributes, END_VERTEX, END_VERTEX2);
			String desc = valueOfOfKeys(attributes, DESCRIPTION, DESCRIPTION2);

			// Always the fourteen-argument form; the map is carried only inside the id.
			interfaceObj = Interface.getCachedInterface14(
				value,
				attributes.remove(EDGE_ID),
				attributes.remove(NAME),
				startVtx,
				endVtx,
				index,
				desc,
				s,
				attributes.remove(ALIAS),
				attributes.remove(TYPE),
				txspeed,
				rxspeed,
				vlan,
				visible
			);
			
			// Rates are parsed as Float; per-minute counts go through getShort and are clamped.
			if((s = valueOfOfKeys(attributes, ERROR_RATE, ERROR_RATE2)) !=null && !s.isEmpty()){
				interfaceObj.setErrorRate(Float.valueOf(s));
			}
            
			if((s =  valueOfOfKeys(attributes, ERRORS_PER_MIN, ERRORS_PER_MIN2)) !=null && !s.isEmpty()){
				interfaceObj.setErrorsPerMin( getShort(s));
			}
			if((s = valueOfOfKeys(attributes, UTILIZATION, UTILIZATION2)) !=null && !s.isEmpty()){
				interfaceObj.setUtilization(Float.valueOf(s));
			}
			if((s = valueOfOfKeys(attributes, DISCARDS_RATE, DISCARDS_RATE2)) !=null && !s.isEmpty()){
				interfaceObj.setDiscardsRate(Float.valueOf(s));
			}
			if((s = valueOfOfKeys(attributes, DISCARDS_PER_MIN,  DISCARDS_PER_MIN2)) !=null && !s.isEmpty()){
				interfaceObj.setDiscardsPerMin(getShort(s));
			}
			if((s = valueOfOfKeys(attributes, IN_ERROR_RATE,  IN_ERROR_RATE2	)) !=null && !s.isEmpty()){
				interfaceObj.setInErrorRate(Float.valueOf(s));
			}
			if((s = valueOfOfKeys(attributes, IN_ERRORS_PER_MIN, IN_ERRORS_PER_MIN2	)) !=null && !s.isEmpty()){
				interfaceObj.setInErrorsPerMin(getShort(s));
			}
			if((s = valueOfOfKeys(attributes,IN_UTILIZATION, IN_UTILIZATION2	)) !=null && !s.isEmpty()){
				interfaceObj.setInUtilization(Float.valueOf(s));
			}
			if((s = valueOfOfKeys(attributes, IN_DISCARDS_RATE, IN_DISCARDS_RATE2	)) !=null && !s.isEmpty()){
				interfaceObj.setInDiscardsRate(Float.valueOf(s));
			}
			if((s =valueOfOfKeys(attributes, IN_DISCARDS_PER_MIN, IN_DISCARDS_PER_MIN2	)) !=null && !s.isEmpty()){
				interfaceObj.setInDiscardsPerMin(getShort(s));
			}
			if((s = valueOfOfKeys(attributes,OUT_ERROR_RATE, OUT_ERROR_RATE2	)) !=null && !s.isEmpty()){
				interfaceObj.setOutErrorRate(Float.valueOf(s));
			}
			if((s = valueOfOfKeys(attributes, OUT_ERRORS_PER_MIN, OUT_ERRORS_PER_MIN2)) !=null && !s.isEmpty()){
				interfaceObj.setOutErrorsPerMin(getShort(s));
			}
			if((s = valueOfOfKeys(attributes, OUT_UTILIZATION, OUT_UTILIZATION2		)) !=null && !s.isEmpty()){
				interfaceObj.setOutUtilization(Float.valueOf(s));
			}
			if((s = valueOfOfKeys(attributes, OUT_DISCARDS_RATE,OUT_DISCARDS_RATE2		)) !=null && !s.isEmpty()){
				interfaceObj.setOutDiscardsRate(Float.valueOf(s));
			}
			if((s = valueOfOfKeys(attributes, OUT_DISCARDS_PER_MIN, OUT_DISCARDS_PER_MIN2		)) !=null && !s.isEmpty()){
				interfaceObj.setOutDiscardsPerMin(getShort(s));
			}
		
			
			// Byte.valueOf limits each alert level to -128..127 and throws outside that range.
			if((s = valueOfOfKeys(attributes, ERRORS_ALERT_LEVEL, ERRORS_ALERT_LEVEL2		)) !=null && !s.isEmpty()){
				interfaceObj.setErrorsAlertLevel(Byte.valueOf(s));
			}
			if((s = valueOfOfKeys(attributes, IN_ERRORS_ALERT_LEVEL, IN_ERRORS_ALERT_LEVEL2		)) !=null && !s.isEmpty()){
				interfaceObj.setInErrorAlertLevel(Byte.valueOf(s));
			}
			if((s = valueOfOfKeys(attributes, OUT_ERRORS_ALERT_LEVEL, OUT_ERRORS_ALERT_LEVEL2		)) !=null && !s.isEmpty()){
				interfaceObj.setOutErrorsAlertLevel(Byte.valueOf(s));
			}
			
			if((s = valueOfOfKeys(attributes, UTILIZATION_ALERT_LEVEL, UTILIZATION_ALERT_LEVEL2		)) !=null && !s.isEmpty()){
				interfaceObj.setUtilizationAlertLevel(Byte.valueOf(s));
			}
			if((s = valueOfOfKeys(attributes, IN_UTILIZATION_ALERT_LEVEL, IN_UTILIZATION_ALERT_LEVEL2		)) !=null && !s.isEmpty()){
				interfaceObj.setInUtilizationAlertLevel(Byte.valueOf(s));
			}
			if((s = valueOfOfKeys(attributes, OUT_UTILIZATION_ALERT_LEVEL, OUT_UTILIZATION_ALERT_LEVEL2		)) !=null && !s.isEmpty()){
				interfaceObj.setOutUtilizationAlertLevel(Byte.valueOf(s));
			}
			
			if((s = valueOfOfKeys(attributes, DISCARDS_ALERT_LEVEL, DISCARDS_ALERT_LEVEL2		)) !=null && !s.isEmpty()){
				interfaceObj.setDiscardsAlertLevel(Byte.valueOf(s));
			}
			if((s = valueOfOfKeys(attributes, IN_DISCARDS_ALERT_LEVEL, IN_DISCARDS_ALERT_LEVEL2		)) !=null && !s.isEmpty()){
				interfaceObj.setInDiscardsAlertLevel(Byte.valueOf(s));
			}
			if((s = valueOfOfKeys(attributes, OUT_DISCARDS_ALERT_LEVEL, OUT_DISCARDS_ALERT_LEVEL2		)) !=null && !s.isEmpty()){
				interfaceObj.setOutDiscardsAlertLevel(Byte.valueOf(s));
			}
			
			
			s=valueOfOfKeys(attributes, ROUTER, ROUTER2);
			if(s!=null && !s.isEmpty()){
				interfaceObj.setRouter(s);
			}
			s = valueOfOfKeys(attributes, IP_ADDRESS, IP_ADDRESS2);
			if(s!=null && !s.isEmpty()){
				interfaceObj.setIPAddress(s);
			}
			
			// A true ignored flag calls setIgnoreAll and skips the separate flags below, whose
			// attributes are then left unremoved.
			boolean ignoredAll = false;
			s = valueOfOfKeys(attributes, IGNORED, IGNORED2);
			if(s!=null && !s.isEmpty()){
				ignoredAll = Boolean.valueOf(s);
				if(ignoredAll){
					interfaceObj.setIgnoreAll();
				}
			}
			
			if(!ignoredAll){
				// Each separate flag sets the tx and rx settings to the same value.
				s = valueOfOfKeys(attributes, IGNORE_ERRORS, IGNORE_ERRORS2);
				if(s!=null && !s.isEmpty()){
					interfaceObj.setIgnoreTxErrors(Boolean.valueOf(s));
					interfaceObj.setIgnoreRxErrors(Boolean.valueOf(s));
				}
				
				s = valueOfOfKeys(attributes, IGNORE_UTILIZATION, IGNORE_UTILIZATION2 );
				if(s!=null && !s.isEmpty()){
					interfaceObj.setIgnoreTxUtilization(Boolean.valueOf(s));
					interfaceObj.setIgnoreRxUtilization(Boolean.valueOf(s));	
				}
				s =  valueOfOfKeys(attributes, IGNORE_DISCARDS,IGNORE_DISCARDS2 );
				if(s!=null && !s.isEmpty()){
					interfaceObj.setIgnoreTxDiscards(Boolean.valueOf(s));	
					interfaceObj.setIgnoreRxDiscards(Boolean.valueOf(s));
				}
			}
			
			s = valueOfOfKeys(attributes, MAINTENANCED_TYPE, MAINTENANCED_TYPE2);
			if(s!=null && !s.isEmpty()) {
				interfaceObj.setMaintenancedType(Byte.valueOf(s));
			}
			// Same ordering as the 6.1 path: add the interface, then check for a periodic
			// hand-off.
			interfaceList.add(interfaceObj);
			listen2();
		} else {
			buffer.reset(); // Ignore unknown interface tags
		}
	}

	/**
	 * Ends parsing at the closing start tag, drops the current interface at its end tag.
	 * 
	 * @param name the element name.
	 */
	@Override
	public void endElement(XMLName name) {
		// The handler's own closing tag ends parsing; an interface end tag only drops the current
		// interface.
		int tagID = name.uniqueID;
		if (tagID==startTagID) { // It's one of my tags.
			// After this, interfaceList is null and getValue returns null.
			endParsing();
		}
		else if (tagID == INTERFACE_ID) {
			interfaceObj = null;
		}

	}


	/**
	 * Called after the end tag is parsed.
	 * 
	 * @return the new InterfaceList.
	 */
	@Override
	public Object getValue() {
		// Returns the live list that has been appended to, not a copy; it is null once endParsing
		// has run.
		return interfaceList;
	}

	/**
	 * clean (help GC do something for us) and reset all properties
	 */
	@Override
	public void endParsing() {
		super.endParsing(); // So the buffer in my parent gets emptied
		// Both references are cleared after the parent's cleanup, so the next parse starts with a
		// fresh list and no current interface.
		interfaceObj = null;
		interfaceList = null;
	}

}
