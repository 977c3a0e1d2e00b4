/*
 * Collects static helpers that the driver uses to decode little-endian wire bytes into Java
 * integers, decimals, money, floats and timestamps, to encode timestamps as a day count plus
 * 1/300-second ticks, and to map JDBC type codes to SQL Server type names. Timestamp encoding and
 * decoding share the leap-year helpers and the month table, and daysAndTimeToTimestamp is the
 * common back end of both the 4-byte and the 8-byte timestamp layouts. Other helpers parse
 * connection URLs into properties, convert GUID strings to and from 16 bytes, and quote all-digit
 * names. The static initializer fills the hex digit table used by bytesToGUID and records the JDK
 * version and the Cp1252 flag once, at class load, before any method runs.
 */
package com.zallevia.jsql;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.TimeZone;

public final class Util
{
    private static final long epochOffsetDays = 25567;
    private static final long secondsPerDay = 86400;

    /**
     * Filled by the static initializer from java.version; it keeps Unknown only if reading the
     * system properties threw.
     */
    private static String jdkVersion = "Unknown";
    /**
     * Uppercase hex digit table indexed by nibble value 0 to 15, built in the static initializer
     * and read by bytesToGUID.
     */
    private static char[] hexDigits = null;
    /**
     * True only when the file.encoding property, trimmed, equals Cp1252 exactly; read back through
     * getCp1252.
     */
    private static boolean isCp1252 = false;
    static
    {
        try
        {
            java.util.Properties props = System.getProperties();
            jdkVersion = props.getProperty("java.version");
        }
        catch (Exception e)
        {
            // can't even get property!
        }

        // initialize local data
        int i;

        // Index i holds the character for nibble i, so 0 to 9 map to '0' to '9' and 10 to 15 to
        // 'A' to 'F', which is why bytesToGUID prints uppercase.
        hexDigits = new char[16];
        for (i = 0; i < 10; i++)
            hexDigits[i] = (char)('0' + i);
        for (i = 0; i < 6; i++)
            hexDigits[i + 10] = (char)('A' + i);

        TimeZone.getDefault();

        try
        {
            // The comparison is case-sensitive, so an encoding reported as cp1252 in lower case
            // leaves the flag false.
            String encoding = System.getProperty("file.encoding").trim();
            if (encoding.equals("Cp1252"))
                isCp1252 = true;
        }
        catch (java.lang.SecurityException e)
        {
            // can't get system props!
        }
    }

    /**
     * Reads two bytes as a little-endian 16-bit value: {0x34, 0x12} gives 0x1234, and a high byte
     * of 0x80 or more makes the result negative after the short cast.
     */
    static short readShort(byte[] b, int start)
    {
        int byte0 = b[start] & 0xff;
        int byte1 = b[start + 1] & 0xff;
        return (short)(byte0 | (byte1 << 8));
    }

    /**
     * Reads four bytes as a little-endian int; each byte is masked to 0..255 first so sign
     * extension cannot fill the upper bits with ones, e.g. {0xFF, 0, 0, 0} gives 255, not -1.
     */
    static int readInt(byte[] b, int start)
    {
        int byte0 = b[start + 0] & 0xff;
        int byte1 = b[start + 1] & 0xff;
        int byte2 = b[start + 2] & 0xff;
        int byte3 = b[start + 3] & 0xff;
        return byte0 | (byte1 << 8) | (byte2 << 16) | (byte3 << 24);
    }

    public static int majorVersion()
    {
        return 5;
    }

    public static String minorVersion()
    {
        return "52";
    }

    static String getDriverName()
    {
        return "JSQL";
    }

    /**
     * With servername false this returns the bare JSQLConnect name; with true it appends the
     * version from majorVersion and minorVersion, giving JSQLConnect(5.52).
     */
    static String getVersionedDriverName(boolean servername)
    {
        String tempStr = "JSQLConnect";

        if (!servername)
            return tempStr;
        else
            return tempStr + "(" + majorVersion() + "." + minorVersion() + ")";
    }

    static String getLocalHostName() throws JSQLException
    {
        try
        {
            return InetAddress.getLocalHost().getHostName();
        }
        catch (UnknownHostException e)
        {
            // The lookup failure is rethrown as a JSQLException carrying the original message and
            // the state string "0", so callers handle only driver exceptions.
            throw new JSQLException(null, e.getMessage(), "0", 0, false);
        }
    }

