/*
 * Builds a Swing options pane that edits one chart vertical axis: its label, unit prefix, upper
 * and lower bounds, auto-adjust flag, divider counts and linear or log10 scale. Either constructor
 * snapshots the axis values, fills the widgets and only then attaches listeners. A prefix or scale
 * change queues run() on the event thread, which rescales or swaps the bounds shown in the fields.
 * getEdits() compares the widgets with the axis and returns edits only for the groups that differ;
 * getRestoreEdits() does the same with the snapshot to put the axis back as it was.
 */
package com.dalteren.intermapper.chart;

import com.dalteren.gui.GUIResources;
import com.dalteren.gui.GuiUtils;
import com.dalteren.gui.swing.BoundedRangeComponent;
import com.dalteren.gui.swing.CGenericPanel;
import com.dalteren.gui.swing.CheckBoxPane;
import com.dalteren.gui.swing.DoubleDocument;
import com.dalteren.gui.swing.PassiveTextField;
import com.dalteren.gui.swing.SpinnerFactory;
import com.dalteren.gui.swing.TabularLayout;
import com.dalteren.intermapper.chart.edit.ChartVaxisLabelEdit;
import com.dalteren.intermapper.chart.edit.ChartVaxisMinMaxEdit;
import com.dalteren.intermapper.chart.edit.ChartVaxisTicksEdit;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.kali.KaliEdit;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.LinkedList;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

