/*
 * Base of four codecs picked by name, plus DER building and parsing helpers for them. getInstance
 * chooses the subclass and fixes the version, init sets the mode and parameters, and codecToObject
 * buffers input parts until a call marked last. That call passes the parts as they are to encode,
 * or joins them into one array for decode. The buffered parts are the only state carried between
 * calls.
 */
package com.zalmerix.ecc.codec;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Encodes objects to bytes (mode 1) and decodes bytes to objects (mode 2). Input may arrive in
 * several parts; the result of the last call carries its values from slot 1 on. Version 10 is the
 * raw format, 11 ASN.1 DER.
 */
public abstract class CryptoCodec {

    protected int version;
    protected int mode;
    protected Object[] params;
    private Vector parts = new Vector();

    /**
     * The name is checked before the version, so an unknown name together with a bad version
     * reports the name.
     */
    public static CryptoCodec getInstance(String name, int version) {
        CryptoCodec codec;
        if (name.equals("ECParams"))
            codec = new ECParamsCodec();
        else if (name.equals("ECDSA"))
            codec = new ECDSACodec();
        else if (name.equals("ECPublicKey"))
            codec = new ECPublicKeyCodec();
        else if (name.equals("ECPrivateKey"))
            codec = new ECPrivateKeyCodec();
        else
            throw new IllegalArgumentException("codec not available: " + name);
        if (version != 10 && version != 11)
            throw new IllegalArgumentException("codec version not available: " + version);
        codec.version = version;
        return codec;
    }

    /** mode 1 = encode, 2 = decode. */
    public void init(int mode, Object[] params) {
        // Re-initializing throws away any parts buffered by an unfinished sequence of calls.
        if (mode != 1 && mode != 2)
            throw new IllegalArgumentException("wrong mode.");
        this.mode = mode;
        this.params = params;
        parts = new Vector();
    }

    public Object[] codecToObject(byte[] in, boolean last) {
        return codecToObject(in, 0, (in == null) ? 0 : in.length, last);
    }

    public Object[] codecToObject(byte[] in, int off, int len, boolean last) {
        if (mode != 1 && mode != 2)
            throw new IllegalStateException("not initialized.");
        if (in != null) {
            // The slice is copied, so the caller may reuse its buffer after the call.
            byte[] part = new byte[len];
            System.arraycopy(in, off, part, 0, len);
            parts.addElement(part);
        }
        // Intermediate calls return a one-slot array holding null.
        if (!last)
            return new Object[1];
        // The buffer is swapped out before encoding or decoding, so the next call starts a new
        // message even if this one throws.
        Vector done = parts;
        parts = new Vector();
        if (mode == 1)
            return encode(done);
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (int i = 0; i < done.size(); i++)
            all.write((byte[]) done.elementAt(i), 0, ((byte[]) done.elementAt(i)).length);
        try {
            return decode(all.toByteArray());
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("bad encoding: " + e.getMessage());
        }
    }

    public String getFormat() {
        return "RAW";
    }

    protected abstract Object[] encode(Vector parts);

    protected abstract Object[] decode(byte[] in);

    // DER helpers

    static final int INTEGER = 0x02, BIT_STRING = 0x03, OCTET_STRING = 0x04, NULL = 0x05,
            OID = 0x06, SEQUENCE = 0x30;
    static final String EC_PUBLIC_KEY = "1.2.840.10045.2.1";