    /**
     * The four sized character and binary types are settled before the switch, with length 8000
     * when bToVarchar is true and 255 otherwise; every other code goes on to the switch.
     */
    public static String javaSqlTypeToSQLServerString(int type, boolean bToVarchar)
    {

        if (bToVarchar == true)
        {

            // convert string & binary types to their 8000 byte maximum
            if (type == java.sql.Types.CHAR)
                return "CHAR(8000)";
        
            if (type == java.sql.Types.VARCHAR)
                return "VARCHAR(8000)";

            if (type == java.sql.Types.BINARY)
                return "BINARY(8000)";

            if (type == java.sql.Types.VARBINARY)
                return "VARBINARY(8000)";
        } 
        else 
        {
            // by default, convert string & binary types to a length of 255
            if (type == java.sql.Types.CHAR)
                return "CHAR(255)";
        
            if (type == java.sql.Types.VARCHAR)
                return "VARCHAR(255)";

            if (type == java.sql.Types.BINARY)
                return "BINARY(255)";

            if (type == java.sql.Types.VARBINARY)
                return "VARBINARY(255)";
        }

        // FLOAT and DOUBLE both become FLOAT, the three date and time codes all become DATETIME,
        // and the long types become IMAGE and TEXT; unlisted codes fall to javaSqlTypeToString, so
        // INTEGER stays INTEGER and an unmapped code becomes UNKNOWN followed by its number.
        switch (type)
        {
            case java.sql.Types.BIGINT           :
                return "BIGINT";
            case java.sql.Types.LONGVARBINARY     :
                return "IMAGE";
            case java.sql.Types.LONGVARCHAR       :
                return "TEXT";
            case java.sql.Types.FLOAT        :
                return "FLOAT";
            case java.sql.Types.DOUBLE       :
                return "FLOAT";
            case java.sql.Types.TIME         :
            case java.sql.Types.DATE         :
            case java.sql.Types.TIMESTAMP  :
                return "DATETIME";
            default:
                return javaSqlTypeToString(type);
        }
    }

    /**
     * Gives the plain JDBC name of a type code; a code outside the listed set, such as JAVA_OBJECT
     * (2000), comes back as UNKNOWN2000 instead of failing.
     */
    public static String javaSqlTypeToString(int type)
    {
        switch (type)
        {
            case java.sql.Types.BINARY         :
                return "BINARY";
            case java.sql.Types.BIGINT           :
                return "BIGINT";
            case java.sql.Types.BIT           :
                return "BIT";
            case java.sql.Types.CHAR         :
                return "CHAR";
            case java.sql.Types.DATE        :
                return "DATE";
            case java.sql.Types.DECIMAL         :
                return "DECIMAL";
            case java.sql.Types.DOUBLE         :
                return "DOUBLE";
            case java.sql.Types.FLOAT         :
                return "FLOAT";
            case java.sql.Types.INTEGER         :
                return "INTEGER";
            case java.sql.Types.LONGVARBINARY     :
                return "LONGVARBINARY";
            case java.sql.Types.LONGVARCHAR       :
                return "LONGVARCHAR";
            case java.sql.Types.NULL          :
                return "NULL";
            case java.sql.Types.NUMERIC          :
                return "NUMERIC";
            case java.sql.Types.OTHER          :
                return "OTHER";
            case java.sql.Types.REAL         :
                return "REAL";
            case java.sql.Types.SMALLINT           :
                return "SMALLINT";
            case java.sql.Types.TIME         :
                return "TIME";
            case java.sql.Types.TIMESTAMP  :
                return "TIMESTAMP";
            case java.sql.Types.TINYINT          :
                return "TINYINT";
            case java.sql.Types.VARBINARY     :
                return "VARBINARY";
            case java.sql.Types.VARCHAR       :
                return "VARCHAR";
            default:
                return "UNKNOWN" + type;
        }
    }

    /**
     * Decodes a sign byte followed by length - 1 magnitude bytes stored little-endian. For length
     * 3 and bytes {1, 0x34, 0x12} the magnitude is reversed to {0x12, 0x34} and the result is
     * 4660.
     */
    public static BigInteger bytesToBigInteger(byte[] bytes, int start, int length, int scale)
            throws JSQLException
    {

        // byte[0] holds the sign, the remaining bytes
        // hold the magnitude in little-endian order
        byte[] bytesCopy = new byte[length - 1];
        System.arraycopy(bytes, start, bytesCopy, 0, length - 1);

        // reverse the magnitude into big-endian order
        for (int i = 1; i < length; i++)
            bytesCopy[length - i - 1] = bytes[start + i];

        // convert sign byte to sign
        int sign = 1;
        // Only an exact 0 means negative; 1 and every other byte value give a positive result.
        if (bytes[start + 0] == 0)
            sign = -1;

        // build up the BigInt
        return new BigInteger(sign, bytesCopy);
    }

    /**
     * Reuses the sign-and-magnitude decoding and then places the decimal point scale digits from
     * the right, so the 4660 example with scale 2 gives 46.60.
     */
    public static BigDecimal bytesToBigDecimal(byte[] bytes, int start, int length, int scale)
            throws JSQLException
    {
        BigInteger unscaled = bytesToBigInteger(bytes, start, length, scale);
        return new BigDecimal(unscaled, scale);
    }