@SuppressWarnings( "serial" )
public final class VerticalAxisOptionsPane
    extends CheckBoxPane
    implements ActionListener, ItemListener, Runnable, DocumentListener
{
    /**
     * Combo entries pair a spelled-out prefix with the axis symbol at the same index. The order
     * must match VerticalAxis.EXPONENTS, because getPrefixExponent() reads that array by combo
     * index. selectPrefix() and getPrefix() rely on the single space before the symbol.
     */
    private static final String[] PREFIXES = {
        "giga- " + VerticalAxis.PREFIXES[0],
        "mega- " + VerticalAxis.PREFIXES[1],
        "kilo- " + VerticalAxis.PREFIXES[2],
        "hecto- " + VerticalAxis.PREFIXES[3],
        "deca- " + VerticalAxis.PREFIXES[4],
        "" + VerticalAxis.PREFIXES[5],
        "deci- " + VerticalAxis.PREFIXES[6],
        "centi- " + VerticalAxis.PREFIXES[7],
        "milli- " + VerticalAxis.PREFIXES[8],
        "micro- " + VerticalAxis.PREFIXES[9],
        "nano- " + VerticalAxis.PREFIXES[10],
        "pico- " + VerticalAxis.PREFIXES[11]
    };

    private final JTextField labelField;
    private final JComboBox prefixChoice;
    private final JRadioButton linearScale =
        new JRadioButton( GUIResources.getText( "button", "Linear" ), true );
    private final JRadioButton log10Scale =
        new JRadioButton( GUIResources.getText( "button", "Logarithmic" ), false );
    private final JTextField upperBounds;
    private final JTextField lowerBounds;
    private final JCheckBox  autoAdjust;
    private final BoundedRangeComponent dividers;
    private final BoundedRangeComponent subDividers;
    /**
     * The widgets that setPrefixVisible() toggles; in the box-layout constructor this also holds
     * the strut, so hiding the prefix removes its spacing too.
     */
    private final Component[] prefixComponents;
    /**
     * The widgets that setScaleVisible() toggles; the box-layout constructor adds its struts here
     * so that no gap is left behind.
     */
    private final Component[] scaleComponents;
    private final StripChart chart;
    private final VerticalAxis vaxis;
    /**
     * These original* fields are a snapshot of the axis taken at construction and are never
     * changed afterwards; getRestoreEdits() builds its edits from them.
     */
    private final String originalLabel;
    private final String       originalPrefix;
    private final double originalMax;
    private final double originalMin;
    private final boolean originalAdjust;
    private final int originalTicks;
    private final int originalSubticks;
    private final Object originalScale;
    /**
     * The prefix exponent in which the bounds fields are currently expressed; run() compares the
     * new selection with it to work out the rescale factor.
     */
    private int currentExponent;
    /**
     * Scale name ("linear" or "log10") that the bounds fields currently reflect; run() acts only
     * when getScale() differs from it.
     */
    private String currentScale;
    /**
     * Bounds saved in displayed (prefix-scaled) units when switching to log10, so that switching
     * back to linear can restore them after the log view has set the lower field to 0.
     */
    private double linearMinimum;
    private double linearMaximum;

    /**
     * Table-layout variant: every row goes into one TabularLayout on this pane, which makes each
     * label and field a direct child. setLabelVisible() depends on that. With withDividers false
     * the divider spinners are not created, and getTicks()/getSubTicks() fall back to the axis
     * values.
     */
    public VerticalAxisOptionsPane( StripChart chart,
        VerticalAxis vaxis, boolean withDividers )
    {
        super( null );
        this.chart = chart;
        this.vaxis = vaxis;


        // layout

        int i = 0;

               // Four columns and five rows, with each row at least as tall as a standard text box
               // so that fields and spinners line up.
               TabularLayout tbLayout = new TabularLayout( this, 4, 5 );
        this.setLayout( tbLayout );
        tbLayout.setStandardRowMinHeight( GuiUtils.getStdTextBoxHeight() );
        {
            String title = GUIResources.getText( "title", "Vertical Axis" );
            // Only an ID whose text is "left" or "right" (case ignored) changes the title; a null
            // or any other ID keeps the generic title.
            Object vaxisID = this.getVerticalAxisID();
            if ( vaxisID != null ) {
                String vIDStr = vaxisID.toString();
                if ( "left".equalsIgnoreCase( vIDStr ) )
                {
                    title = GUIResources.getText( "title", "Left Axis" );
                }
                else
                if ( "right".equalsIgnoreCase( vIDStr ) )
                {
                    title = GUIResources.getText( "title", "Right Axis" );
                }
            }
            this.setTitle( title );
        }
        // The pane's own check box reflects and controls whether the axis is visible.
        this.setSelected( vaxis.isVisible() );


        // label
        this.labelField  = new PassiveTextField( 8 );
        this.originalLabel = vaxis.getLabel();
        this.labelField.setText( this.originalLabel );
        JLabel labelLabel = new JLabel( GUIResources.getText( "label", "Label:" ) );
        labelLabel.setLabelFor( this.labelField );
        tbLayout.addComponent( i, labelLabel );
        tbLayout.addComponent( i, this.labelField, 3 );
        i++;


        // prefix
        this.prefixChoice = new JComboBox( PREFIXES );
        this.originalPrefix = vaxis.getPrefix();
        String prefix = this.originalPrefix;

        // The prefix must be selected before the bounds are filled, because the bounds are divided
        // by the power of the selected prefix's exponent.
        this.selectPrefix( prefix );

        JLabel prefixLabel = new JLabel( GUIResources.getText( "label", "Prefix:" ) );
        prefixLabel.setLabelFor( this.prefixChoice );
        tbLayout.addComponent( i, prefixLabel );
        tbLayout.addComponent( i, this.prefixChoice );
        i++;

        this.prefixComponents = new Component[ 2 ];
        this.prefixComponents[ 0 ] = prefixLabel;
        this.prefixComponents[ 1 ] = this.prefixChoice;

        // Caps the combo at its preferred size so that the layout cannot stretch it across the
        // row.
        this.prefixChoice.setMaximumSize( this.prefixChoice.getPreferredSize() );

        // the bounds fields show values scaled by the selected prefix
        double power = Math.pow( 10, VerticalAxis.getPrefixExponent( prefix ) );

        this.upperBounds = new PassiveTextField( 6 );
        DoubleDocument dblDoc =
            new DoubleDocument( -9.223372036854775E18, 1.8446744073709552E19 );
        this.originalMax = vaxis.getMaximumF();
        // The stored bound is divided by 10^exponent for display; for example, a maximum of 5000
        // with exponent 3 shows as 5. The flag passed is whether the axis signed mode is above
        // zero, which run() later reads back through isPositiveOnlyOrMixed().
        dblDoc.setValue( this.originalMax / power, vaxis.getSignedUnsigned() > 0 );
        this.upperBounds.setDocument( dblDoc );
        // Listening is attached after the initial value is set, but checkMinMaxValues() would run
        // harmlessly even if edits came earlier.
        setDocumentListener( this.upperBounds );

        JLabel upperLabel = new JLabel( GUIResources.getText( "label", "Upper Bounds:" ) );
        upperLabel.setLabelFor( this.upperBounds );
        this.originalAdjust = vaxis.isAutoAdjust();
        this.autoAdjust   =  new JCheckBox( GUIResources.getText( "button", "Auto-adjust" ),
            this.originalAdjust );
        tbLayout.addComponent( i, upperLabel );
        tbLayout.addComponent( i, this.upperBounds );
        // Auto-adjust starts at column 2 and spans two columns, to the right of the upper-bound
        // field.
        tbLayout.addComponentAt( i, 2, this.autoAdjust, 2 );
        i++;

        this.lowerBounds = new PassiveTextField( 6 );
        dblDoc = new DoubleDocument( -9.223372036854775E18, 1.8446744073709552E19 );
        this.originalMin = vaxis.getMinimumF();
        dblDoc.setValue( this.originalMin / power, vaxis.getSignedUnsigned() > 0 );
        this.lowerBounds.setDocument( dblDoc );
        setDocumentListener( this.lowerBounds );

        JLabel lowerLabel = new JLabel( GUIResources.getText("label", "Lower Bounds:") );
        lowerLabel.setLabelFor( this.lowerBounds );

        String          signInfo;
        // Picks the fixed caption shown beside the lower bound. UNSIGNED and MIXED have their own
        // text; every other mode falls into the signed default.
        switch ( vaxis.getSignedUnsigned() ) {
        //
        // An axis with all non-negative data.
        case VerticalAxis.UNSIGNED:
            signInfo = "All non-negative data.";
            break;
        //
        // An axis with non-negative data and specially marked data
        // which can go below 0.
        case VerticalAxis.MIXED:
            signInfo = "Signed and non-negative data.";
            break;
        //
        // An axis with all data which can become negative.
        // This is the default.
        default:
            signInfo = "All signed data.";
            break;
        }
        JLabel signedLabel = new JLabel( signInfo );
        tbLayout.addComponent( i, lowerLabel );
        tbLayout.addComponent( i, this.lowerBounds );
        tbLayout.addComponentAt( i, 2, signedLabel, 4 );
        i++;

        // dividers
        this.originalTicks  = vaxis.getTicks();
        this.originalSubticks = vaxis.getSubTicks();
        this.originalScale = vaxis.getScale();
        JLabel dividersLabel;
        if ( withDividers ) {
            // Spinner limits: at least 2 dividers and at most 100; sub-dividers may go down to 0.
            this.dividers = SpinnerFactory.createNumberSpinner( vaxis.getTicks(), 2, 100 );
            Component c = this.dividers.getComponent();
            dividersLabel = new JLabel( GUIResources.getText( "label", "Dividers:" ) );
            dividersLabel.setLabelFor( c );

            this.subDividers = SpinnerFactory.createNumberSpinner( vaxis.getSubTicks(), 0, 100 );
            c = this.subDividers.getComponent();
            JLabel l2 = new JLabel( GUIResources.getText( "label", "Sub-Dividers:" ) );
            l2.setLabelFor( c );

            tbLayout.addComponent( i, dividersLabel );
            tbLayout.addComponent( i, this.dividers.getComponent() );
            tbLayout.addComponent( i, l2 );
            tbLayout.addComponent( i, this.subDividers.getComponent() );
            i++;
        }
        else
        {
            // All three are nulled together; later code tests dividers or subDividers for null to
            // tell that the spinners are absent.
            this.subDividers = null;
            this.dividers    = null;
            dividersLabel    = null;
        }

        // scale
        JLabel scaleLabel = new JLabel( GUIResources.getText( "label", "Scale:" ) );
        tbLayout.addComponent( i, scaleLabel );
        tbLayout.addComponent( i, this.linearScale );
        i++;

        tbLayout.addComponentAt( i, 1, this.log10Scale, 2 );
        i++;

        // Used by setScaleVisible(); the log10 button sits alone on the next row, under the linear
        // button.
        this.scaleComponents = new Component[ 3 ];
        this.scaleComponents[ 0 ] = scaleLabel;
        this.scaleComponents[ 1 ] = this.linearScale;
        this.scaleComponents[ 2 ] = this.log10Scale;


        // Stretch columns
        tbLayout.setColumnWidthFitText( 0, 1 );
        tbLayout.setColumnWidth( 1, 80 );
        tbLayout.setColumnWidthFitText( 2, 10 );
        tbLayout.setColumnWidthFitText( 3, 0 );


        // Grouping makes the two scale buttons exclusive, which is why only log10Scale needs an
        // item listener: selecting either one changes log10's state.
        ButtonGroup scaleGroup = new ButtonGroup();
        scaleGroup.add( this.linearScale );
        scaleGroup.add( this.log10Scale );

        // right-align the labels and give them a common width
        labelLabel.setHorizontalAlignment( SwingConstants.RIGHT );
        prefixLabel.setHorizontalAlignment( SwingConstants.RIGHT );
        upperLabel.setHorizontalAlignment( SwingConstants.RIGHT );
        lowerLabel.setHorizontalAlignment( SwingConstants.RIGHT );
        scaleLabel.setHorizontalAlignment( SwingConstants.RIGHT );

        // Takes the widest preferred width among the row labels and gives that one Dimension
        // object to all of them, so their right edges line up. The height comes from upperLabel.
        Dimension size = upperLabel.getPreferredSize();
        Dimension size2 = lowerLabel.getPreferredSize();
        size.width = Math.max( size.width, size2.width );

        size2 = labelLabel.getPreferredSize();
        size.width = Math.max( size.width, size2.width );

        size2 = prefixLabel.getPreferredSize();
        size.width = Math.max( size.width, size2.width );

        size2 = scaleLabel.getPreferredSize();
        size.width = Math.max( size.width, size2.width );

        if ( dividersLabel != null ) {
            size2 = dividersLabel.getPreferredSize();
            size.width = Math.max( size.width, size2.width );
            dividersLabel.setPreferredSize( size );
            dividersLabel.setHorizontalAlignment( SwingConstants.TRAILING );
        }

        labelLabel.setPreferredSize( size );
        prefixLabel.setPreferredSize( size );
        upperLabel.setPreferredSize( size );
        lowerLabel.setPreferredSize( size );
        scaleLabel.setPreferredSize( size );



        // Any scale string other than "log10" (case ignored), null included, selects linear.
        boolean logarithmic = "log10".equalsIgnoreCase( vaxis.getScale() );
        this.log10Scale.setSelected( logarithmic );
        this.linearScale.setSelected( !logarithmic );

        // Baselines for run() are taken after the prefix and scale widgets hold their initial
        // state; otherwise the first run() would see a false change and rescale the fields.
        this.currentExponent = this.getPrefixExponent();
        this.currentScale = this.getScale();
        this.linearMinimum = this.getMinimumImpl();
        this.linearMaximum = this.getMaximumImpl();

        // Listeners are attached last so that the programmatic selections above do not queue
        // run().
        this.prefixChoice.addActionListener( this );
        this.log10Scale.addItemListener( this );


        this.labelField .setToolTipText(
            GUIResources.getText( "tooltip", "Enter vertical axis label" ) );

        this.prefixChoice.setToolTipText(
            GUIResources.getText( "tooltip", "Choose prefix for vertical axis values" ) );
        this.linearScale.setToolTipText(
            GUIResources.getText( "tooltip", "Use linear scale" ) );
        this.log10Scale .setToolTipText(
            GUIResources.getText( "tooltip", "Use logarithmic scale" ) );

        this.upperBounds.setToolTipText(
            GUIResources.getText( "tooltip", "Enter maximum data value" ) );
        this.lowerBounds.setToolTipText(
            GUIResources.getText( "tooltip", "Enter minimum data value" ) );
        this.autoAdjust .setToolTipText(
            GUIResources.getText( "tooltip", "Adjust vertical scale automatically" ) );

        if ( this.subDividers != null ) {
            Component comp = this.subDividers.getComponent();
            if ( comp instanceof JComponent ) {
                ( ( JComponent ) comp ).setToolTipText(
                    GUIResources.getText( "tooltip", "Set number of sub-dividers" ) );
            }
        }
        if ( this.dividers != null ) {
            Component comp = this.dividers.getComponent();
            if ( comp instanceof JComponent ) {
                ( ( JComponent ) comp ).setToolTipText(
                    GUIResources.getText( "tooltip", "Set number of dividers" ) );
            }
        }

        // Reads the bounds fields once after they are filled, the same call the document listeners
        // make on every edit.
        this.checkMinMaxValues();
    }

    /**
     * Builds the pane without a chart, using box rows instead of a single table.
     */
    public VerticalAxisOptionsPane( VerticalAxis vaxis, boolean withDividers )
    {
        // Box-layout variant with no chart: label, prefix and scale rows are Box rows, and the
        // bounds and dividers share one inner TabularLayout panel. Edits built by this pane then
        // carry a null chart.
        super( null );
        this.chart = null;
        this.vaxis = vaxis;
        GridBagConstraints cons;


        // layout
        {
            // Each row added with cons sits in column 0 and stretches horizontally to fill the
            // pane's width.
            this.setLayout( new GridBagLayout() );
            //
            cons = new GridBagConstraints();
            //
            cons.fill     = GridBagConstraints.HORIZONTAL;
            cons.weightx  = 1.0;
            cons.gridx    = 0;
        }

        {
            String title = GUIResources.getText( "title", "Vertical Axis" );
            Object vaxisID = this.getVerticalAxisID();
            if ( vaxisID != null ) {
                String vIDStr = vaxisID.toString();
                if ( "left".equalsIgnoreCase( vIDStr ) )
                {
                    title = GUIResources.getText( "title", "Left Axis" );
                }
                else
                if ( "right".equalsIgnoreCase( vIDStr ) )
                {
                    title = GUIResources.getText( "title", "Right Axis" );
                }
            }
            this.setTitle( title );
        }
        this.setSelected( vaxis.isVisible() );

        // label
        Container pane = new Box( BoxLayout.LINE_AXIS );
        this.labelField  = new PassiveTextField( 8 );
        this.originalLabel = vaxis.getLabel();
        this.labelField.setText( this.originalLabel );
        JLabel labelLabel = new JLabel( GUIResources.getText( "label", "Label:" ) );
        labelLabel.setLabelFor( this.labelField );
        pane.add( labelLabel );
        pane.add( Box.createHorizontalStrut( 2 ) );
        pane.add( this.labelField );
        // The label row is a Box, so the label field's parent is not this pane, and
        // setLabelVisible() hides the whole row.
        this.add( pane );

        // prefix
        pane = new Box( BoxLayout.LINE_AXIS );

        this.prefixChoice = new JComboBox( PREFIXES );
        this.originalPrefix = vaxis.getPrefix();
        String prefix = this.originalPrefix;

        this.selectPrefix( prefix );

        //
        JLabel prefixLabel = new JLabel( GUIResources.getText( "label", "Prefix:" ) );
        prefixLabel.setLabelFor( this.prefixChoice );
        pane.add( prefixLabel );
        //
        Component strut = Box.createHorizontalStrut( 1 );
        pane.add( strut );
        //
        pane.add( this.prefixChoice );
        pane.add( Box.createHorizontalGlue() );

        // Three entries here, including the strut, against two in the table variant.
        this.prefixComponents = new Component[ 3 ];
        this.prefixComponents[ 0 ] = prefixLabel;
        this.prefixComponents[ 1 ] = strut;
        this.prefixComponents[ 2 ] = this.prefixChoice;

        this.prefixChoice.setMaximumSize( this.prefixChoice.getPreferredSize() );


        add( Box.createVerticalStrut( 6 ) );
        add( pane );

        // the bounds fields show values scaled by the selected prefix
        double power = Math.pow( 10, VerticalAxis.getPrefixExponent( prefix ) );

        //
        final JPanel panel = new CGenericPanel();

        panel.setOpaque( false );
        // This table belongs to the inner panel, not to this pane, so its column settings affect
        // only the bounds and dividers rows.
        TabularLayout tbLayout = new TabularLayout( panel, 4, 5 );

        panel.setAlignmentX( LEFT_ALIGNMENT );
        panel.setLayout( tbLayout );


        int i = 0;

        //
        // upperBounds
        tbLayout.setStandardRowMinHeight( GuiUtils.getStdTextBoxHeight() );
        //
        this.upperBounds = new PassiveTextField( 6 );
        DoubleDocument dblDoc =
            new DoubleDocument( -9.223372036854775E18, 1.8446744073709552E19 );
        this.originalMax = vaxis.getMaximumF();
        // Same scaling as the other constructor: the stored value divided by 10^exponent of the
        // initial prefix.
        dblDoc.setValue(  this.originalMax / power, vaxis.getSignedUnsigned() > 0 );
        this.upperBounds.setDocument( dblDoc );
        setDocumentListener( this.upperBounds );

        //
        JLabel upperLabel = new JLabel( GUIResources.getText( "label", "Upper Bounds:" ) );
        upperLabel.setLabelFor( this.upperBounds );
        this.originalAdjust = vaxis.isAutoAdjust();
        this.autoAdjust   =  new JCheckBox( GUIResources.getText( "button", "Auto-adjust" ),
            this.originalAdjust );
        tbLayout.addComponent( i, upperLabel );
        // In this variant the bound fields span two columns and auto-adjust moves to column 3.
        tbLayout.addComponent( i, this.upperBounds, 2 );
        tbLayout.addComponentAt( i, 3, this.autoAdjust, 2 );
        i++;

        //
        // lowerBounds
        this.lowerBounds = new PassiveTextField( 6 );
        dblDoc = new DoubleDocument( -9.223372036854775E18, 1.8446744073709552E19 );
        this.originalMin = vaxis.getMinimumF();
        dblDoc.setValue( this.originalMin / power, vaxis.getSignedUnsigned() > 0 );
        this.lowerBounds.setDocument( dblDoc );
        setDocumentListener( this.lowerBounds );
        //
        JLabel lowerLabel = new JLabel( GUIResources.getText( "label", "Lower Bounds:" ) );
        lowerLabel.setLabelFor( this.lowerBounds );

        String signInfo;
        switch ( vaxis.getSignedUnsigned() ) {
        //
        // An axis with all non-negative data.
        case VerticalAxis.UNSIGNED:
            signInfo = "All non-negative data.";
            break;
        //
        // An axis with non-negative data and specially marked data
        // which can go below 0.
        case VerticalAxis.MIXED:
            signInfo = "Signed and non-negative data.";
            break;
        //
        // Default: Assume all data on axis can become negative:
        default:
            signInfo = "All signed data.";
            break;
        }
        JLabel signedLabel = new JLabel( signInfo );
        tbLayout.addComponent( i, lowerLabel );
        tbLayout.addComponent( i, this.lowerBounds, 2 );
        tbLayout.addComponentAt( i, 3, signedLabel, 4 );
        i++;

        //
        // dividers
        //
        this.originalTicks  = vaxis.getTicks();
        this.originalSubticks = vaxis.getSubTicks();
        this.originalScale = vaxis.getScale();
        JLabel dividersLabel;
        if ( withDividers ) {
            this.dividers = SpinnerFactory.createNumberSpinner( vaxis.getTicks(), 2, 100 );
            Component c = this.dividers.getComponent();
            dividersLabel = new JLabel( GUIResources.getText( "label", "Dividers:" ) );
            dividersLabel.setLabelFor( c );

            this.subDividers = SpinnerFactory.createNumberSpinner( vaxis.getSubTicks(), 0, 100 );
            c = this.subDividers.getComponent();
            JLabel l2 = new JLabel( GUIResources.getText( "label", "Sub-Dividers:" ) );
            l2.setLabelFor( c );

            tbLayout.addComponent( i, dividersLabel );
            tbLayout.addComponent( i, this.dividers.getComponent() );
            tbLayout.addComponent( i, l2 );
            tbLayout.addComponent( i, this.subDividers.getComponent() );
            i++;
        }
        else {
            dividersLabel    = null;
            this.dividers    = null;
            this.subDividers = null;
        }


        // The panel goes in as one stretched row, below the label and prefix rows.
        this.add( panel, cons );

        // Stretch columns
        tbLayout.setColumnWidthFitText( 0, 10 );
        tbLayout.setColumnWidth( 1, 50 );
        tbLayout.setColumnWidthFitText( 2, 10 );
        tbLayout.setColumnWidthFitText( 3, 0 );

        // scale
        pane = new Box( BoxLayout.LINE_AXIS );
        JLabel scaleLabel = new JLabel( GUIResources.getText( "label", "Scale:" ) );
        pane.add( scaleLabel );
        //
        strut = Box.createHorizontalStrut( 2 );
        pane.add( strut );
        //
        pane.add( this.linearScale );
        pane.add( Box.createHorizontalGlue() );
        //
        Component vstrut = Box.createVerticalStrut( 4 );
        // The vertical strut above the scale row is kept in scaleComponents, so hiding the scale
        // removes this gap as well.
        add( vstrut );
        //
        add( pane, cons );
        //
        pane = new Box( BoxLayout.LINE_AXIS );
        // indents the logarithmic button under the linear one while the scale label is shown
        pane.add( new Box.Filler( null, null, null ) {
            // The filler reports the scale label's size plus 2, the width of the strut after that
            // label, so the log10 button lines up under the linear button. When the label is
            // hidden it reports 0 by 0, so the button moves back to the left edge.
            @Override
            public Dimension getMinimumSize ()
            {
                final Dimension   result;
                if ( scaleLabel.isVisible() ) {
                    result = new Dimension( scaleLabel.getMinimumSize() );
                    result.width += 2;
                } else {
                    result = new Dimension( 0, 0 );
                }
                return  ( result );
            }

            @Override
            public Dimension getPreferredSize ()
            {
                final Dimension  result;
                if ( scaleLabel.isVisible() ) {
                    result = new Dimension( scaleLabel.getPreferredSize() );
                    result.width += 2;
                } else {
                    result = new Dimension( 0, 0 );
                }
                return  ( result );
            }

            @Override
            public Dimension getMaximumSize ()
            {
                final Dimension  result;
                if ( scaleLabel.isVisible() ) {
                    result = new Dimension( scaleLabel.getMaximumSize() );
                    result.width += 2;
                } else {
                    result = new Dimension( 0, 0 );
                }
                return  ( result );
            }
        } );

        pane.add( this.log10Scale );
        pane.add( Box.createHorizontalGlue() );

        // Six entries: label, strut, both buttons and both vertical struts, so hiding the scale
        // leaves no empty space.
        this.scaleComponents = new Component[ 6 ];
        this.scaleComponents[ 0 ] = scaleLabel;
        this.scaleComponents[ 1 ] = strut;
        this.scaleComponents[ 2 ] = this.linearScale;
        this.scaleComponents[ 3 ] = vstrut;
        this.scaleComponents[ 4 ] = this.log10Scale;
        vstrut = Box.createVerticalStrut( 2 );
        this.scaleComponents[ 5 ] = vstrut;
        add( vstrut );
        add( pane, cons );

        ButtonGroup scaleGroup = new ButtonGroup();
        scaleGroup.add( this.linearScale );
        scaleGroup.add( this.log10Scale );


        // trailing-align the labels and give them a common width
        labelLabel.setHorizontalAlignment( SwingConstants.TRAILING );
        prefixLabel.setHorizontalAlignment( SwingConstants.TRAILING );
        upperLabel.setHorizontalAlignment( SwingConstants.TRAILING );
        lowerLabel.setHorizontalAlignment( SwingConstants.TRAILING );
        scaleLabel.setHorizontalAlignment( SwingConstants.TRAILING );

        Dimension size = upperLabel.getPreferredSize();
        Dimension size2 = lowerLabel.getPreferredSize();
        size.width = Math.max( size.width, size2.width );

        size2 = labelLabel.getPreferredSize();
        size.width = Math.max( size.width, size2.width );

        size2 = prefixLabel.getPreferredSize();
        size.width = Math.max( size.width, size2.width );

        size2 = scaleLabel.getPreferredSize();
        size.width = Math.max( size.width, size2.width );

        if ( dividersLabel != null ) {
            size2 = dividersLabel.getPreferredSize();
            size.width = Math.max( size.width, size2.width );
            dividersLabel.setPreferredSize( size );
            dividersLabel.setHorizontalAlignment( SwingConstants.TRAILING );
        }

        labelLabel.setPreferredSize( size );
        prefixLabel.setPreferredSize( size );
        upperLabel.setPreferredSize( size );
        lowerLabel.setPreferredSize( size );
        scaleLabel.setPreferredSize( size );



        // Scale selection, run() baselines and listener wiring follow the same order as in the
        // table constructor, for the same reasons.
        boolean logarithmic = "log10".equalsIgnoreCase( vaxis.getScale() );
        this.log10Scale.setSelected( logarithmic );
        this.linearScale.setSelected( !logarithmic );

        this.currentExponent = this.getPrefixExponent();
        this.currentScale = this.getScale();
        this.linearMinimum = this.getMinimumImpl();
        this.linearMaximum = this.getMaximumImpl();

        this.prefixChoice.addActionListener( this );
        this.log10Scale.addItemListener( this );

        this.labelField.setToolTipText(
            GUIResources.getText( "tooltip", "Enter vertical axis label" ) );

        this.prefixChoice.setToolTipText(
            GUIResources.getText( "tooltip", "Choose prefix for vertical axis values" ) );
        this.linearScale.setToolTipText(
            GUIResources.getText( "tooltip", "Use linear scale" ) );
        this.log10Scale .setToolTipText(
            GUIResources.getText( "tooltip", "Use logarithmic scale" ) );

        this.upperBounds.setToolTipText(
            GUIResources.getText( "tooltip", "Enter maximum data value" ) );
        this.lowerBounds.setToolTipText(
            GUIResources.getText( "tooltip", "Enter minimum data value" ) );
        this.autoAdjust .setToolTipText(
            GUIResources.getText( "tooltip", "Adjust vertical scale automatically" ) );

        if ( this.subDividers != null ) {
            Component comp = this.subDividers.getComponent();
            if ( comp instanceof JComponent ) {
                ( ( JComponent ) comp ).setToolTipText(
                    GUIResources.getText( "tooltip", "Set number of sub-dividers" ) );
            }
        }
        if ( this.dividers != null ) {
            Component comp = this.dividers.getComponent();
            if ( comp instanceof JComponent ) {
                ( ( JComponent ) comp ).setToolTipText(
                    GUIResources.getText( "tooltip", "Set number of dividers" ) );
            }
        }

        // Same initial read of the bounds as in the table constructor.
        this.checkMinMaxValues();
    }

    @Override
	public final void setOpaque( boolean b )
    {
        // autoAdjust serves as the readiness test. prefixChoice is assigned before it in both
        // constructors, and the scale buttons come from field initializers, so once autoAdjust is
        // non-null those three are too. The spinners are still checked separately because they may
        // be null.
        super.setOpaque( b );
        // the super constructor calls this before the fields are set
        if ( this.autoAdjust != null ) {
            this.autoAdjust.setOpaque( b );
            if ( this.dividers != null ) {
                Component c = this.dividers.getComponent();
                if ( c instanceof JComponent ) {
                    ( ( JComponent ) c ).setOpaque( b );
                }
            }
            if ( this.subDividers != null ) {
                Component c = this.subDividers.getComponent();
                if ( c instanceof JComponent ) {
                    ( ( JComponent ) c ).setOpaque( b );
                }
            }
            this.linearScale.setOpaque( b );
            this.log10Scale .setOpaque( b );
            this.prefixChoice.setOpaque( b );
        }
    }


    /**
     * In the box layout, this hides the field's parent container, which is the label row. When the
     * field sits directly in this pane, only the field and its label are hidden.
     */
    public void setLabelVisible( boolean   b )
    {
        // In the table constructor the label field's parent is this pane; in the box constructor
        // it is its own row.
        Container parent = this.labelField.getParent();
        if ( parent == this ) {
            for ( Component component : this.getComponents() ) {
                if ( component == this.labelField ||
                     ( component instanceof JLabel &&
                       ( ( JLabel ) component ).getLabelFor() == this.labelField ) ) {
                    component.setVisible( b );
                }
            }
        }
        else {
            // Hides or shows the label's Box row, which holds the label, the strut and the field.
            parent.setVisible( b );
        }
    }

    public void setPrefixVisible( boolean   b )
    {
        // Shows or hides every component recorded for the prefix row.
        for ( Component component : this.prefixComponents ) {
            component.setVisible( b );
        }
    }

    public void setScaleVisible( boolean   b )
    {
        // Shows or hides every component recorded for the scale rows.
        for ( Component component : this.scaleComponents ) {
            component.setVisible( b );
        }
    }



    public Object getVerticalAxisID ()
    {
        return  ( this.vaxis.getID() );
    }

    public String getLabel()
    {
        return ( this.labelField.getText() );
    }

    public double getMinimum( IMConnection conn )
    {
        // Converts the displayed lower bound back to base units and rounds down. For example, 1.5
        // with exponent 3 gives floor(1500.0) = 1500. The connection argument is not read.
        return ( Math.floor( this.getMinimumImpl() * Math.pow( 10, this.getPrefixExponent() ) ) );
    }

    public double getMaximum( IMConnection conn )
    {
        // Converts the displayed upper bound back to base units and rounds up. For example, 2.0001
        // with exponent 3 gives ceil(2000.1) = 2001, so the range can only widen.
        return ( Math.ceil( this.getMaximumImpl() * Math.pow( 10, this.getPrefixExponent() ) ) );
    }



    private void selectPrefix( String prefix )
    {
        // Searches for the first matching entry. If nothing matches, index stays -1, and
        // setSelectedIndex(-1) clears the combo. In that case getPrefixExponent() returns 0 and
        // getPrefix() returns the original prefix.
        int index = -1;
        if ( prefix == null  ||  prefix.trim().length() == 0 ) {
            //
            // If no prefix is specified, look for the empty entry.
            for ( int i = 0;
                  i < PREFIXES.length  &&  index < 0;
                  i++ )
            {
                // A null or blank prefix only matches an entry that is the exact empty string.
                if ( "".equals( PREFIXES[ i ] ) ) {
                    index = i;
                }
            }
        }
        else {
            //
            String prefixMatch = " " + prefix;
            for ( int i = 0;
                  i < PREFIXES.length  &&  index < 0;
                  i++ )
            {
                String prefixLabel = PREFIXES[ i ];
                // Matches by suffix: " " plus the symbol must end the entry, so only entries of
                // the form "name- symbol" can match a non-blank prefix.
                if ( prefixLabel != null  &&  prefixLabel.endsWith( prefixMatch ) ) {
                    index = i;
                }
            }
        }

        this.prefixChoice.setSelectedIndex( index );
    }


    public String getPrefix()
    {
        // A cleared combo returns the prefix the axis had at construction.
        String prefix = ( String ) prefixChoice.getSelectedItem();
        if ( prefix == null ) {
            return ( this.originalPrefix );
        }
        // Cuts everything up to the first space and trims the rest, so an entry of the form "kilo-
        // X" yields X. An entry without a space is returned whole.
        int space = prefix.indexOf( ' ', 0 );
        if ( space >= 0 ) {
            prefix = prefix.substring( space + 1 ).trim();
        }
        return ( prefix );
    }


    public boolean isAutoAdjust()
    {
        return this.autoAdjust.isSelected();
    }


    public int getSignedUnsigned()
    {
        return vaxis.getSignedUnsigned();
    }


    private void setDocumentListener( JTextComponent comp )
    {
        Document doc = comp.getDocument();
        // This runs after setDocument(), which is where JTextField turns newline filtering on, so
        // this FALSE is the value that stays on the document.
        doc.putProperty( "filterNewlines", Boolean.FALSE );
        // The pane listens to both bounds documents; each insert, remove or attribute change
        // rechecks the bounds.
        doc.addDocumentListener( this );
    }


    @Override
    public final void insertUpdate( DocumentEvent e )
    {
        this.checkMinMaxValues();
    }


    @Override
    public final void removeUpdate( DocumentEvent e )
    {
        this.checkMinMaxValues();
    }


    @Override
    public final void changedUpdate( DocumentEvent e )
    {
        this.checkMinMaxValues();
    }


    public int getTicks()
    {
        // With no spinner the axis's current count is returned, so getEdits() sees no tick change
        // from this widget.
        return dividers != null ? ( ( Number ) dividers.getValue() ).intValue() : vaxis.getTicks();
    }


    public int getSubTicks()
    {
        return subDividers != null ? ( ( Number ) subDividers.getValue() ).intValue() : vaxis.getSubTicks();
    }


    public String getScale()
    {
        //
        // Default to linear.
        final String result;
        // Only the log10 button is consulted; when neither button is selected the result is
        // "linear".
        if ( this.log10Scale.isSelected() ) {
            result = "log10";
        }
        else {
            result = "linear";
        }
        return  ( result );
    }


    public KaliEdit[] getEdits()
    {
        // Builds at most three edits, one for each group that differs from the axis as it is now:
        // label and prefix, bounds and auto-adjust, ticks and scale.
        LinkedList<KaliEdit> edits = new LinkedList<KaliEdit>();

        String value = this.getLabel();
        String prefix = this.getPrefix();
        // A prefix difference is ignored only when the axis prefix is null and the chosen prefix
        // is empty; those two count as the same.
        if ( !value.equals( this.vaxis.getLabel() ) ||
             ( !prefix.equals( this.vaxis.getPrefix() ) &&
               ( this.vaxis.getPrefix() != null || prefix.length() != 0 ) ) )
        {
            edits.add( new ChartVaxisLabelEdit
               ( this.chart, this.vaxis.getID(), value, prefix ) );
        }

        // Bounds are compared in base units after floor/ceil rounding, so a field value that
        // rounds back to the stored bound adds no edit.
        double upper = this.getMaximum( null );
        double lower = this.getMinimum( null );
        boolean adjust = this.isAutoAdjust();
        // Any one of the three differences sends all three values together in a single edit, along
        // with the axis sign mode.
        if ( upper != this.vaxis.getMaximumF() ||
             lower != this.vaxis.getMinimumF() ||
             adjust != this.vaxis.isAutoAdjust() )
        {
            edits.add( new ChartVaxisMinMaxEdit
               ( this.chart, this.vaxis.getID(),
                 lower, upper, adjust, this.vaxis.getSignedUnsigned() ) );
        }

        int ticks = this.getTicks();
        int subticks = this.getSubTicks();
        Object scale = this.getScale();

        // Ticks, sub-ticks and scale travel in one edit, so a change to any of them resends all
        // three.
        if ( ticks != this.vaxis.getTicks() ||
             subticks != this.vaxis.getSubTicks() ||
             !scale.equals( this.vaxis.getScale() ) )
        {
            edits.add( new ChartVaxisTicksEdit
                ( this.chart, this.vaxis.getID(), ticks, subticks, scale ) );
        }

        KaliEdit[] editArray = new KaliEdit[ edits.size() ];
        edits.toArray( editArray );
        return editArray;
    }


    public KaliEdit[] getRestoreEdits()
    {
        // Mirrors getEdits() but uses the values captured at construction, so applying these edits
        // after getEdits() puts the axis back the way it was.
        LinkedList<KaliEdit> edits = new LinkedList<KaliEdit>();

        String value = this.originalLabel;
        String prefix = this.originalPrefix;
        if ( !value.equals( this.vaxis.getLabel() ) ||
             ( !prefix.equals( this.vaxis.getPrefix() ) &&
               ( this.vaxis.getPrefix() != null || prefix.length() != 0 ) ) )
        {
            edits.add( new ChartVaxisLabelEdit
               ( this.chart, this.vaxis.getID(), value, prefix ) );
        }

        // The snapshot bounds are already in base units, so no prefix scaling or rounding is
        // applied here.
        double upper = this.originalMax;
        double lower = this.originalMin;
        boolean adjust = this.originalAdjust;
        if ( upper != this.vaxis.getMaximumF() ||
             lower != this.vaxis.getMinimumF() ||
             adjust != this.vaxis.isAutoAdjust() )
        {
            edits.add( new ChartVaxisMinMaxEdit
               ( this.chart, this.vaxis.getID(), lower, upper, adjust, this.vaxis.getSignedUnsigned() ) );
        }

        int ticks = this.originalTicks;
        int subticks = this.originalSubticks;
        Object scale = this.originalScale;
        // A tick difference counts only when its spinner exists. The scale is always compared,
        // because the scale buttons are always present.
        if ( ( this.dividers != null  &&  ticks != this.vaxis.getTicks() ) ||
             ( this.subDividers != null  &&  subticks != this.vaxis.getSubTicks() ) ||
             !scale.equals( this.vaxis.getScale() ) )
        {
            edits.add( new ChartVaxisTicksEdit
                ( this.chart, this.vaxis.getID(), ticks, subticks, scale ) );
        }

        KaliEdit[] editArray = new KaliEdit[ edits.size() ];
        edits.toArray( editArray );
        return editArray;
    }




    /**
     * Reads both bounds fields. A field that is empty, or holds only a minus sign (an incomplete
     * number), counts as 0 and its document value is not read.
     */
    private void checkMinMaxValues()
    {
        String value;
        double lower = 0;
        double upper = 0;

        value = this.lowerBounds.getText().trim();
        // The trimmed text cannot be null, so the length and "-" tests decide whether to read the
        // document.
        if ( value != null  &&  value.length() > 0 && !value.equalsIgnoreCase( "-" ) ) {
            lower = ( ( DoubleDocument ) this.lowerBounds.getDocument() ).getValue();
        }

        value = this.upperBounds.getText().trim();
        if ( value != null  &&  value.length() > 0 && !value.equalsIgnoreCase( "-" )) {
            upper = ( ( DoubleDocument ) this.upperBounds.getDocument() ).getValue();
        }
    }




    /**
     * Invoked when the user selects a different scale. */
    @Override
    public final void itemStateChanged( ItemEvent evt )
    {
        // Deferred with invokeLater so that run() sees the button group after it has settled.
        // Extra runs queued by one click find nothing changed and do nothing.
        SwingUtilities.invokeLater( this );
    }




    /**
     * Invoked when the user selects a different prefix. */
    @Override
    public final void actionPerformed( ActionEvent evt )
    {
        // Deferred like the item event; run() compares against currentExponent, so it does not
        // matter if it is queued more than once.
        SwingUtilities.invokeLater( this );
    }




    /**
     * Invoked by Swing when the right time comes.
     *
     * @see     #actionPerformed( ActionEvent )
     * @see     #itemStateChanged( ItemEvent )
     */
    @Override
    public final void run()
    {
        //
        // See if the prefix changed.
        int exponent = this.getPrefixExponent();
        // The fields hold values divided by 10^currentExponent, so moving to the new exponent
        // multiplies them by 10^(old - new).
        if ( exponent != this.currentExponent ) {
            // For example, going from exponent 3 to 6 gives a factor of 10^-3: an upper of 2500
            // becomes ceil(2.5) = 3 and a lower of 1500 becomes floor(1.5) = 1. Rounding outward
            // keeps the range from shrinking.
            double factor = Math.pow( 10, this.currentExponent - exponent );
            ( ( DoubleDocument ) this.upperBounds.getDocument() ).setValue(
                Math.ceil( this.getMaximumImpl() * factor ), this.vaxis.getSignedUnsigned() > 0 );
            ( ( DoubleDocument ) this.lowerBounds.getDocument() ).setValue(
                Math.floor( this.getMinimumImpl() * factor ), this.vaxis.getSignedUnsigned() > 0 );
            this.currentExponent = exponent;
        }

        //
        // See if the scale changed.
        String scale = this.getScale();
        // The reference test is a quick check; the case-insensitive comparison decides. A null
        // currentScale always counts as a change.
        if ( scale != this.currentScale &&
             ( this.currentScale == null  ||
               !this.currentScale.equalsIgnoreCase( scale ) ) )
        {
            boolean isLogarithmic =
                "log10".equalsIgnoreCase( scale );
            DoubleDocument minDoc = ( ( DoubleDocument ) this.lowerBounds.getDocument() );
            DoubleDocument maxDoc = ( ( DoubleDocument ) this.upperBounds.getDocument() );

            // Going to log10 saves the linear bounds first, because the lower field is about to be
            // overwritten with 0.
            if ( isLogarithmic ) {
                //
                // was linear, change to log10
                this.linearMinimum = this.getMinimumImpl();
                this.linearMaximum = this.getMaximumImpl();
                // Both writes reuse each document's own sign flag, so switching scale leaves the
                // sign mode alone.
                minDoc.setValue( 0.0, minDoc.isPositiveOnlyOrMixed() );
                maxDoc.setValue( this.linearMaximum, maxDoc.isPositiveOnlyOrMixed() );
            }
            else {
                //
                // linear
                minDoc.setValue( this.linearMinimum, minDoc.isPositiveOnlyOrMixed() );
                // Restores the bounds saved at the last switch to log10, or those from
                // construction if the pane started in linear. Edits made while in log10 are
                // discarded.
                maxDoc.setValue( this.linearMaximum, maxDoc.isPositiveOnlyOrMixed() );
            }
            // Updated last so that a later run() compares against the scale the fields now
            // reflect.
            this.currentScale = scale;
        }
    }


    /**
     * Returns the lower bound in displayed, prefix-scaled units. It is the building block for
     * getMinimum() and for the rescaling in run().
     */
    private double getMinimumImpl()
    {
        final double result;
        final String value = this.lowerBounds.getText().trim();
        // An empty field falls back to the axis minimum in base units, without dividing by the
        // prefix power.
        if ( value.length() > 0 ) {
            result = ( ( DoubleDocument ) this.lowerBounds.getDocument() ).getValue();
        }
        else {
            // Unlike checkMinMaxValues(), a lone "-" is not treated as empty here; the document is
            // asked for its value.
            result = this.vaxis.getMinimumF();
        }
        return  ( result );
    }


    /**
     * Upper-bound counterpart of getMinimumImpl(), with the same empty-field fallback, here to the
     * axis maximum.
     */
    private double getMaximumImpl()
    {
        final double result;
        final String value = this.upperBounds.getText().trim();
        if ( value.length() > 0 ) {
            result = ( ( DoubleDocument ) this.upperBounds.getDocument() ).getValue();
        }
        else {
            result = this.vaxis.getMaximumF();
        }
        return  ( result );
    }


    private int getPrefixExponent()
    {
        final int exponent;
        // The combo index is used directly as the index into VerticalAxis.EXPONENTS, which is why
        // PREFIXES must keep the same order.
        final int selection = this.prefixChoice.getSelectedIndex();
        if ( selection >= 0 ) {
            // With no selection (index -1) the exponent is 0, a factor of 1, so the bounds are
            // shown and read back unscaled.
            exponent = VerticalAxis.EXPONENTS[ selection ];
        }
        else {
            exponent = 0;
        }
        return  ( exponent );
    }

}
