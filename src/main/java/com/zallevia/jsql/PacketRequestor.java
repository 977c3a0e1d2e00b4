package com.zallevia.jsql;

/**
 * Names the token type a caller of IOBuffer.processPackets is waiting for. With bEatPacket set
 * the token is parsed and returned; otherwise bFound is set and the buffer is left at the token.
 */
public class PacketRequestor
{
    // the token byte, signed, as compared with the byte read from the buffer
    public int nPacketType;
    public boolean bEatPacket = true;
    public boolean bFound;
    public boolean bDONEINPROCUnconditional;

    public PacketRequestor()
    {
    }

    public PacketRequestor(byte type)
    {
        // The byte is sign-extended, so a token byte of 0xFD is stored as -3.
        nPacketType = type;
    }

    /** Asks for another token type and clears the found flag
     */
    public void setType(byte type)
    {
        nPacketType = type;
        bFound = false;
        // Eating is re-enabled here, so a caller that wants the token left in place must clear
        // bEatPacket again after each setType.
        bEatPacket = true;
    }
}