    /**
     * Decodes money values as signed two's-complement integers with four implied decimal places.
     * The 4-byte form is fully byte-reversed, while the 8-byte form is two little-endian 32-bit
     * halves with the high half first, so each half is reversed in place. For example, 4 bytes
     * {0x10, 0x27, 0, 0} become 0x00002710 = 10000, returned as 1.0000.
     */
    public static BigDecimal moneyBytesToBigDecimal(   JSQLConnection connection, 
                                                byte[] bytes, 
                                                int start, 
                                                int length)
            throws JSQLException
    {

        // The buffer is sized by length, and its first byte decides the sign because
        // BigInteger(byte[]) reads it as two's complement: a leading byte of 0x80 or more gives a
        // negative amount.
        byte[] bigEndian = new byte[length];

        // switch bytes order
        switch (length)
        {
            case 4 :   // SMALLMONEY
                bigEndian[0] = bytes[start + 3];
                bigEndian[1] = bytes[start + 2];
                bigEndian[2] = bytes[start + 1];
                bigEndian[3] = bytes[start + 0];
                break;
            case 8 :   // NORMAL MONEY
                bigEndian[0] = bytes[start + 3];
                bigEndian[1] = bytes[start + 2];
                bigEndian[2] = bytes[start + 1];
                bigEndian[3] = bytes[start + 0];
                bigEndian[4] = bytes[start + 7];
                bigEndian[5] = bytes[start + 6];
                bigEndian[6] = bytes[start + 5];
                bigEndian[7] = bytes[start + 4];
                break;
            // Any other length is reported through makeFromDriverError with the offending length
            // in the message.
            default:
                // Error - invalid length
                JSQLException.makeFromDriverError(  connection, 
                                                    null, 
                                                    "DataTypes::moneyBytesToBigDecimal Invalid data length:" + length, 
                                                    null, 
                                                    true);
                break;
        }

        // money values always have a scale of 4
        BigInteger unscaled = new BigInteger(bigEndian);
        return new BigDecimal(unscaled, 4);
    }

    /** Converts bytes to an Float object */

    public static Float bytesToFloat(   JSQLConnection connection, 
                                        byte[] bytes, 
                                        int start, 
                                        int length)
            throws JSQLException
    {
        Float result = null;
        switch (length)
        {
            // Only a 4-byte value is accepted; the bytes are joined little-endian and
            // reinterpreted as IEEE 754 bits, so {0, 0, 0x80, 0x3F} gives 0x3F800000, which is
            // 1.0f.
            case 4 :
                int byte0 = bytes[start + 0] & 0xff;
                int byte1 = bytes[start + 1] & 0xff;
                int byte2 = bytes[start + 2] & 0xff;
                int byte3 = bytes[start + 3] & 0xff;
                int intNumber = byte0 | (byte1 << 8) | (byte2 << 16) | (byte3 << 24);

                result = new Float(Float.intBitsToFloat(intNumber));
                break;
            // Any length other than 4 is reported through makeFromDriverError with the length in
            // the message.
            default:
                JSQLException.makeFromDriverError(  connection, 
                                                    null, 
                                                    "DataTypes.bytesToFloat Invalid data length:" + length, 
                                                    null, 
                                                    true);
                break;
        }
        return result;
    }

    /** Converts bytes to an Double object */

    public static Double bytesToDouble( JSQLConnection connection, 
                                        byte[] bytes, 
                                        int start, 
                                        int length)
            throws JSQLException
    {
        Double result = null;
        switch (length)
        {
            // Only an 8-byte value is accepted; for example {0, 0, 0, 0, 0, 0, 0xF0, 0x3F} joins
            // to 0x3FF0000000000000, which longBitsToDouble turns into 1.0.
            case 8 :
                // Each byte is widened to long before shifting because an int shift uses only the
                // low five bits of its count, so shifting an int by 32 would put byte4 back at bit
                // 0.
                long byte0 = bytes[start + 0] & 0xff;
                long byte1 = bytes[start + 1] & 0xff;
                long byte2 = bytes[start + 2] & 0xff;
                long byte3 = bytes[start + 3] & 0xff;
                long byte4 = bytes[start + 4] & 0xff;
                long byte5 = bytes[start + 5] & 0xff;
                long byte6 = bytes[start + 6] & 0xff;
                long byte7 = bytes[start + 7] & 0xff;
                long longNumber = byte0
                                | (byte1 << 8L)
                                | (byte2 << 16L)
                                | (byte3 << 24L)
                                | (byte4 << 32L)
                                | (byte5 << 40L)
                                | (byte6 << 48L)
                                | (byte7 << 56L);

                result = new Double(Double.longBitsToDouble(longNumber));
                break;
            // Any length other than 8 is reported through makeFromDriverError with the length in
            // the message.
            default:
                JSQLException.makeFromDriverError(  connection, 
                                                    null, 
                                                    "DataTypes.bytesToDouble Invalid data length:" + length, 
                                                    null, 
                                                    true);
                break;
        }
        return result;
    }

