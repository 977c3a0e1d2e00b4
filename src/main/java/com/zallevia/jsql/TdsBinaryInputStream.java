package com.zallevia.jsql;

import java.io.IOException;
import java.io.InputStream;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Output an InputStream object so it can be read from conventionally.
 * TdsBinaryInputStream will read a blob or byte array via readtext commands
 * as needed.
 */

public class TdsBinaryInputStream extends InputStream
{
    /**
     * offset is where the next READTEXT starts, counted in bytes or chars depending on dataMode.
     * mark, reset and skip only move this number.
     */
    protected int markPosition;
    protected int dataMode;
    protected int columnIndex;
    protected long totalLength;
    protected String textPointer;
    protected String tableName;
    protected String columnName;
    protected int offset;
    protected JSQLConnection connection;
    protected JSQLStatement statement; //the statement that executes readTexts
    protected JSQLStatement sourceStatement;//the statement which produced
                                            //the resultset which contained this
                                            //textpointer.

    /**
     * Construct from an initial TDS packet, which we get after issueing a query
     *   @param data     The raw bytes of the TDS packet-- contains the total length, the textpointer, and the first data
     *                   return from the server.
     *   @param columnIndex  The column index of the blob, where the textPointer is. This information is needed for the ReadText call.
     *   @param dataMode If 0 then treat as raw bytes, otherwise do as character data.
     *
     *
     */
    public TdsBinaryInputStream(JSQLConnection connection, JSQLStatement sourceStatement, byte[]data, int columnIndex, int dataMode)throws JSQLException{
            // data starts with the total length as 16 characters of text, then one byte, then the
            // 16-byte text pointer.
            this(connection, sourceStatement, parseLength(data), readTextPointer(data), columnIndex, dataMode);
    }

    /**
     * The length is parsed somehow from the data.... then the textpointer, then the rest is data.
     */
    public TdsBinaryInputStream(JSQLConnection connection, JSQLStatement sourceStatement, long parsedLength, String parsedTextPointer, int columnIndex, int dataMode) throws JSQLException{
        this.dataMode = dataMode;
        this.connection = connection;
        this.sourceStatement = sourceStatement;
        this.columnIndex = columnIndex;
        this.totalLength = parsedLength;
        this.textPointer = parsedTextPointer;
        
        try{
            // READTEXT commands run on this separate uncached statement, which close() shuts.
            this.statement = (JSQLStatement)connection.createUncachedStatement();
        }catch(SQLException e){
             JSQLException.makeFromDriverError(connection, this.statement, e.getMessage(), null, true);
        }
        // Table and column names come from the source statement's metadata at columnIndex.
        Columns cols = sourceStatement.columns;
        columnName = cols.column[columnIndex].name;
        tableName = cols.column[columnIndex].tableName;
             offset = 0;
    }

    private Object readChunk(Object chunkData, long length)throws IOException{
        ResultSet rs;
        try{
            // Reads length units starting at offset. For example, offset 0 and length 100 covers
            // units 0 to 99, and the next offset is 100.
            String readTextCommand = "READTEXT " + tableName + "." + columnName + " 0x" +  textPointer + " " + offset + " " + length;
            rs = statement.executeQuery(readTextCommand);
            rs.next();
            byte[] retBytes = null;
            char[] retChars = null;
            long actualLength;
            if(dataMode == 0 ) {
                retBytes = rs.getBytes(1);
                actualLength = retBytes.length;
            }
            else {
                String retString = rs.getString(1);
                retChars = retString.toCharArray();
                actualLength = retChars.length;
            }
            // A reply of any other length fails the read and leaves offset unchanged.
            if(actualLength != length)
                throw new IOException("Wrong " + ((dataMode == 0)? "byte[]": "char[]") + " length, expect:" + length + " got:" + actualLength );
            rs.close();
            offset  += length;
            return (dataMode == 0) ? retBytes : retChars;
        }catch(java.sql.SQLException e ){
            throw new IOException(e.getMessage());
        }
    }

    private static long parseLength(byte[] data){
        // Only the first 16 characters count, trimmed of padding. Values beyond int range throw
        // NumberFormatException.
        return Integer.parseInt(new String(data).substring(0, 16).trim());
    }

