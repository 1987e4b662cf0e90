package com.dalteren.intermapper.prefs.vertex;

import com.dalteren.CDebug;
import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.intermapper.CIMDocPanel;
import com.dalteren.intermapper.Map;
import com.dalteren.intermapper.graph.graph2d.Device;
import com.dalteren.intermapper.graph.graph2d.Vertex2D;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.vertexlist.DeviceListEntry;
import com.dalteren.kali.KaliAttributes;
import com.dalteren.kali.KaliElementHandler;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.kali.KaliResponse;
import com.dalteren.kali.KaliUpdate;
import com.dalteren.kali.ParseException;
import com.dalteren.xml.XMLName;

import java.awt.Point;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.SwingUtilities;

/**
 * Device info window.
 */
@SuppressWarnings({"serial", "cast"})
public class DeviceInfoWindow extends VertexInfoWindow implements KaliEventListener {

   /***************************************************************************
	****                            constants                              ****
	***************************************************************************/

   // info

   static final String DEVICEINFO_TARGET          = "target";
   // These keys are read from Kali attributes and VertexInfo entries, so they must match the
   // attribute and tag names in the server's device info.
   static final String DEVICEINFO_DEVICE_ID       = "deviceid";
   static final String DEVICEINFO_LABEL           = "label";
   static final String DEVICEINFO_PARENT          = "parent";
   static final String DEVICEINFO_GOVERNOR        = "governor";
   static final String DEVICEINFO_DNS             = "dnsname";
   static final String DEVICEINFO_ADDRESS         = "address"; // @address@
   static final String DEVICEINFO_PROBE           = "probe";
   static final String DEVICEINFO_POLL_INTERVAL   = "poll";
   static final String DEVICEINFO_SNMP            = "snmp";
   static final String DEVICEINFO_REBOOT          = "reboot";
   static final String DEVICEINFO_SYS_NAME        = "sysname";
   static final String DEVICEINFO_SYS_LOC         = "syslocation";
   static final String DEVICEINFO_SYS_CONT        = "syscontact";
   static final String DEVICEINFO_SYS_OID         = "sysoid";
   static final String DEVICEINFO_ENT_MFG         = "entmfg";
   static final String DEVICEINFO_ENT_MODEL       = "entmodel";
   static final String DEVICEINFO_ENT_SERIAL      = "entserial";
   static final String DEVICEINFO_IMID            = "imid"; // for @imid@
   static final String DEVICEINFO_KIND            = "devicekind";
   static final String DEVICEINFO_DATA_RETENTION  = "retentionpolicy";
   static final String DEVICEINFO_COMMENT         = "comment";
   static final String DEVICEINFO_SYS_DESCR       = "sysdescr";

   /***************************************************************************
	****                              fields                               ****
	***************************************************************************/

   private Object deviceID;

   /***************************************************************************
	****                           constructors                            ****
	***************************************************************************/

   /**
	* Constructor for originating from the map.
	*/

   public DeviceInfoWindow(CIMDocPanel mapPanel, Device device, Point location) {

	  super(mapPanel, null);

	  initTitle(device != null ? device.getName() : null);
	  initAndShow(device, location);

   }

   /**
	* Constructor for originating from the device list.
	*/

   public DeviceInfoWindow(CIMDocPanel mapPanel, DeviceListEntry entry, Point location) {

	  super(mapPanel, null);

	  initTitle(entry != null ? entry.getName() : null);

	  Map map = mapPanel.getMap();

	  Vertex2D vertex = null;

	  if (entry != null) {
		 // Entries from the device list supply the device ID directly. The vertex is looked up
		 // only when a map is present, so it may stay null.
		 deviceID = entry.getID();
		 if (map != null) {
			vertex = map.getVertex2D(entry.getVertexID());
		 }
	  }

	  initAndShow(vertex, location);

   }

   /***************************************************************************
	****                           public methods                          ****
	***************************************************************************/

   /**
	* Returns the vertex ID, or the device ID if there is no vertex ID.
	*/

   @Override
   public Object getID() {

	  // Subnets and entries not on this map have no vertex ID. In that case the device ID
	  // identifies the window.
	  Object id = getVertexID();

	  if (id == null) {
		 id = getDeviceID();
	  }

	  return id;

   }

   /**
	* Returns the device ID for use with commands.
	*/

   public Object getDeviceID() {

	  return deviceID;

   }

   /**
	* Sets the vertex ID and reloads data.
	*/

