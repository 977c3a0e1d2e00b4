package com.zallevia.jsql;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.util.Calendar;

/**
 * One bound statement parameter. nType holds the java.sql.Types code of the value; 999 means
 * no value was set. Only the value field matching nType is meaningful.
 */
public class Parameter
{
    public int nType = 999;
    public boolean isNull;
    public String strValue;
    public int intValue;
    public long longValue;
    public float floatValue;
    public double doubleValue;
    public boolean booleanValue;
    public BigDecimal bigDecimalValue;
    public byte[] byteArrayValue;
    // milliseconds
    public long timestampValue;
    public Calendar timestampCalendar;
    public InputStream inputStreamReference;
    public int inputStreamLength;
    public boolean inputStreamIsAscii;
    public Reader inputReaderReference;
    // declared as text, ntext or image when the statement was prepared
    public boolean wasPreparedLong;

    // output registration (callable statements)
    public boolean bOut;
    public int nOutIndex;
    public int registeredOutputType;
    public int nScale;

    public Parameter()
    {
    }

    /** Copies every field; streams and readers are shared
     */
    public Parameter copy()
    {
        // This is a shallow copy. Byte arrays, the BigDecimal and the Calendar are shared as well,
        // so changing the array or the calendar in place shows in both objects.
        Parameter p = new Parameter();
        p.nType = nType;
        p.isNull = isNull;
        p.strValue = strValue;
        p.intValue = intValue;
        p.longValue = longValue;
        p.floatValue = floatValue;
        p.doubleValue = doubleValue;
        p.booleanValue = booleanValue;
        p.bigDecimalValue = bigDecimalValue;
        p.byteArrayValue = byteArrayValue;
        p.timestampValue = timestampValue;
        p.timestampCalendar = timestampCalendar;
        p.inputStreamReference = inputStreamReference;
        p.inputStreamLength = inputStreamLength;
        p.inputStreamIsAscii = inputStreamIsAscii;
        p.inputReaderReference = inputReaderReference;
        p.wasPreparedLong = wasPreparedLong;
        p.bOut = bOut;
        p.nOutIndex = nOutIndex;
        p.registeredOutputType = registeredOutputType;
        p.nScale = nScale;
        return p;
    }

    /** Drops the value; an output registration is kept
     */
    public void clear()
    {
        // Only the value fields are reset. bOut, nOutIndex, registeredOutputType, nScale and
        // wasPreparedLong survive.
        nType = 999;
        isNull = false;
        strValue = null;
        intValue = 0;
        longValue = 0;
        floatValue = 0;
        doubleValue = 0;
        booleanValue = false;
        bigDecimalValue = null;
        byteArrayValue = null;
        timestampValue = 0;
        timestampCalendar = null;
        inputStreamReference = null;
        inputStreamLength = 0;
        inputStreamIsAscii = false;
        inputReaderReference = null;
    }

    /** Marks the value as SQL NULL
     */
    public void setNull()
    {
        // Only the flag changes; nType and any earlier value stay as they were.
        isNull = true;
    }
}
