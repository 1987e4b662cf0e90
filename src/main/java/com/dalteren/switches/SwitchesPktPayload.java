/*
 * Holds a packet body as string scalars and named tables, writes it as separator-delimited UTF-8
 * text, and rebuilds it from one or more received chunks. encode emits each scalar as key, field
 * separator, value, record separator, then each table as a "_list" header record, a column-name
 * record, one record per row and a closing empty record. decode walks a chunk with a one-element
 * index array shared by readField, readRecord, readList and readString. A table or "_data" body
 * split across chunks is continued through the currentList and output-file fields, which survive
 * between calls until a call passes complete.
 */
package com.dalteren.switches;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class is mutable and thread-safe.
 */
public class SwitchesPktPayload
{
    /*****************************************************************
     * Packet accessors and mutators
     *****************************************************************/
    public synchronized File getFile() { return outputFile; }
    /**
     * Both stay null until decode meets its first "_data" entry, which sets them together.
     */
    public synchronized String getFileName() { return outputFileName; }

    /**
     * The iterator is over the HashMap's key set, so its order is unspecified and the lock is
     * released as soon as this method returns.
     */
    public synchronized Iterator<String> getScalarKeys() { return scalars.keySet().iterator(); }
    public synchronized String getScalar(String key) { return scalars.get(key); }

    /**
     * A null value is stored as given; encode then writes an empty value, which decode reads back
     * as an empty string rather than null.
     */
    public synchronized void setScalar(String key, String value) {
        scalars.put(key, value);
    }

    public synchronized Iterator<String> getTableKeys() { return lists.keySet().iterator(); }
    public synchronized SwitchesTable getTable(String key) { return lists.get(key); }

    /**
     * Convenience method for setting a value with a single-column list
     * @param key the table name or list name
     * @param value the column data
     */
    public synchronized void setList(String key, List<String> value) { setList(key, new SwitchesTable(Collections.singletonMap(key, value))); }
    /**
     * Stores the table under key, replacing any earlier one; the single-column overload uses the
     * list name as its only column name.
     */
    public synchronized void setList(String key, String[] columnNames, String[][] value) { setList(key, new SwitchesTable(columnNames, value)); }
    public synchronized void setList(String key, SwitchesTable value) { lists.put(key, value); }

