/*
 * Runs one device search over a server connection and lets callers step through its matches in
 * either direction, wrapping at the ends. The constructor registers a ResultListParser for the
 * <resultlist> reply and sends the find request with itself as responder. handleKaliResponse then
 * removes that parser, records on the connection whether the server supports find, stores the
 * parsed list and calls searchComplete on each listener. If support is known to be absent or the
 * connection is down, listeners are told at once and results stay null. next, previous, reset and
 * the wrap methods share one list iterator and the last returned Result.
 */
package com.dalteren.intermapper.net;

import com.dalteren.kali.KaliAttributes;
import com.dalteren.kali.KaliElementHandler;
import com.dalteren.kali.KaliEventResponder;
import com.dalteren.kali.KaliResponse;
import com.dalteren.kali.ParseException;
import com.dalteren.xml.XMLName;

import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

public class FindResults implements KaliEventResponder
{
    public static final String SUPPORTED_PROPERTY = "find-supported";

    /**
     * Listeners receive searchComplete(this) each time a search finishes or is skipped; null
     * entries are passed over at notification time.
     */
    private final List<SearchListener> listeners = new LinkedList<SearchListener>();
    private final IMConnection connection;

    private final Object target;
    private final String searchTerm;

    //list of Result objects
    private List<Result> results = null;

    /**
     * Cursor shared by next and previous; it is null until the first step after a response, or
     * whenever results is null.
     */
    private ListIterator<Result> resultsItr = null;

    /**
     * Result most recently returned by next or previous, used to skip the element a ListIterator
     * hands back again when the direction changes; cleared on each new response.
     */
    private Result lastResult;


    public FindResults(Object targetID, String term, boolean caseSensitive, IMConnection conn, SearchListener l)
    {
        super();
        // The listener is added before the request so it also hears the immediate notification
        // sent when the search cannot run.
        if (l != null)
        {
            addSearchListener (l);
        }
        target = targetID;
        searchTerm = term;
        connection = conn;

        // With a null connection isSupported is false, so the else branch runs and
        // connection.isConnected is never called on null.
        boolean supported = isSupported();
        if ((supported) && (connection.isConnected()))
        {
            // The parser must be in place before findDevice so the reply's <resultlist> element is
            // turned into a List that arrives as the response value.
            connection.setTagParser(ResultListParser.TAG, new ResultListParser());
            connection.findDevice(target, searchTerm, caseSensitive, this);
        }
        else
        {
            // Listeners are notified synchronously from inside the constructor, with results still
            // null.
            notifyListeners();
        }
    }


    public IMConnection getServer()
    {
        return connection;
    }


    public Object getTarget()
    {
        return target;
    }


    public String getSearchTerm()
    {
        return searchTerm;
    }

    //Response from the server
    public void handleKaliResponse(final KaliResponse evt)
    {
        List tmpList;
        int error = evt.getResponseCode();

        if (connection != null)
        {
            // Drops the parser registered by the constructor and stores support on the connection,
            // so a later search on the same connection skips the request if this reply was an
            // error.
            connection.removeTagParser(ResultListParser.TAG);
            connection.setClientProperty(SUPPORTED_PROPERTY, Boolean.toString((error == KaliResponse.OK) || (error == KaliResponse.OK_MESSAGE)));
        }

        Object value = evt.getValue();
        lastResult = null;
        // Any value that is not a List, such as one from an error reply, leaves results null so
        // next and previous return null.
        if (value instanceof List)
        {
            tmpList = (List)value;
            results = tmpList;
        }
        else
        {
            results = null;
        }
        notifyListeners();
    }


    /**
     * Returns the following match, wrapping from the last back to the first, or null when there
     * are no results; with [A, B, C] repeated calls give A, B, C, A.
     */
    public Result next()
    {
        Result next = null;

        if ((resultsItr == null) || (!resultsItr.hasNext()))
        {
            wrapForeward();
        }
        if ((resultsItr != null) && (resultsItr.hasNext()))
        {
            next = resultsItr.next();
        }
        
        // Skips an element equal to the one just returned: after previous returned B from [A, B,
        // C], the iterator's next is B again, so the recursive call yields C. With one result the
        // recursion clears lastResult first, so the second pass returns that result and stops.
        if ((lastResult != null) && (lastResult.equals(next)))
        {
            lastResult = null;
            next = next();
        }
        lastResult = next;
        return next;
    }


    /**
     * Mirror of next: steps backward, wrapping from the first match to the last, and returns null
     * when there are no results.
     */
    public Result previous()
    {
        Result previous = null;

        if ((resultsItr == null) || (!resultsItr.hasPrevious()))
        {
            wrapBackward();
        }
        if ((resultsItr != null) && (resultsItr.hasPrevious()))
        {
            previous = resultsItr.previous();
        }
        // Same duplicate skip as in next, for a switch from forward to backward stepping.
        if ((lastResult != null) && (lastResult.equals(previous)))
        {
            lastResult = null;
            previous = previous();
        }
        lastResult = previous;
        return previous;
    }


    /**
     * Puts the cursor before the first match; with no results the cursor becomes null so both
     * directions return null.
     */
    public void reset()
    {
        if (results != null)
        {
            resultsItr = results.listIterator(0);
        }
        else
        {
            resultsItr = null;
        }
    }


