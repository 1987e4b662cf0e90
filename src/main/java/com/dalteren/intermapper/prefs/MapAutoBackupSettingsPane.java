/*
 * Swing preferences pane that fetches the server's map auto-backup settings, shows them as
 * checkboxes and spinners, and turns edited values back into XML for the server. refresh() makes
 * sure a PrefListParser handles "preflist" replies and then asks for the wildcard key with this
 * pane as listener. handleKaliResponse stores the returned map in prefs, shows the banner or an
 * error, and queues FieldInitializer on the event thread. FieldInitializer copies the values into
 * the fields, clamps bad ones and enables the pane. getChanges calls createXML, which compares
 * each field with prefs and emits all four keys once any of them differs; the pane stays disabled,
 * and so produces no XML, until a good reply arrives.
 */
package com.dalteren.intermapper.prefs;

import com.dalteren.CDebug;
import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.GuiUtils;
import com.dalteren.gui.swing.BoundedRangeComponent;
import com.dalteren.gui.swing.SpinnerFactory;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.xml.PrefListParser;
import com.dalteren.kali.KaliDebug;
import com.dalteren.kali.KaliElementHandler;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.kali.KaliResponse;
import com.dalteren.kali.KaliUpdate;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * A preferences panel used to control the schedule by which maps are automatically backed up.
 */
public class MapAutoBackupSettingsPane extends ServerSettingsPane implements ActionListener, KaliEventListener {

   /**
    * Wildcard key requested in refresh() and also used as the only key of the map returned by
    * getChanges().
    */
   private static final String AUTOBACKUP_PREFS = "pref.mapautobackup.*";

   protected static final String ENABLE_PREF = "pref.mapautobackup.enabled";  // boolean
   /**
    * Bit n matches index n of allDayFields, so bit 0 is Sunday and bit 6 is Saturday; Monday plus
    * Friday gives 2 + 32 = 34.
    */
   protected static final String DAYS_PREF   = "pref.mapautobackup.days";     // int (bit mask)
   /**
    * For example 90 means 01:30 and 885 means 14:45.
    */
   protected static final String TIME_PREF   = "pref.mapautobackup.time";     // int (minute of day from midnight)
   protected static final String LIMIT_PREF  = "pref.mapautobackup.limit";    // int (max number of backups per map)

   private static final int MIN_BACKUPS     = 1;      // minimum allowable value of backup 
   private static final int DEFAULT_BACKUPS = 5;      // default maximum number of backups to keep per map
   private static final int MAX_BACKUPS     = 99;     // maximum allowable value of backup 
   private static final int DEFAULT_TIME    = 1;      // default start time for backups expressed as minutes into the day
   /**
    * 127 is 2^7 - 1, the mask with all seven day bits set.
    */
   private static final int ALL_DAYS        = 127;    // bits 0 to 6 set, one bit per day of the week

   protected final JLabel bannerLabel;      
   protected final Font bannerFont;         
   protected final Color bannerForeground;  

   protected final JCheckBox enableBox;

   protected final JLabel daysLabel;        
   protected final JCheckBox allBox;

   protected final String[] daysOfWeek;
   protected final JCheckBox sundayBox;    // weekday names are indexed by the Calendar day constants, Sunday=1, Saturday=7
   protected final JCheckBox mondayBox;
   protected final JCheckBox tuesdayBox;
   protected final JCheckBox wednesdayBox;
   protected final JCheckBox thursdayBox;
   protected final JCheckBox fridayBox;
   protected final JCheckBox saturdayBox; 

   protected final JLabel timeLabel;
   protected final BoundedRangeComponent timeField;

   protected final JLabel limitLabel;
   protected final BoundedRangeComponent limitField;

   /**
    * Components switched on and off together by enableBoxAction; the labels are not in this list
    * and are handled directly in setEnabled.
    */
   protected final List<Component> enableFields;
   /**
    * The order Sunday to Saturday fixes the bit positions used by getDaysValue and
    * FieldInitializer, so reordering these adds changes the meaning of the stored mask.
    */
   protected final List<JCheckBox> allDayFields;

