/*
 * Builds a StripChart from a <stripchart> element and its <dataset>, <haxis>, <vaxis> and <colors>
 * children. When one of those child tags is the element the handler starts on, the result is that
 * single object instead. parse resets the state and passes the opening tag to startElement. The
 * first tag seen is stored in tag, and its closing tag ends parsing. Each child is attached to
 * chart if a chart exists; otherwise it becomes value. Bad or missing numeric attributes are
 * logged and replaced by defaults. getValue has to come before endParsing, which clears value and
 * logs an error if the value was never fetched.
 */
package com.dalteren.intermapper.xml;

import com.dalteren.CDebug;
import com.dalteren.gui.GuiUtils;
import com.dalteren.intermapper.chart.DataSet;
import com.dalteren.intermapper.chart.HorizontalAxis;
import com.dalteren.intermapper.chart.StripChart;
import com.dalteren.intermapper.chart.VerticalAxis;
import com.dalteren.intermapper.graph.graph2d.ColorDefinitions;
import com.dalteren.kali.KaliAttributes;
import com.dalteren.kali.KaliElementHandler;
import com.dalteren.kali.ParseException;
import com.dalteren.util.CSStyleFile;
import com.dalteren.util.StringUtils;
import com.dalteren.xml.XMLName;

import java.awt.Color;
import java.util.Iterator;
import java.util.Map;

/**
 * ChartParser
 * 
 * Parses <stripchart> tags and their <dataset>, <haxis>, <vaxis> and <colors>
 * child tags into a StripChart object.
 * 
 * @see com.dalteren.intermapper.chart.StripChart
 */

public class ChartParser extends KaliElementHandler
{
    /**
     * TAG - "stripchart" - The XMLName of the tag that this parser expects.
     */
    public static final String TAG = "stripchart";

    public static final String DATASET = "dataset";

    // TAG_ID - unique numeric ID for the tag that this parser expects.
    public static final int TAG_ID = getNameID (TAG);

    // unique numeric ID for the <dataset> tag.
    private static final int DATASET_ID = getNameID (DATASET);

    // unique numeric ID for the <haxis> tag.
    private static final int H_AXIS_ID = getNameID ("haxis");

    // unique numeric ID for the <vaxis> tag.
    private static final int V_AXIS_ID = getNameID ("vaxis");

    // unique numeric ID for the <colors> tag.
    private static final int COLORS_ID = getNameID ("colors");

    /**
     * Unique ID of the first tag handled since parse; its end tag ends parsing. A value of -1
     * means no tag has been seen yet.
     */
    private int tag;

    /**
     * the StripChart being parsed
     */
    private StripChart chart;

    /**
     * the value returned by getValue()
     */
    private Object value;

    /**
     * false until getValue() has been called. Used by endParsing() to check for
     * illegal calls.
     */
    private boolean gotValue;

    /**
     * The largest unsigned 32-bit value.
     */
    static final double MAX_UINT32_VALUE = 4.294967295E09;

    /*
     * @override com.dalteren.kali.KaliElementHandler#parse
     */
    @Override
    public void parse (XMLName name, KaliAttributes atts, Object source) throws ParseException {
        super.parse (name, atts, source);

        // tag is cleared before startElement runs, so the opening tag itself becomes the element
        // whose end is awaited.
        tag = -1;
        // gotValue is reset for each element, so endParsing can report a value that was never
        // fetched.
        gotValue = false;
        startElement (name, atts);
    }

