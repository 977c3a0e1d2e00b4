/*
 * Writes bytes into a text or image column by running an UPDATETEXT for each write call. The
 * statement names the column through the given table name, column name and hex text pointer. A
 * running position field decides where each chunk is inserted. Every write call becomes its own
 * statement, so nothing is buffered and flush has no work to do.
 */
package com.zallevia.jsql;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class TdsBinaryOutputStream extends OutputStream{
    private String textPointer;
    //private data
    private String tableName;
    private String columnName;
    /**
     * This starts at the constructor's currentPosition and is cast to int when it is bound as the
     * insert offset.
     */
    private long position = 0; //in the data, the current place which we're writing out.
    
    private JSQLConnection connection;

    /**
     * Given the textpointer, table name, and column name, write out to that column.
     */
    public TdsBinaryOutputStream(long currentPosition, JSQLConnection connection,  String textPointer, String tableName, String columnName){
        this.connection = connection;
        this.textPointer = textPointer;
        this.tableName = tableName;
        this.columnName = columnName;
        this.position = currentPosition;
    }
    
    public void write(int b) throws IOException{
        try {
            writeChunk(new byte[] { (byte) b });
        } catch (SQLException e) {
            throw new IOException(e.getMessage());
        }
    }

    public void write(byte[] data) throws IOException{
        // A null or empty array sends no statement and leaves position unchanged.
        if ( (data == null) || (data.length == 0) ) return;
        try {
            writeChunk(data);
        } catch (SQLException e) {
            throw new IOException(e.getMessage());
        }        
    }
    
    public void write(byte[] buf, int off, int len) throws IOException{
        // Only the requested slice is copied, because writeChunk always sends its whole array.
        byte[]dt = new byte[len];
        System.arraycopy(buf, off, dt, 0, len);
        try {
            writeChunk(dt);
        } catch (SQLException e) {
            throw new IOException(e.getMessage());
        }
        
    }
    
    private void writeChunk(byte[] data) throws SQLException {
        // The delete length is 0, so each chunk is inserted at the position without replacing
        // existing data.
        String updateTextCommand = "UPDATETEXT " + tableName + "." + columnName + " 0x" + textPointer  + " " + "?" + " 0 " + "?"; 
        PreparedStatement stmt = connection.prepareStatementUncached(updateTextCommand);
        stmt.setInt(1, (int)position);
        stmt.setBytes(2, data);
        stmt.execute();
        // Advancing by the chunk length makes the next write land right after this one.
        position += data.length;
        stmt.close();
    }
}