   /**
    * Last settings received from the server and the baseline that hasChanged compares against;
    * FieldInitializer may overwrite entries with clamped values so the baseline matches the
    * screen.
    */
   private Map<String, Object> prefs;


   private static final String GROUP_TITLE_PADDING = CUtils.isMac ? " " : "   ";
   private static final String GROUP_TITLE = GROUP_TITLE_PADDING + GUIResources.getText("button", "Backup Settings") + GROUP_TITLE_PADDING;
   /**
    * A label made of spaces, placed below the limit spinner with a small top gap; its text gives
    * it a fixed preferred width inside the group panel.
    */
   private  JLabel  dimmyLabel=new JLabel("                                                        ");

   public MapAutoBackupSettingsPane( IMConnection connection ) {
      super( connection );

      prefs = new HashMap<String, Object>();
      bannerLabel = new JLabel( GUIResources.getText("label", "Define a schedule for automatic backup of all enabled maps.") );
      bannerFont = bannerLabel.getFont();
      bannerForeground = bannerLabel.getForeground();

      enableBox = new JCheckBox( GUIResources.getText("button", "Enable scheduled backups" ) );

      daysLabel = new JLabel( GUIResources.getText("label", "Days:" ) );
      allBox = new JCheckBox( GUIResources.getText( "button", "All" ) );

      // Uses the default locale, so the day checkbox captions follow the platform language.
      daysOfWeek = ( new DateFormatSymbols() ).getWeekdays();
      sundayBox = new JCheckBox( daysOfWeek[Calendar.SUNDAY] );
      mondayBox = new JCheckBox( daysOfWeek[Calendar.MONDAY] );
      tuesdayBox = new JCheckBox( daysOfWeek[Calendar.TUESDAY] );
      wednesdayBox = new JCheckBox( daysOfWeek[Calendar.WEDNESDAY] );
      thursdayBox = new JCheckBox( daysOfWeek[Calendar.THURSDAY] );
      fridayBox = new JCheckBox( daysOfWeek[Calendar.FRIDAY] );
      saturdayBox = new JCheckBox( daysOfWeek[Calendar.SATURDAY] );

      timeLabel = new JLabel( GUIResources.getText("label", "Start time:" ) );
      timeField = SpinnerFactory.createTimeSpinner();

      limitLabel = new JLabel( GUIResources.getText("label", "Maximum backups:" ) );
      // Starts at 5 and is limited to the range 1 to 99, the same bounds FieldInitializer clamps
      // server values to.
      limitField = SpinnerFactory.createNumberSpinner( DEFAULT_BACKUPS, MIN_BACKUPS, MAX_BACKUPS );

      enableFields = new ArrayList<Component>();
      allDayFields = new ArrayList<JCheckBox>();

      //_____________________________
      // build the panel before any settings are retrieved from the server

      setLayout(new MigLayout());
      // The row counter is reused at the group panel below, restarting at 0 there.
      int row = 0;

      add(bannerLabel, "cell 0 "+row+", span 2, growx" );
      row++;

      add(enableBox, "cell 0 "+row+", span 2, gaptop 20" );
      row++;

      JPanel groupPanel = new JPanel();
      groupPanel.setLayout(new MigLayout());
      groupPanel.setBorder(BorderFactory.createTitledBorder( GROUP_TITLE ));
      groupPanel.setBackground(getBackground());
      add(groupPanel, "cell 0 "+row + ", gaptop 16");
      row = 0;

      groupPanel.add(daysLabel, "cell 0 "+row + ", gaptop 16");    
      groupPanel.add(allBox, "cell 1 "+row );
      row++;
      groupPanel.add(sundayBox, "cell 1 "+row );
      row++;
      groupPanel.add(mondayBox, "cell 1 "+row );
      row++;
      groupPanel.add(tuesdayBox, "cell 1 "+row );
      row++;
      groupPanel.add(wednesdayBox, "cell 1 "+row );
      row++;
      groupPanel.add(thursdayBox, "cell 1 "+row );
      row++;
      groupPanel.add(fridayBox, "cell 1 "+row );
      row++;
      groupPanel.add(saturdayBox, "cell 1 "+row );
      row++;


      groupPanel.add(timeLabel, "cell 0 "+row + ", gaptop 20");
      groupPanel.add(timeField.getComponent(), "cell 1 "+row);  
      row++;

      groupPanel.add(limitLabel, "cell 0 "+row + ", gaptop 20"); 
      groupPanel.add(limitField.getComponent(), "cell 1 "+row);
      row++;

      dimmyLabel.setBackground(getBackground());
      groupPanel.add(dimmyLabel,"cell 1 "+row +", gaptop 5");
      //_____________________________
      //
      allDayFields.add( sundayBox );
      allDayFields.add( mondayBox );
      allDayFields.add( tuesdayBox );
      allDayFields.add( wednesdayBox );
      allDayFields.add( thursdayBox );
      allDayFields.add( fridayBox );
      allDayFields.add( saturdayBox );

      enableFields.add( allBox );
      enableFields.addAll( allDayFields );
      enableFields.add( timeField.getComponent() );
      enableFields.add( limitField.getComponent() );

      enableBox.setActionCommand( "enable" );
      enableBox.addActionListener( this );

      allBox.setActionCommand( "alldays" );
      allBox.addActionListener( this );

      // tool tips
      allBox.setToolTipText( GUIResources.getText( "tooltip", "Set the day(s) on which to perform backups" ) );
      sundayBox.setToolTipText( GUIResources.getText( "tooltip", "Set the day(s) on which to perform backups" ) );
      mondayBox.setToolTipText( GUIResources.getText( "tooltip", "Set the day(s) on which to perform backups" ) );
      tuesdayBox.setToolTipText( GUIResources.getText( "tooltip", "Set the day(s) on which to perform backups" ) );
      wednesdayBox.setToolTipText( GUIResources.getText( "tooltip", "Set the day(s) on which to perform backups" ) );
      thursdayBox.setToolTipText( GUIResources.getText( "tooltip", "Set the day(s) on which to perform backups" ) );
      fridayBox.setToolTipText( GUIResources.getText( "tooltip", "Set the day(s) on which to perform backups" ) );
      saturdayBox.setToolTipText( GUIResources.getText( "tooltip", "Set the day(s) on which to perform backups" ) );
      ((JComponent)timeField.getComponent()).setToolTipText( GUIResources.getText( "tooltip", "Set the time of day for backup" ) );
      ((JComponent)limitField.getComponent()).setToolTipText( GUIResources.getText( "tooltip", "Set the maximum number of backups per map" ) );

      // Placeholder values shown until the server reply arrives: time value 1 and All days
      // selected.
      timeField.setValue( new Integer( DEFAULT_TIME ) );
      allBox.setSelected( true );

      // The pane starts uninitialized and disabled; refresh() then requests settings, and
      // validateData and createXML do nothing useful until handleKaliResponse runs.
      initialized = false;
      setEnabled( false );
      GuiUtils.changeNonEditableComponents( this );  
   }


