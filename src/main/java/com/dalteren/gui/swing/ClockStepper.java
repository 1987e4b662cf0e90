/*
 * Edits a time of day as "HH:MM" text in a field whose document overwrites characters instead of
 * shifting them. Any edit whose result is not an hour 0–23 and a minute 0–59 is refused with a
 * beep. Separate hour and minute range models back the text, and the caret position decides which
 * one is handed to the inherited stepper control, so stepping changes whichever half the caret
 * sits in. When the active model changes, stateChanged copies its value into the document and
 * fires the stepper's change event. setValue, setHour, setMinute and init write both the document
 * and the models so the two agree.
 */
package com.dalteren.gui.swing;

import com.dalteren.util.AsciiStringBuffer;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Toolkit;
import java.util.Calendar;
import java.util.Date;

import javax.swing.BoundedRangeModel;
import javax.swing.DefaultBoundedRangeModel;
import javax.swing.JTextField;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.DocumentEvent;
import javax.swing.event.UndoableEditEvent;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.Segment;
import javax.swing.text.StyleConstants;
import javax.swing.undo.UndoableEdit;

/**
 * The ClockStepper is used to select times. This component is also known as a 
 * Spinner. 
 */
class ClockStepper extends JStepper implements CaretListener {
    
    private final TimeDocument document;
    private final BoundedRangeModel minuteModel;
    private final BoundedRangeModel hourModel;
    /**
     * The model the stepper currently drives; the private setModel() switches it between hourModel
     * and minuteModel as the caret moves.
     */
    private BoundedRangeModel timeModel;
    /**
     * Lazily filled by ClockStepperField.replaceSelection with the TimeDocument class, so the name
     * lookup happens only once.
     */
    static Class timeDocumentClass;
    
    /**
     * Creates a ClockStepper that is bound to an hour and minute model.
     * @param hourModel  the hour BoundedRangeModel to bind to
     * @param minuteModel  the minute BoundedRangeModel to bind to
     */
    ClockStepper(BoundedRangeModel hourModel, BoundedRangeModel minuteModel) {
        super();
        
        this.hourModel = hourModel;
        this.minuteModel = minuteModel;
        
        // The text is seeded from the models' current values before the document is attached to
        // the field, so the first display already matches the models.
        document = new TimeDocument(field);

        document.setHour(this.hourModel.getValue());
        document.setMinute(this.minuteModel.getValue());

        field.setDocument(document);
        field.setMaximumSize(field.getPreferredSize());
        field.addCaretListener(this);
        // Picks the active model from the initial caret position; a caret at 0 selects the hour
        // model.
        setModel();
        setEditable(true);
    }

    ClockStepper() {
        // Both default models start at 0, so a stepper built this way shows "00:00".
        this(createHourModel(), createMinuteModel());
    }

    public void setModel(BoundedRangeModel model) {
        // Reassigning the same model is a no-op, which avoids adding this stepper twice as a
        // change listener.
        if (model != timeModel) {
            if (timeModel != null)
                timeModel.removeChangeListener(this);
            timeModel = model;
            if (timeModel != null)
                timeModel.addChangeListener(this);

            // The inherited changer is rebound so its arrows step the newly chosen model.
            changer.setModel(timeModel);
        }
    }
    
    public BoundedRangeModel getModel() {
        return timeModel;
    }

    public Object getValue() {
        int hour = document.getHour();
        int minute = document.getMinute();
        
        // Uses the deprecated Date constructor with zero year, month and day, so only the hour and
        // minute of the result are meaningful.
        return new Date(0, 0, 0, hour, minute);
    }

    public void setValue(Object aValue) {
        int hour = 0;
        int minute = 0;
        
        // A number is read as minutes since midnight, e.g. 125 gives hour 2 and minute 5.
        if (aValue instanceof Number) {
            int value = ((Number)aValue).intValue();
            hour = value/60;
            minute = value%60;
        } else if (aValue instanceof Date) {
            Calendar cal = Calendar.getInstance();
            cal.setTime((Date)aValue);
            hour = cal.get(Calendar.HOUR_OF_DAY);
            minute = cal.get(Calendar.MINUTE);
        } else if (aValue != null) {
            // Text is split at the first colon: "7:30" parses hour 7, then offset moves past the
            // colon to 2 and minute becomes 30. Without a colon the whole text is the minute, so
            // "45" gives 0:45. If a part fails to parse, the parts not yet set stay 0.
            try {
                String time = aValue.toString();
                int offset = time.indexOf(':', 0);
                if (offset >= 0)
                    hour = Integer.parseInt(time.substring(0, offset++));
                else
                    offset = 0;
                
                if (offset < time.length())
                    minute = Integer.parseInt(time.substring(offset));
                
            } catch (NumberFormatException nfe) { 
            }
        }
        
        
        // Models and document are written separately because each holds its own copy of the value.
        hourModel.setValue(hour);
        document.setHour(hour);
        minuteModel.setValue(minute);
        document.setMinute(minute);
    }
    
