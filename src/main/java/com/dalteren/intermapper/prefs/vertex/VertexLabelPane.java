package com.dalteren.intermapper.prefs.vertex;

import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.swing.CGenericDialog;
import com.dalteren.gui.swing.LabelPane;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.intermapper.EditLabelPane;
import com.dalteren.intermapper.Map;
import com.dalteren.intermapper.MapState;
import com.dalteren.intermapper.graph.graph2d.Vertex2D;
import com.dalteren.intermapper.graph.graph2d.edit.Vertex2DColorEdit;
import com.dalteren.intermapper.graph.graph2d.edit.Vertex2DLabelEdit;
import com.dalteren.intermapper.graph.graph2d.edit.Vertex2DShowLabelEdit;
import com.dalteren.intermapper.graph.graph2d.edit.Vertex2DTextFontEdit;
import com.dalteren.intermapper.graph.graph2d.edit.Vertex2DTextPositionEdit;
import com.dalteren.intermapper.graph.graph2d.edit.Vertex2DTextStyleEdit;
import com.dalteren.intermapper.graph.graph2d.shape.Vertex2DShape;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.kali.AttributeValue;
import com.dalteren.kali.KaliDebug;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.kali.KaliResponse;
import com.dalteren.kali.KaliUpdate;
import com.dalteren.util.Version;

import java.awt.Color;
import java.awt.Font;
import java.util.Collections;
import java.util.List;

import javax.swing.SwingConstants;
import javax.swing.plaf.ComponentUI;

import net.miginfocom.swing.MigLayout;

/**
 */
public abstract class VertexLabelPane extends VertexInfoPane
{
    protected final EditLabelPane labelPane = new EditLabelPane();
    protected final LabelPane notEditingMsg = new LabelPane(GUIResources.getText("label", "You must be editing the map in order to access the label format in this version of InterMapper."));
    protected Vertex2D vertex2d;
    protected boolean initialized;
    protected int responses;
    
    /**
     */
    public VertexLabelPane(IMConnection server, Object mID, Object vertexID)
    {
        super(server, mID, vertexID);
        
        //boldify the font and set it to red
        notEditingMsg.setFont(notEditingMsg.getFont().deriveFont(Font.BOLD));
        notEditingMsg.setForeground(Color.red);
        
        //default the notEditingMsg to hidden
        notEditingMsg.setVisible(false);
        
        labelPane.setOpaque(false);
        
        // Both panes share one fill cell, and only one of them is visible at a time. Hidemode 3
        // makes the hidden one take no space, so the visible one fills the pane.
        MigLayout layout = new MigLayout("insets panel, fill, hidemode 3", "[fill]", "[fill]");
        setLayout(layout);
        setBorder(null);
        
        add(labelPane, "grow");
        add(notEditingMsg, "grow");
        
        // The label controls start enabled only when the pane is editable, and setEditable keeps
        // them in step.
        labelPane.setEnabled(isEditable());
    }
    
    /**
     */
    public String getName()
    {
        return "label";
    }
    
    /**
     */
    protected abstract EditLabelPane.LabelType getLabelType();
    
    /**
     */
    public void setEditable(boolean editable)
    {
        // This only acts on a real change, so repeated calls with the same value send no request.
        if (editable != isEditable())
        {
            super.setEditable(editable);
            labelPane.setEnabled(isEditable());
            IMConnection server = getConnection();
            if (server != null && server.isConnected())
            {
                Version protocolVersion = server.getProtocolVersion();
                //if label format doesn't support the dynamic editing changes of version 1.5
                if (protocolVersion.compareTo("1.5") < 0)
                {
                    //reinitialize the data on refresh
                    initialized = false;
                    refresh();
                }
            }
        }
    }
    
    /**
     */
    public int outstandingResponses()
    {
        return responses;
    }
    
    /**
     * This is the last format received from the server or applied here, and applyChanges compares
     * against it. It stays null until the labelformat reply arrives.
     */
    protected String originalLabelFormat;

