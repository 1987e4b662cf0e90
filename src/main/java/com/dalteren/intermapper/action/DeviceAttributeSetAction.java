package com.dalteren.intermapper.action;

import com.dalteren.CDebug;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.WindowPositioner;
import com.dalteren.gui.swing.CGenericDialog;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.gui.swing.WindowManager;
import com.dalteren.intermapper.CIMDocPanel;
import com.dalteren.intermapper.EditableMap;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.kali.KaliResponse;
import com.dalteren.kali.KaliUpdate;
import com.dalteren.util.NonBlockingSemaphore;

import java.awt.Component;
import java.awt.Window;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Superclass of <TT>Action</TT>s to allow editing of one or more common
 * device attributes.
 *
 * The edits are only performed if the server connection
 * is {@link com.dalteren.intermapper.net.IMConnection#isConnected connected}.
 */
public abstract class DeviceAttributeSetAction
	extends SelectedDeviceEditAction
{
    /**
     * Protected constructor.
     * @param name the name of the <TT>Action</TT>.
     * @param panel the <CODE>CIMDocPanel</CODE> from which this
     *              <CODE>Action</CODE> originated.
     */
    protected DeviceAttributeSetAction(String name, CIMDocPanel panel)
    {
        super(name, panel);
    }

    /**
     * Does the activity associated with this <TT>Action</TT>,
     * editing all of the attributes for the specified <TT>IDs</TT>.
     * @param c an optional parent (possibly <B>null</B>) for the dialog,
     *          used for positioning.
     * @param panel the document panel owning the selected <TT>IDs</TT>.
     * @param IDs the <I>selected</I> device IDs for which to edit.
     */
    public void doAction(
            Component c,
            CIMDocPanel panel,
            Iterable<?> IDs)
    {
        // Uses the panel's own server and its current map ID.
        doAction(c,
                 panel.getServer(),
                 panel.getMap().getID(),
                 IDs);
    }

    /**
     * Does the activity associated with this <TT>Action</TT>,
     * editing all of the attributes for the specified <TT>IDs</TT>.
     * @param c an optional parent (possibly <B>null</B>) for the dialog,
     *          used for positioning.
     * @param connection the server connection on which to make changes.
     * @param mapID the map ID on which to set device attributes.
     * @param IDs the <I>selected</I> device IDs for which to edit.
     */
    public void doAction(
            Component c,
            IMConnection connection,
            Object mapID,
            Iterable<?> IDs)
    {
        // Wraps the single map and its IDs in a one-entry map, so both cases share the multi-map
        // path.
        Map<Object, Iterable<?>> devicesByMap = new HashMap<Object, Iterable<?>>(1);
        devicesByMap.put(mapID, IDs);
        doAction(c, connection, devicesByMap, getAttributeSetter());
    }

    protected boolean isDocumentModal()
    {
        return true;
    }

    protected abstract AttributeSetter getAttributeSetter();

    //==================================================================
    //             Static Convenience Dialog-Opening Methods
    //==================================================================

    /**
     * Does the activity associated with this <TT>Action</TT>,
     * editing all of the attributes for the specified <TT>IDs</TT> on
     * <TT>connection</TT>.
     * @param c an optional parent (possibly <B>null</B>) for the dialog,
     *          used for positioning.
     * @param connection the server connection on which to make changes.
     * @param devicesByMap the map of maps and devices on which to set
     *            device attributes.
     * @param setter an {@linkplain AttributeSetter attribute
     *               setter} to manage generating the specific dialog.
     */
    protected static void doAction(
            Component c,
            IMConnection connection,
            Map<Object, Iterable<?>> devicesByMap,
            AttributeSetter setter)
    {
        // showDialog returns once the modal dialog has closed, so the values read below are final.
        // A null or cancelled dialog sends nothing.
        AttributeDialog dialog =
            setter.showDialog(c, connection, devicesByMap);

        if((dialog != null) &&
           (!dialog.wasCancelled()))
        {
            // Each attribute is sent separately with its own set listener, so errors are counted
            // and reported per attribute. Attributes for which the dialog gives neither a value
            // nor XML are skipped.
            for(String attribute : setter.getAttributes())
            {
                String value = dialog.getAttributeValue(attribute);
                String xml = dialog.getAttributeXML(attribute);
                if((value != null) ||
                   (xml != null))
                {
                    boolean cancel = false;
                    // The edit is gated on the map only when the parent is a CIMDocPanel: a
                    // missing or disabled map skips this attribute. For any other parent the value
                    // is sent without that check.
                    if(c instanceof CIMDocPanel)
                    {
                        CIMDocPanel panel = (CIMDocPanel)c;
                        com.dalteren.intermapper.Map map = panel.getMap();
                        cancel = true;
                        if((map != null) &&
                           (map.isEnabled()))
                        {
                            // The edit lock is taken only if the map is not already being edited,
                            // allows editing, and is an EditableMap. Otherwise the value is still
                            // sent.
                            if(!map.isEditing() &&
                               map.isEditable() &&
                               (map instanceof EditableMap))
                            {
                                ((EditableMap)map).acquireEditLock();
                            }
                            cancel = false;
                        }
                    }

                    if(!cancel)
                    {
                        setAttributeValue(c, connection, devicesByMap,
                                xml, value, attribute,
                                setter.createSetListener(c));
                    }
                }
            }
        }
    }

    /**
     * Does the activity associated with this <TT>Action</TT>,
     * editing all of the attributes for the specified <TT>IDs</TT> on
     * the server of <TT>map</TT>.
     * @param c an optional parent (possibly <B>null</B>) for the dialog,
     *          used for positioning.
     * @param map the map on which to set device attributes.
     * @param devicesByMap the map of maps and devices on which to set
     *            device attributes.
     * @param setter an {@linkplain AttributeSetter attribute
     *               setter} to manage generating the specific dialog.
     */
    protected static void doAction(
            Component c,
            com.dalteren.intermapper.Map map,
            Map<Object, Iterable<?>> devicesByMap,
            AttributeSetter setter)
    {
        // map must be non-null here, because its server is read before any other use.
        IMConnection connection = map.getServer();

        AttributeDialog dialog =
            setter.showDialog(c, connection, devicesByMap);

        if((dialog != null) &&
           (!dialog.wasCancelled()))
        {
            for(String attribute : setter.getAttributes())
            {
                String value = dialog.getAttributeValue(attribute);
                String xml = dialog.getAttributeXML(attribute);
                if((value != null) ||
                   (xml != null))
                {
                    boolean cancel = true;
                    // Same gate as the Component version, but applied to the given map whatever
                    // the parent component is.
                    if((map != null) &&
                       (map.isEnabled()))
                    {
                        if(!map.isEditing() &&
                           map.isEditable() &&
                           (map instanceof EditableMap))
                        {
                            ((EditableMap)map).acquireEditLock();
                        }
                        cancel = false;
                    }

                    if(!cancel)
                    {
                        setAttributeValue(c, connection, devicesByMap,
                                xml, value, attribute,
                                setter.createSetListener(c));
                    }
                }
            }
        }
    }

    protected static void setAttributeValue(
            Component c,
            IMConnection connection,
            Map<Object, Iterable<?>> devicesByMap,
            Object xml,
            String value,
            String attribute,
            MultipleResponseListener listener)
    {
        // With no live connection nothing is sent and the listener is never notified, so no error
        // dialog appears either.
        if(connection != null && connection.isConnected())
        {
            Iterator<Map.Entry<Object, Iterable<?>>> itr =
                devicesByMap.entrySet().iterator();
            Map.Entry<Object, Iterable<?>> entry;
            // The extra expected response taken before the loop and released at the end keeps the
            // count above zero while requests are still being sent. Without it, a fast reply could
            // reach gotAllResponses before every map has been sent its request.
            listener.responseExpected();
            while(itr.hasNext())
            {
                entry = itr.next();
                if(entry == null)
                    continue;
                Iterable<?> IDs = entry.getValue();
                if((IDs == null) ||
                   (!IDs.iterator().hasNext()))
                {
                    continue;
                }
                Object mapID = entry.getKey();
                // One expected response per map that actually gets a request. Entries with null or
                // empty ID sets are skipped above without being counted.
                listener.responseExpected();
                String xmlStr = createVerticesXML(IDs);
                // Any extra XML is appended, in its string form, after the generated device XML. A
                // null xml sends the device XML alone.
                if(xml != null)
                {
                    String s = xml.toString();
                    StringBuilder strb =
                        new StringBuilder(xmlStr.length() + s.length());
                    strb.append(xmlStr).append(s);
                    xmlStr = new String(strb);
                }
                connection.setAttribute(mapID, xmlStr,
                        attribute, value, listener);
            }
            listener.responseReceived();
        }
    }

    /**
     * Superclass for edit dialogs for editing attributes in objs in maps
     */
    protected static abstract class AttributeDialog
        extends CGenericDialog
    {
        AttributeDialog(Component c, String title)
        {
            // Owned by the active window for c, with document modality then set explicitly.
            super(WindowManager.getActiveWindow(c), title, true);

            setModality(DOCUMENT_MODAL, true);

            // Closing from the window frame disposes the dialog; each subclass decides whether
            // that counts as cancelled.
            setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        }

        /**
         * Call after the set of components for this dialog have been
         * {@linkplain #init initialized}.
         */
        protected void showDialog(
                Component c,
                IMConnection connection,
                Map<Object, Iterable<?>> devicesByMap,
                String[] attributes)
        {
            pack();

            // Set location relative to top level window containing the source of everything:
            Window owner = getOwner();
            // Falls back to the window containing c when the dialog has no owner, so positioning
            // still has a reference.
            if(owner == null) owner = SwingUtilities.windowForComponent(c);
            WindowPositioner.setLocationRelativeTo(owner, this);

            if((connection != null) && (connection.isConnected()))
                getOldValues(connection, devicesByMap,
                             attributes);

            // The dialog is modal, so this call blocks until it is hidden. The old-value requests
            // are therefore sent before blocking, and their answers reach the dialog through the
            // event queue while it is showing.
            setVisible(true);
        }

        public abstract boolean wasCancelled();

        public abstract String getAttributeValue(String attribute);

        /**
         * The default is no XML, so only the plain value is sent unless a subclass overrides this.
         */
        public String getAttributeXML(String attr)
        {
            return null;
        }

        protected abstract void init();

        protected abstract void setDefaultValues(
                String attribute,
                Iterable<?> values);

        protected void getOldValues(
                IMConnection connection,
                Map<Object, Iterable<?>> devicesByMap,
                String[] attributes)
        {
            for(String attribute : attributes)
            {
                // One listener per attribute, shared by all maps, so values from every map collect
                // into one list before the dialog is updated.
                OldValueListener listener = createResponseListener(attribute);
                // Same guard as in setAttributeValue: this extra count is released after all
                // requests are issued. If every entry is skipped, that release alone completes the
                // listener, and the dialog then receives an empty value list.
                listener.responseExpected();
                Iterator<Map.Entry<Object, Iterable<?>>> itr =
                    devicesByMap.entrySet().iterator();
                Map.Entry<Object, Iterable<?>> entry;
                while(itr.hasNext())
                {
                    entry = itr.next();
                    if(entry == null)
                        continue;
                    Iterable<?> IDs = entry.getValue();
                    if((IDs == null) ||
                       (!IDs.iterator().hasNext()))
                    {
                        continue;
                    }
                    Object mapID = entry.getKey();
                    listener.responseExpected();
                    getOldValues(connection, mapID, IDs,
                                 attribute, listener);
                }
                listener.responseReceived();
            }
        }

        protected void getOldValues(
                IMConnection connection,
                Object graphID,
                Iterable<?> IDs,
                String attribute,
                KaliEventListener listener)
        {
            // Subclasses may override this; the listener counted one expected response for this
            // call, so it must receive exactly one response for the count to reach zero.
            connection.getAttribute(graphID, IDs,
                                    attribute, listener);
        }

        protected OldValueListener createResponseListener(String attribute)
        {
            return new OldValueListener(attribute, this);
        }

        /**
         * Applies the received old values to the dialog; run on the EDT.
         */
        protected static class DefaultSetter
            implements Runnable
        {
            protected final AttributeDialog dialog;
            protected final String attribute;
            protected final Iterable<?> values;

            DefaultSetter(
                    AttributeDialog dialog,
                    String attr,
                    Iterable<?> values)
            {
                this.dialog = dialog;
                this.attribute = attr;
                this.values = values;
            }

            public void run()
            {
                dialog.setDefaultValues(attribute, values);
            }
        }
    }

    /**
     * Generic listener to report errors on multiple responses.
     * @see #responseExpected
     * @see #responseReceived
     */
    public static class MultipleResponseListener
        implements KaliEventListener
    {
        /**
         * Counts outstanding responses; gotAllResponses runs when the count returns to clear.
         */
        protected final NonBlockingSemaphore semaphore =
            new NonBlockingSemaphore();
        protected final List<String> errors =
            new LinkedList<String>();
        protected final Component component;
        protected String title;
        protected String status;
        protected String reason;

        /**
         * Constructs a new error response listener with no explicit reason;
         * the reason is then built from the error responses received.
         * @param c the parent component for the error dialog.
         * @param errorTitle the generic title for the error dialog.
         * @param errorStatus the error message displayed as the dialog status.
         */
        public MultipleResponseListener(Component c, String errorTitle, String errorStatus)
        {
            this(c, errorTitle, errorStatus, null);
        }

        /**
         * Constructs a new error response listener.
         * If the reason is <B>null</B>, it is built from the messages of
         * the error responses received.
         * @param c the parent component for the error dialog.
         * @param errorTitle the generic title for the error dialog.
         * @param errorStatus the error message displayed as the dialog status.
         * @param errorReason the error message displayed as the dialog reason.
         */
        public MultipleResponseListener(Component c, String errorTitle, String errorStatus, String errorReason)
        {
            this.component = c;
            this.title = errorTitle;
            this.status = errorStatus;
            this.reason = errorReason;
        }

        /**
         * Each call must be matched by exactly one responseReceived, made directly or through
         * handleKaliResponse, or gotAllResponses never runs.
         */
        public void responseExpected()
        {
            semaphore.increment();
        }

        /**
         * Counts down one expected response; once every expected response
         * has been received, calls {@link #gotAllResponses}.
         * @see #responseExpected
         */
        public void responseReceived()
        {
            synchronized(semaphore)
            {
                // Decrement only while the count is above zero, so surplus responses cannot push
                // it negative.
                if(!semaphore.isClear()) semaphore.decrement();
    
                if(semaphore.isClear()) gotAllResponses();
            }
        }

        public void handleKaliResponse(KaliResponse evt)
        {
            // Every response, success or not, counts down one expected response. Only non-200
            // responses whose value is a String are kept as error text. Other non-null values are
            // logged and dropped.
            int error = evt.getResponseCode();
            if(error != KaliResponse.OK)
            {
                Object value = evt.getValue();
                if(value instanceof String)
                    errors.add((String)value);
                else if(value != null)
                    CDebug.warn("DeviceAttributeSetAction",
                        "Received unknown error response: " + value);
            }
            responseReceived();
        }

        public final void handleKaliUpdate(KaliUpdate evt)
        {
        }

        /**
         * Compile and display the error, unless there are no errors,
         * or the <tt>status</tt> isn't set.
         */
        protected void gotAllResponses()
        {
            // Nothing is shown when status is null. This is how OldValueListener's short
            // constructor keeps failed old-value queries silent.
            if((errors.size() > 0) &&
               (status != null))
            {
                // build the reason string
                if(reason == null)
                {
                    // Messages are joined with newlines; for example, errors "a" and "b" give
                    // "a\nb". The 32 characters per message only sets the initial capacity. A
                    // reason passed to the constructor is used as is, and the received messages
                    // are ignored.
                    StringBuilder errorMsg = new StringBuilder(errors.size() * 32);
                    Iterator<String> msgs = errors.iterator();
                    if(msgs.hasNext()) errorMsg.append(msgs.next());
                    while(msgs.hasNext())
                    {
                        errorMsg.append('\n').append(msgs.next());
                    }
                    reason = new String(errorMsg);
                }
                OptionDialogFactory.showMessageDialogLater(
                        component, status, reason, title,
                        JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Listener for old values of device attributes.
     *
     * @see AttributeDialog#createResponseListener allocating this object for you...
     */
    public static class OldValueListener
        extends MultipleResponseListener
    {
        // Value for {@link #attribute}
        protected final List<Object> values = new LinkedList<Object>();
        protected final String attribute;
        protected final AttributeDialog dialog;

        /**
         * Constructs a new old-value-response listener.
         * @param attr the attribute whose value the owner is listening for.
         * @param dialog the {@linkplain #dialog dialog} for which the
         *        old values are being queried.
         * @param errorTitle the generic title for the error dialog.
         * @param errorStatus the error message displayed as the dialog status.
         * @param errorReason the error message displayed as the dialog reason.
         */
        OldValueListener(String attr, AttributeDialog dialog, String errorTitle, String errorStatus, String errorReason)
        {
            super(dialog, errorTitle, errorStatus, errorReason);
            this.dialog = dialog;
            this.attribute = attr;
        }

        /**
         * Constructs a new old-value-response listener with no explicit reason.
         * @param attr the attribute whose value the owner is listening for.
         * @param dialog the {@linkplain #dialog dialog} for which the
         *        old values are being queried.
         * @param errorTitle the generic title for the error dialog.
         * @param errorStatus the error message displayed as the dialog status.
         */
        OldValueListener(String attr, AttributeDialog dialog, String errorTitle, String errorStatus)
        {
            this(attr, dialog, errorTitle, errorStatus, null);
        }

        /**
         * Constructs a new old-value-response listener, with a
         * standard error title and no reason/status.
         * @param attr the attribute whose value the owner is listening for.
         * @param dialog the {@linkplain #dialog dialog} for which the
         *        old values are being queried.
         */
        OldValueListener(String attr, AttributeDialog dialog)
        {
            // Status and reason are null, so this listener never shows an error dialog. Only the
            // title is set from the dialog's title; with the default text, a dialog titled "X"
            // gives "X Error".
            this(attr, dialog, null, null);

            String titleString = GUIResources.getText("title", "{0} Error");
            title = MessageFormat.format(titleString, dialog.getTitle());
        }

        /**
         * Collects all of the known values for {@linkplain #dialog} and
         * {@linkplain #attribute}, which may come from multiple
         * disjoint device requests for the attribute.
         */
        public void handleKaliResponse(KaliResponse evt)
        {
            int error = evt.getResponseCode();
            if(error == KaliResponse.OK)
            {
                Object value = evt.getValue();
                // An Iterable value is flattened, so one response of [a, b] followed by one of c
                // leaves values as [a, b, c].
                if(value instanceof Iterable)
                {
                    Iterator<?> itr = ((Iterable)value).iterator();
                    while(itr.hasNext()) values.add(itr.next());
                }
                else if(value != null)
                {
                    values.add(value);
                }
            }
            super.handleKaliResponse(evt);
        }

        /**
         * Hands the collected list itself, not a copy, to the EDT, because the responses arrive
         * off the event thread.
         */
        protected void gotAllResponses()
        {
            // Ugh -- async updates.  Gotta be done on EDT:
            SwingUtilities.invokeLater(new AttributeDialog.DefaultSetter(dialog, attribute, values));
            // Error reporting still follows the superclass rules, so with a null status nothing is
            // shown.
            super.gotAllResponses();
        }
    }

    /**
     * Interface for objects that generate {@link AttributeDialog}s
     * and the appropriate {@link MultipleResponseListener}s.
     */
    protected static interface AttributeSetter
    {
        public AttributeDialog showDialog(
            Component c,
            IMConnection connection,
            Map<Object, Iterable<?>> devicesByMap);

        public MultipleResponseListener createSetListener(Component c);

        public String[] getAttributes();

        public String getErrorTitle();

        public String getErrorStatus();
    }
}
