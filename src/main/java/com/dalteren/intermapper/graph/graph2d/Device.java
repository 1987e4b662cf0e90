package com.dalteren.intermapper.graph.graph2d;

import com.dalteren.intermapper.graph.graph2d.shape.Vertex2DShape;
import com.dalteren.intermapper.notify.Notification;
import com.dalteren.intermapper.text.IMDocument;

import java.awt.Color;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.Icon;

/**
 * <P>
 * Defines a vertex (specifically an InterMapper <i>Device </i>) within a
 * {@link Graph2D graph}. Each device has an ID and a reference to a
 * {@link Vertex2DShape shape} that controls its appearance and behavior.
 * </P>
 * 
 * @see Vertex2DProxy
 */
public class Device extends Vertex2D
{
   /**
    * Badge corner shared by the maintenance and acknowledge badges; setAckBadge always writes this
    * corner, so the two never show at once.
    */
   protected static final int ACKNOWLEDGE_BADGE_CORNER = 2;

   /**
    * Color used to flash an animated vertex.
    */
   private static final String ANIMATED_COLOR = "white";

  /**
   * Vertex has been acknowledged.
   */
   protected boolean ack;
  protected boolean inMaintenanceMode;

  /** Vertex Notifications. */
  protected List<Notification> notifications;

   /** Creates a new Device with the specified ID. */
  protected Device(Object id, Object imid)
  {
    this(null, id, imid);
   }

   /**
    * Creates a new Device with the specified ID and owned by the specified
    * {@link Graph2D graph}.
    */
  public Device(Graph2D graph, Object newID, Object imid)
  {
    super(graph, newID, imid);
   }

   @Override
  public final void dispose()
  {
    super.dispose();
    // Runs after super.dispose(); pending notifications are cancelled and dropped so none outlive
    // the device.
    cancelNotifications();
   }

   /**
    * Associate the specified {@link Vertex2DShape shape} with this
    * {@link Vertex2D vertex} and update the badge.
    */
   @Override
  public final void setUI(Vertex2DShape newUI)
  {
     super.setUI(newUI);
    // Badge icons come from the shape, so the badge is rebuilt whenever the shape changes.
    setAckBadge();
   }

   /** Return the "Type" of this vertex. */
   @Override
  public final int getType()
   {
      return 0;
   }

   /**
    * <P>
    * Set the (current) status of this device to the specified status. Setting
    * status automatically updates the color of the vertex to correspond with
    * the predefined StatusTypes.
    * </P>
    * 
    * <P>
    * This also updates the shadows of adjacent vertices when the device goes
    * down or recovers from being down.
    * </P>
    */
   @Override
  public void setStatus(int s)
   {
       int oldStatus = getStatus();
    // Repeating the same status does nothing: notifications survive and acknowledgement stays.
    if (oldStatus != s)
     {
      // Any real status change cancels pending notifications before the new status is applied.
      cancelNotifications();

       super.setStatus(s);
    // Read back through getStatus() rather than using s, so the checks below see the value the
    // superclass stored.
    int currentStatus = getStatus();

      boolean isDown = currentStatus == 7;
       // do we need to change acknowledged status?
      if (inMaintenanceMode()
        || !isAck()
        || (oldStatus == 1 && isDown)
        || currentStatus == 1
        || currentStatus == 2)
       {
        checkAnimated();
       }
       else
       {
         unacknowledge(false);
       }

      // Neighbour shadows change when the device goes to status 7, or leaves 7 for 3 while not
      // itself shadowed.
      if (isDown || ((oldStatus == 7)
        && (currentStatus == 3)
        && !isShadowed()))
       {
           checkAdjacentShadows(isDown);
       }

       // Color is set last, after acknowledgement and animation are settled; STATUSTYPES is
       // indexed by status, so the status must be within its range.
       setBackground(STATUSTYPES[currentStatus]);
     }
   }

   /**
    * Shadowed <I>Devices </I> are not animated.
    * 
    * <P>
    * Triggers code that can shadow or un-shadow {@link Edge2D neighbors}.
    * </P>
    */
   @Override
  public void setShadowed(boolean s)
   {
     if (s != isShadowed())
     {
      // The field is written directly; the event and neighbour update below come from this method,
      // not from a setter.
      shadowed = s;

      checkAnimated();
       s = isShadowed(); // Update it. Clumsy.

       if (s)
       {
        firePropertyChange("shadowed", Boolean.FALSE, Boolean.TRUE);
       }
       else
       {
        firePropertyChange("shadowed", Boolean.TRUE, Boolean.FALSE);
       }

      // Leaf devices skip the neighbour update; status 7 keeps neighbours shadowed even when this
      // device is not.
      if (!isLeaf())
       {
         checkAdjacentShadows((s || getStatus() == DOWN));
       }

       // Need to repaint if we're visible
      if (isVisible())
       {
        // With an icon, only the icon area is redrawn.
        if (getIcon() != null)
        {
          repaint(getIconBounds());
        }
        else
         {
        repaint();
       }
     }
   }
   }