    public void wrapForeward()
    {
        reset();
    }


    /**
     * Puts the cursor after the last match so the following previous call returns it.
     */
    public void wrapBackward()
    {
        if (results != null)
        {
            resultsItr = results.listIterator(results.size());
        }
        else
        {
            resultsItr = null;
        }
    }


    /**
     * True when there is a connection whose find-supported property is unset or parses as true; an
     * unset property means no reply has been recorded yet.
     */
    public boolean isSupported()
    {
        boolean supported = (connection != null);

        if (supported)
        {
            String propertyValue = connection.getClientProperty(SUPPORTED_PROPERTY);
            supported = (propertyValue == null) || (Boolean.valueOf(propertyValue).booleanValue());
        }
        return supported;
    }


    public final void addSearchListener(SearchListener l)
    {
        listeners.add(l);
    }


    public final void removeSearchListener(SearchListener l)
    {
        listeners.remove(l);
    }


    public String toString()
    {
        StringBuilder sb = new StringBuilder(200);
        sb.append(getClass().getName());
        sb.append(" target=");
        sb.append(target);
        sb.append(" term='");
        sb.append(searchTerm);
        sb.append("' results=");
        sb.append(results);
        return sb.toString();
    }


    /**
     * Copies the listeners to an array first so a listener may add or remove listeners from within
     * searchComplete without disturbing the loop.
     */
    private void notifyListeners()
    {
        SearchListener[] listenerArray;
        listenerArray = listeners.toArray(new SearchListener[listeners.size()]);
        for (SearchListener listener : listenerArray)
        {
            if (listener != null)
            {
                listener.searchComplete(this);
            }
        }
    }


    /*
     *    Inner classes, interfaces and enums
     */
    public interface SearchListener
    {
        void searchComplete(FindResults evt);
    }


    /**
     * Identifies one match by graph and vertex id; either may be null, and equals and hashCode
     * handle nulls field by field.
     */
    public static class Result
    {
        public final Object graphID;
        public final Object vertexID;

        Result(Object gid, Object vid)
        {
            graphID = gid;
            vertexID = vid;
        }


        /**
         * Combines the two field hashes, null counting as 0, so Results that are equal by equals
         * hash alike.
         */
        public int hashCode()
        {
            return (31 * (graphID == null ? 0 : graphID.hashCode()) +
                    (vertexID == null ? 0 : vertexID.hashCode()));
        }


        public boolean equals(final Object o)
        {
            boolean equal;

            if ((o==null) || (o.getClass() != getClass()))
            {
                equal = false;
            }
            else
            {
                //Only compare objects that have the exact same type.
                //This makes sure that subclasses don't accidentally
                //compare as equal to instances of this class
                final Result otherResult = (Result)o;

                equal = ((graphID != null) ? (graphID.equals(otherResult.graphID)) : (otherResult.graphID == null)) &&
                        ((vertexID != null) ? (vertexID.equals(otherResult.vertexID)) : (otherResult.vertexID == null));
            }
            return equal;
        }


        public String toString()
        {
            StringBuilder sb = new StringBuilder(32);

            sb.append(graphID);
            sb.append("/");
            sb.append(vertexID);
            return sb.toString();
        }
    }


    /**
     * Builds a List of Result from a <resultlist> element, adding one entry per <result> from its
     * map and id attributes.
     */
    protected static class ResultListParser extends KaliElementHandler
    {
        public static final String TAG = "resultlist";

        private static final int TAG_ID = getNameID(TAG);
        private static final int RESULT_ID = getNameID("result");

        private List<Result> resultList = null;
        private Result result = null;


        public void parse(final XMLName name, final KaliAttributes attributes, final Object obj)
                               throws ParseException
        {
            // A List passed in is appended to; anything else starts a fresh list.
            if (obj instanceof List)
            {
                resultList = (List<Result>)castAsList(obj);
            }
            else
            {
                resultList = new LinkedList<Result>();
            }
            super.parse(name, attributes, obj);
            // parse is entered on the opening element, so it is passed to startElement here.
            startElement(name, attributes);
        }


        public void startElement(final XMLName name, final KaliAttributes attributes)
        {
            int ID = name.uniqueID;

            if (ID == RESULT_ID)
            {
                result = new Result(attributes.getValue("map"),
                                    attributes.getValue("id"));
            }
            // The text buffer is cleared on every start tag; result elements carry their data in
            // attributes.
            buffer.reset();
        }


        public void endElement(final XMLName name) throws ParseException
        {
            int ID = name.uniqueID;

            if (ID == RESULT_ID)
            {
                // Adds the Result built at the matching <result> start tag.
                resultList.add(result);
            }
            else if (ID == TAG_ID)
            {
                //If this is the </resultlist> element, then end parsing
                end(name, null);
            }
        }


        public Object getValue()
        {
            return resultList;
        }


        /**
         * Clears the list and current result once parsing ends, so the handler keeps no reference
         * to the list it produced.
         */
        protected void endParsing()
        {
            super.endParsing();

            resultList = null;
            result = null;
        }
    }
}
