/*
 * Marker type with no members, implemented by the token classes here.
 */
package com.zallevia.jsql;

public interface StreamPacket {
}
