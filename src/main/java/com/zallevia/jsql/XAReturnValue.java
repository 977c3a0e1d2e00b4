/*
 * Holds an integer return code together with a byte-array payload.
 */
package com.zallevia.jsql;

class XAReturnValue
{                 
    int returnCode;
    byte[] payload;
}