    /**
     * Counts leap days in the years 1753 through 1753 + year - 1 when year is an offset from 1753,
     * which is how timestampToBytes calls it; negative offsets give 0. Every fourth year counts,
     * the century years are taken off, and those divisible by 400 are added back; the +52 lines
     * the century steps up with 1800, 1900 and 2000.
     */
    public static int leapDayCount(int year)
    {
        if ( year < 0 )
            return 0;
        
        long centuries = year + 52;
        centuries /= 100;
        // For year 247 (the year 2000): 247 >> 2 = 61, centuries = 299 / 100 = 2 and (2 + 1) >> 2
        // = 0, giving 59, the leap years from 1756 to 1996 without 1800 and 1900; for 248 the
        // result is 62 - 3 + 1 = 60, adding 2000 back.
        return (int)( (year >> 2) - centuries + ((centuries + 1) >> 2) );
    }

    /**
     * Applies the Gregorian rule in the order 400, 100, 4 so the exceptions win: 2000 is leap,
     * 1900 is not, 2024 is.
     */
    public static boolean isLeap( int year )
    {
        // mod 400 is leap
        if ( (year % 400) == 0 )
            return true;
        // mod 100 is not
        if ( (year % 100) == 0 )
            return false;
        // mod 4 is leap year
        if ( (year % 4) == 0 )
            return true;
        return false;
    }

    /**
     * Writes 8 bytes at start, a little-endian day count followed by a little-endian count of
     * 1/300-second ticks since midnight, so bytes needs room up to start + 8. Fields come from cal
     * when it is given, whose time is set to msTime and so changes the caller's calendar, and
     * otherwise from the Timestamp getters in the default time zone.
     */
    public static void timestampToBytes(long msTime, java.util.Calendar cal, byte[] bytes, int start)
    {
        // store time in days since January 1, 1900 (the "base year")
        // store time in 1/300th seconds since midnight

        int offset = start;   // where to start writing data
        long timeValue = 0;
        int dateValue = 0;
        java.sql.Timestamp timeStamp = new java.sql.Timestamp(msTime);
        int baseYear = 1753;
        int daysAtBaseYear = 53690;
        // Integer division gives 3,333,333 nanoseconds per tick, one three-hundredth of a second.
        int timeTickInNanoseconds = (1000000000/300);
        int year = 0;
        int day = 0;
        int month = 0;
        int hour = 0;
        int minute = 0;
        int second = 0;
        int nanos = 0;

        // did caller specify a calendar to build the timestamp from?
        if ( cal != null )
        {
            cal.setTime(new Date(msTime));
            year = cal.get(java.util.Calendar.YEAR);
            day = cal.get(java.util.Calendar.DAY_OF_MONTH);
            month = cal.get(java.util.Calendar.MONTH);
            hour = cal.get(java.util.Calendar.HOUR_OF_DAY);
            minute = cal.get(java.util.Calendar.MINUTE);
            second = cal.get(java.util.Calendar.SECOND);
            // NOTE: this always use the default timestamp nanos time!!
            nanos = timeStamp.getNanos();
        }
        else
        {
            year = timeStamp.getYear() + 1900;
            day = timeStamp.getDate();
            month = timeStamp.getMonth();
            hour = timeStamp.getHours();
            minute = timeStamp.getMinutes();
            second = timeStamp.getSeconds();
            nanos = timeStamp.getNanos();
        }

        // daysBeforeMonth is indexed by the month number 1 to 12, so the zero-based month from
        // Calendar or Timestamp must be shifted before the lookup.
        month++;   // Janaury is a zero month between 0 - 11

        // days per years is 365 + 1 day per leap year
        int currentYear = year - baseYear;

        // For 2000-01-01: month is 1, so daysInCurrentYear = 0 + 1 = 1 and currentYear = 247,
        // giving 247 * 365 + 59 + 1 - 53690 = 36525, which the decrement below turns into 36524,
        // the days from 1900-01-01 to 2000-01-01. The leap day is added only from March on, once
        // February 29 has passed.
        int daysInCurrentYear = daysBeforeMonth[month] + day;

        // adjust for leap years
        if ((month > 2) && isLeap(baseYear + currentYear))
            daysInCurrentYear++;

        // days since the 1753 base year, shifted to the 1900 base
        dateValue = ((currentYear * 365) + leapDayCount(currentYear)) + daysInCurrentYear - daysAtBaseYear;

        // the day count is zero based
        dateValue--;

        // Ticks since midnight: 12:00:00 gives 12 * 3600 * 300 = 12,960,000, and 23:59:59 gives
        // 25,919,700, well inside an int.
        timeValue = (hour * 60 * 60 * 300) + (minute * 60 * 300) + (second * 300);
        // Whole ticks from the fraction: 5,000,000 ns gives 1 tick with remainder 1,666,667, which
        // exceeds half a tick (1,666,666) and so is rounded up to 2 below.
        timeValue += (nanos / timeTickInNanoseconds);

        // check remainder of fraction of seconds
        // this is simple rounding algorithm.
        // If the fractional seconds is greater than 1/600's 
        // of a second then round up
        if ((nanos % timeTickInNanoseconds) > (timeTickInNanoseconds / 2))
            timeValue++;

        // write value back in little endian order
        bytes[offset++] = (byte)((dateValue & 0xff) >> 0);
        bytes[offset++] = (byte)((dateValue & 0xff00) >> 8);
        bytes[offset++] = (byte)((dateValue & 0xff0000) >> 16);
        bytes[offset++] = (byte)((dateValue & 0xff000000) >> 24);

        // The tick count follows the day count, giving the layout that the 8-byte case of
        // bytesToTimestamp reads back.
        bytes[offset++] = (byte)((timeValue & 0xff) >> 0);
        bytes[offset++] = (byte)((timeValue & 0xff00) >> 8);
        bytes[offset++] = (byte)((timeValue & 0xff0000) >> 16);
        bytes[offset++] = (byte)((timeValue & 0xff000000) >> 24);
    }