     private static String readTextPointer(byte[] data){
        int startPoint = 17; // skip the 16-byte length and one more byte
        int length = 16;
        byte[] textPointerBytes = new byte[length];
        System.arraycopy(data, startPoint, textPointerBytes,0, textPointerBytes.length);
        StringBuffer sb = new StringBuffer(textPointerBytes.length * 2);
        for (int i = 0; i < textPointerBytes.length; i++) {
            // Each byte becomes two hexDigits characters, high nibble first, so the pointer is 32
            // characters long.
            sb.append(ParameterUtils.hexDigits[((textPointerBytes[i] & 0xf0) >> 4)]);
            sb.append(ParameterUtils.hexDigits[(textPointerBytes[i] & 0x0f)]);
        }
        return new String(sb);
     }

    public int read(byte[] b, int off, int len)throws IOException{
        return readObject(b, off, len);
    }
    
    public int read(byte[] b)throws IOException{
        return read(b, 0, b.length);
    }
    /**
     * dataObj must be byte[] when dataMode is 0 and char[] otherwise, or the cast throws
     * ClassCastException.
     */
    public int readObject(Object dataObj, int off, int len)throws IOException{
        //read as a byte[] or a char[] depending on the initializing data mode.

        if(dataObj == null) throw new NullPointerException("null bufer specified");

        byte[] bytes = null;
        char[] chars = null;
        int actualLen = 0; //actual number of bytes read

        int bufferSpace = (dataMode == 0) ? ((byte[])dataObj).length - off :  //number of bytes available
                                            ((char[])dataObj).length - off;

        // len is clipped to the room after off.
        if(bufferSpace < len) len = bufferSpace;
        if(len == 0) return 0; // READTEXT with size 0 would read 4 KB
       
        // For example, with totalLength 100, offset 90 and len 20, the else branch returns 10 and
        // the next call returns -1.
        if (offset + len <= totalLength) { //read thru the most you can read in and return what you asked for
            Object obj = readChunk(dataObj, len);
            System.arraycopy(obj, 0, dataObj, off, len);
            return len;
        }
        else{ /* you asked for more than is left */
            actualLen = (int)totalLength  - offset; //how much data was left?
            if(actualLen > 0){ /* some bytes were read thru, less than they asked for */
                Object obj = readChunk(dataObj, actualLen);
                System.arraycopy(obj, 0, dataObj, off, actualLen);
                return actualLen;
            }
            else return -1; //thru nothing, we reached the end.
        }

    }

    /**
     * In char mode the char value is returned, so results can exceed 255.
     */
    public int read() throws IOException{
        if(dataMode == 0) {
            byte[] returnVal = new byte[1];
            int readvar = readObject(returnVal, 0,  1);
            if(readvar != -1 ) return returnVal[0] & 0xff;
            else return -1;
        }else {
            char[] returnVal = new char[1];
            int readvar = readObject(returnVal, 0,  1);
            if(readvar != -1 ) return returnVal[0];
            else return -1;
        }
    }

    /**
     * The read limit is ignored; data is fetched again by offset, so reset can return to any
     * earlier mark.
     */
    public void mark(int val) {
        markPosition = offset;
    }

    public synchronized void reset()throws IOException{
        offset = markPosition;
    }

    public boolean markSupported(){
        return true;
    }

    /**
     * Skipping past the end stops at totalLength. For example, offset 90, n 50 and length 100
     * returns 10.
     */
    public long skip(long n) throws IOException{
        int from = offset;
        if(offset + n >= totalLength ) offset = (int)totalLength;
        else offset += (int)n;
        return offset - from;
    }

    /**
     * Counts units left in the column, not buffered ones; every read still goes to the server.
     */
    public int available() throws IOException{
        return (int)(totalLength - offset);
    }

    /**
     * Closes only the READTEXT statement, not the source statement or the connection.
     */
    public void close() throws IOException{
        try{
            statement.close();
        }catch(SQLException e){
            throw new IOException(e.getMessage());
        }
    }

}
