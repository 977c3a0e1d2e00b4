/*
 * Keeps up to 100 prepared statement handles in a fixed array that fills from the front and is
 * never emptied, so every scan can stop at the first null slot. getHandle finds a handle by exact
 * SQL text and then parameter hash. cacheStatement stores a new one, and callers can check isFull
 * first.
 */
package com.zallevia.jsql;

import java.io.Serializable;

public class PreparedStatementPool implements Serializable {	
	private final static int MAX_SIZE = 100;
	PreparedStatementHandle [] statements = new PreparedStatementHandle[MAX_SIZE];
	private int reissueCount;
	
	public PreparedStatementHandle getHandle( JSQLConnection con, String sql, Parameter [] params ) {
		for ( int i = 0 ; i < MAX_SIZE ; i++ ) {
			if ( statements[i] == null ) {
				break;
			}
			// Try to match against one of the pre-cached statements.			
			if ( statements[i].stmtSql.equals( sql ) ) {
				// The parameter hash is computed only after the SQL text matches, and is
				// recomputed for each entry with equal SQL.
				long nParamHash = PreparedStatementHandle.hashParams( params, con.asciiStringParameters );
				if ( nParamHash == statements[i].nParamHash ) {
					reissueCount++;
					return statements[i];
				}
			}
		}
		return null;
	}
	
	private int firstFreeSlot() {
		int i;
		for ( i = 0 ; i < MAX_SIZE ; i++ ) {
			if ( statements[i] == null ) {
				break;
			}
		}
		return i;		
	}

	public String stats() {
		// firstFreeSlot equals the number of cached statements because slots fill contiguously.
		return new StringBuffer().append("Pooled statements:").append(firstFreeSlot()).append(", Re-issued handles:").append(reissueCount).append(", Max size:" ).append(MAX_SIZE).toString();
	}
	
	public boolean isFull() {
		return  ( firstFreeSlot() == MAX_SIZE );
	}
	
	/**
	 * Does nothing when all 100 slots are taken.
	 */
	public void cacheStatement( PreparedStatementHandle handle ) {
		for ( int i = 0 ; i < MAX_SIZE ; i++ ) {
			if ( statements[i] == null ) {
				statements[i] = handle;				
				break;
			}
		}
		return;
	}
}
