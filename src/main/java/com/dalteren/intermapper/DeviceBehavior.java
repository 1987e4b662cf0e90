/*
 * Immutable set of behavior options for one device, together with the device mapping choices
 * offered in a combo box and a serializer that writes the options as an XML behavior list.
 */
package com.dalteren.intermapper;

import com.dalteren.gui.GUIResources;
import com.dalteren.gui.swing.GenericComboBoxModel;

public class DeviceBehavior
{
    /**
     * Each mapping pairs the fixed value used in data with a label looked up through GUIResources;
     * toString returns the label, so a combo box shows it.
     */
    public enum Mapping
    {
        ROUTER("Router", GUIResources.getText("label", "Router")),
        SWITCH("Switch", GUIResources.getText("label", "Switch")),
        HUB("Hub", GUIResources.getText("label", "Hub")),
        END_SYSTEM("End System", GUIResources.getText("label", "End System"));
        
        private final String	mapping;
        private final String	displayName;
        
        private Mapping(final String m, final String name)
        {
            mapping = m;
            displayName = name;
        }
        
        public String getMapping()
        {
            return mapping;
        }
        
        @Override
        public String toString()
        {
            return displayName;
        }
    };
    
    /**
     * Choices in display order, with a separator between HUB and END_SYSTEM.
     */
    public static final Object[] MAPPINGS = { Mapping.ROUTER, Mapping.SWITCH,
            Mapping.HUB, GenericComboBoxModel.SEPARATOR, Mapping.END_SYSTEM };
    
    public final String           mapping;
    public final boolean          displayUnnumberedInterfaces;
    public final boolean          ignoreDiscards;
    public final boolean          ignoreErrors;
    public final boolean          ignoreOutages;
    public final boolean          allowReprobe;
    public final boolean          allowLayer2;
    
    public DeviceBehavior(final String mapping,
            final boolean displayUnnumberedInterfaces,
            final boolean ignoreDiscards, final boolean ignoreErrors,
            final boolean ignoreOutages, final boolean allowReprobe,
            final boolean allowLayer2)
    {
        this.mapping = mapping;
        this.displayUnnumberedInterfaces = displayUnnumberedInterfaces;
        this.ignoreDiscards = ignoreDiscards;
        this.ignoreErrors = ignoreErrors;
        this.ignoreOutages = ignoreOutages;
        this.allowReprobe = allowReprobe;
        this.allowLayer2 = allowLayer2;
    }
    
    /**
     * Booleans are written as true or false in single quotes. Example: mapping "Router",
     * displayUnnumberedInterfaces and allowReprobe true, the rest false, with includeAllowLayer2
     * false gives <behaviorlist><behavior mapping='Router' displayunnumberedinterfaces='true'
     * ignorediscards='false' ignoreerrors='false' ignoreoutages='false'
     * allowreprobe='true'/></behaviorlist>.
     */
    public String toXML(boolean includeAllowLayer2)
    {
        StringBuilder xmlData = new StringBuilder(230);
        xmlData.append("<behaviorlist>").append("<behavior mapping='")
                .append(mapping).append("' displayunnumberedinterfaces='")
                .append(displayUnnumberedInterfaces).append("' ignorediscards='")
                .append(ignoreDiscards).append("' ignoreerrors='")
                .append(ignoreErrors).append("' ignoreoutages='")
                .append(ignoreOutages).append("' allowreprobe='")
                .append(allowReprobe);
        // layer2connect is written only when requested; each append starts with the quote that
        // closes the previous value, so the closing "'/>" ends whichever attribute came last.
        if (includeAllowLayer2) {
            xmlData.append("' layer2connect='").append(allowLayer2);
        }
        xmlData.append("'/>").append("</behaviorlist>");
        return xmlData.toString();
    }
}