    /**
     * Builds the result through the deprecated Timestamp constructor with year 0 (1900), month 0
     * and day daysSinceBase + 1, letting date normalization roll excess days into later months and
     * years and excess minutes into hours. For daysSinceBase 36524 and 12,960,000 ticks, minute is
     * 720 and the result is 2000-01-01 12:00:00.
     */
    public static java.sql.Timestamp daysAndTimeToTimestamp(int daysSinceBase, int ticksInOneDay, java.util.Calendar cal)
    {
        int minute = 0;
        int second = 0;
        int nanos = 0;

        int year = 0;   // years since 1900
        int month = 0;
        int date = daysSinceBase + 1;

        // store time in 1/300th seconds since midnight

        // the number of minutes is the number of 1/300's
        // divided by the number of 1/300's in a minute;
        // the timestamp rolls minutes past 59 over into hours
        minute = (int)(ticksInOneDay / (60 * 300));

        // Ticks left after the whole minutes, 0 to 17,999, held as a float for the fractional
        // division below.
        float fractionalMinutes = (ticksInOneDay % (60 * 300));

        // and 1/300's divided by 1/300's in second in seconds
        second = (int)(fractionalMinutes / 300.0F);

        // what is left over becomes nanoseconds
        nanos = (int)( ( ( fractionalMinutes - (second * 300) ) / 300) * 1000000000 );


        // handle number of nanos greater than 999999
        int smallestNanosInResolution = 1000000;
        // Sub-tick nanos are rounded to whole milliseconds: one tick gives about 3,333,333 ns, cut
        // to 3,000,000, while two ticks give about 6,666,666, which rounds up to 7,000,000.
        int leftOverNanos = nanos % smallestNanosInResolution;
        if (leftOverNanos > 0)
        {
            // OK, we've got left over bits of nanosecond
            // round to the millions of nanos - ie - lop off
            // numbers below the 1000000 nanos range
            nanos = (nanos / smallestNanosInResolution) * smallestNanosInResolution;

            // check if data has been lopped off AND 
            // it is greater than 1/2 of the coming millisecond
            if (leftOverNanos > (smallestNanosInResolution / 2))
                nanos += smallestNanosInResolution;
        }
        java.sql.Timestamp theTimestamp = new java.sql.Timestamp(year, month, date, 0, minute, second, nanos);

        // With a calendar, the wall-clock fields built above in the default time zone are set as
        // fields of cal, so the same clock reading is placed in cal's time zone.
        if (cal != null)
        {
            cal.set( theTimestamp.getYear() + 1900, 
                     theTimestamp.getMonth(), 
                     theTimestamp.getDate(), 
                     theTimestamp.getHours(), 
                     theTimestamp.getMinutes(), 
                     theTimestamp.getSeconds());

            theTimestamp = new java.sql.Timestamp(cal.getTime().getTime());
            // Calendar.set leaves the calendar's milliseconds field as it was, so setNanos
            // replaces the fraction with the rounded value computed above.
            theTimestamp.setNanos(nanos);
        }

        return theTimestamp;
    }

    /** Converts bytes to an Timestamp object */