    public void stateChanged(ChangeEvent event) {
        if (event != null) {

            int value = changer.getValue();
            
            // The caret is saved first because rewriting the document text can move it.
            int offset = field.getCaretPosition();

            if (getModel() == hourModel) {
                if (document.getHour() != value)
                    document.setHour(value);
            } else {                    
                if (document.getMinute() != value)
                    document.setMinute(value);
            }

            // Clamped to the document length so the restored caret is never past the end.
            field.setCaretPosition(Math.min(document.getLength(), offset));
            fireStateChanged();
        }
    }
    
    public void caretUpdate(CaretEvent event) {
        // Every caret move re-selects the model, so clicking into the minutes makes the arrows
        // step minutes.
        setModel();
    }
    
    /**
     * Sets the hour.
     * @param hour
     */
    public void setHour(int hour) {
        // The document is written before the model; a value the document rejects still reaches the
        // model.
        document.setHour(hour);
        hourModel.setValue(hour);
    }
    
    /**
     * Sets the minutes.
     * @param minute
     */
    public void setMinute(int minute) {
        document.setMinute(minute);
        minuteModel.setValue(minute);
    }
    
    public void init(String string) {
        document.init(string);
        // The models are read back from the document so they match whatever the string produced.
        minuteModel.setValue(document.getMinute());
        hourModel.setValue(document.getHour());
    }
    
    /** Retrieve the field's text 
     * @return the text
     */
    public String getText() {
        return field.getText();
    }
    
    public void clear() {
        // Resets the display to "00:00" and both models to 0.
        init(TimeDocument.INIT_STRING);
    }
    
    protected void checkPreferredSize() {}
    
    /** Create a text field to be placed in the stepper
     * @return a textfield to place in the spinner
     */
    protected JTextField createTextField() {
        return new ClockStepperField();
    }

    ////////////////////
    //  private methods
    ////////////////////
    private void setModel() {
        int caretPosition = field.getCaretPosition();
        
        // SEPARATOR_OFFSET is 2, so caret positions 0–2 (up to just before the colon) choose the
        // hour and 3–5 the minute. Before switching, the model is refreshed from the text so
        // stepping starts from the displayed number.
        if (caretPosition <= TimeDocument.SEPARATOR_OFFSET) {
            hourModel.setValue(document.getHour());
            setModel(hourModel);
        } else {
            minuteModel.setValue(document.getMinute());
            setModel(minuteModel);
        }
    }
    
    ////////////////////
    //  static methods
    ////////////////////
    public static BoundedRangeModel createHourModel() {
        // Value 0, extent 0, range 0 to 23.
        return new DefaultBoundedRangeModel(0, 0, 0, 23);
    }

    public static BoundedRangeModel createMinuteModel() {
        return new DefaultBoundedRangeModel(0, 0, 0, 59);
    }
    
    ///////////////////
    //  inner classes
    ///////////////////
    private static class TimeDocument extends ValidatingDocument { 
        public final static String INIT_STRING = "00:00";
        /**
         * Index of the colon in "HH:MM", i.e. 2; hours occupy offsets 0–1 and minutes follow the
         * colon.
         */
        private final static int SEPARATOR_OFFSET = INIT_STRING.indexOf(':', 0);
        
        private final Segment segment = new Segment();
        private final AsciiStringBuffer buffer = new AsciiStringBuffer(5);
        private JTextField textField;
        private int newOffset;
        
        public TimeDocument(JTextField field) {
            super();
            
            textField = field;
            init(INIT_STRING);
        }

        /**
         * Overwrite insertion: the would-be text is previewed and validated first, and only then
         * are as many characters removed as are inserted, so the length stays 5. In "12:30",
         * typing "4" at offset 0 previews "42:30", which is refused with a beep; typing "0" gives
         * "02:30", which is accepted.
         */
        public void insertString(int offset, String string, AttributeSet attributes) throws BadLocationException {
            if (string != null) {
                int length = string.length();
                if (length > 0) {
                    try {
                        writeLock();
                        newOffset = offset;
                        
                        // Typing at the colon is redirected to the first minute digit, and the
                        // caret follows it.
                        if (offset == SEPARATOR_OFFSET) {
                            newOffset++;
                            textField.setCaretPosition(newOffset);
                        }
                        String newDocumentValue = previewInsert(newOffset, string);
                        
                        if (valid(newDocumentValue)) {
                            // overwrite: remove as many characters as are inserted
                            getContent().remove(newOffset, length);
                            UndoableEdit edit = getContent().insertString(newOffset, string);

                            DefaultDocumentEvent evt = new DefaultDocumentEvent(newOffset, length, DocumentEvent.EventType.INSERT);
                            
                            if (edit != null)
                                evt.addEdit(edit);
                            
                            insertUpdate(evt, attributes);
                            // Notify listeners of changes and return
                            evt.end();
                            fireInsertUpdate(evt);
                            
                            // Composed (input-method) text is not reported as an undoable edit.
                            if (edit != null && (attributes == null || !attributes.isDefined(StyleConstants.ComposedTextAttribute)))
                                fireUndoableEditUpdate(new UndoableEditEvent(this, evt));
                        } else {
                            Toolkit.getDefaultToolkit().beep();
                        }
                    } finally {
                        writeUnlock();
                    }
                }
            }
        }
        
