/*
 * Writes characters into a text column through UPDATETEXT statements. Each write overload turns
 * its input into a String and passes it to writeText, which runs one statement immediately and
 * then moves the position forward. Close and flush do nothing, because no data is ever held back.
 */
package com.zallevia.jsql;

import java.io.IOException;
import java.io.Writer;
import java.sql.SQLException;
import java.sql.Statement;

public class TdsCharacterWriter extends Writer{
    
    private String textPointer;
    //private data
    private String tableName;
    private String columnName;
    /**
     * The insertion point for the next write, taken from the constructor and advanced after each
     * statement runs.
     */
    private long position = 0; //in the data, the current place which we're writing out.
  private JSQLConnection connection;
    
    public TdsCharacterWriter(long currentPosition, JSQLConnection connection, String textPointer, String tableName, String columnName){
        this.connection = connection;
        this.textPointer = textPointer;
        this.tableName = tableName;
        this.columnName = columnName;
        this.position = currentPosition;
      }
    
    /**
     * There is no buffer and no held statement to release, since each write has already executed
     * and closed its own statement.
     */
    public void close() throws IOException{}
    public void flush() throws IOException{}
    public void write(char[] cbuf) throws IOException{
        // A null or empty array is ignored, while the offset-based overload throws on a null
        // array.
        if ( (cbuf == null) || (cbuf.length == 0) ) return;
        String stringVal = "";
        for(int i = 0; i < cbuf.length; i++) {
            stringVal += cbuf[i];
        }
        try {
            writeText(stringVal);
        } catch (SQLException e) {
            throw new IOException(e.getMessage());
        }
    }
    
    public void write(char[] cbuf, int off, int len) throws IOException{
        if (cbuf == null) 
            throw new NullPointerException ("The data is null");
        
        if (off < 0)
            throw new IndexOutOfBoundsException("The offset is negative");
        
        if (len < 0)
            throw new IndexOutOfBoundsException("The length is negative");
        
        // For example, off 3 and len 5 need at least 8 chars, so a 7-char array is rejected before
        // any SQL runs.
        if (off + len > cbuf.length)
            throw new IndexOutOfBoundsException("Offset + length is greater than the byte[] length.");
      
        String stringVal = new String(cbuf).substring(off, off+len);
        try {
            writeText(stringVal);
        } catch (SQLException e) {
            throw new IOException(e.getMessage());
        }
    }
    
    public void write(int c) throws IOException{
        try {
            String stringVal = "" + (char)c;
            writeText(stringVal);
        } catch (SQLException e) {
            throw new IOException(e.getMessage());
        }
    }
    
    public void write(String str, int off, int len) throws IOException{
        // The String is converted to a char array so the same bounds checks apply.
        write(str.toCharArray(), off, len);
    }

    public void write(String str) throws IOException{
        try {
            writeText(str);
        } catch (SQLException e) {
            throw new IOException(e.getMessage());
        }
    }    

    private void writeText(String text) throws SQLException{
        // single quotes are doubled so the text stays inside the SQL literal
        String updateTextCommand = "UPDATETEXT " + tableName + "." + columnName + " 0x" + textPointer  + " " + position + " 0 " + "'"+ text.replace("'", "''") + "'"; 
        Statement stmt = connection.createUncachedStatement();
        stmt.execute(updateTextCommand);
        // The position moves by the unescaped length, so a text of it's advances it by 4 even
        // though the literal holds 5 characters.
        position += text.length();
        stmt.close();
   }
}