    /*
     * @override com.dalteren.kali.KaliElementHandler#startElement (com.dalteren.xml.XMLName,
     * com.dalteren.kali.KaliAttributes)
     */
    @Override
    public void startElement (XMLName name, KaliAttributes atts)
    {
        final int ID = name.uniqueID;
        // Only the first tag after parse sets this; child tags leave the outer tag as the one that
        // closes the handler.
        if ( tag < 0 )
            tag = name.uniqueID;

        if ( ID == TAG_ID ) {
            // Create a new StripChart
            chart = new StripChart ( atts.getValue ("id"), atts.getValue ("title") );
            long endtime;
            try
            {
                // Long.parseLong also throws NumberFormatException for a missing attribute. In
                // that case, as with a bad value, endtime falls back to currentTimeMillis()/1000,
                // which is now in seconds.
                endtime = Long.parseLong ( atts.getValue ("endtime") );
            }
            catch ( NumberFormatException err )
            {
                CDebug.printStackTrace (err);
                CDebug.warn ("XML",
                             "Illegal number value for 'endtime' attribute of <stripchart>: " +
                                     atts.getValue ("endtime"));
                endtime = System.currentTimeMillis () / 1000;
            }
            chart.setEndTime (endtime);
            chart.setLegendPosition (atts.getValue ("legend"));
            // With <stripchart> as the outer tag, getValue returns the whole chart, and the
            // children below are attached to it.
            value = chart;
        } else if ( ID == DATASET_ID ) {
            long starttime;
            try
            {
                // A missing or unparsable starttime becomes 0 rather than stopping the parse.
                starttime = Long.parseLong ( atts.getValue ("starttime"));
            }
            catch ( NumberFormatException err )
            {
                CDebug.printStackTrace (err);
                CDebug.warn ("XML",
                             "Illegal number value for 'starttime' attribute of <dataset>: " +
                                     atts.getValue ("starttime"));
                starttime = 0;
            }

            // Allocate a new dataset
            DataSet data = new DataSet (atts.getValue ("id"), atts.getValue ("label"),
                                        starttime, atts.getValue ("vaxis"));
            // Every dataset starts out visible, and color, line style and dot style are passed on
            // as raw strings.
            data.setVisible (true);
            data.setColor (atts.getValue ("color"));
            data.setLineStyle (atts.getValue ("linestyle"));
            data.setDotStyle (atts.getValue ("dotstyle"));
            // Without an enclosing chart, the dataset itself becomes the result; a later sibling
            // tag would overwrite value.
            if ( chart != null )
                chart.addDataSet (data);
            else
                value = data;
        } else if ( ID == H_AXIS_ID ) {
            // Allocate a new horizontal axis
            HorizontalAxis axis = new HorizontalAxis ();
            // Any visible value other than exactly "false", including a missing one, shows the
            // axis.
            axis.setAxisVisible (!"false".equals (atts.getValue ("visible")));
            axis.setDefaultTimeFormat ( atts.getValue ("timefmt"));
            String att = atts.getValue ("subticks");
            int attrValue;
            // A blank or missing subticks gives 0, and so does one that fails to parse. For
            // example, "4" gives 4 and "x" gives 0.
            if ( att != null && att.trim ().length () > 0 )
            {
                try
                {
                    attrValue = Integer.parseInt ( att );
                }
                catch ( NumberFormatException err )
                {
                    CDebug.printStackTrace (err);
                    CDebug.warn ("XML",
                                 "Illegal number value for 'subticks' attribute of <haxis>: " +
                                         atts.getValue ("subticks"));
                    attrValue = 0;
                }
            } else
                attrValue = 0;
            axis.setSubTicks (attrValue);

            att = atts.getValue ("direction");
            // A blank direction defaults to "right" and a blank interval to "1"; both are handed
            // to the axis as strings.
            if ( att == null || att.trim ().length () == 0 )
                att = "right";
            axis.setDirection (att);
            att = atts.getValue ("interval");
            if ( att == null || att.trim ().length () == 0 )
                att = "1";
            axis.setInterval (att);
            if ( chart != null )
                chart.setHorizontalAxis (axis);
            else
                value = axis;
        } else if ( ID == V_AXIS_ID ) {
            // 0 = signed, 1 = unsigned, 2 = mixed
            int signed = 0;
            String val = atts.getValue ("positiveonly");
            // "signed" or "false" gives 0, "unsigned" or "true" gives 1, and "mixed" gives 2.
            // Anything else, including a missing attribute, keeps 0.
            if ( "signed".equals (val) || "false".equals (val) )
                signed = 0;
            else if ( "unsigned".equals (val) || "true".equals (val) )
                signed = 1;
            else if ( "mixed".equals (val) )
                signed = 2;
            
            double min;
            try
            {
                // Double.parseDouble throws NullPointerException when the attribute is missing,
                // which is why both exceptions are caught. min defaults to 0 and max to 100.
                min = Double.parseDouble ( atts.getValue ("min"));
            }
            catch ( NumberFormatException | NullPointerException err )
            {
                CDebug.printStackTrace (err);
                CDebug.warn ("XML",
                             "Illegal number value for 'min' attribute of <vaxis>: " +
                                     atts.getValue ("min"));
                min = 0;
            }
            double max;
            try
            {
                max = Double.parseDouble ( atts.getValue ("max"));
            }
            catch ( NumberFormatException | NullPointerException err )
            {
                CDebug.printStackTrace (err);
                CDebug.warn ("XML",
                             "Illegal number value for 'max' attribute of <vaxis>: " +
                                     atts.getValue ("max"));
                max = 100;
            }
            // Allocate a new Vertical Axis
            VerticalAxis axis = new VerticalAxis ( atts.getValue ("id"), min, max );
            axis.setVisible (!"false".equals (atts.getValue ("visible")));
            axis.setLabel ( atts.getValue ("label"));
            axis.setPrefix ( atts.getValue ("prefix"));
            String att = atts.getValue ("ticks");
            int attrValue;
            // ticks defaults to 3 and subticks to 0 when either is blank or fails to parse. For
            // example, ticks="" gives 3.
            if ( att != null && att.trim ().length () > 0 )
            {
                try
                {
                    attrValue = Integer.parseInt ( att );
                }
                catch ( NumberFormatException err )
                {
                    CDebug.printStackTrace (err);
                    CDebug.warn ("XML",
                                 "Illegal number value for 'ticks' attribute of <vaxis>: " +
                                         atts.getValue ("ticks"));
                    attrValue = 3;
                }
            } else
                attrValue = 3;
            axis.setTicks (attrValue);
            att = atts.getValue ("subticks");
            if ( att != null && att.trim ().length () > 0 )
            {
                try
                {
                    attrValue = Integer.parseInt ( att );
                }
                catch ( NumberFormatException err )
                {
                    CDebug.printStackTrace (err);
                    CDebug.warn ("XML",
                                 "Illegal number value for 'subticks' attribute of <vaxis>: " +
                                         atts.getValue ("subticks"));
                    attrValue = 0;
                }
            } else
                attrValue = 0;
            axis.setSubTicks (attrValue);
            att = atts.getValue ("scale");
            // A blank or missing scale defaults to "linear".
            if ( att == null || att.trim ().length () == 0 )
                att = "linear";
            axis.setScale (att);
            // Auto adjust turns on only for exactly "true"; the comparison is case-sensitive, so
            // "TRUE" leaves it off.
            axis.setAutoAdjust ("true".equals (atts.getValue ("adjustmax")));
            axis.setSignedUnsigned (signed);
            if ( chart != null ) {
                chart.setVerticalAxis (axis);
            } else
                value = axis;
        } else if ( ID == COLORS_ID ) {
            // copy every attribute as a named color
            ColorDefinitions colors = new ColorDefinitions ();
            // Every attribute name becomes a color name, and the attribute's value is stored as
            // that color's string.
            Iterator<Map.Entry<XMLName,String>> itr = atts.entrySet ().iterator ();
            while ( itr.hasNext () ) {
                Map.Entry<XMLName,String> entry = itr.next ();
                colors.setColor ( entry.getKey ().toString (), entry.getValue () );
            }

            // if server doesn't have a background color, make one up here
            if ( colors.getColor (StripChart.EXTERIOR_COLOR) == null ) {
                // When no exterior color is given, the panel background is converted to a string
                // and used. If that background is null, no exterior color is set.
                Color color = GuiUtils.getPanelBackground ();
                if ( color != null ) {
                    String newColorStr = StringUtils.awtColorToStr (color, true);
                    colors.setColor (StripChart.EXTERIOR_COLOR, newColorStr);
                }
            }

            if ( chart != null )
                chart.setColorTable (colors);
            else
                value = colors;
        } else {
            // An unknown tag is logged, and parsing ends at once so control returns to parent.
            CDebug.error ("XML",
                          "Unexpected start tag found in ChartParser: " + name +
                                  "\nPassing control back to " + parent);
            endParsing ();
        }
    }