    /////////////////////////////////
    //  Methods.
    /////////////////////////////////
    
    /**
     *  apply settings for all vertices at once.
     *  This method only makes sense when the user clicks "Apply".
     */
    public void applyChanges()
    {
        // abort if there's no connection or map
        IMConnection connection = getConnection();
        // Until refresh() has run while connected, the controls hold no server values, so applying
        // would post defaults.
        if (initialized == false || connection == null || !connection.isConnected())
            return;
        Map map = connection.getOpenMapByID(getMapID());
        if (map == null)
            return;

        //  Compare new settings with the original ones, to determine what
        //  attributes need to be changed.
        Boolean newLabelVisible = labelPane.isLabelVisible();
        String newFontFamily = labelPane.getFontFamily();
        int newFontSize = labelPane.getFontSize();
        int newFontStyle = labelPane.getFontStyle();
        int newJustification = labelPane.getJustification();
        String newForeground = labelPane.getForegroundColor();

        //  Update label format
        String newLabelFormat = CUtils.sanitizeCSVString(labelPane.getFormat());
        if (originalLabelFormat != null && newLabelFormat != null && !newLabelFormat.equals(originalLabelFormat))
        {
            //  create the undoable text label edit
            Vertex2DLabelEdit labelFormatEdit = new Vertex2DLabelEdit(getMapID(), newLabelFormat);
            // Without a vertex, the edit is recorded against the target device ID instead.
            if (vertex2d != null)
                labelFormatEdit.add(vertex2d, originalLabelFormat);
            else
                labelFormatEdit.addDevice(getTargetID(), originalLabelFormat);
            labelFormatEdit.end();
            map.postEdit(labelFormatEdit);

            //  Update local cache of label format, so we don't set it the
            //  next time "Apply" is pressed unless it changes again
            originalLabelFormat = newLabelFormat;
            // This updates the baseline so that pressing Apply again posts nothing unless the
            // format changes again.
            labelPane.setFormat(originalLabelFormat);
        }

        //if unable to set label labelFormat then this isn't the edit pane
        if (vertex2d != null) {
            int originalJustification = vertex2d.getHorizontalTextPosition();
            // A negative current position is treated as unknown, and no justification edit is sent
            // for it.
            if (labelPane.isJustificationSupported() && originalJustification >= 0 && newJustification != originalJustification) {
                // SwingConstants.LEFT maps to "left" and RIGHT to "right". Any other value,
                // including CENTER, maps to "center".
                String position;
                if (newJustification == SwingConstants.LEFT)
                    position = "left";
                else if (newJustification == SwingConstants.RIGHT)
                    position = "right";
                else
                    position = "center";

                Vertex2DTextPositionEdit justifyEdit = new Vertex2DTextPositionEdit(getMapID(), position);
                // The old position is recorded before the vertex changes, so undo can restore it.
                justifyEdit.add(vertex2d, originalJustification);

                vertex2d.setHorizontalTextPosition(newJustification);

                //  send the justify change command to the server
                justifyEdit.end();
                map.postEdit(justifyEdit);
            }

            //  If none of the font changes, don't do anything
            Font font = vertex2d.getFont();
            String originalFontFamily = font.getFamily();
            int originalFontSize = font.getSize();
            int originalFontStyle = font.getStyle();
            // Each unchanged attribute is replaced by a sentinel so that only changed ones are
            // sent: the family becomes null, and style and size become -1. Family names compare
            // case-insensitively, so "Arial" and "arial" count as the same.
            if (originalFontFamily != null && originalFontFamily.equalsIgnoreCase(newFontFamily))
                newFontFamily = null;
            if (originalFontStyle >= 0 && originalFontStyle == newFontStyle)
                newFontStyle = -1;
            if (originalFontSize >= 0 && originalFontSize == newFontSize)
                newFontSize = -1;
            // Style uses >= 0 because Font.PLAIN is 0. Size needs > 0, so a new size of 0 is never
            // sent.
            if (newFontFamily != null || newFontStyle >= 0 || newFontSize > 0) {
                    String size = newFontSize > 0 ? String.valueOf(newFontSize) : null;
                    String style = newFontStyle >= 0 ? Vertex2DTextStyleEdit.getStyle(newFontStyle) : null;
                    // The edit is built before setFont, while the vertex still holds the old font.
                    Vertex2DTextFontEdit fontEdit = new Vertex2DTextFontEdit(getMapID(), newFontFamily, style, size, vertex2d);

                    vertex2d.setFont(newFontFamily, style, size);
                    fontEdit.end();
                    map.postEdit(fontEdit);
                }

                //  Set color
                String originalForeground = vertex2d.getForegroundString();
                // If the vertex has no foreground string, no color edit is posted.
                if (originalForeground != null && !originalForeground.equals(newForeground)) {
                    //  create the undoable label color edit
                    Vertex2DColorEdit colorEdit = new Vertex2DColorEdit(getMapID(), newForeground);
                    colorEdit.add(vertex2d, originalForeground);
                    vertex2d.setForeground(newForeground);

                    //  send the color change command to the server
                    colorEdit.end();
                    map.postEdit(colorEdit);
                }

                //  Set label visible
                boolean originalLabelVisible = vertex2d.isLabelVisible();
                // A null result means the pane reported no visibility choice, and nothing is sent.
                if (newLabelVisible != null && !newLabelVisible.equals(originalLabelVisible)) {
                    //  create the undoable show label edit
                    Vertex2DShowLabelEdit visibleEdit = new Vertex2DShowLabelEdit(getMapID(), newLabelVisible);
                    visibleEdit.addVertex(vertex2d);
                    vertex2d.setLabelVisible(newLabelVisible);

                    //  send the show/hide label change command to the server
                    map.postEdit(visibleEdit);
                }
            }
    }

