package com.zallevia.jsql;

/**
 * Stream packet that we recognize as a stream packet, but cannot
 * successfully parse.
 * 
 */
public final class StreamUnrecognized implements StreamPacket {

    public int packetType;

    /**
     * Constructor.
     */
    public StreamUnrecognized(byte streamType) {
        // The byte widens with sign, so token bytes above 0x7F are stored negative.
        packetType = streamType;
    }
}
