/*
 * Shows a vertex's status in a component built by StatusPaneFactory. refresh registers this pane
 * with the factory instance for the server and map to receive popup info for the target,
 * updatePopupInfo then fills the status component with the delivered text and title, and dispose
 * removes the same registration. The target string is the key shared by those register and remove
 * calls.
 */
package com.dalteren.intermapper.prefs.vertex;

import com.dalteren.CUtils;
import com.dalteren.gui.StatusPaneBase;
import com.dalteren.intermapper.PopupInfoListener;
import com.dalteren.intermapper.StatusPaneFactory;
import com.dalteren.intermapper.chart.ChartManager;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.xml.PopupInfo;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.border.Border;

import net.miginfocom.swing.MigLayout;

/**
 */
public class VertexStatusPane extends VertexInfoPane
        implements PopupInfoListener
{
    protected final StatusPaneBase statusPane;
    
    /**
     */
    public VertexStatusPane(IMConnection server, Object mID, Object vertexID)
    {
        super(server, mID, vertexID);

        // The flag is true only when the server is not older than the given version, and it
        // chooses which status pane type the factory creates.
        boolean canUseJfx = !server.isServerVersionOlderThan("999.9");
        statusPane = StatusPaneFactory.createStatusPane(getTargetID(), StatusPaneFactory.currentStatusPaneType(canUseJfx));
        
        ChartManager chartManager = ChartManager.getInstance(server.getHashString(), getMapID());
        // With no chart manager for this server and map, the component is disabled instead of
        // being attached to a chart manager.
        if(chartManager == null){
            statusPane.getComponent().setEnabled(false);
        }
        else if(statusPane != null)
        {
            chartManager.attachHyperlinkListener(getTargetID() /* nodeIP */, null /* graphParam */, statusPane);
        }
        
        MigLayout layout = new MigLayout("insets panel, fill, wrap 1, hidemode 3");
        setLayout(layout);
        setBorder(null);
        
        add(statusPane.getComponent(), "grow");
        
        setOpaque(true);
        // Copying the component's background makes this opaque pane match the status content
        // around it.
        setBackground(statusPane.getComponent().getBackground());
    }
    
    /**
     */
    public String getName()
    {
        return "status";
    }
    
    /**
     */
    public void applyChanges()
    {
    }
    
    /**
     */
    @Override
    public Border getPaneBorder()
    {
        final Border paneBorder;
        // Only on Mac does the pane get a black line border; elsewhere it has none.
        if (CUtils.isMac)
        {
            paneBorder = BorderFactory.createLineBorder(Color.black);
        }
        else
        {
            paneBorder = null;
        }
        
        return paneBorder;
    }
    
    /**
     */
    public void refresh()
    {
        IMConnection server = getConnection();
        if (server != null) {
            Object target = getTargetID();
            // A null target is passed to the factory as null rather than as a string.
            StatusPaneFactory.getInstance(server.getHashString(), getMapID()).
                openPopupInfo(target != null ? target.toString() : null, this);
        }
    }
    
    /**
     */
    public void refresh(VertexInfo info)
    {
        // Only the target changes here; no new data is requested until refresh() runs.
        setTargetID(info.getInfo("target"));
    }

    /**
     */
    public void dispose()
    {
        IMConnection server = getConnection();
        super.dispose();
        if (server != null) {
            Object target = getTargetID();
            StatusPaneFactory.getInstance(server.getHashString(), getMapID()).
                closePopupInfo(target != null ? target.toString() : null, this);
        }
    }
    
    /**
     */
    public void updatePopupInfo(PopupInfo popupInfo)
    {
        // Updates that arrive with no target set are ignored.
        if (getTargetID() != null && statusPane != null){

            // The status pane is not reused; its content is replaced.
            boolean display = true;
            statusPane.dispose();
            statusPane.setImmlText(popupInfo.getText(), popupInfo.getTitle(), true);
        }
    }
    
    /**
     *  This method does nothing.
     */
    public void closePopupInfo()
    {
    }
    
}