    /**
     */
    @Override
    public void refresh()
    {
        // The server is queried once. Further calls do nothing until initialized is cleared.
        if (!initialized) {
        
            IMConnection server = getConnection();
            if (server != null && server.isConnected()) {
                //  The second condition here is because an older label format
                //  can only be edited by a connection for which a Map is currently
                //  open.  A newer labelformat can be editing in Map or Preference window.
                MapState mapState = MapState.getMapState(server, getMapID());
                Version protocolVersion = server.getProtocolVersion();
                boolean canShowLabel = (mapState != null && mapState.isEditing()) || protocolVersion.compareTo("1.5") >= 0;
                //  Only ask the server for the label format if it can be shown
                if (canShowLabel) {
                    // The reply arrives later through LabelFormatListener, which fills the pane
                    // and originalLabelFormat.
                    originalLabelFormat = null;
                    server.getAttribute(getMapID(),
                                        Collections.singleton(getTargetID()),
                                        "labelformat",
                                        new LabelFormatListener(this, labelPane));
                }
                labelPane.setVisible(canShowLabel);
                notEditingMsg.setVisible(!canShowLabel);
                // This is set only when connected, so a refresh while disconnected is retried on
                // the next call.
                initialized = true;
            }
        }
    }

    /**
     *  Switches the pane to the vertex described by <code>info</code>.
     *  If the pane was already initialized, its data is queried again.
     */
    @Override
    public void refresh(VertexInfo info)
    {
        //	Update the target and vertex before querying new data, so we
        //	don't get data about a new vertex while still showing data
        //	about an old vertex.
        setTargetID(info.getInfo("target"));
        // If the pane was not yet initialized, nothing is queried here; the next refresh()
        // performs the first query.
        setVertex(info.getVertex2D());
        if (initialized) {
            initialized = false;	//	force new data query
            refresh();
        }
    }
    
