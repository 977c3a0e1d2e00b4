package com.zallevia.jsql;

import java.sql.Types;

/**
 * One row of the type table: the SQL92 name, SQL Server name, Java class name and JDBC type for a
 * native type code.
 */
class  DataType
{
    public String  sTypeNameSQL92;      			//SQL92 typename
    public String  sTypeNameSQLServer;	        //SQL Server typename
    public String  sClassName;          			//String typename of defining class.
    public int     nJdbcType;           			//JDBC type
    public boolean bSearchable;
    /**
     * Returned for unknown codes: empty names, Types.NULL, not searchable.
     */
    public DataType() {
            sTypeNameSQL92 = "";
            sTypeNameSQLServer = "";
            sClassName = ""; //Object name as defined in DataTypes class and/or ResultSetMetaDataColumn
            nJdbcType = Types.NULL; //Corresponding JDBC type.
            bSearchable = false;
        }


    public DataType(String sT1,String sT2,String sCN, int nT)
        {
            sTypeNameSQL92 = sT1;
            sTypeNameSQLServer = sT2;
            sClassName = sCN; //Object name as defined in DataTypes class and/or ResultSetMetaDataColumn
            nJdbcType = nT; //Corresponding JDBC type.
            // Entries start as searchable; table rows that differ clear the flag after
            // construction.
            bSearchable = true;
        }

  }
