package com.zallevia.jsql;

/**
Static debugging and other settings of the driver.

<br><br>This class isn't for public use.

*/
public final class Debug
{
    /**
     * All flags are constants, so changing one needs a rebuild of the driver.
     */
    public static final boolean streamDebug=false;

    public static final boolean preparedDebug=false;

    public static final boolean ioPacketDebug=false;

    public static final boolean ioCommsDebug=false;

    public static final boolean disablePreparedParse=false;

    public static final boolean trustedAuthenticationLoggingEnabled=false;

    public static final boolean disableSupportForUpdateSyntax=false;
}