  @Override
  public void setText(String txt) {
    super.setText(txt);
    // The tokenizer skips empty lines and isBlank skips whitespace-only ones; the first remaining
    // line, unescaped, becomes the name. Text with no such line leaves the name unchanged.
    StringTokenizer st = new StringTokenizer(txt, "\n");
    for (int i = 0, numLines = st.countTokens(); i < numLines; i++) {
      String line = st.nextToken();
      if (!line.isBlank()) {
        setName(IMDocument.unescapeIMML(line));
        break;
      }
    }
  }

  @Override
   public Color getUnshadowedBackground()
   {
     Color bg;
     // The flash color wins over acknowledgement; the acknowledge color is never used for status 1
     // or 2.
     if (flash && animated == true)
     {
      bg = getGraph2D().getColorTable().getColor(ANIMATED_COLOR);
     }
    else if (ack == false || status == 1
      || status == 2)
     {
       // Returned directly, so selection darkening applies only to the flash and acknowledge
       // colors.
       return super.getUnshadowedBackground();
     }
     else
     {
      bg = getGraph2D().getColorTable().getColor("acknowledge");
    }

    // darken the color if it is currently selected.
    if (isSelected()) {
      bg = bg.darker();
    }
    return bg;
     }

   @Override
  public void setBackground(String c)
   {
     // "acknowledge" is a pseudo-color: it acknowledges the device, and the background stays the
     // current status color.
     if (c.equals("acknowledge"))
     {
      acknowledge();
       c = STATUSTYPES[status]; // Ah! Now go back to previous color.
    }
     super.setBackground(c);
  }

  public void acknowledge()
  {
    boolean wasAck = isAck();
    ack = true;

    // With no graph, notifications are suppressed rather than cancelled. This runs even when the
    // device is already acknowledged.
    if (isCancelNotifiersOnAck())
    {
      cancelNotifications();
    }
    else
    {
      suppressNotifications();
    }

    checkAnimated();

    // Badge, repaint and event happen only on an actual transition.
    if (isAck() != wasAck) {
      setAckBadge();
      repaint();
      firePropertyChange("ack", Boolean.FALSE, Boolean.TRUE);
    }
  }

  public void unacknowledge(boolean force)
  {
    // force runs the full reset and fires the event even when the device is not acknowledged.
    if (isAck() || force)
    {
      ack = false;
      resumeNotifications();
      checkAnimated();
      setAckBadge();
      repaint();
      firePropertyChange("ack", Boolean.TRUE, Boolean.FALSE);
    }
  }

  public final boolean inMaintenanceMode()
  {
    return inMaintenanceMode;
  }

  /** @return true means this could be a device, a link, whatever else */
  protected boolean isConcrete()
  {
    return true;
  }

  public final void setMaintenanceMode(boolean b)
  {
    if (inMaintenanceMode != b) {
      Object oldValue = inMaintenanceMode;
      inMaintenanceMode = b;
      Object newValue = inMaintenanceMode;

      // The flag is stored for every vertex; only concrete ones update the badge, fire the event
      // and revalidate.
      if (isConcrete())
      {
        setAckBadge();
        firePropertyChange("maintenance", oldValue, newValue);

        // Layout is slightly affected

        revalidate();
      }
    }
  }

  /**
   * If {@link Device#getStatus down}, then allowed to be animated.
   * 
   * <P>
   * This check also forbids animation if acknowledged, {@link #isShadowed() shadowed}
   * or if it isn't {@link #isVisible() visible}. Updates the state of {@link #animated
   * <em>animated</em>} and tells the owning {@link Graph2D} to start or stop
   * animating this <i>Device</i>.
   * </P>
   */
   @Override
   protected void checkAnimated()
   {
      boolean wasAnimated = animated;

    // Animation needs status 7, no acknowledgement, no shadow and visibility; losing any one stops
    // it.
    animated = (status == 7 && !ack && !isShadowed() && isVisible());

      if (wasAnimated != animated)
      {
         Graph2D graph = getGraph2D();

         // Without a graph the flag still changes, but no graph is told to start or stop.
         if (graph != null)
         {
         if (animated == true)
            {
            graph.startAnimating(this);
            }
            else
            {
            graph.stopAnimating(this);
            }
         }
      }
   }