    public static java.sql.Timestamp bytesToTimestamp(  JSQLConnection connection,
                                                        byte[] bytes,
                                                        int start,
                                                        int length,
                                                        java.util.Calendar cal)
            throws JSQLException
    {
        // Decodes either layout into a day count and a tick count and hands both to
        // daysAndTimeToTimestamp, which also applies cal; other lengths go to makeFromDriverError.
        java.sql.Timestamp theTimestamp = null;
        int daysSinceBase = 0;
        int ticksInOneDay = 0;

        switch (length)
        {
            // if date is specified as 4 bytes long, then the
            // bytes only contain minutes and days time info
            case 4 :
                int dayByte0 = bytes[start + 0] & 0xff;
                int dayByte1 = bytes[start + 1] & 0xff;
                int dayByte2 = bytes[start + 2] & 0xff;
                int dayByte3 = bytes[start + 3] & 0xff;
                // The short layout keeps the day count in two bytes, so it covers 0 to 65535 days.
                daysSinceBase = (dayByte0 | (dayByte1 << 8));

                // process remaining info
                ticksInOneDay = dayByte2 | (dayByte3 << 8);
                // Each minute is 18,000 ticks, so 720 minutes become 12,960,000 ticks, noon; even
                // 65535 minutes give 1,179,630,000, which still fits in an int.
                ticksInOneDay *= (60 * 300); // translate minutes into ticks

                theTimestamp = daysAndTimeToTimestamp(daysSinceBase, ticksInOneDay, cal);
                break;

            // if date is specified as 8 bytes long, then the
            // bytes contain full seconds time info
            case 8 :
                int byte0 = bytes[start + 0] & 0xff;
                int byte1 = bytes[start + 1] & 0xff;
                int byte2 = bytes[start + 2] & 0xff;
                int byte3 = bytes[start + 3] & 0xff;
                // The long layout mirrors timestampToBytes: a 32-bit little-endian day count in
                // bytes 0 to 3, then the ticks in bytes 4 to 7.
                daysSinceBase = byte0
                                    | (byte1 << 8)
                                    | (byte2 << 16)
                                    | (byte3 << 24);

                // process remaining info
                long byte4 = bytes[start + 4] & 0xff;
                long byte5 = bytes[start + 5] & 0xff;
                long byte6 = bytes[start + 6] & 0xff;
                long byte7 = bytes[start + 7] & 0xff;
                ticksInOneDay = (int)
                                   (     byte4
                                         | (byte5 << 8L)
                                         | (byte6 << 16L)
                                         | (byte7 << 24L));

                theTimestamp = daysAndTimeToTimestamp(daysSinceBase, ticksInOneDay, cal);
                break;
            default:
                JSQLException.makeFromDriverError(  connection, 
                                                    null, 
                                                    "DataTypes.bytesToTimestamp Invalid data length:" + length, 
                                                    null, 
                                                    true);
                break;
        }

        return theTimestamp;
    }

    public static java.util.Properties parseUrl(String urlString)
    {
        java.util.Properties props = new java.util.Properties();

        String url = urlString;
        String restOfUrl = null;
        String nextToken = null;
        StringTokenizer st = null;

        String jdbcPrefix = "jdbc:JSQLConnect://";

        // check if this is really a JSQL connect
        if (!url.startsWith(jdbcPrefix))
            return null;

        // strip off first part, we now know its url
        restOfUrl = url.substring(jdbcPrefix.length());

        // Break up the property into tokens separated by delimiters
        try
        {
            // Delimiters are returned as tokens so a colon can be told apart from the other
            // separators. For host:5000/sales&user=admin the tokens are host, :, 5000, /, sales,
            // &, user=admin, giving serverName host, portNumber 5000, databaseName sales and user
            // admin.
            st = new StringTokenizer(restOfUrl, ":/&?;", true);

            // get the server name
            nextToken = st.nextToken();
            props.put("serverName", nextToken);

            // see if we're getting a port number
            nextToken = st.nextToken();
            // Without a port the token just read is already the separator after the server name;
            // with a port the extra read consumes that separator, so both paths enter the loop
            // just past it.
            if (nextToken.equals(":"))
            {
                nextToken = st.nextToken();
                props.put("portNumber", nextToken);
                nextToken = st.nextToken();
            }

            int counter = 0;

            // check for extra args
            while (st.hasMoreTokens())
            {
                counter++;
                nextToken = st.nextToken();
                // Odd counts are entries and even counts the delimiters between them, so the
                // alternation holds only with exactly one delimiter between entries.
                if ((counter % 2) == 1)
                {
                    // found a true "a=b" style parameter
                    // each token had 3 parts a | = | b
                    // split the token and process propName & value
                    StringTokenizer st2 = new StringTokenizer(nextToken, "=", true);
                    String propName = st2.nextToken();
                    if (st2.hasMoreTokens())
                    {
                        nextToken = st2.nextToken();
                        // A name followed by '=' and nothing else, as in user=, adds no property.
                        if (st2.hasMoreTokens())
                            props.put(propName, st2.nextToken());
                    }
                    else
                    {
                        // must be db name!
                        props.put("databaseName", propName);
                    }
                }
            }
        }
        catch (NoSuchElementException e)
        {
            // no more args, return what we got...
        }

        return props;
    }

