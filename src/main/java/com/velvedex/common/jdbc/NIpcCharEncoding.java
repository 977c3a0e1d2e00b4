package com.velvedex.common.jdbc;

import java.io.UnsupportedEncodingException;

/**
 * Turns a received string into a Java string for the encoding code in the message header. Code 0
 * (or none) means the string is already Unicode; the messaging layer here knows no other code.
 */
public class NIpcCharEncoding
{

    private static final NIpcCharEncoding instance = new NIpcCharEncoding();

    public static NIpcCharEncoding getInstance()
    {
        return instance;
    }

    /**
     * Null or 0 returns the string unchanged, and any other code throws, naming the code.
     * RequestMessage always sends code 0.
     */
    public static String ConvertStringToUnicode(Integer encodingCode, String s)
        throws UnsupportedEncodingException
    {
        if(encodingCode == null || encodingCode.intValue() == 0)
            return s;
        throw new UnsupportedEncodingException("Encoding " + encodingCode);
    }
}