   public void setVertexID(Object newID) {

	  Object oldVertexID = getVertexID();

	  // This is a null-safe inequality, so setting the same ID again sends no close or open
	  // request.
	  if (oldVertexID == null ? newID != null : !oldVertexID.equals(newID)) {
		 // This must run before vertexID changes, because getID() still returns the previous
		 // vertex or device ID here.
		 closeDeviceInfo(mapID, getID(), getConnection()); // for previous vertex
		 vertexID = newID;
		 // The device ID is cleared so that getID() and the response matching use only the new
		 // vertex ID until a response supplies a device ID.
		 deviceID = null;
		 initFields(newID, mapID, getConnection());
	  }

   }

   /***************************************************************************
	****                            overrides                              ****
	***************************************************************************/

   /**
	* Overridden to close the device info on the server.
	*/

   @Override
   public void dispose() {

	  // The connection is read before super.dispose(), so the close below does not depend on what
	  // getConnection returns after disposal.
	  IMConnection server = getConnection();

	  super.dispose();

	  mapPanel.closeDeviceList(this);

      if (mapID != null) {
		 closeDeviceInfo(mapID, getID(), server);
	  }

   }

   /**
	* Returns a listener that changes the info window's vertex id when it
	* receives a successful response.
	*/

   public KaliEventListener getParentChangeListener() {

	  return new ParentChangeListener(this);

   }

   /**
	* Invoked to handle a Kali response.
	*
	* @see #handleKaliResponseInEDT(KaliResponse)
	*/

   @Override
   public void handleKaliResponse(final KaliResponse response) {

	  int error = response.getResponseCode();

	  // Only code 200 updates the window. Any other code gives error feedback and leaves the shown
	  // info as it was.
	  boolean okResponse = (error == KaliResponse.OK);

	  if (okResponse) {

		 Runnable runner = new Runnable() {
			public void run() {
			   handleKaliResponseInEDT(response);
			}
		 };

		 // Swing components must be touched on the event dispatch thread. On that thread the work
		 // runs at once, otherwise it is queued.
		 if (SwingUtilities.isEventDispatchThread()) {
			runner.run();
		 } else {
			SwingUtilities.invokeLater(runner);
		 }

	  } else {

		 CDebug.provideErrorFeedback(this);

	  }
   }

   /**
	* Invoked to handle a Kali update.
	*
	* @see #handleKaliUpdateInEDT(KaliUpdate)
	*/

   @Override
   public void handleKaliUpdate(final KaliUpdate update) {

	  Runnable runner = new Runnable() {
		 public void run() {
			handleKaliUpdateInEDT(update);
		 }
	  };

	  if (SwingUtilities.isEventDispatchThread()) {
		 runner.run();
	  } else {
		 SwingUtilities.invokeLater(runner);
	  }
   }

   /**
	* Handles a Kali response. Called from the EDT.
	*
	* @see #handleKaliResponse(KaliResponse)
	* @see #initFields(Object, Object, IMConnection)
	*/

   protected void handleKaliResponseInEDT(KaliResponse response) {

	  // A window that is not showing ignores responses entirely, including the editing check.
	  if (isShowing()) {

		 Object vID = getVertexID();
		 Object dID = getDeviceID();
		 Object responseValue = response.getValue();

		 if (responseValue instanceof List) {

			@SuppressWarnings("unchecked")
			List<VertexInfo> infos = (List<VertexInfo>) responseValue;
			Iterator<VertexInfo> itr = infos.iterator();

			VertexInfo devinfo = null;

			// The loop stops at the first entry that matches every known ID. With no match,
			// devinfo ends as the last entry, so the test below repeats the match. For example,
			// with device ID 5 and entries with device IDs 3 then 5, the loop stops at the second
			// entry.
			while (itr.hasNext() && ((devinfo == null) ||
											 ((dID != null) && !dID.equals(devinfo.getInfo(DEVICEINFO_DEVICE_ID))) ||
											 ((vID != null) && !vID.equals(devinfo.getInfo(DEVICEINFO_TARGET))))) {
			   devinfo = itr.next();
			}

			// An entry with no device ID is accepted when its target matches. If no IDs are known,
			// the first entry is taken.
			if (devinfo != null && ((dID == null) ||
												(devinfo.getInfo(DEVICEINFO_DEVICE_ID) == null) ||
												dID.equals(devinfo.getInfo(DEVICEINFO_DEVICE_ID))) &&
						  ((vID == null) || vID.equals(devinfo.getInfo(DEVICEINFO_TARGET)))) {

			   // The response's device ID replaces the current one, even when it is null.
			   deviceID = devinfo.getInfo(DEVICEINFO_DEVICE_ID);

			   // With no vertex ID, an entry whose target differs from its device ID is treated as
			   // a subnet, and its target becomes the vertex ID.
			   if (vID == null && ((deviceID == null) || !deviceID.equals(devinfo.getInfo(
					   DEVICEINFO_TARGET)))) { // subnet info

				  vertexID = devinfo.getInfo(DEVICEINFO_TARGET);

			   }

			   setInfo(devinfo);

			}
		 }

		 checkEditing();

	  } // end of if isShowing()

   }