    /**
     * Maps a type code to the type used when sending a null: SMALLINT becomes INTEGER, NUMERIC
     * becomes DECIMAL, REAL becomes FLOAT, the object, ref and struct types become CHAR, BLOB and
     * CLOB become the long binary and character types, and any unlisted code is returned as is.
     */
    final public static int nullType(int type)
    {
        // Some data types we need to pass as naked datatype
        // others we need to strip off some length bytes
        int resultType = 0;
        if (type == java.sql.Types.SMALLINT)
            resultType = java.sql.Types.INTEGER;
        else if (type == java.sql.Types.NUMERIC)
            resultType = java.sql.Types.DECIMAL;
        else if (type == java.sql.Types.VARBINARY)
            resultType = java.sql.Types.BINARY;
        else if (type == java.sql.Types.REAL)
            resultType = java.sql.Types.FLOAT;
        else if ((type == java.sql.Types.JAVA_OBJECT) || (type == java.sql.Types.OTHER)
                    || (type == java.sql.Types.REF) || (type == java.sql.Types.STRUCT))
            resultType = java.sql.Types.CHAR;
        else if (type == java.sql.Types.BLOB)
            resultType = java.sql.Types.LONGVARBINARY;
        else if (type == java.sql.Types.CLOB)
            resultType = java.sql.Types.LONGVARCHAR;
        else
            resultType = type;
        return resultType;
    }

     /**
      * Days before each month in a non-leap year, indexed by month number, e.g. 59 for March is 31
      * + 28; index 0 is never read because timestampToBytes shifts the month to 1 through 12
      * first.
      */
     private static short[] daysBeforeMonth =
    { -1, 0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334 };


    /**
     * Takes upper or lowercase hex digits; an odd digit count throws StringIndexOutOfBounds.
     * Gives the 16 bytes of the GUID.
     */
    public static byte[] GUIDToBytes(String guid)
    {
        // Each loop pass skips a '-' or consumes two hex characters into one byte; the first four
        // bytes are stored reversed and the next two pairs swapped, mirroring bytesToGUID.
        // 00112233-4455-6677-8899-AABBCCDDEEFF gives 33 22 11 00 55 44 77 66 88 99 AA BB CC DD EE
        // FF.
        int len = guid.length();
        // Fixed at 16 bytes: fewer than 32 hex digits leave trailing zero bytes, and more run past
        // the end of the array.
        byte b[] = new byte[ 16 ];

        int stringPos = 0;
        int bytePos = 0;
        while( stringPos < len )
        {
            byte highNibble = 0;
            char c = Character.toUpperCase( guid.charAt( stringPos++ ) );
            if ( c == '-' )
                continue;
            
            // After upper-casing, letters count up from 'A' = 10, so 'a' and 'A' both give 10, and
            // digits count up from '0'.
            if ( c >= 'A' )
                highNibble = (byte)( (c - 'A') + 10 );
            else
                highNibble = (byte)(c - '0');

            // The byte cast wraps, so a high nibble of 0xA gives -96, and adding the low nibble
            // later still yields the right bits: -96 + 0xB = -85, which is 0xAB.
            byte valueByte = (byte)( highNibble * 16);

            byte lowNibble = 0;
            c = Character.toUpperCase( guid.charAt( stringPos++ ) );
            if ( c >= 'A' )
                lowNibble = (byte)( (c - 'A') + 10 );
            else
                lowNibble = (byte)(c - '0');

            // swap odd position byte back
            int bytePos2 = bytePos;
            // Positions 0 to 7 are remapped to 3, 2, 1, 0, 5, 4, 7, 6, and positions 8 to 15 keep
            // their place.
            if ( bytePos == 0 )
                bytePos2 = 3;
            if ( bytePos == 1 )
                bytePos2 = 2;
            if ( bytePos == 2 )
                bytePos2 = 1;
            if ( bytePos == 3 )
                bytePos2 = 0;
            if ( bytePos == 4 )
                bytePos2 = 5;
            if ( bytePos == 5 )
                bytePos2 = 4;
            if ( bytePos == 6 )
                bytePos2 = 7;
            if ( bytePos == 7 )
                bytePos2 = 6;

            b[ bytePos2 ] = (byte)(valueByte + lowNibble);
            bytePos++;
        }

        return b;
    }