    /**
     * The caller owns out: nothing here flushes or closes it. Keys and values are written without
     * escaping, so they must not contain byte 0 or byte 1, or decode would split them at those
     * bytes.
     */
    public synchronized void encode(OutputStream out)
        throws IOException
    {
        // On UnsupportedEncodingException the catch block repeats the same layout using the
        // platform default charset.
        try {
            // Write the packet scalars to the output stream
            for (Map.Entry<String, String> entry : scalars.entrySet()) {
                out.write(entry.getKey().getBytes(ENCODING));
                out.write(FIELD_SEPARATOR);
                String value = entry.getValue();
                // A null value leaves the field empty: key, byte 1, byte 0.
                if (value != null)
                    out.write(value.getBytes(ENCODING));
                out.write(RECORD_SEPARATOR);
            }

            // Write the packet tables/lists to the output stream
            if (lists.size() > 0) {
                // Encode the list designation
                byte[] listType = LIST_TYPE.getBytes(ENCODING);
                // Each table opens with the record "_list", byte 1, name, byte 0; decode starts a
                // new table only on that exact key.
                for (Map.Entry<String, SwitchesTable> listInfo : lists.entrySet()) {
                    out.write(listType);
                    out.write(FIELD_SEPARATOR);
                    out.write(listInfo.getKey().getBytes(ENCODING));
                    out.write(RECORD_SEPARATOR);

                    // Encode the table data
                    SwitchesTable table = listInfo.getValue();
                    // A null table still gets its header and closing byte 0, but no column or row
                    // records.
                    if (table != null) {
                        int numCols = table.getColumnCount();
                        // Encode the list column names
                        String[] columns = table.getColumnNames();
                        // i is incremented as the name is read, so the test after it tells whether
                        // this was the last column: names are joined by byte 1 and the last ends
                        // with byte 0.
                        for (int i = 0; i < numCols; ) {
                            String columnName = columns[i++];
                            if (columnName != null)
                                out.write(columnName.getBytes(ENCODING));
                            if (i < numCols)
                                out.write(FIELD_SEPARATOR);
                            else    // Encoding the final column name
                                out.write(RECORD_SEPARATOR);
                        }

                        // Encode the list column data
                        Iterator<String[]> rowIter = table.getRows();
                        while (rowIter.hasNext()) {
                            String[] row = rowIter.next();
                            if (row != null) {
                                int i;
                                for (i = 0; i < row.length; ) {
                                    String value = row[i++];
                                    if (value != null)
                                        out.write(value.getBytes(ENCODING));
                                    if (i < row.length)
                                        out.write(FIELD_SEPARATOR);
                                }
                                // Rows shorter than the column count are padded with field
                                // separators; a two-value row in a three-column table is written
                                // v0 1 v1 1 0, so decode still finds one field per column.
                                while (i++ < numCols)
                                    out.write(FIELD_SEPARATOR); // End of field
                                out.write(RECORD_SEPARATOR);
                            }
                        }
                    }

                    // Indicate the end of the table or list
                    out.write(RECORD_SEPARATOR);
                }
            }
        }
        catch (UnsupportedEncodingException e) {
            // Write the packet scalars to the output stream
            for (Map.Entry<String, String> entry : scalars.entrySet()) {
                out.write(entry.getKey().getBytes());
                out.write(FIELD_SEPARATOR);
                String value = entry.getValue();
                if (value != null)
                    out.write(value.getBytes());
                out.write(RECORD_SEPARATOR);
            }

            // Write the packet tables/lists to the output stream
            if (lists.size() > 0) {
                // Encode the list designation
                byte[] listType = LIST_TYPE.getBytes();
                for (Map.Entry<String, SwitchesTable> listInfo : lists.entrySet()) {
                    out.write(listType);
                    out.write(FIELD_SEPARATOR);
                    out.write(listInfo.getKey().getBytes());
                    out.write(RECORD_SEPARATOR);

                    // Encode the table data
                    SwitchesTable table = listInfo.getValue();
                    if (table != null) {
                        int numCols = table.getColumnCount();
                        // Encode the list column names
                        String[] columns = table.getColumnNames();
                        for (int i = 0; i < numCols; ) {
                            String columnName = columns[i++];
                            if (columnName != null)
                                out.write(columnName.getBytes());
                            if (i < numCols)
                                out.write(FIELD_SEPARATOR);
                            else    // Encoding the final column name
                                out.write(RECORD_SEPARATOR);
                        }

                        // Encode the list column data
                        Iterator<String[]> rowIter = table.getRows();
                        while (rowIter.hasNext()) {
                            String[] row = rowIter.next();
                            if (row != null) {
                                int i;
                                for (i = 0; i < row.length; ) {
                                    String value = row[i++];
                                    if (value != null)
                                        out.write(value.getBytes());
                                    if (i < row.length)
                                        out.write(FIELD_SEPARATOR);
                                }
                                while (i++ < numCols)
                                    out.write(FIELD_SEPARATOR); // End of field
                                out.write(RECORD_SEPARATOR);
                            }
                        }
                    }

                    // Indicate the end of the table or list
                    out.write(RECORD_SEPARATOR);
                }
            }
        }
    }