   public static boolean isUp(int status)
   {
    return (status != 7 && status != 1);
   }

   public final boolean isUp()
   {
      return Device.isUp(status);
   }

   /**
    * Not the negation of isUp: status 2 makes both return true, and status 1 makes both return
    * false.
    */
   public static boolean notUp(int status)
   {
    return (status != 3 && status != 1);
  }

   public final boolean notUp()
   {
      return Device.notUp(status);
   }

   public final boolean isAck()
   {
      return ack;
   }

   /**
    * @return the notifications, with cancelled ones removed. If null, create new collection.
    */
   protected final List<Notification> getNotifications()
   {
      // Never returns null: the list is created empty on first use, and cancelled entries are
      // pruned on every call.
      if (notifications == null)
      {
      notifications = new LinkedList<Notification>();
      }
      else
      {
      Iterator<Notification> l = notifications.iterator();

         while (l.hasNext())
         {
         Notification note = l.next();

         if (note.isCancelled())
            {
            l.remove();
            }
         }
      }

      return notifications;
   }

   public void addNotifications(List<Notification> new_notifications)
   {
      getNotifications().addAll(new_notifications);
   }

   public void addNotification(Notification notify)
   {
      getNotifications().add(notify);
   }

  public void cancelNotifications()
   {
    List<Notification> notificationList = getNotifications();
    if (notificationList != null)
     {
      Iterator<Notification> itr = notificationList.iterator();
       while (itr.hasNext()) {
        Notification notification = itr.next();
        // Each entry is cancelled and then removed, leaving the list empty.
        notification.cancel();
           itr.remove();
         }
       }
  }

/**
   * Convenience method. Asks the graph holding this device whether
   * notifications are cancelled on acknowledge.
   * 
   * @see Graph2D#isCancelNotifiersOnAck()
   */
   protected boolean isCancelNotifiersOnAck()
   {
      Graph2D graph = getGraph2D();

      return (graph != null && graph.isCancelNotifiersOnAck() == true);
   }

   public void suppressNotifications()
   {
      List<Notification> notify_list = getNotifications();

    if (notify_list != null)
      {
        Iterator<Notification> l = notify_list.iterator();

         while (l.hasNext())
         {
         Notification note = l.next();

         // Suppression is set on every entry, cancelled or not, before cancelled ones are dropped.
         note.setSuppressed(true);

         if (note.isCancelled())
            {
            l.remove();
            }
         }
      }
   }

   public void resumeNotifications()
   {
      List<Notification> notify_list = getNotifications();

      if (notify_list != null)
      {
        Iterator<Notification> l = notify_list.iterator();

         while (l.hasNext())
         {
         Notification note = l.next();

         note.setSuppressed(false);

         if (note.isCancelled())
            {
            l.remove();
            }
         }
      }
   }

   /**
    * @see Object#toString()
    */
   @Override
  public String toString()
   {
    return new String(new StringBuilder("status=").append(status).append(", ack=").append(ack)
      .append(", ").append(super.toString()));
  }

  /**
   * Change shadowed devices that may be effected by a change in our
   * down/not-down status.
   */
  @Override
  protected void checkAdjacentShadows()
  {
    Graph2D graph = getGraph2D();
    // Shadowing is kept only if already shadowed and the graph has at least one reference point;
    // with no graph or zero reference points it is cleared.
    boolean isShadowed = (isShadowed() && graph != null
        && graph.getReferencePointCount() > 0);

    if (isShadowed != isShadowed()) {
      // setShadowed updates the neighbours itself, so the direct call runs only when the state is
      // unchanged.
      setShadowed(isShadowed);
    } else {
      checkAdjacentShadows((isShadowed || getStatus() == DOWN));
    }
  }

  // ********************************************************************************************
  // Notification status and Badges
  // ********************************************************************************************

  private void setAckBadge() {
    Icon badge;
    // Maintenance takes precedence over acknowledgement.
    if (inMaintenanceMode()) {
      Vertex2DShape vertexShape = (Vertex2DShape) getUI();
      if (vertexShape != null) {
        badge = vertexShape.getMaintenanceIcon();
      } else {
        // Without a shape, whatever badge is already in the corner is kept.
        badge = getBadge(ACKNOWLEDGE_BADGE_CORNER);
      }
    } else if (isAck()) {
      Vertex2DShape vertexShape = (Vertex2DShape) getUI();
      if (vertexShape != null) {
        badge = vertexShape.getAcknowledgeIcon();
      } else {
        badge = getBadge(ACKNOWLEDGE_BADGE_CORNER);
      }
    } else {
      badge = null;
    }
    setBadge(badge, ACKNOWLEDGE_BADGE_CORNER);
  }
 }
