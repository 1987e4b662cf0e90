/*
 * Collects ec2instance elements into a list of EC2Instance objects. The creator name fixed at
 * construction lets callers match a parser to its creator, ignoring case. parse starts a fresh
 * list every time, and each ec2instance start tag adds one instance built from its attributes. Any
 * start tag other than ec2instance or ec2instancelist ends parsing, as does any end tag other than
 * ec2instance, which includes the closing list tag. Ending parsing drops the list, so getValue
 * then returns null.
 */
package com.dalteren.intermapper.xml;

import com.dalteren.intermapper.EC2Instance;
import com.dalteren.kali.KaliAttributes;
import com.dalteren.kali.KaliElementHandler;
import com.dalteren.kali.ParseException;
import com.dalteren.xml.XMLName;

import java.util.LinkedList;

public class EC2ListParser extends KaliElementHandler
{
    public final static String TAG = "ec2instancelist";
    private final static int TAG_ID = getNameID( TAG );
    private final static int EC2INSTANCE_ID = getNameID( "ec2instance" );
    
    private LinkedList<EC2Instance> ec2Instances = null;
    private final String createdBy;
    
    public EC2ListParser( final String creator )
    {
        createdBy = creator;
    }
    
    public boolean isCreatedBy( final String creator )
    {
        // A null argument gives false; a null createdBy would throw NullPointerException here.
        return createdBy.equalsIgnoreCase( creator );
    }
    
    public void parse( final XMLName name, final KaliAttributes attributes, final Object obj ) throws ParseException 
    {
        ec2Instances = new LinkedList<EC2Instance>();
        super.parse( name, attributes, obj );
    }
    
    public void startElement( final XMLName name, final KaliAttributes attributes ) 
    {
        // Recreates the list when startElement runs after endParsing has cleared it or without a
        // prior parse.
        if( null == ec2Instances ) ec2Instances = new LinkedList<EC2Instance>();
        
        final int id = name.uniqueID;
        if( id == EC2INSTANCE_ID )
        {
            final EC2Instance ec2 = new EC2Instance
                (
                    attributes.getValue("objid"), attributes.getValue("name"), attributes.getValue("instid"), 
                    attributes.getValue("key"), attributes.getValue("secret"), attributes.getValue("region"),
                    attributes.getValue("created"), true, attributes.getValue("deletable"), attributes.getValue("ipaddr")
                );
            // Each instance is flagged with setNotModified right after construction, before it is
            // added.
            ec2.setNotModified();
            ec2Instances.add( ec2 );
            // Clears the inherited buffer at each instance start.
            buffer.reset();
        }
        else if( id != TAG_ID )
        {
            endParsing();
        }
    }
    
    public void endElement( final XMLName name )
    {
        final int id = name.uniqueID;
        if( id == EC2INSTANCE_ID )
        {
            EC2Instance instance = ec2Instances.getLast();
        }
        else
        {
            // The closing ec2instancelist tag reaches this branch and ends parsing.
            endParsing();
        }
    }
    
    public Object getValue()
    {
        return ec2Instances;
    }
    
    protected void endParsing()
    {
        super.endParsing();
        // After this, getValue returns null until the next parse or startElement.
        ec2Instances = null;
    }
}