    /**
     * Lengths below 128 take one byte; longer ones take 0x80 plus a byte count, then the length
     * big-endian, so 300 bytes of content get 0x82 0x01 0x2C.
     */
    static byte[] tlv(int tag, byte[] content) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        int len = content.length;
        if (len < 0x80) {
            out.write(len);
        } else {
            int n = (len > 0xffff) ? 3 : (len > 0xff) ? 2 : 1;
            out.write(0x80 | n);
            for (int i = n - 1; i >= 0; i--)
                out.write(len >>> (8 * i));
        }
        out.write(content, 0, len);
        return out.toByteArray();
    }

    /**
     * Null entries are skipped, so optional fields can be passed as null.
     */
    static byte[] concat(byte[][] items) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < items.length; i++)
            if (items[i] != null)
                out.write(items[i], 0, items[i].length);
        return out.toByteArray();
    }

    static byte[] sequence(byte[][] items) {
        return tlv(SEQUENCE, concat(items));
    }

    /** an INTEGER from unsigned big-endian bytes. */
    static byte[] integer(byte[] unsigned) {
        // BigInteger adds a zero byte when the top bit is set, keeping the value positive:
        // unsigned {0x80} becomes 02 02 00 80.
        return tlv(INTEGER, new BigInteger(1, unsigned).toByteArray());
    }

    static byte[] integer(int value) {
        return tlv(INTEGER, BigInteger.valueOf(value).toByteArray());
    }

    static byte[] oid(String dotted) {
        StringTokenizer tok = new StringTokenizer(dotted, ".");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The first two arcs share one subidentifier, first*40+second: "1.2.840" starts with 42
        // (0x2A), then 840 as 0x86 0x48.
        long first = Long.parseLong(tok.nextToken());
        long second = Long.parseLong(tok.nextToken());
        writeBase128(out, first * 40 + second);
        while (tok.hasMoreTokens())
            writeBase128(out, Long.parseLong(tok.nextToken()));
        return tlv(OID, out.toByteArray());
    }

    private static void writeBase128(ByteArrayOutputStream out, long v) {
        // shift is the index of the highest set bit, and or-ing in 1 makes zero write a single
        // 0x00. Groups of 7 bits go high first, all but the last marked with 0x80: for 840 shift
        // is 9, giving 0x86 then 0x48.
        int shift = 63 - Long.numberOfLeadingZeros(v | 1);
        for (int s = (shift / 7) * 7; s > 0; s -= 7)
            out.write((int) ((v >>> s) & 0x7f) | 0x80);
        out.write((int) (v & 0x7f));
    }

    static String oidString(byte[] content) {
        StringBuffer sb = new StringBuffer();
        long v = 0;
        boolean first = true;
        for (int i = 0; i < content.length; i++) {
            // Gathers 7 bits per byte until a byte without 0x80 ends a subidentifier; the first
            // one is split into two arcs with the first capped at 2, so 42 gives "1.2" and 88
            // gives "2.8".
            v = (v << 7) | (content[i] & 0x7f);
            if ((content[i] & 0x80) == 0) {
                if (first) {
                    long a = Math.min(v / 40, 2);
                    sb.append(a).append('.').append(v - 40 * a);
                    first = false;
                } else
                    sb.append('.').append(v);
                v = 0;
            }
        }
        return sb.toString();
    }

    /** the curve parameters field: a named-curve OID, or NULL for ImplicitlyCA. */
    static byte[] curveId(Object[] params) {
        // With no curve name the field is the two bytes 05 00.
        return (params == null || params[0] == null) ? tlv(NULL, new byte[0]) : oid((String) params[0]);
    }

    /** reads a curve parameters element back: an OID string, "ImplicitlyCA" or "ECParameters". */
    static String curveName(Object[] element) {
        // The element is a {tag, content} pair as built by elements; a SEQUENCE is reported only
        // by its label, and its content is not parsed.
        int tag = ((Integer) element[0]).intValue();
        if (tag == OID)
            return oidString((byte[]) element[1]);
        if (tag == NULL)
            return "ImplicitlyCA";
        if (tag == SEQUENCE)
            return "ECParameters";
        throw new IllegalArgumentException("unknown curve parameters.");
    }

    /** splits DER content into its elements, each {Integer tag, byte[] content}. */
    static Vector elements(byte[] b) {
        Vector v = new Vector();
        int pos = 0;
        while (pos < b.length) {
            // Walks only the top level, so nested content stays as bytes. A first length byte
            // above 0x80 counts the length bytes that follow, so 0x82 0x01 0x2C means 300; the
            // check below rejects lengths past the remaining bytes and lengths that overflow to
            // negative.
            int tag = b[pos++] & 0xff;
            int len = b[pos++] & 0xff;
            if (len > 0x80) {
                int n = len & 0x7f;
                len = 0;
                for (int i = 0; i < n; i++)
                    len = (len << 8) | (b[pos++] & 0xff);
            } else if (len == 0x80)
                throw new IllegalArgumentException("indefinite length.");
            if (len < 0 || len > b.length - pos)
                throw new IllegalArgumentException("wrong length.");
            byte[] content = new byte[len];
            System.arraycopy(b, pos, content, 0, len);
            pos += len;
            v.addElement(new Object[]{Integer.valueOf(tag), content});
        }
        return v;
    }

    /** the content of element i of b, which must carry the given tag. */
    static byte[] element(Vector elements, int i, int tag) {
        Object[] e = (Object[]) elements.elementAt(i);
        if (((Integer) e[0]).intValue() != tag)
            throw new IllegalArgumentException("unexpected tag.");
        return (byte[]) e[1];
    }

    /** strips the sign byte of an INTEGER's content. */
    static byte[] unsigned(byte[] content) {
        // Rebuilding through BigInteger drops redundant leading zeros and then the single sign
        // zero: 00 80 gives 80, 00 00 05 gives 05, and a zero value stays one 00 byte.
        byte[] b = new BigInteger(1, content).toByteArray();
        if (b.length > 1 && b[0] == 0) {
            byte[] t = new byte[b.length - 1];
            System.arraycopy(b, 1, t, 0, t.length);
            return t;
        }
        return b;
    }
}