        /**
         * Removal never shortens the text: the removed characters become '0', the colon is
         * skipped, and the range is first clamped to the end of the text.
         */
        public void remove(int offset, int length) throws BadLocationException {
            if (offset < getLength() && length > 0) {
                int lastOffset = offset + length - 1;
                if (lastOffset >= getLength()) {
                    length = getLength() - offset;
                    lastOffset = offset + length - 1;
                }
                
                // A range starting on the colon is moved one place right; a range ending on it
                // loses its last character.
                if (offset == SEPARATOR_OFFSET) {
                    offset++;
                    length--;
                } else if (lastOffset == SEPARATOR_OFFSET) {
                    length--;
                } else if (offset < SEPARATOR_OFFSET && lastOffset > SEPARATOR_OFFSET) {
                    // A range spanning the colon is split into two recursive removes. In "12:34",
                    // remove(1,3) covers offsets 1–3 and becomes remove(3,1) for the minute digit,
                    // then remove(1,1) for the hour digit.
                    int first = (SEPARATOR_OFFSET + 1);
                    int last = lastOffset - SEPARATOR_OFFSET; 
                    remove(first, last);
                    remove(offset, (SEPARATOR_OFFSET - offset));
                    return;
                }
                
                try {
                    writeLock();
                    
                    Element map = getDefaultRootElement();
                    
                    // Builds a replacement string of exactly length zeros.
                    buffer.reset();
                    while (length > buffer.length())
                        buffer.append('0');
                    
                    String newDocumentValue = previewRemove(offset, length);
                    
                    if (valid(newDocumentValue)) {
                        DefaultDocumentEvent evt = new DefaultDocumentEvent(offset, offset, DocumentEvent.EventType.REMOVE);
                        
                        // descend to the leaf element at offset
                        int removeOffset = 0;
                        while (! map.isLeaf()) {
                            int index = map.getElementIndex(offset);
                            map = map.getElement(index);
                        }
                        removeUpdate(evt);
                        
                        // replace the removed characters with zeros
                        UndoableEdit edit = getContent().remove(offset, length);
                        // The removed span is refilled with zeros, e.g. removing offsets 0–1 of
                        // "12:34" leaves "00:34"; the caret is then placed at the start of the
                        // span.
                        getContent().insertString(offset, buffer.toString());

                        if (edit != null)
                            evt.addEdit(edit);
                        
                        // let the remove document part update its structure
                        postRemoveUpdate(evt);
                        // Notify listeners of changes and return
                        evt.end();
                        fireRemoveUpdate(evt);
                        
                        if (edit != null)
                            fireUndoableEditUpdate(new UndoableEditEvent(this, evt));
                        // make sure the caret moves to the correct position
                        textField.setCaretPosition(offset);
                    } else {
                        Toolkit.getDefaultToolkit().beep();
                    }
                        
                } finally {
                    writeUnlock();
                }
            }
        }

        public int getHour() {
            int hour = -1;
            try {
                // Parses the two hour characters; any failure returns -1, which validHour rejects.
                hour = Integer.parseInt(getText(0, SEPARATOR_OFFSET));
            } catch (Throwable t) {}
            
            return hour;
        }
        
        public void setHour(int hour) {
            StringBuffer buff = new StringBuffer(SEPARATOR_OFFSET);
            
            buff.append(hour);
            
            // Left-pads with zeros to two digits, so 7 becomes "07". An out-of-range hour such as
            // 24 is written as "24", refused by validation and leaves the text unchanged.
            for (; buff.length() < SEPARATOR_OFFSET; buff = buff.insert(0, '0'));

            try {
                // Written at offset 0 through the overwriting insertString, so it replaces the
                // hour digits in place.
                insertString(0, new String(buff), null);
            } catch (BadLocationException ble) {}
        }
        
        public int getMinute() {
            int minute = -1;
            try {
                // Reads everything after the colon; -1 signals that it is not a number.
                minute = Integer.parseInt(getText(SEPARATOR_OFFSET + 1, (getLength() - SEPARATOR_OFFSET - 1)));
            } catch (Throwable t) {}

            return minute;
        }
        
