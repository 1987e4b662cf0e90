/*
 * Stores text for a Swing text component as a singly linked list of Span segments, each counted as
 * one line and stored without a line break, ending in the shared SENTINEL span. Each span records
 * the document offset of its first character in position, so marks handed out by createPosition
 * report span.position plus their own offset. Every edit walks the list to the affected span,
 * relinks or splits spans, then shifts the positions of the later spans through
 * updateSpanPositions. An empty content starts with a one-character placeholder head that append
 * replaces with the first real line. Spans come from and go back to a SpanFactory, to whose pool
 * capacity each content adds on setup and takes back on dispose; insertString and remove return
 * undo edits that replay the opposite operation through the same methods.
 */
package com.dalteren.gui.swing;

import com.dalteren.CDebug;
import com.dalteren.CUtils;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import javax.swing.text.AbstractDocument;
import javax.swing.text.BadLocationException;
import javax.swing.text.Position;
import javax.swing.text.Segment;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEdit;

/**
 * LineListContent provides a Content to a JTextComponent, i.e. a model.
 * A SpanFactory allows an application to change the way
 * rows in the Content are stored.
 */
@SuppressWarnings("unchecked")
public class LineListContent
    implements AbstractDocument.Content
{
    /**
     * Pool capacity this content adds to its SpanFactory while attached; setSpanFactory and
     * dispose add and take back the same amount.
     */
    private static final int MAX_POOL_SIZE = 8;

    private static final char[] EOF = {'\n'};
    /**
     * Backing array of the placeholder head; getLineCount and append recognise the placeholder by
     * comparing head.array with this array by identity.
     */
    private static final char[] BACKSPACE = {'\b'};
    /**
     * Shared by every instance that keeps the default, so its pool limit grows by MAX_POOL_SIZE
     * for each such content.
     */
    private static final SpanFactory DEFAULT_FACTORY = new DefaultSpanFactory();
    /**
     * Used when setSpanFactory gets null: it allocates a fresh Span on each request and simply
     * drops recycled ones.
     */
    private static final SpanFactory NOOP_FACTORY = new SpanFactory()
    {
        @Override
        public void increaseMax(int delta) {}

        @Override
        public void decreaseMax(int delta) {}

        @Override
        public Span getSpan(char[] array, int offset, int count)
        {
            return new Span(array, offset, count);
        }

        @Override
        public void recycleSpan(Span span) {}

        @Override
        public void reset() {}
    };

    /**
     * Terminates the list, as every tail links to it; its count is 1, and as an EndSpan it hands
     * out one shared mark for positions created on it.
     */
    public final Span SENTINEL = new EndSpan(EOF, 0, EOF.length);

    /**
     * length is the sum of all span counts, with no line breaks counted between spans; numLines
     * counts spans, the placeholder head included.
     */
    private int length, numLines;
    private SpanFactory factory;
    private Span head, tail;


    /**
     * Head and tail both start on the placeholder linked to SENTINEL, so length is 0 but numLines
     * is 1 until the first append replaces the placeholder.
     */
    public LineListContent()
    {
        head = new EndSpan(BACKSPACE, 0, BACKSPACE.length);
        tail = head;
        head.next = SENTINEL;
        length = 0;
        numLines = 1;
        setSpanFactory(DEFAULT_FACTORY);
    }

    /**
     * Moves this content's share of pool capacity from the old factory to the new one; a null
     * argument selects NOOP_FACTORY, so factory is never null while the content is in use.
     */
    public void setSpanFactory(SpanFactory fctry)
    {
        if (factory != null) {
            factory.decreaseMax(MAX_POOL_SIZE);
        }
        factory = fctry;
        if (factory == null) {
            factory = NOOP_FACTORY;
        }

        factory.increaseMax(MAX_POOL_SIZE);
    }

    /**
     * Releases the backing arrays of the end spans and unlinks them; head, tail and factory are
     * null afterwards, so no other method may be called on this content.
     */
    public void dispose()
    {
        Span tail = this.tail;
        Span head = this.head;
        SENTINEL.array = null;
        head.array = null;
        tail.array = null;
        tail = this.tail;
        head = this.head;
        this.head = this.tail = null;
        head.next = tail.next = null;
        factory.decreaseMax(MAX_POOL_SIZE);
        factory = null;
    }

    public Span getHead()
    {
        return head;
    }

    public Span getTail()
    {
        return tail;
    }

    /**
     * Walks from head subtracting each span's count until the rest falls inside a span, so an
     * offset equal to a span's end lands at offset 0 of the next span. Example: counts 3 and 4,
     * offset 5 gives a mark at offset 2 of the second span, and offset 7 steps onto SENTINEL. Only
     * offsets above length are rejected.
     */
    public Position createPosition(int offset)
        throws BadLocationException
    {
        if (offset > length) {
            throw new BadLocationException("Invalid position! " + offset
                + " > " + length, offset);
        }
        Span span = head;
        int x = offset;
        while (x >= span.count && span != SENTINEL) {
            x -= span.count;
            span = span.next;
        }
        return span.createPosition(x);
    }

    public int length()
    {
        return length;
    }

    /** The number of lines, not counting the empty placeholder head. */
    public int getLineCount()
    {
        int lineCount = numLines;
        if (head.array == BACKSPACE) {
            --lineCount;
        }
        return lineCount;
    }

    /**
     * Inserts str as a span of its own, counted as a new line, either in front of the span that
     * starts at where or between the two halves of the span where falls inside. where must lie in
     * [0, length); adding at the end goes through append. Example: one span "abcdef",
     * insertString(2, "XY") leaves "ab", "XY", "cdef" at positions 0, 2 and 4, with numLines up by
     * two.
     */
    public UndoableEdit insertString(int where, String str)
        throws BadLocationException
    {
        if ((where >= length()) || (where < 0)) {
            throw new BadLocationException("Invalid insert", length());
        }

        char[] chars = str.toCharArray();
        Span newSpan = factory.getSpan(chars, 0, chars.length);
        newSpan.position = where;

        Span span = head;
        Span prevSpan = null;

        // x turns negative once where falls inside the current span; adding span.count back
        // afterwards gives the offset within that span.
        int x = where - span.count;
        while (x >= 0 && span != SENTINEL) {
            prevSpan = span;
            span = span.next;
            x -= span.count;
        }
        // Walked onto SENTINEL: the text becomes the new tail.
        if (span == SENTINEL) {
            if (prevSpan == null) {
                head = newSpan;
            }
            else {
                prevSpan.next = newSpan;
            }
            setTail(newSpan);
            ++numLines;
        }
        else {
            x += span.count;
            // where is the first character of span: the new span goes in front of it without a
            // split.
            if (x == 0) {
                newSpan.next = span;
                if (span == head) {
                    head = newSpan;
                }
                else if (prevSpan != null) {
                    prevSpan.next = newSpan;
                }
                ++numLines;
            }
            else {
                newSpan.next = span.next;
                span.next = newSpan;
                ++numLines;

                // Split: the characters from x onward become a new span sharing span's array, and
                // span keeps only the first x.
                newSpan = factory.getSpan(span.array, (span.offset + x),
                    (span.count - x));
                span.count = x;
                // Marks at or after the split point move to the second half with their offsets
                // rebased, so getOffset still reports the same document offset; references whose
                // mark was collected are dropped.
                if (span.marks != null) {
                    Reference<Mark> ref;
                    Mark mark;
                    Iterator<Reference<Mark>> itr = span.marks.iterator();
                    List<Reference<Mark>> newlist = newSpan.marks;
                    if (newlist == null) {
                        newlist = new LinkedList<Reference<Mark>>();
                    }

                    while (itr.hasNext()) {
                        ref = itr.next();
                        if (ref != null) {
                            mark = ref.get();
                            if (mark != null) {
                                if (mark.offset >= x) {
                                    mark.span = newSpan;
                                    mark.offset -= x;
                                    newlist.add(ref);
                                    itr.remove();
                                }
                            }
                            else {
                                itr.remove();
                            }
                        }
                    }

                    if (!newlist.isEmpty() && newSpan.marks == null) {
                        newSpan.marks = newlist;
                    }
                }
                // span is now the inserted text; the second half goes after it and starts where
                // the inserted text ends.
                span = span.next;
                newSpan.position = where + span.count;
                newSpan.next = span.next;
                span.next = newSpan;
                if (newSpan.next == SENTINEL) {
                    tail = newSpan;
                }
                ++numLines;
            }
        }
        // Shifting starts after newSpan, because the spans up to it already carry their final
        // positions.
        x = chars.length;
        length += x;
        updateSpanPositions(newSpan.next, x);
        return new InsertUndo(where, x);
    }

    public UndoableEdit append(String text)
    {
        return append(text.toCharArray(), 0, text.length());
    }

    public UndoableEdit append(char[] chars, int offset, int len)
    {
        return append(factory.getSpan(chars, offset, len));
    }

    /**
     * The insert point is the current length.
     */
    public UndoableEdit append(Span span)
    {
        // Leading empty spans are recycled before anything is linked; when every span given is
        // empty nothing changes and the undo edit covers zero characters.
        int where = length,
            len;
        if (span != null) {
            len = span.count;
            Span prevSpan = null;
            while(span != null && len <= 0) {
                prevSpan = span;
                span = span.next;
                factory.recycleSpan(prevSpan);
                len = (span != null) ? span.count : 0;
            }
            if (span != null) {
                // The placeholder head gives way to the first real span, which takes over its
                // marks, and the line the placeholder counted is taken back.
                if (head.array == BACKSPACE) {
                    span.marks = head.marks;
                    head.marks = null;
                    head.array = null;
                    head.next = null;
                    head = span;
                    --numLines;
                }
                span.position = where;
                // head is SENTINEL after removeHeadRows has dropped every row.
                if (head == SENTINEL) {
                    head = span;
                }
                // A chain was passed: it is linked after the tail, each span gets the running
                // position, and empty spans inside it are unlinked and recycled.
                if (span.next != null) {
                    tail.next = span;
                    ++numLines;
                    int pos = span.position;
                    while (span.next != null) {
                        prevSpan = span;
                        span = span.next;
                        if (span.count > 0) {
                            len += span.count;
                            pos += prevSpan.count;
                            span.position = pos;
                            ++numLines;
                        }
                        else {
                            prevSpan.next = span.next;
                            factory.recycleSpan(span);
                            span = prevSpan;
                        }
                    }
                    span.next = SENTINEL;
                    tail = span;
                    length += len;
                }
                else { // A single span with nothing chained after it.
                    setTail(span);
                    length += span.count;
                    ++numLines;
                }
                SENTINEL.position = length - 1;
            }
        }
        else {
            len = 0;
        }
        return new InsertUndo(where, len);
    }

    /**
     * Removes nitems characters from where; where + nitems must stay below length, so the last
     * character can't be removed here. The text is read first so the returned RemoveUndo can
     * insert it again. After the walk, len is the number of removed characters that lie past the
     * end of the starting span.
     */
    public UndoableEdit remove(int where, int nitems)
        throws BadLocationException
    {
        if (where + nitems >= length()) {
            throw new BadLocationException("Invalid remove", (length()+1));
        }

        String removedString = getString(where, nitems);
        UndoableEdit edit = new RemoveUndo(where, removedString);

        Span span = head;
        Span prevSpan = null;

        int x = where - span.count;
        while (x >= 0 && span != SENTINEL) {
            prevSpan = span;
            span = span.next;
            x -= span.count;
        }

        int len = nitems + x;

        x += span.count; // The offset of where within span.
        // Removal starts inside the span; when it also ends inside, the part after it becomes a
        // new span. Example: "abcdef" at 0, remove(2, 2) leaves "ab" and "ef", the later shift
        // puts "ef" at position 2, and numLines grows by one.
        if (x != 0) {
            int end = x + nitems;
            if (end < span.count) {  // It is in the middle somewhere.
                Span newSpan = factory.getSpan(span.array, (span.offset + end), (span.count - end));
                newSpan.position = span.position + end;
                newSpan.next = span.next;
                span.next = newSpan;
                ++numLines;
                if (tail == span) {
                    tail = newSpan;
                }
            }
            span.count = x;
        }
        else if (len >= 0) {
            if (prevSpan != null) {
                prevSpan.next = span.next;
            }
            else {
                head = span.next;
            }
            factory.recycleSpan(span);
            span = prevSpan;
            --numLines;
        }
        else {
            span.offset += nitems;
            span.count -= nitems;
        }
        // Here, span is set to the starting point.
        // where is the position, nitems is the number of items and len is the number
        // of items beyond the end of the starting span.

        prevSpan = span;
        // The remaining len characters lie in the following spans: those shorter than len are
        // unlinked and recycled, and the leading len characters of the next one are cut off.
        if (len > 0) {
            span = (prevSpan != null) ? prevSpan.next : head;
            while (len > span.count) {
                if (prevSpan != null) {
                    prevSpan.next = span.next;
                }
                --numLines;
                len -= span.count;
                if (head == span) {
                    head = span.next;
                }
                else if (tail == span) {
                    setTail(prevSpan);
                }
                factory.recycleSpan(span);
                span = (prevSpan != null) ? prevSpan.next : head;
            }
            span.position += len;
            span.offset += len;
            span.count -= len;
        }
        length -= nitems;
        updateSpanPositions((prevSpan != null) ? prevSpan.next : head, -nitems);
        return edit;
    }

    /**
     * Drops up to numRowsToDelete spans from the front, stopping at SENTINEL, and returns how many
     * went; length and the positions of the remaining spans drop by the removed character count.
     */
    int removeHeadRows(int numRowsToDelete)
    {
        int rows = 0;
        int count = 0;

        while (rows < numRowsToDelete && head != SENTINEL) {
            Span span = head;
            head = head.next;
            --numLines;
            if (tail == span) {
                tail = head;
            }
            count += span.count;
            // Live marks on a dropped span are pointed at the new head at offset 0 and their
            // references cleared; the span's list is handed to head or emptied first, so dispose
            // during recycleSpan does not reset those marks.
            if (span.marks != null) {
                Iterator<Reference<Mark>> itr = span.marks.listIterator();
                Reference<Mark> ref;
                Mark mark;

                if (head.marks == null) {
                    head.marks = span.marks;
                    span.marks = null;
                }

                while (itr.hasNext()) {
                    ref = itr.next();
                    if (ref != null) {
                        mark = ref.get();
                        if (mark != null) {
                            mark.offset = 0;
                            mark.span = head;
                        }
                        ref.clear();
                    }
                }

                if (span.marks != null && head.marks != span.marks) {
                    span.marks.clear();
                }
            }
            factory.recycleSpan(span);
            ++rows;
        }
        if (count > 0) {
            length -= count;
            updateSpanPositions(head, -count);
        }
        return rows;
    }

    /**
     * Links span after the current tail and makes it the last span before SENTINEL.
     */
    private void setTail(Span span)
    {
        span.next = SENTINEL;
        tail.next = span;
        tail = span;
    }

    /**
     * Finds the span holding where the same way insertString does, then copies len characters.
     * Across spans a '\n' goes between pieces unless the piece before already ends with one; these
     * breaks are not counted against len, so the result can be longer than len.
     */
    public String getString(int where, int len)
        throws BadLocationException
    {
        if (where > length) {
            throw new BadLocationException("Invalid location: " + where
                + " > " + length, where);
        }
        if (where < 0) {
            throw new BadLocationException("Invalid location: " + where
                + " < 0", where);
        }
        Span span = head;
        int x = where - span.count;
        while(x >= 0 && (span = span.next) != SENTINEL) {
            x -= span.count;
        }
        x += span.count;

        String text;

        if ((len + x) > span.count) {
            StringBuilder str = new StringBuilder(len);
            int delta = (span.count - x);
            str.append(span.array, (span.offset + x), delta);
            while (len > 0) {
                if (span.array[span.offset + x + delta - 1] != '\n') {
                    str.append('\n');
                }
                len -= delta;
                span = span.next;
                x = 0;
                delta = (len > span.count) ? span.count : len;
                str.append(span.array, span.offset, delta);
            }
            text = new String(str);
        }
        else {
            text = new String(span.array, (span.offset + x), len);
        }

        return text;
    }

    /**
     * Reads text by row and column: rows are span indexes from head, offsets are columns within a
     * row, and the pair with the lower row is taken as the start. Rows in between are copied
     * whole, each followed by '\n'. A column beyond its row's length spills into following rows,
     * and running onto SENTINEL throws.
     */
    public String getString(int startSpan, int startOffset,
        int endSpan, int endOffset)
            throws BadLocationException
    {
        if (startSpan > endSpan) {
            int tmp = startSpan;
            startSpan = endSpan;
            endSpan = tmp;

            tmp = startOffset;
            startOffset = endOffset;
            endOffset = tmp;
        }
        Span span = head;
        int x,
            row = 0;
        // Find the start span.
        while(row < startSpan && span != SENTINEL) {
            span = span.next;
            ++row;
        }
        x = startOffset;
        // Find the start offset.
        while (x > span.count) {
            x -= span.count;
            span = span.next;
            ++startSpan;
            if (startSpan >= endSpan) {
                throw new BadLocationException("Invalid location: start offset in start " +
                    "Span is after end Span!!", startSpan);
            }
            else if (span == SENTINEL) {
                throw new BadLocationException("Ran off the end of the list! start offset " +
                    "does not exist", startOffset);
            }
        }

        String text;
        if (endSpan > startSpan) {
            StringBuilder str = new StringBuilder(span.count + span.next.count);
            int delta = span.count - x;
            str.append(span.array, (span.offset + x), delta).append('\n');
            ++row;
            // Find the end span.
            while(row < endSpan && span != SENTINEL) {
                span = span.next;
                str.append(span.array, span.offset, span.count).append('\n');
                ++row;
            }
            span = span.next;
            if (span == SENTINEL) {
                throw new BadLocationException("Ran off the end of the list!  end Span " +
                    "does not exist", endSpan);
            }
            else if (endOffset < span.count) {
                str.append(span.array, span.offset, endOffset);
            }
            else {
                str.append(span.array, span.offset, span.count);
                while (endOffset > span.count) {
                    endOffset -= span.count;
                    span = span.next;
                    if (span == SENTINEL) {
                        throw new BadLocationException("Ran off the end of the list! end offset " +
                            "does not exist", endOffset);
                    }
                    str.append('\n').append(span.array, span.offset, endOffset);
                }
            }
            text = new String(str);
        }
        else {
            // Start and end on one row: both columns must lie inside that row.
            if ((x = startOffset) > span.count) {
                throw new BadLocationException("Invalid location: start offset is not " +
                    "in start Span!", startOffset);
            }
            int len = endOffset - startOffset;
            if ((x + len) > span.count) {
                throw new BadLocationException("Invalid location: end offset is not " +
                    "in end Span!", endOffset);
            }
            text = new String(span.array, span.offset + x, len);
        }
        return text;
    }

    /**
     * Fills txt with len characters from where. Inside one span the segment points straight into
     * that span's array; across spans a new array is filled and spans are joined with no break
     * between them, unlike getString.
     */
    public void getChars(int where, int len, Segment txt)
        throws BadLocationException
    {
        if (where > length) {
            throw new BadLocationException("Invalid location: " + where
                + " > " + length, where);
        }
        if (where < 0) {
            throw new BadLocationException("Invalid location: " + where
                + " < 0", where);
        }
        Span span = head;
        int x = where - span.count;
        while(x >= 0 && (span = span.next) != SENTINEL) {
            x -= span.count;
        }

        if (x > 0 && span == SENTINEL) {
            x -= span.count;
        }
        x += span.count;

        if ((len + x) > span.count) {
            char[] array = new char[len];
            int delta = (span.count - x);
            int pos = 0;
            System.arraycopy(span.array, (span.offset + x), array, pos, delta);
            len -= delta;
            while (len > 0 && span != SENTINEL) {
                pos += delta;
                span = span.next;
                delta = (len > span.count) ? span.count : len;
                System.arraycopy(span.array, span.offset, array, pos, delta);
                len -= delta;
            }
            txt.array = array;
            txt.offset = 0;
            txt.count = (pos + delta);
        }
        else {
            txt.array = span.array;
            txt.offset = span.offset + x;
            txt.count = len;
        }
    }

    /**
     * Returns the document offset where the span holding where ends, summing counts until the sum
     * reaches where. Example: counts 3 and 4, where 0 to 3 gives 3 and where 4 or 5 gives 7; where
     * at or past length gives length - 1.
     */
    public int getNextSpanOffset(int where)
    {
        if (where >= length) {
            return length-1;
        }
        Span span = head;
        int x = span.count;
        while (x < where && (span = span.next) != SENTINEL) {
            x += span.count;
        }
        return x;
    }

    /**
     * Adds count to the position of start and of each span after it. The loop stops after the span
     * whose next equals SENTINEL.next; with that field left null, as nothing here sets it,
     * SENTINEL's own position shifts too. start must not be null, since the body runs before the
     * test.
     */
    protected void updateSpanPositions(Span start, int count)
    {
        Span span = start;
        int delta = count;
        do {
            span.position += delta;
        } while ((span = span.next) != SENTINEL.next);
    }

    /**
     * Supplies and takes back spans; increaseMax and decreaseMax adjust how many recycled spans
     * may be kept, and reset drops the kept ones.
     */
    public interface SpanFactory
    {
        public void increaseMax(int delta);

        public void decreaseMax(int delta);

        public Span getSpan(char[] array, int offset, int count);

        public void recycleSpan(Span span);

        public void reset();
    }

    /**
     * Keeps recycled spans on a stack linked through next, guarded by POOL_LOCK, holding at most
     * maxPoolSize of them.
     */
    protected static class DefaultSpanFactory
        implements SpanFactory
    {
        protected final Object POOL_LOCK = new Object();

        protected int maxPoolSize, poolSize;
        protected Span pool;

        public void increaseMax(int delta)
        {
            maxPoolSize += delta;
        }

        public void decreaseMax(int delta)
        {
            maxPoolSize -= delta;
        }

        /**
         * Pops a pooled span when one is there and refills its fields, otherwise allocates one;
         * next is null either way, so append treats the result as a single span.
         */
        public Span getSpan(char[] array, int offset, int count)
        {
            Span span;
            synchronized (POOL_LOCK) {
                if (pool == null) {
                    span = new Span(array, offset, count);
                }
                else {
                    span = pool;
                    pool = pool.next;
                    span.next = null;
                    --poolSize;
                    span.array = array;
                    span.offset = offset;
                    span.count = count;
                }
            }
            return span;
        }

        /**
         * The span is disposed before pooling, which resets its marks and drops its link; when the
         * pool is full it is not kept.
         */
        public void recycleSpan(Span span)
        {
            span.dispose();
            synchronized (POOL_LOCK) {
                if (poolSize < maxPoolSize) {
                    span.next = pool;
                    pool = span;
                    ++poolSize;
                }
            }
        }

        public void reset()
        {
            synchronized (POOL_LOCK) {
                while (pool != null) {
                    Span span = pool.next;
                    pool.next = null;
                    pool = span;
                }
            }
        }
    }

    /**
     * Segment counted as one line, holding the link to the next span, weak references to the marks
     * on it, and position, the document offset of its first character that Mark.getOffset adds to.
     */
    protected static class Span
        extends Segment
    {
        public Span next;
        /*
        We're tracking all the Marks each Span has so that each Mark's state can be
        modified when and where needed without having to traverse the entire content
        every time one of the insert, append or remove methods is called.  It also can
        help us in accessing the correct Mark when there is more than one attached to
        a Span.
        */
        protected List<Reference<Mark>> marks;
        public int position;

        public Span() {}

        public Span(char[] array, int offset, int count)
        {
            super(array, offset, count);
        }

        public void setText(char[] txt, int start, int len)
        {
            array = txt; offset = start; count = len;
        }

        /**
         * Returns a live mark already at posOffset if there is one, pruning collected references
         * on the way; otherwise adds a new mark that the list holds only weakly.
         */
        public Position createPosition(int posOffset)
        {
            if (marks == null) {
                marks = new LinkedList<Reference<Mark>>();
            }
            else {
                // Is this even necessary??  We may never have duplicates...
                ListIterator<Reference<Mark>> itr = marks.listIterator();
                Reference<Mark> ref;
                while (itr.hasNext()) {
                    ref = itr.next();
                    Mark pos = ref.get();
                    if (pos == null) {
                        itr.remove();
                    }
                    else if (pos.offset == posOffset) {
                        return pos;
                    }
                }
            }
            Mark pos = new Mark(this, posOffset);
            marks.add(new WeakReference<Mark>(pos));
            return pos;
        }

        public int indexOf(char[] searchString, int searchOffset, boolean matchCase)
        {
            // Delegates to CUtils.quickSearch over this span's backing array, starting
            // searchOffset characters into the span.
            return CUtils.quickSearch(searchString, searchString.length, array,
                count, (offset + searchOffset), matchCase);
        }

        /**
         * Resets every live mark to span null and offset -1 and empties the list, then clears the
         * segment fields and link so a pooled span holds no text or marks.
         */
        public void dispose()
        {
            if (marks != null) {
                Reference<Mark> ref;
                Mark m;
                while (!marks.isEmpty()) {
                    ref = marks.remove(0);
                    if (ref != null) {
                        m = ref.get();
                        if (m != null) {
                            m.dispose();
                            ref.clear();
                        }
                    }
                }
                m = null;
                ref = null;
                marks.clear();
                marks = null;
            }
            array = null;
            offset = 0;
            count = 0;
            position = -1;
            next = null;
        }
    }

    /**
     * End span whose positions share one mark at offset 0: only the first list entry is checked,
     * and its mark is reused while it is alive.
     */
    protected static class EndSpan
        extends Span
    {
        public EndSpan(char[] array, int offset, int count)
        {
            super(array, offset, count);
        }

        public Position createPosition(int posOffset)
        {
            Mark pos = null;
            Reference<Mark> ref;
            if (marks == null) {
                marks = new LinkedList<Reference<Mark>>();
            }
            else {
                ref = marks.get(0);
                if (ref != null) {
                    pos = ref.get();
                    if (pos != null) {
                        return pos;
                    }
                    marks.remove(0);
                }
                if (!marks.isEmpty()) CDebug.out(marks);
            }
            pos = new Mark(this, 0);
            marks.add(new WeakReference<Mark>(pos));
            return pos;
        }
    }

    /**
     * Position stored relative to its span, so shifting span.position moves every mark on it
     * without touching the marks themselves.
     */
    protected static class Mark
        implements Position
    {
        public int offset;
        public Span span;

        public Mark(Span span, int off)
        {
            this.span = span;
            offset = off;
        }

        public final int getOffset()
        {
            return span.position + offset;
        }

        public void dispose()
        {
            span = null;
            offset = -1;
        }
    }

    /**
     * Undo reads the inserted text back before removing it, and redo inserts that saved text again
     * at the same offset; super.undo and super.redo first check the edit's undo state and throw if
     * it does not allow the call.
     */
    class InsertUndo
        extends AbstractUndoableEdit
    {
        protected int offset, strLen;
        protected String string;

        protected InsertUndo(final int offset, final int length)
        {
            super();
            this.offset = offset;
            strLen = length;
        }

        public void undo()
            throws CannotUndoException
        {
            super.undo();
            try {
                string = getString(offset, strLen);
                remove(offset, strLen);
            }
            catch (BadLocationException bl) {throw new CannotUndoException();}
        }

        public void redo()
            throws CannotRedoException
        {
            super.redo();
            try {
                insertString(offset, string);
                string = null;
            }
            catch (BadLocationException bl) {throw new CannotRedoException();}
        }
    }

    /**
     * Mirror of InsertUndo: holds the removed text from the start, inserts it again on undo, and
     * reads and removes it again on redo.
     */
    class RemoveUndo
        extends AbstractUndoableEdit
    {
        protected int offset, strLen;
        protected String string;

        protected RemoveUndo(final int offset, final String string)
        {
            super();
            this.offset = offset;
            this.string = string;
            strLen = string.length();
        }

        public void undo()
            throws CannotUndoException
        {
            super.undo();
            try {
                insertString(offset, string);
                string = null;
            }
            catch (BadLocationException bl) {throw new CannotUndoException();}
        }

        public void redo()
            throws CannotRedoException
        {
            super.redo();
            try {
                string = getString(offset, strLen);
                remove(offset, strLen);
            }
            catch (BadLocationException bl) {throw new CannotRedoException();}
        }
    }
}
