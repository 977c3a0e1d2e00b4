/*
 * Keeps a character large object entirely in memory as a String and serves the JDBC Clob reads,
 * searches and edits from it, with 1-based positions as JDBC uses. Writes made through the streams
 * returned by setAsciiStream or setCharacterStream go into a buffer. They are spliced into the
 * text only when syncFromBuffers runs. Every read, search, length, truncate and setString call
 * runs it before computing its result, so pending stream data is always seen.
 */
package com.zallevia.jsql;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Serializable;
import java.io.StringReader;
import java.io.Writer;
import java.sql.Clob;
import java.sql.SQLException;

public class DataClob implements Clob, Serializable {

    /**
     * Current value; the constructor turns a null argument into an empty string.
     */
    private String text;

    JSQLConnection connection;

    private ByteArrayOutputStream byteBuffer;
    private CharArrayWriter charBuffer;
    /**
     * 1-based position where the next pending stream write is placed; each splice advances it so
     * successive flushes follow one another.
     */
    private long outputPosition;

    public DataClob( JSQLConnection cn, String txt) {
        connection = cn;

        if (txt == null) {
            text = new String();
        }
        else {
        text = txt;
        }
    }

    public InputStream getAsciiStream () throws JSQLException {
        syncFromBuffers();
        if (text==null) {
            return null;
        }
        else {
            // Bytes come from the platform default charset, and the stream is a snapshot, so later
            // edits do not reach it.
            return new ByteArrayInputStream(text.getBytes());
        }
    }
    // Writes what the stream from setAsciiStream or setCharacterStream holds at its position, as
    // setString does, and empties it, so later writes go on after it and earlier ones are not
    // written again.
    private void syncFromBuffers() {
        String written = null;
        // charBuffer is checked first, so when both buffers hold data only the characters are
        // spliced in this call.
        if(charBuffer!=null && charBuffer.size()>0) {
            written = charBuffer.toString();
            charBuffer.reset();
        }else if(byteBuffer!=null && byteBuffer.size()>0) {
            written = new String(byteBuffer.toByteArray());
            byteBuffer.reset();
        }
        if(written!=null) {
            StringBuilder current = new StringBuilder(text);
            // Pads with '\0' characters when the position lies past the end. Example: text "abc",
            // outputPosition 5, written "XY": the length is set to 4 giving "abc\0", replacing
            // 4..6 gives "abc\0XY", and outputPosition becomes 7.
            if(current.length() < outputPosition - 1) current.setLength((int)outputPosition - 1);
            text = current.replace((int)outputPosition - 1, (int)outputPosition - 1 + written.length(), written).toString();
            outputPosition += written.length();
        }
       }

    public Reader getCharacterStream () throws JSQLException {
        syncFromBuffers();
        if (text==null) {
            return null;
        }
        else{
        return (new StringReader(getSubString(1,text.length())));
        }
    }

    public String getSubString (long pos,int length) throws JSQLException {
        if (pos <= 0) {
             JSQLException.makeFromDriverError( connection, null, "Invalid position index:" + pos, null, false);
        }
        syncFromBuffers();
        if (text==null) {
            return null;
        }
        else{
            // The end is clamped to the text length: on "hello", pos 2 and length 10 give
            // substring(1,5), which is "ello".
            return(text.substring((int)pos-1,Math.min(text.length(),(int)pos-1+length)));
        }
    }

    public long position (Clob searchstr, long start) throws JSQLException {

          if (searchstr == null) {
             return -1;
          }

         try{
             // Reads the whole search Clob and searches for it as a string; if that read fails,
             // the driver error is raised and 0 is returned should that call return.
             String what = searchstr.getSubString(1, (int)searchstr.length());
             return(position(what, start));
         }
           catch(SQLException e) {
                JSQLException.makeFromDriverError( connection, null, e.toString(), null, false);
          }
          return(0);

    }

    public long length() throws JSQLException {
         syncFromBuffers();
         if ( text== null ) return 0;

        return text.length();
    }

    public long position( String searchstr,long start)  throws JSQLException {

         if (start <= 0)
              JSQLException.makeFromDriverError( connection, null, "Invalid start index:" + start, null, false);
         if (searchstr == null)
              return -1;
         syncFromBuffers();
         if( text== null )
              return -1;
        // Converts to 0-based for indexOf and back again: on "abcabc", searching "c" from start 4
        // looks from index 3, finds 5 and returns 6; no match gives -1.
        int at = text.indexOf(searchstr,(int)(start-1));
        return at < 0 ? -1 : at + 1;
    }

    public void truncate(long pos) throws SQLException {
        syncFromBuffers();
        // Keeps the first pos characters, so "hello" truncated to 2 leaves "he"; a pos at or
        // beyond the length leaves the text unchanged.
        if(text.length() < pos) {
            return;
        }
        text = text.substring(0,(int)pos);
    }

    public OutputStream setAsciiStream(long pos) throws SQLException {
        if (pos <= 0)
            JSQLException.makeFromDriverError( connection, null, "Invalid position index:" + pos, null, false);
        // Flushes data from any earlier stream at its own position before outputPosition moves to
        // pos; bytes written to the returned stream are decoded with the platform default charset
        // on the next flush.
        syncFromBuffers();
        outputPosition = pos;
        byteBuffer = new ByteArrayOutputStream();
        return byteBuffer;
    }

    public Writer setCharacterStream(long pos) throws SQLException {
        if (pos <= 0)
            JSQLException.makeFromDriverError( connection, null, "Invalid position index:" + pos, null, false);
        syncFromBuffers();
        // As with setAsciiStream, earlier pending data is flushed first, so the new writer starts
        // writing at pos.
        outputPosition = pos;
        charBuffer = new CharArrayWriter();
        return charBuffer;
    }

    public int setString(long pos, String str) throws SQLException {
        return setString(pos,str,0,str.length());
    }

    public int setString(long pos, String str, int offset, int len) throws SQLException {
        // Empty or null input writes nothing and returns 0 before pos is checked.
        if(str == null || str.length() == 0)
            return 0;
        if (pos <= 0)
            JSQLException.makeFromDriverError( connection, null, "Invalid position index:" + pos, null, false);
        syncFromBuffers();
        char[] current = text.toCharArray();
        while(true){
            // Grows the array so pos-1+len fits, with the new cells set to '\0'. Example: "abc",
            // pos 3, len 4 gives an expansion of 3 and a 6-long array; "wxyz" is copied in at
            // index 2, giving "abwxyz". After one growth the expansion is 0, so the loop ends.
            int expansion = (int)pos - 1+ len - current.length;
            if(expansion > 0) {
                char[] working = new char[current.length + expansion];
                System.arraycopy(current, 0, working, 0, current.length);
                current = working;
            }else
                break;
        }
        System.arraycopy(str.toCharArray(), offset, current,(int) pos - 1, len);
        this.text = new String(current);
        return len;
    }

    // JDBC 4.x
    public void free() {
    }

    public Reader getCharacterStream(long pos, long length) throws SQLException {
        // Reader over the requested range, taken from getSubString.
        return new java.io.StringReader(getSubString(pos, (int) length));
    }
}