        public void setMinute(int min) {
            int offset = SEPARATOR_OFFSET + 1;
            // Pads to the current width of the minute part, 2 for "HH:MM".
            int length = getLength() - offset;
            StringBuffer buff = new StringBuffer(length);
            
            buff.append(min);
            
            for (; buff.length() < length; buff = buff.insert(0, '0'));

            try {
                insertString(offset, new String(buff), null);
            } catch (BadLocationException ble) {}

        }
        
        public void init(String string) {
            try {
                // Replaces the whole text through removeImpl and insertStringImpl rather than the
                // overwriting remove and insertString above; a bad location is silently ignored.
                removeImpl(0, getLength());
                insertStringImpl(0, string, null);
            } catch (BadLocationException ble) {}
        }
        
        /** Check if the hour is valid */
        public static boolean validHour(int hour) {
            return (hour >= 0 && hour < 24);
        }
        
        /** Check if the minute is valid */
        public static boolean validMinute(int minute) {
            return (minute >= 0 && minute < 60);
        }

        /**
         * Returns the text as it would read after overwriting from offset, working on a copy of
         * the segment's characters so the document itself is unchanged.
         */
        protected String previewInsert(int offset, String string) throws BadLocationException {
            getText(0, getLength(), segment);
            char[] chars = segment.array.clone();
            
            offset += segment.offset;
            
            int length = Math.min(string.length(), segment.count);
            
            string.getChars(0, length, chars, offset);
                
            return new String(chars, segment.offset, segment.count);
        }
        
        /**
         * Returns the text as it would read with expectedLength characters from offset turned into
         * '0', by writing into the segment's character array.
         */
        protected String previewRemove(int offset, int expectedLength) throws BadLocationException {
            getText(0, getLength(), segment);
            char[] chars = segment.array;
            
            offset += segment.offset;
            int stop = offset + Math.min(expectedLength, segment.count);
            
            for (int i = offset; i < stop; i++)
                chars[i] = '0';
            
            return new String(chars, segment.offset, segment.count);
        }
        
        /**
         * Splits at the colon and parses both halves; an unparsable half stays -1 and fails the
         * range check, so "24:00" and "1a:00" are invalid while "23:59" is valid.
         */
        protected boolean valid(String string) {
            
            String hoursString = string.substring(0, SEPARATOR_OFFSET);
            String minutesString = string.substring(SEPARATOR_OFFSET + 1);
            int hours = -1;
            int minutes = -1;
            
            try {
                hours = Integer.parseInt(hoursString);
                minutes = Integer.parseInt(minutesString);
            } catch (NumberFormatException nfe) { }
            
            return (validHour(hours) && validMinute(minutes));
        }
    }
    
    private static class ClockStepperField extends PassiveTextField {
    
        private int columnWidth;
        
        ClockStepperField() {
            // Six columns: the five characters of "HH:MM" plus one.
            super(TimeDocument.INIT_STRING.length() + 1);
        }
        
        public void setFont(Font font) {
            super.setFont(font);
            
            columnWidth = 0;
        }
        
        /**
         * Column width is the width of '0' in the current font, cached until setFont resets it to
         * 0.
         */
        protected int getColumnWidth() {
            if (columnWidth == 0) {
                FontMetrics metrics = getFontMetrics(getFont());
                columnWidth = metrics.charWidth('0');
            }
        
            return columnWidth;
        }

        /**
         * Replaces the selected text in the text field.
         * @param content the <code>String</code> to be used as
         *        a replacement for the selected text in the field.
         */
        public void replaceSelection(String content) {
            Document doc = getDocument();
            if (doc != null) {
                try {
                    int p0 = getSelectionStart();
                    int p1 = getSelectionEnd();
                    if( p0 != p1 ) {//remove if needed
                        // With a TimeDocument the selection is not removed, because its insert
                        // already overwrites; selecting "12" and typing "5" overwrites only the
                        // first digit.
                        if( doc.getClass() == (timeDocumentClass == null?(timeDocumentClass = ClockStepper.classForName("com.dalteren.gui.swing.ClockStepper$TimeDocument")):timeDocumentClass) )
                            ; // a TimeDocument overwrites on insert, so nothing is removed
                        else
                            doc.remove(p0, p1 - p0);
                     }
                    if(content != null && content.length()>0) {//insert if needed
                        doc.insertString(p0, content, null);
                    }
                } catch (BadLocationException e) {
                    getToolkit().beep();
                }//catch
            }//if
        }

    }
    
    /**
     * A missing class is rethrown as NoClassDefFoundError carrying the original message.
     */
    static Class classForName(String string) {
        try {
            return Class.forName(string);
        } catch (ClassNotFoundException exp) {
            throw new NoClassDefFoundError(exp.getMessage());
        }
    }
}