    /**
     * Parses len bytes from offset; complete marks the packet's last chunk. Each loop pass reads
     * one key and dispatches on it, and the helpers advance index[0] through the shared array, so
     * every branch must leave it at the start of the next entry. A null array or non-positive len
     * returns at once, even when complete is set, so file and list state are not reset.
     */
    public synchronized void decode(byte[] bytes, int offset, int len, boolean complete)
    {
        if (bytes == null || len <= 0)
            return;

        int end = offset + len;
        // A one-element array lets the static readers move the position and return a string at the
        // same time.
        int[] index = { offset };

        do {
            // Kept so the continuation branch can rewind: there the key just read is really the
            // first value of a table row.
            int prevIndex = index[0];
            String key = readField(bytes, index, end);
            if (LIST_TYPE.equals(key)) {
                // Read the table/list name
                currentListName = key = readRecord(bytes, index, end);
                currentList = readList(bytes, index, end);
                SwitchesTable table = new SwitchesTable(currentList);
                setList(key, table);
                // The table is closed when the two bytes just consumed are both byte 0, the last
                // row's end and the empty closing record. A chunk ending right after one row's
                // byte 0 leaves currentList set, so the next chunk's rows are appended.
                if (bytes[index[0] - 1] == RECORD_SEPARATOR &&
                    bytes[index[0] - 2] == RECORD_SEPARATOR)
                {
                    // End of table/list encountered
                    currentList = null;
                }
            }
            else if (DATA_TYPE.equals(key)) {
                // A data entry is "_data", byte 1, name, byte 1, decimal byte count, byte 0, then
                // that many raw bytes.
                key = readField(bytes, index, end);
                String dataLenStr = readRecord(bytes, index, end);
                int dataLen;
                try {
                    dataLen = Integer.parseInt(dataLenStr);
                }
                catch (NumberFormatException e) {
                    break;
                }
                // A non-numeric, negative or too-large count stops parsing of this chunk; the
                // complete handling below still runs.
                if (dataLen < 0 || dataLen > end - index[0])
                    break;

                if (outputFile == null) {
                    // The first data chunk names the file.
                    outputFileName = key;

                    // Create the output file for the payload data.
                    try {
                        // createTempFile needs a prefix of at least three characters, so short
                        // names are padded: "a" gives "a__", while "report" stays "report". The
                        // file is deleted when the JVM exits.
                        outputFile = File.createTempFile((key + "___").substring(0, Math.max(3, key.length())), null);
                        outputFile.deleteOnExit();
                        FileOutputStream fileStream = new FileOutputStream(outputFile);
                        // BufferedOutputStream rejects a size of zero, so an empty first entry
                        // uses the default buffer size.
                        outputStream = dataLen > 0 ? new BufferedOutputStream(fileStream, dataLen) : new BufferedOutputStream(fileStream);
                    }
                    catch (IOException e) {
                        // If creation fails, outputStream stays null and the data bytes below are
                        // not written but are still skipped.
                        e.printStackTrace();
                    }
                }

                // Write the file data to the output file.
                if (outputStream != null) {
                    try {
                        outputStream.write(bytes, index[0], dataLen);
                        outputStream.flush();
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // Moves past the raw bytes so the next pass starts at the following entry.
                index[0] += dataLen;
            }
            else if (key.length() > 0 && key.charAt(0) == '_') {
                // Unsupported special field - cannot decode unknown data length
                break;
            }
            else if (currentList != null) {
                // Decode the data in the open list
                index[0] = prevIndex;
                // Rewound to prevIndex, the continuation parser adds whole rows to the existing
                // column lists, and the table is rebuilt from all rows so far, replacing the
                // stored one.
                currentList = readList(bytes, index, end, currentList);
                setList(currentListName, new SwitchesTable(currentList));
                // Closes the table when the parser stopped inside the chunk or on a trailing byte
                // 0, and the last two bytes consumed are both byte 0; an index below 2 skips that
                // two-byte check.
                if ((index[0] < end || bytes[index[0] -1] == RECORD_SEPARATOR) &&
                    /* Account for zero-length tables/lists being sent. */
                    (index[0] < 2 || (
                    bytes[index[0] -1] == RECORD_SEPARATOR &&
                    bytes[index[0] -2] == RECORD_SEPARATOR)))
                {
                    // End of table/list encountered
                    currentList = null;
                }
            }
            else {
                // The key is already decoded and the value is being decoded.
                String value = readRecord(bytes, index, end);
                // Any other key is a scalar whose value runs to the next byte 0; a repeated key
                // overwrites the earlier value.
                setScalar(key, value);
            }
        }
        while (index[0] < end);

        // On the last chunk the open table is dropped and the data file is closed; outputFile and
        // outputFileName still point at it afterwards.
        if (complete) {
            currentListName = null;
            currentList = null;
            if (outputStream != null) {
                try {
                    outputStream.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
                finally {
                    outputStream = null;
                }
            }
        }
    }


    /**
     * Formats as "{ scalars; tables }" from the maps' own toString, without taking the lock.
     */
    public String toString()
    {
        String str = scalars.toString();
        StringBuilder sb = new StringBuilder(str.length() + 50);
        sb.append("{ ");
        sb.append(str);
        sb.append("; ");
        str = lists.toString();
        sb.append(str);
        sb.append(" }");
        return sb.toString();
    }

    SwitchesPktPayload() {}

    private final Map<String, String> scalars = new HashMap<String, String>(4);
    private final Map<String, SwitchesTable> lists = new HashMap<String, SwitchesTable>(4);

    /**
     * The three file fields are set by decode from the first "_data" entry and persist across
     * calls; outputStream is open only until a call with complete set.
     */
    private String outputFileName;
    private File outputFile;
    private OutputStream outputStream;

    /**
     * Name and columns of a table whose rows may continue in the next chunk; null when no table is
     * open.
     */
    private String currentListName;
    private Map<String, List<String>> currentList;

    /**
     * The encoding this class uses to encode/decode packet data.
     */
    private static final String ENCODING = "UTF-8";

    /**
     * Byte 0 ends a record and byte 1 ends a field. Keys starting with an underscore are reserved:
     * decode understands these two and stops on any other.
     */
    private static final byte RECORD_SEPARATOR = 0;
    private static final byte FIELD_SEPARATOR = 1;
    private static final String LIST_TYPE = "_list";
    private static final String DATA_TYPE = "_data";

    private static String readField(byte[] bytes, int[] index, int end)
    {
        return readString(bytes, index, end, FIELD_SEPARATOR);
    }

    private static String readRecord(byte[] bytes, int[] index, int end)
    {
        return readString(bytes, index, end, RECORD_SEPARATOR);
    }

    /**
     * Reads the column-name record into a LinkedHashMap so wire order is kept, since row values
     * are matched to columns by position. A repeated name replaces the earlier empty list, leaving
     * one column.
     */
    private static Map<String, List<String>> readList(byte[] bytes, int[] index, int end)
    {
        // Read the list header record
        Map<String, List<String>> listMap = new LinkedHashMap<String, List<String>>(16);
        // The reader reports in delim which separator ended each name, or -1 at the end of the
        // bytes.
        byte[] delim = new byte[1];
        do {
            String key = readString(bytes, index, end, delim);
            listMap.put(key, new LinkedList<String>());
        }
        while (delim[0] >= 0 && delim[0] != RECORD_SEPARATOR);

        // Read in the list body records
        return readList(bytes, index, end, listMap);
    }

    /**
     * Reads rows until a record starts with byte 0, the table's closing record, or the bytes run
     * out; each row reads one value per column, the last with readRecord.
     */
    private static Map<String, List<String>> readList(byte[] bytes, int[] index, int end, Map<String, List<String>> listMap)
    {
        Set<String> columns = listMap.keySet();
        String value;
        while (index[0] < end && bytes[index[0]] != RECORD_SEPARATOR) {
            for (Iterator<String> itr = columns.iterator(); itr.hasNext(); ) {
                String col = itr.next();
                if (itr.hasNext())
                    value = readField(bytes, index, end);
                else
                    value = readRecord(bytes, index, end);
                List<String> columnData = listMap.get(col);
                columnData.add(value);
            }
        }

        // Make sure that the end record is skipped
        final int offset = index[0];
        // Consuming the closing byte 0 puts two zero bytes just before index, which is what decode
        // checks to close the table.
        if (offset < end && bytes[offset] == RECORD_SEPARATOR)
            ++index[0];

        return listMap;
    }

    /**
     * Scans from index[0] through the first delimiter byte, or to finalEnd, and moves index[0]
     * past it. The last byte consumed is excluded: for bytes a b 1 c from 0 with delimiter 1,
     * index becomes 3 and the result is "ab".
     */
    private static String readString(byte[] bytes, int[] index, int finalEnd, byte delimiter)
    {
        // Parse the field or record text value.
        final int start = index[0];
        int end = start;
        while (end < finalEnd && bytes[end++] != delimiter) {}
        index[0] = end;

        // Create a string value of the field or record
        String key;
        // A delimiter at the start gives end = start + 1 and so the empty string.
        if (start + 1 < end) {
            try {
                key = new String(bytes, start, end -start -1, ENCODING);
            }
            catch (UnsupportedEncodingException e) {
                key = new String(bytes, start, end -start -1);
            }
        }
        else {
            key = "";
        }

        return key;
    }

    /**
     * Like the reader above but stops at either separator and reports it in delimiter[0]; it
     * reports -1 whenever the scan reaches finalEnd, even if the last byte read was a separator.
     * One byte is read before the bound is tested, so index[0] must be below finalEnd.
     */
    private static String readString(byte[] bytes, int[] index, int finalEnd, byte[] delimiter)
    {
        // Parse the field or record text value.
        final int start = index[0];
        int end = start;
        byte b;
        do
            b = bytes[end++];
        while (end < finalEnd && b != FIELD_SEPARATOR && b != RECORD_SEPARATOR);
        if (end < finalEnd)
            delimiter[0] = b;
        else
            delimiter[0] = -1;  // End of bytes encountered
        index[0] = end;

        // Create a string value of the field or record
        String key;
        if (start + 1 < end) {
            try {
                key = new String(bytes, start, end -start -1, ENCODING);
            }
            catch (UnsupportedEncodingException e) {
                key = new String(bytes, start, end -start -1);
            }
        }
        else {
            key = "";   // No value exists in the field or record
        }

        return key;
    }
}