   public void setEnabled( boolean isEnabled ) {

      // super must run first because enableBoxAction reads this.isEnabled() to decide the state of
      // the dependent fields.
      super.setEnabled( isEnabled );

      enableBox.setEnabled( isEnabled );
      enableBoxAction();

      // Labels are toggled here rather than through enableFields, so they follow the pane and not
      // the enable checkbox.
      daysLabel.setEnabled( isEnabled );

      timeLabel.setEnabled( isEnabled );

      limitLabel.setEnabled( isEnabled );
   }


   public String getName() {
      return "Map Backup";
   }


   public final boolean updateImmediately(){
      return false;
   }


   public void refresh() {

      // Only the first refresh sends a request; handleKaliResponse sets initialized even on
      // failure, so later calls never retry.
      if ( !initialized ) {

         setCursor( Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR ) );

         KaliElementHandler tagParser = connection.getTagParser( "preflist" );

         // Installs a PrefListParser when none is registered or another type is, so the "preflist"
         // reply is handled by that parser.
         if ( tagParser == null || !(tagParser instanceof PrefListParser) ) {
            CDebug.warn( connection.toString(), "replacing pref list parser for connection" );
            connection.removeTagParser( "preflist" );
            connection.setTagParser( "preflist", new PrefListParser() );
         }

         // The reply arrives through handleKaliResponse, which also clears the wait cursor set
         // above.
         connection.getProperty( AUTOBACKUP_PREFS, this, false );
      }
   }


   public Map<String, Object> getChanges( boolean isSaving ) {

      // Returns null when createXML produced nothing or only whitespace, otherwise a one-entry map
      // keyed by the wildcard pref with the XML as value.
      Map<String, Object> changes = null;

      String xml = createXML();

      if ( xml != null && xml.trim().length() > 0 ) {
         changes = new HashMap<String, Object>( 1, 1.0f );
         changes.put( AUTOBACKUP_PREFS, xml );
      }

      return changes;
   }

   //_______________________________
   // Events
   //
   private void enableBoxAction() {

      // Dependent fields are live only when the pane is enabled and scheduled backups are checked.
      boolean enable = (this.isEnabled() && enableBox.isSelected());

      for ( Component c : this.enableFields ) c.setEnabled( enable );

      // Must follow the loop above, which has just enabled every day box; allBoxAction disables
      // them again while All is checked.
      allBoxAction();
   }

   private void allBoxAction() {

      // When the pane is disabled or backups are off, the day boxes keep the disabled state just
      // set by enableBoxAction.
      if ( this.isEnabled() ) {

         boolean all = allBox.isSelected();

         if ( enableBox.isSelected() ) {

            // The day boxes keep their checked state while disabled; getDaysValue ignores them
            // whenever All is selected.
            for ( Component c : this.allDayFields ) c.setEnabled( !all );
         }
      }
   }


   public void actionPerformed( ActionEvent e ) {

      // The command strings are set in the constructor on enableBox and allBox.
      String action = e.getActionCommand();

      if ( action.equals( "enable" ) ) {
         enableBoxAction();
      }
      else
         if ( action.equals( "alldays" ) ) {
            allBoxAction();
         }
   }


   protected void showError( String errorText ) {

      bannerLabel.setText( errorText );
      // The bold variant is derived from the font saved at construction, so showBanner can restore
      // the original exactly.
      bannerLabel.setFont( bannerFont.deriveFont( Font.BOLD ) );
      bannerLabel.setForeground( Color.red );
   }


   protected void showBanner() {

      bannerLabel.setText( GUIResources.getText("label", "Define a schedule for automatic backup of all enabled maps.") );
      bannerLabel.setFont( bannerFont );
      bannerLabel.setForeground( bannerForeground );
   }


   public void handleKaliResponse( KaliResponse evt ) {

      setCursor( null );

      // Set before checking the result, so a failed or unsupported reply also marks the pane as
      // loaded.
      initialized = true;

      int responseCode = evt.getResponseCode();
      // A reply counts as good only with code OK and a non-null value; a null value shows the
      // unsupported message whatever the code.
      boolean okResponse = (responseCode == KaliResponse.OK) && (evt.getValue() != null);

      if ( evt.getValue() == null ) {
         showError( GUIResources.getText("errors", "Automatic map backups are not implemented in this version of the InterMapper server." ) );
      }
      else
         if ( !okResponse ) {

            switch ( responseCode ) {

               case KaliResponse.UNDEFINED:
                  showError( GUIResources.getText("errors", "Automatic map backups are not implemented in this version of the InterMapper server." ) );
                  break;

               // UNAUTHORIZED and BAD_PARAMETER are handled the same way as the default case.
               case KaliResponse.UNAUTHORIZED:
               case KaliResponse.BAD_PARAMETER:
                  showError( GUIResources.getText("errors", "Unable to get default map backup settings." ) );
                  KaliDebug.handleError( evt );
                  break;

               default:
                  showError( GUIResources.getText("errors", "Unable to get default map backup settings." ) );
                  KaliDebug.handleError( evt );
                  break;
            }

         }
         else {

            showBanner();

            Object tempValue = evt.getValue();
            // A non-map value leaves prefs as it was, initially the empty map, so FieldInitializer
            // then changes no fields.
            if ( tempValue instanceof Map ) {
               Map<String, Object> tmpMap = (Map<String, Object>)tempValue;
               this.prefs = tmpMap;
            }
            else {
               CDebug.error( connection.toString(), "received map auto-backup preference settings in incorrect format, unable to update " +
                  "on-screen settings" );
            }
         }

      // set the fields from the envelope
      EventQueue.invokeLater( new FieldInitializer( this, this.prefs, okResponse ) );
   }


   public void handleKaliUpdate( KaliUpdate evt ) { }


   /**
    * Returns null when valid, otherwise a message; the check applies only once loaded, enabled,
    * with backups on and All off.
    */
   public String validateData() {

      // ensure that at least one day of the week is selected for map backups

      String msg = null;

      if ( initialized && isEnabled() && enableBox.isSelected() && !allBox.isSelected() ) {

         boolean oneDayIsSelected = false;

         for ( JCheckBox c : this.allDayFields ) {
            if ( c.isSelected() ) {
               oneDayIsSelected = true;
               break;
            }
         }

         if ( !oneDayIsSelected ) msg = GUIResources.getText("errors", "At least one map backup day must be selected." ); 
      }

      return msg;
   }
   //_______________________________
   // Get values

   protected Boolean getEnabledValue() {

      return Boolean.valueOf( enableBox.isSelected() );
   }


   protected Integer getDaysValue() {

      // When All is checked the result is 127 no matter which day boxes are ticked; otherwise each
      // ticked box adds its bit, e.g. Sunday and Saturday give 1 + 64 = 65.
      Integer days = 0;

      if ( allBox.isSelected() ) {
         days = ALL_DAYS;
      }
      else {

         int max = allDayFields.size();

         for ( int n = 0; n < max; n++ ) {
            if ( allDayFields.get( n ).isSelected() ) {
               days += (1 << n);
            }
         }
      }

      return days;
   }


   protected Integer getTimeValue() {

      // The time spinner holds a Date; a default-time-zone calendar turns it into minutes since
      // midnight, e.g. 14:45 gives 14*60 + 45 = 885.
      Date date = (Date)timeField.getValue();
      Calendar cal = new GregorianCalendar();

      cal.setTime( date );

      return cal.get( Calendar.HOUR_OF_DAY )*60 + cal.get( Calendar.MINUTE );
   }


   protected Integer getLimitValue() {

      // Parses the spinner value's text; a null value yields 0.
      Object val = limitField.getValue();

      if ( val != null ) {
         return Integer.parseInt( val.toString() );
      }

      return 0;
   }
   //_______________________________
   // compare values

   private Boolean hasChanged( Boolean localValue, Object serverValue ) {

      // A missing server value always counts as a change; otherwise the text is parsed, and any
      // text other than "true" in any case parses as false.
      if ( serverValue == null ) return true;

      return !(localValue.equals( Boolean.parseBoolean( serverValue.toString() ) ));
   }


   private Boolean hasChanged( Integer localValue, Object serverValue ) {

      // Server text that is not an integer makes parseInt throw NumberFormatException.
      if ( serverValue == null ) return true;

      return !(localValue.equals( Integer.parseInt( serverValue.toString() ) ));
   }
   //_______________________________
   // build the XML sent to the server

   protected String createXML() {

      String xmlStr = null;

      // Returns null while the pane is disabled, which covers the time before a reply and any
      // failed reply, and also when prefs is empty or nothing differs.
      if ( this.isEnabled() ) {

         if ( this.prefs != null && !this.prefs.isEmpty() ) {

            // Short-circuits on the first differing value, but the XML below always carries all
            // four prefs; e.g. changing only the days still sends the enable, time and limit
            // values too.
            if ( hasChanged( getEnabledValue(), prefs.get( ENABLE_PREF ) ) ||
               hasChanged( getDaysValue(), prefs.get( DAYS_PREF ) ) ||
               hasChanged( getTimeValue(), prefs.get( TIME_PREF ) ) ||
               hasChanged( getLimitValue(), prefs.get( LIMIT_PREF ) ) ) {

               StringBuilder xml = new StringBuilder( 1024 );

               xml.append( "<preflist>" );
               xml.append( "<pref key='" ).append( ENABLE_PREF ).append( "'>" ).append( getEnabledValue() ).append( "</pref>" );
               xml.append( "<pref key='" ).append( DAYS_PREF ).append( "'>" ).append( getDaysValue() ).append( "</pref>" );
               xml.append( "<pref key='" ).append( TIME_PREF ).append( "'>" ).append( getTimeValue() ).append( "</pref>" );
               xml.append( "<pref key='" ).append( LIMIT_PREF ).append( "'>" ).append( getLimitValue() ).append( "</pref>" );
               xml.append( "</preflist>" );

               xmlStr = xml.toString();
            }
         }
      }
      return xmlStr;
   }

   // applies the settings received from the server to the on-screen fields
   private static class FieldInitializer implements Runnable {

      private final MapAutoBackupSettingsPane pane;
      private final Map<String, Object> prefs;
      private final boolean enable;


      FieldInitializer( MapAutoBackupSettingsPane sp, Map<String, Object> values, boolean b ) {

         pane = sp;
         prefs = values;
         enable = b;
      }


      public void run() {

         // A bad reply or empty map skips every field update and falls through to disabling the
         // pane.
         if ( enable && prefs != null && !prefs.isEmpty() ) {

            Object value;

            value = prefs.get( ENABLE_PREF );

            if ( value != null ) {
               pane.enableBox.setSelected( Boolean.valueOf( value.toString() ) );
            }

            value = prefs.get( DAYS_PREF );

            if ( value != null ) {
               int bits = Integer.parseInt( value.toString() );

               // All is checked only when all seven bits are set, while the day boxes still mirror
               // each bit; 127 checks All and every day, 34 checks only Monday and Friday.
               pane.allBox.setSelected( (bits & ALL_DAYS) == ALL_DAYS );

               int max = pane.allDayFields.size();

               for ( int n = 0; n < max; n++ ) {
                  pane.allDayFields.get( n ).setSelected( (bits & (1 << n)) != 0 );
               }
            }

            value = prefs.get( TIME_PREF );

            if ( value != null ) {

               Integer minutes = Integer.parseInt( value.toString() );

               // For example 1500 minutes gives hour 25, which is rejected.
               int hours = minutes/60;

               if ( hours >= 0 && hours < 24 ) {
                  pane.timeField.setValue( minutes );
               }
               else {

                  CDebug.warn( "Invalid time value (" + value + ") received for Map Auto Backup time" );
                  // The spinner keeps its current value, and the stored pref is replaced with the
                  // minutes it shows so hasChanged compares against the screen.
                  String p = "" + pane.getTimeValue();
                  prefs.put( TIME_PREF, p );
               }
            }

            value = prefs.get( LIMIT_PREF );

            if ( value != null ) {

               int n = Integer.parseInt( value.toString() );
               int savedValue;

               // Out-of-range limits are clamped, e.g. 150 becomes 99 and 0 becomes 1.
               if ( n < MIN_BACKUPS ) {
                  savedValue = MIN_BACKUPS;
               }
               else
                  if ( n > MAX_BACKUPS ) {
                     savedValue = MAX_BACKUPS;
                  }
                  else {
                     savedValue = n;
                  }

               if ( savedValue != n ) {

                  // keep the stored server value in step with the on-screen value

                  if ( n != 0 ) {
                     CDebug.warn( "Invalid limit value (" + n + ") received for Map Auto Backup limit" );
                  }

                  String p = "" + savedValue;
                  // Because the stored value now equals the clamped one, clamping alone does not
                  // make createXML report a change.
                  prefs.put( LIMIT_PREF, p );
               }

               pane.limitField.setValue( savedValue );
            }
         }
         // Runs after the checkboxes are set so enableBoxAction and allBoxAction apply the enable
         // state using the new selections.
         pane.setEnabled( enable );
      }
   }
}