    /**
     * Prints the 16 bytes as uppercase hex in 8-4-4-4-12 groups, reading bytes 3 down to 0, then 5
     * and 4, then 7 and 6, then 8 to 15 in order, so it inverts GUIDToBytes; b needs at least 16
     * bytes.
     */
    public static String bytesToGUID(byte[] b)
    {
        StringBuffer buf = new StringBuffer();
        for ( int i = 0; i < 4; i++ )
        {
            // Masking with 0xf0 before the shift keeps only bits 4 to 7 of the promoted int, so a
            // negative byte still yields an index from 0 to 15.
            buf.append( hexDigits[ (b[ 3 - i ] & 0xf0 ) >> 4 ] );
            buf.append( hexDigits[ b[ 3 - i ] & 0x0f ] );
        }
        buf.append( "-" );
        for ( int i = 0; i < 2; i++ )
        {
            buf.append( hexDigits[ (b[ 5 - i ] & 0xf0 ) >> 4 ] );
            buf.append( hexDigits[ b[ 5 - i ] & 0x0f ] );
        }
        buf.append( "-" );
        for ( int i = 0; i < 2; i++ )
        {
            buf.append( hexDigits[ (b[ 7 - i ] & 0xf0 ) >> 4 ] );
            buf.append( hexDigits[ b[ 7 - i ] & 0x0f ] );
        }
        buf.append( "-" );
        for ( int i = 0; i < 2; i++ )
        {
            buf.append( hexDigits[ (b[ 8 + i ] & 0xf0 ) >> 4 ] );
            buf.append( hexDigits[ b[ 8 + i ] & 0x0f ] );
        }
        buf.append( "-" );
        for ( int i = 0; i < 6; i++ )
        {
            buf.append( hexDigits[ (b[ 10 + i ] & 0xf0 ) >> 4 ] );
            buf.append( hexDigits[ b[ 10 + i ] & 0x0f ] );
        }
        return new String( buf );
    }

    /**
     * Reports the feature as unsupported with the suffix not supported by MS SQL Server added to
     * description; the null return is reached only if makeFromDriverError returns normally.
     */
    public static JSQLException notSupportedBySQLServer(String description) throws JSQLException
    {
        JSQLException.makeFromDriverError(  null, null, 
                                            description + " not supported by MS SQL Server", 
                                            "0A000", 
                                            false ); // SQLState 0A000
        return null;
    }

    /**
     * Wraps a name in double quotes only when every character is an ASCII digit: 123 becomes "123"
     * with the quotes, while db1 and -5 come back unchanged, and null and empty names are returned
     * as given.
     */
    public static String dbName( String name )
    {
        if ( name == null )
            return null;
        
        int nameLength = name.length();
        if ( nameLength == 0 )
            return name;

        // check to see if name is compatible string identifier
        boolean foundNonDigit = false;
        for ( int i=0; i < nameLength; i++ )
        {
            char c = name.charAt(i);
            if ( c < '0' || c > '9' )
            {
                foundNonDigit = true; 
                break;
            }
        }

        // is this name just a number?
        if ( foundNonDigit == false )
        {
            // SQLServer doesn't allow numbers as name unless you add our quotes to it!
            return "\"" + name + "\"";
        }
        else
        {
            // no quotes necessary
            return name;
        }
    }

    public static boolean isBigInt(int nType, int length)
    {
        // Only an 8 byte INTN is treated as BIGINT.
        if ( nType == DataTypes.INTN_TYPE && length == 8 ) 
            return true;
        else
            return false;
    }

    /**
     * Zeroes the hour, minute and second of s itself, so the caller's object changes, using the
     * default time zone, and builds the Date from the resulting milliseconds.
     */
    public static java.sql.Date convertTimestampToDate( java.sql.Timestamp s )
    {
        // strip the time info from the timestamp
        s.setHours(0);
        s.setMinutes(0);
        s.setSeconds(0);
        return new java.sql.Date(s.getTime());
    }

    /**
     * Moves s in place to 1970-01-01, since year 70 counts from 1900 and month 0 is January,
     * keeping its time of day; the copy built from getTime keeps whole milliseconds but drops any
     * finer nanos.
     */
    public static java.sql.Timestamp stripTimestampDate( java.sql.Timestamp s )
    {
        s.setYear(70);
        s.setMonth(0);
        s.setDate(1);
        return new java.sql.Timestamp(s.getTime());
    }

    /**
     * Both print helpers forward straight to System.out.
     */
    public static void println(String s)
    {
        System.out.println(s);
    }

    public static void print(String s)
    {
        System.out.print(s);
    }

    /**
     * Returns the value captured at class load, not a fresh read of the property.
     */
    public static String getJDKVersion()
    {
        return jdkVersion;
    }

    /**
     * Returns the flag set once at class load from file.encoding.
     */
    public static boolean getCp1252()
    {
        return isCp1252;
    }
}