   /**
	* Handles a Kali update. Called from the EDT.
	*
	* @see #handleKaliUpdate(KaliUpdate)
	*/

   protected void handleKaliUpdateInEDT(KaliUpdate update) {

	  int type = update.getType();

	  // The server can close the info itself. The window then hides and disposes, which also sends
	  // a close request for its ID.
	  if (type == KaliUpdate.DEVICE_INFO_CLOSE) {

		 setVisible(false);
		 dispose();

	  } else {

		 KaliAttributes attr = update.getAttributes(); // not a list: a single update gives a single update's info together with its attributes

		 if (attr != null) { // check attributes

			Object targetID = attr.get(DEVICEINFO_TARGET);
			Object dID = attr.get(DEVICEINFO_DEVICE_ID);

			// Updates for other devices or vertices arrive through the same listener and are
			// ignored unless one of the IDs matches.
			if ((targetID != null)
							&& (targetID.equals(vertexID) || targetID.equals(deviceID) || ((dID != null) && dID.equals(deviceID)))) {

			   // The update's device ID is taken as is, so an update without one clears the device
			   // ID.
			   deviceID = dID;

			   VertexInfo devinfo = new VertexInfo(attr);

			   Object updateValue = update.getValue();
			   if (updateValue instanceof List) {

				  @SuppressWarnings("unchecked")
				  List<Object> infolist = (List<Object>) updateValue;
				  Iterator<Object> itr = infolist.iterator();

				  while (itr.hasNext()) {

					 Object value = itr.next();

					 if (value != null) {

						// Wrapped texts are stored under their own tag name. A bare String is
						// stored as the comment.
						if (value instanceof TextWrapper) {
						   String localText = CUtils.sanitizeCSVString(((TextWrapper) value).text);
						   devinfo.setInfo(((TextWrapper) value).key, localText);
						} else if (value.getClass() == String.class) {
						   String localText = CUtils.sanitizeCSVString(value.toString());
						   devinfo.setInfo(DeviceInfoWindow.DEVICEINFO_COMMENT, localText);
						}
					 }

				  } // end of while

			   } // end of if value is List

			   String parentID = attr.get(DEVICEINFO_PARENT);

			   // The window keeps a vertex only when the parent is missing, blank, or equal to the
			   // device's own ID. Otherwise the vertex ID is cleared.
			   boolean hasVertex = ((parentID == null) || (parentID.trim().length() == 0) || ((deviceID != null) && deviceID.equals(parentID)));

			   if (hasVertex) {
				  vertexID = targetID;
			   } else {
				  vertexID = null;
			   }

			   // This is null when the vertex is not on this map. setTitleFromVertex then
			   // re-requests the info by device ID.
			   Vertex2D vertex = getVertex2D(vertexID); // see if we still have it on this map

			   setTitleFromVertex(vertex);

			   setInfo(devinfo);

			} // end of if targetID is not null and equal to vertex or deviceID
		 } // end of if attr not null
	  }
   }

   /**
	* Called when the vertex has been set.
	* Overridden to fetch device info again when there is no vertex ID.
	*/

   @Override
   protected String setTitleFromVertex(Vertex2D v) {

	  String name = super.setTitleFromVertex(v);

	  // With no vertex ID, the info is requested again by the device ID, but only while connected.
	  if ((getVertexID() == null) && (getID() != null)) {
		 IMConnection server = getConnection();
		 if ((server != null) && server.isConnected()) {
			initFields(getID(), mapID, server); // re-open
		 }
	  }

	  return name;

   }

   /**
	* Returns the path to the pane list resource.
	*/

   @Override
   protected String getPaneListResourcePath() {

	  return "com/dalteren/resource/deviceinfo";

   }

   /**
	* Fetches device info using a server command.
	*
	* @see #handleKaliUpdateInEDT(KaliUpdate)
	* @see #handleKaliResponseInEDT(KaliResponse)
	*/

   @Override
   protected void initFields(Object vID, Object mID, IMConnection server) {

	  // This window is the listener, so results arrive through handleKaliResponse and
	  // handleKaliUpdate.
	  openDeviceInfo(mID, vID, server, this);

   }