    /**
     * Maps the given color relative to the global background color, using
     * white as the reference color.
     * 
     * @param currentColor the incoming color specification
     * @param globalBackground the user's global background color
     * @return the adjusted color as a string
     */
    static String incorporateGlobalBackrground (String currentColor, Color globalBackground) {
        // decode the server color
        Color color = ColorDefinitions.decodeColor (currentColor);
        // The color string is decoded, mapped relative to the global background with white as the
        // reference, and then encoded again with the same awtColorToStr flag used for the colors
        // table.
        Color newColor = CSStyleFile.getParallelColor(globalBackground, Color.white, color);
        return StringUtils.awtColorToStr (newColor, true);
    }

    /* 
     * @see com.dalteren.kali.KaliElementHandler#endElement (XMLName name)
     */
    @Override
    public void endElement (XMLName name) {
        // Only the end of the recorded first tag ends parsing; end tags of children are ignored.
        if (name.uniqueID == tag)
            endParsing ();
    }

    /* 
     * @see com.dalteren.kali.KaliElementHandler#getValue()
     */
    @Override
    public Object getValue ()
    {
        // value is null once endParsing has cleared it, or when the first tag was not one this
        // parser builds.
        CDebug.ASSERT ("XML", value, "Null value in ChartParser.getValue().  " +
                "endParsing() must have already been called.");
        gotValue = true;
        return value;
    }

    /*
     * @see com.dalteren.kali.KaliElementHandler#endParsing()
     */
    @Override
    protected void endParsing ()
    {
        super.endParsing ();

        // garbage-collect quicker
        chart = null;

        // Logs with a stack trace when the value was never fetched; value is discarded either way.
        if ( !gotValue )
            CDebug.error ("XML", "ChartParser.endParsing() invoked before getValue()",
                    new Exception ("Stack Trace"));
        value = null;
        // Resets tag to the same "none seen" state that parse sets up.
        tag = -1;
    }
}
