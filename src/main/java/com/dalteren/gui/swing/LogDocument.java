/*
 * Keeps a styled log text from growing past maxChars characters (32768 unless set). Before each
 * insert or append it drops text from the start of the document so the new text fits, cutting
 * where LineListContent's getNextSpanOffset says, and fires the same remove, insert and
 * undoable-edit events AbstractDocument would. LOCK decides whether that trim runs while the
 * document's write lock is held or just outside it.
 */
package com.dalteren.gui.swing;

import com.dalteren.CUtils;

import javax.swing.event.DocumentEvent;
import javax.swing.event.UndoableEditEvent;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.undo.UndoableEdit;

public class LogDocument extends DefaultStyledDocument
{
   private static final boolean LOCK = CUtils.is1_4;

   private int maxChars = 32768;

   public LogDocument()
   {
      this(new StyleContext());
   }

   public LogDocument(StyleContext context)
   {
      super(new LineListContent(), context);
   }

   public void dispose()
   {
      ((LineListContent)getContent()).dispose();
   }

   /**
    * Storing the new limit is done under the write lock, and the trim then runs inside or after
    * the lock according to LOCK.
    */
   public void setMaxSize(int maxChars)
   {
      writeLock();
      try
      {
         this.maxChars = maxChars;
         if(LOCK)
            trimTo(this.maxChars);
      } finally
      {
         writeUnlock();
      }
      if(!LOCK)
         trimTo(this.maxChars);
   }

   /**
    * Nothing happens unless the text is longer than keepLength. For example, a length of 40000 and
    * a keepLength of 32768 asks the content for the span offset at 7232 and removes from 0 up to
    * there.
    */
   public void trimTo(int keepLength)
   {
      if(getLength() > keepLength)
      {
         writeLock();
         try
         {
            LineListContent content       = (LineListContent)getContent();
            final int       removeLength = content.getNextSpanOffset(getLength() - keepLength);

            DefaultDocumentEvent evt = new DefaultDocumentEvent(0, removeLength, DocumentEvent.EventType.REMOVE);

            // removeUpdate has to see the element structure before the content changes, and
            // postRemoveUpdate after it, which is why the removal sits between them.
            removeUpdate(evt);
            UndoableEdit undoable = content.removeFromHead(removeLength);

            if(undoable != null)
               evt.addEdit(undoable);

            postRemoveUpdate(evt);

            evt.end();
            fireRemoveUpdate(evt);
            if(undoable != null)
               fireUndoableEditUpdate(new UndoableEditEvent(this, evt));
         } finally
         {
            writeUnlock();
         }
      }
   }

   public void insertString(int offset, String str, AttributeSet a) throws BadLocationException
   {
      if(str == null || str.length() == 0)
         return;

      if(LOCK)
         writeLock();
      try
      {
         // For example, with a limit of 32768 and a 100-character string, at most 32668 characters
         // stay before the insert.
         trimTo(maxChars - str.length());
         super.insertString(offset, str, a);
      } finally
      {
         if(LOCK)
            writeUnlock();
      }
   }

   public void append(char[] data, int offset, int length, AttributeSet a)
   {
      if(data == null || data.length == 0 || length == 0)
         return;
      if(!LOCK)
         trimTo(maxChars - length);

      writeLock();

      try
      {
         if(LOCK)
            trimTo(maxChars - length);

         LineListContent content   = (LineListContent)getContent();
         // The content holds one implied trailing newline, so length() - 1 equals getLength(), the
         // end of the text.
         final int       beginning = content.length() - 1;
         UndoableEdit    edit      = content.append(data, offset, length);

         // The event length is the new length minus the old end, which is the number of characters
         // appended.
         DefaultDocumentEvent evt = new DefaultDocumentEvent(beginning, getLength() - beginning, DocumentEvent.EventType.INSERT);

         if(edit != null)
            evt.addEdit(edit);

         insertUpdate(evt, a);
         evt.end();
         fireInsertUpdate(evt);

         // Composed (input-method) text produces no undoable-edit event.
         if(edit != null && (a == null || !a.isDefined(StyleConstants.ComposedTextAttribute)))
            fireUndoableEditUpdate(new UndoableEditEvent(this, evt));
      } finally
      {
         writeUnlock();
      }
   }

   public void append(String data, AttributeSet a)
   {
      if(data == null || data.length() == 0)
         return;
      append(data.toCharArray(), 0, data.length(), a);
   }
}