   /**
	* Opens the info.
	* <p>
	* Resets the tag parsers to {@link DeviceInfoListParser} for
	* "deviceinfolist", "comment" and "sysdescr".
	*/

   protected static void openDeviceInfo(Object mapID, Object vertexID, IMConnection connection,
											   KaliEventListener listener) {

	  if (connection != null && connection.isConnected()) {

		 // One parser instance serves all three tags, so comment and sysdescr text outside
		 // deviceinfolist lands in the same result list.
		 DeviceInfoListParser parser = new DeviceInfoListParser();

		 connection.setTagParser(DeviceInfoListParser.TAG, parser);
		 connection.setTagParser(DeviceInfoListParser.COMMENT_TAG, parser);
		 connection.setTagParser(DeviceInfoListParser.DESCR_TAG, parser);

		 connection.openDeviceInfo(mapID, Collections.singletonList(vertexID), listener);

	  }
   }

   /**
	* Closes the info.
	*/

   protected static void closeDeviceInfo(Object mapID, Object vertexID, IMConnection connection) {

	  if (connection != null && connection.isConnected()) {
		 // The listener removes the tag parsers whatever the response code is, and only if the
		 // connection is still up then.
		 connection.closeDeviceInfo(mapID, Collections.singletonList(vertexID),
											 new CloseInfoListener(connection));
	  }

   }

   protected void initTitle(String deviceName) {

	  String title;

	  if (deviceName != null) {
		 // MessageFormat replaces {0} with the name. For example, "Info for {0}" with "router1"
		 // gives "Info for router1".
		 title = GUIResources.getText("title", "Info for {0}"); //$NON-NLS-1$
		 title = MessageFormat.format(title, deviceName);
	  } else {
		 title = GUIResources.getText("title", "Device Info"); //$NON-NLS-1$
	  }

	  setTitle(title);

   }

   /***************************************************************************
	****                      innerclass TextWrapper                       ****
	***************************************************************************/

   /**
	* Used temporarily to store <sysdescr> and <comment> so that a separate tag
	* parser is not needed to parse them.
	*/

   private static class TextWrapper {

	  final String key, text;

	  TextWrapper(String keyName, String textValue) {

		 key = keyName;
		 text = textValue;

	  }
   }

   /***************************************************************************
	****                  innerclass DeviceInfoListParser                  ****
	***************************************************************************/

   /**
	* Parser for "deviceinfolist" in vertex info response. Returns a List of
	* {@link VertexInfo} and {@link TextWrapper} values.
	* <p>
	* Expected subtags: "deviceinfo"
	*/

   private static class DeviceInfoListParser extends KaliElementHandler {

	  public static final String TAG           = "deviceinfolist"; //$NON-NLS-1$
	  public static final String DEVICEINFO_TAG = "deviceinfo"; //$NON-NLS-1$
	  public static final String DESCR_TAG     = "sysdescr"; //$NON-NLS-1$
	  public static final String COMMENT_TAG   = "comment"; //$NON-NLS-1$

	  private static final int TAG_ID            = getNameID(TAG);
	  private static final int DEVICEINFO_TAG_ID = getNameID(DEVICEINFO_TAG);

	  private List<Object> infolist = null;
	  private VertexInfo deviceinfo; // a deviceinfo with attributes parsed

	  private int startTagID, bufferTagID;

	  public DeviceInfoListParser() {

		 super();

	  }

	  // interface TagParser

	  /**
	   * Called to begin the parser handling.
	   *
	   * @param name the tag for the element
	   * @param atts the attributes
	   * @param parentResult the result of the parent's parsing
	   *
	   * @throws ParseException if a parse error occurs
	   *
	   * @see #startElement(XMLName, KaliAttributes)
	   * @see #endElement(XMLName)
	   * @see #getValue()
	   */

	  @SuppressWarnings("unchecked")
	  @Override
	  public void parse(XMLName name, KaliAttributes atts, Object parentResult)
			  throws ParseException {

		 // setup parentResult: infolist

		 if (parentResult instanceof List) {
			// Reusing the parent's list lets nested elements append to one result list.
			infolist = (List<Object>) parentResult;
		 } else {
			infolist = new LinkedList<Object>();
			// A non-list parent result is kept as the first element of the new list.
			if (parentResult != null) { // could be <comment> or <sysdescr> without <imml>
			   infolist.add(parentResult);
			}
			parentResult = infolist;
		 }

		 // start parsing

		 super.parse(name, atts, parentResult);

		 // The start tag is remembered so that endElement can tell when this element itself
		 // closes.
		 startTagID = name.uniqueID;

		 // treat the start tag itself as an element

		 startElement(name, atts);

	  }

