package com.dalteren.intermapper;

import com.dalteren.intermapper.graph.graph2d.Vertex2D;

/**
 * External Dependencies:<dl>
 * <li>{@link DefaultListEntry}</li>
 * </dl>
 *
 * IntraClass Dependencies:<dl>
 * <li>none</li>
 * </dl>
 */
public class DeviceListEntry extends DefaultListEntry {
  /**
   * Property name used for status change events.
   */
  public static final String STATUS="status";
  private int      status=0;
  private String   address;
  private Object    map;
  private Object    vertexID;
  private String   probe;
  private String   condition;
  private long     conditionTime;
  private String   prevCondition;
  private long     prevConditionTime;
  private boolean  ack;


  /**
   * Argument order is (id, name), the reverse of createListEntry(name, id).
   */
  public DeviceListEntry(Object id,String name) {
    super(id,name);
  }

  /**
   * Copies every field, including ID, name and open state. Status is assigned directly, so no
   * STATUS event fires here. Times are copied as already-converted milliseconds, so the
   * seconds-to-milliseconds conversion is not applied twice.
   */
  public void initFrom(DeviceListEntry newEntry) {
    this.address=newEntry.address;
    this.map=newEntry.map;
    this.vertexID=newEntry.vertexID;
    this.probe=newEntry.probe;
    this.condition=newEntry.condition;
    this.conditionTime=newEntry.conditionTime;
    this.prevCondition=newEntry.prevCondition;
    this.prevConditionTime=newEntry.prevConditionTime;
    this.ack=newEntry.ack;
    this.status=newEntry.status;
    setID(newEntry.getID());
    setName(newEntry.getName());
    setOpen(newEntry.isOpen());
  }
  /**
   * Set the color status for this device.
   *
   * @param colorName the new color name for the status
   */
  public void setStatus(String colorName) {
    // The color name is mapped to an int status by Vertex2D.getStatus.
    setStatus(Vertex2D.getStatus(colorName));
  }
  /**
   * Set the color status for this device.
   *
   * @param newStatus the new {@link Vertex2D} status color for this device
   */
  public void setStatus(int newStatus) {
    // Old and new values are both read through getStatus, so an override of getStatus decides what
    // is compared. An event fires only when the value changed and changeSupport exists.
    int oldStatus=getStatus();
    status=newStatus;
    newStatus=getStatus();
    if(newStatus!=oldStatus&&null!=changeSupport)
      changeSupport.firePropertyChange(STATUS, oldStatus, newStatus);
  }



  /**
   * Get the color status for this device.
   *
   * @return    the color for the device.
   */
  public int getStatus() { return status; }

  /**
   * Sets the probe of this device entry.
   *
   * @param newProbe the probe for this device
   */
  public void setProbe(String newProbe) {
    probe=newProbe;
  }

  /**
   * Gets the probe for this device.
   *
   * @return the probe for this device
   */
  public String getProbe() {
    return probe;
  }

  /**
   * Sets the address for this device.
   *
   * @param newAddr The address for this device
   */
  public void setAddress(String newAddr) {
    address=newAddr;
  }

  /**
   * Gets the address of this device.
   *
   * @return The address for this device
   */
  public String getAddress() {
    return  address;
  }

  /**
   * Sets the map for this deviceListEntry.
   *
   * @param newMap the map for this object
   */
  public void setMap(Object newMap) {
    map=newMap;
  }

  /**
   * Gets the map for this device / entry.
   *
   * @return the map
   */
  public Object getMap() {
    return  map;
  }

  /**
   * Sets the vertex id for this deviceListEntry.
   *
   * @param newVertexID the vertexID for this object
   */
  public void setVertexID(Object newVertexID) {
    vertexID=newVertexID;
  }

  /**
   * Gets the vertex id for this deviceListEntry.
   *
   * @return the vertexID for the entry
   */
  public Object getVertexID() {
    return  vertexID;
  }

  /**
   * Sets the condition for the deviceListEntry.
   *
   * @param newCond The new condition for the device
   */
  public void setCondition(String newCond) {
    condition=newCond;
  }

  /**
   * Gets the condition for this deviceListEntry.
   *
   * @return  The condition
   */
  public String getCondition() {
    return  condition;
  }

  /**
   * Sets the condition time for this deviceListEntry.
   *
   * @param newCondTime The new condition time for this device, in seconds
   */
  public void setConditionTime(long newCondTime) {
    // Input is in seconds and is stored in milliseconds: 90 becomes 90000. Inputs above
    // Long.MAX_VALUE/1000 overflow.
    conditionTime=newCondTime*1000;
  }

  /**
   * Gets the condition time for this deviceListEntry.
   *
   * @return  The condition time for this entry, in milliseconds
   */
  public long getConditionTime() {
    // Returns milliseconds, not the seconds passed to setConditionTime.
    return  conditionTime;
  }

  /**
   * Sets the previous condition for this deviceListEntry.
   *
   * @param newPrevCond The previous condition name
   */
  public void setPreviousCondition(String newPrevCond) {
    prevCondition=newPrevCond;
  }

  /**
   * Gets the previous condition for this deviceListEntry.
   *
   * @return  The previous condition
   */
  public String getPreviousCondition() {
    return  prevCondition;
  }

  /**
   * Sets the time of the previous condition for this deviceListEntry.
   *
   * @param newPrevCondTime The time of the previous condition, in seconds
   */
  public void setPreviousConditionTime(long newPrevCondTime) {
    // Seconds to milliseconds, as in setConditionTime: 5 becomes 5000.
    prevConditionTime=newPrevCondTime*1000;
  }

  /**
   * Gets the time of the previous condition for this deviceListEntry.
   *
   * @return  The time when the previous condition changed, in milliseconds
   */
  public long getPreviousConditionTime() {
    // Returns milliseconds.
    return  prevConditionTime;
  }

  /**
   * Sets the Acknowledgment for this deviceListEntry.
   *
   * @param newAck The acknowledgment for this deviceListEntry
   */
  public void setAck(boolean newAck) {
    ack=newAck;
  }

  /**
   * Is the acknowledgment for this deviceListEntry acknowledged.
   *
   * @return  true if the Acknowledgment for this deviceListEntry is
   *          acknowledged
   */
  public boolean isAcked() {
    return  ack;
  }
}