    /**
     */
    protected void setVertex(Vertex2D vertex)
    {
        labelPane.setType(getLabelType(), getConnection(), false);
        
        boolean canHideLabel;
        if (vertex != null) {
            Font vertexFont = vertex.getFont();
            
            ComponentUI vertexShape = vertex.getUI();
            // Only wire and icon shapes let the user hide the label. Any other shape, or no
            // vertex, keeps it shown.
            canHideLabel = vertexShape instanceof Vertex2DShape &&
                (Vertex2DShape.Shape.wire == ((Vertex2DShape) vertexShape).getType()
                    || Vertex2DShape.Shape.icon == ((Vertex2DShape) vertexShape).getType());

            boolean isText = vertexShape instanceof Vertex2DShape
                            && Vertex2DShape.Shape.text == ((Vertex2DShape) vertexShape).getType();
            
            labelPane.initFontToolbar(vertex.getGraph2D().getColorTable(),
                                      vertexFont.getFamily(),
                                      vertexFont.getSize(),
                                      vertexFont.getStyle(),
                                      vertex.getHorizontalTextPosition(),
                                      vertex.getForegroundString(),
                                      isText,
                                      isText);
        } else {
            canHideLabel = false;
        }
        
        labelPane.setShowLabelVisibility(canHideLabel);
        
        //If user cannot hide label then we should show the label
        if (!canHideLabel) {
            labelPane.setLabelVisible(true);
        } else {
            labelPane.setLabelVisible(vertex == null || vertex.isLabelVisible());
        }
        
        // The field is assigned last, so applyChanges compares against the vertex whose values the
        // toolbar now holds.
        vertex2d = vertex;
        doLayout();
    }
    
    /**
     *  Listener for getting the value of a node's label from the server.
     */
    protected static class LabelFormatListener implements KaliEventListener
    {
        private final EditLabelPane labelPane;
        private final VertexLabelPane infoPane;
        
        /**
         */
        LabelFormatListener(VertexLabelPane infoPane, EditLabelPane newLabelPane)
        {
            this.infoPane = infoPane;
            labelPane = newLabelPane;
        }
        
        /**
         */
        public void handleKaliResponse(KaliResponse evt)
        {
            //  Check response code for error
            int error = evt.getResponseCode();
            switch (error) {
                case KaliResponse.OK:
                    //  Use the format shared by all values; empty if they differ
                    String labelFormat = null;
                    List<?> values = (List) evt.getValue();
                    if (values != null) {
                        // All values must share one format. For example, "A","A" gives "A", while
                        // "A","B" gives "". A null value counts as "".
                        for (AttributeValue value : (Iterable<AttributeValue>) values) {
                            String format = (String) value.getValue();
                            if (format == null)
                                format = "";
                            if (labelFormat == null)
                                labelFormat = format;
                            else if (!labelFormat.equals(format)) {
                                labelFormat = null;
                                break;
                            }
                        }
                    }
                    if (labelFormat == null)
                        labelFormat = "";
                    // This sets the baseline directly, so the next Apply is compared against the
                    // server's value.
                    infoPane.originalLabelFormat = labelFormat;
                    labelPane.setFormat(labelFormat);
                    break;

                // Code 599 is deliberately not reported.
                case KaliResponse.UNIMPLEMENTED:
                    //  Ignore this case, it'll get fixed when a new device is selected.
                    break;
                    
                // There are serveral errors that can occur from setting the labelformat
                case KaliResponse.NOT_FOUND:
                case KaliResponse.ALREADY_OPEN:
                case KaliResponse.UNAUTHORIZED:
                case KaliResponse.UNKNOWN_USER:
                case KaliResponse.BAD_PARAMETER:
                    // The response value is shown as the error message text.
                    OptionDialogFactory.showMessageDialogLater(labelPane.getParent(),
                            GUIResources.getText("errors", "Unable to edit label."),
                            (String)evt.getValue(),
                            GUIResources.getText("errors", "Label Edit Error"), 
                            0,
                            CGenericDialog.DOCUMENT_MODAL,true);
                    break;
                
                // All other codes are passed to KaliDebug.
                default:
                    //  some kind of error
                    KaliDebug.handleError(evt);
                    break;

            }
        }
        
        /**
         *  This method does nothing.
         */
        public void handleKaliUpdate(KaliUpdate evt)
        {
        }

        
    }
    
}