	  /**
	   * Called to flag a tag to parse.
	   *
	   * @param tag the tag for the element
	   * @param attributes the attributes
	   *
	   * @see #endElement(XMLName)
	   */

	  @Override
	  public void startElement(XMLName tag, KaliAttributes attributes) {

		 if (tag.uniqueID == DEVICEINFO_TAG_ID) {
			// The entry is added at once with attributes only. Text of child tags is added in
			// endElement while this entry is current.
			deviceinfo = new VertexInfo(attributes);
			infolist.add(deviceinfo);
		 } else
		 { // remember the tag whose text is buffered, unless it is <IMML>
			// The IMML wrapper does not replace the buffered tag, but the buffer is still cleared.
			if (!"IMML".equals(tag.toString())) {
			   bufferTagID = tag.uniqueID;
			}

			buffer.reset(); // clear
		 }

	  }

	  /**
	   * Called to stop parsing.
	   *
	   * @param tag the tag for the element
	   *
	   * @see #startElement(XMLName, KaliAttributes)
	   */

	  @Override
	  public void endElement(XMLName tag) {

		 int tagID = tag.uniqueID;

		 // Text goes into the current deviceinfo when inside one. Outside, it becomes a
		 // TextWrapper, except for deviceinfolist's own text, which is dropped.
		 if (tagID == bufferTagID) {
			String comment = buffer.toString();
			if (deviceinfo != null) {
			   deviceinfo.setInfo(tag.toString(), comment);
			} else if (tagID != TAG_ID) {
			   infolist.add(new TextWrapper(tag.toString(), comment));
			}
		 }

		 if (tagID == startTagID) { // end parsing

			endParsing();

		 } else if (tagID == DEVICEINFO_TAG_ID) {

			// Once deviceinfo closes, later comment or sysdescr text becomes a TextWrapper instead
			// of being added to this entry.
			deviceinfo = null; // clear

		 }
	  }

	  /**
	   * Returns the parsed values as a List of {@link VertexInfo} and
	   * {@link TextWrapper} objects.
	   *
	   * @return <code>infolist</code>, the parsed values
	   *
	   * @see #parse(XMLName,KaliAttributes,Object)
	   */

	  @Override
	  public Object getValue() {

		 return infolist;

	  }

	  // internal

	  @Override
	  protected void endParsing() {

		 super.endParsing();

		 deviceinfo = null; // clear
		 infolist = null;

	  }
   }

   /***************************************************************************
	****                     innerclass CloseInfoListener                  ****
	***************************************************************************/

   private static class CloseInfoListener implements KaliEventListener {

	  private final IMConnection connection;

	  CloseInfoListener(IMConnection conn) {

		 connection = conn;

	  }

	  @Override
	  public void handleKaliResponse(KaliResponse response) {

		 if ((connection != null) && connection.isConnected()) {
			connection.removeTagParser(DeviceInfoListParser.TAG);
			connection.removeTagParser(DeviceInfoListParser.COMMENT_TAG);
			connection.removeTagParser(DeviceInfoListParser.DESCR_TAG);
		 }

	  }

	  @Override
	  public void handleKaliUpdate(KaliUpdate update) {

	  }
   }

   /***************************************************************************
	****                 innerclass ParentChangeListener                   ****
	***************************************************************************/

   private static class ParentChangeListener implements KaliEventListener {

	  private final DeviceInfoWindow infoWindow;

	  ParentChangeListener(DeviceInfoWindow devInfoWindow) {

		 infoWindow = devInfoWindow;

	  }

	  /**
	   * Expects the response value to be an ID, optionally followed by a comma
	   * and a further ID, which is stripped off.
	   */

	  @Override
	  public void handleKaliResponse(KaliResponse response) {

		 if (response.getResponseCode() == KaliResponse.OK) {

			Object newID = response.getValue();

			if (newID != null) {

			   String newIDStr = newID.toString();
			   // The last comma splits the value. For example, "12,34" gives "12" and "1,2,3"
			   // gives "1,2". A value with no comma, or one at index 0, is kept whole.
			   int index = newIDStr.lastIndexOf(',');

			   if (index > 0) {
				  newID = newIDStr.substring(0, index); // strip the trailing ID
			   }
			}

			// A null value is passed on too. It clears the vertex ID when one was set.
			infoWindow.setVertexID(newID); // fetches device info

		 }
	  }

	  @Override
	  public void handleKaliUpdate(KaliUpdate update) {

	  }
   }
}
