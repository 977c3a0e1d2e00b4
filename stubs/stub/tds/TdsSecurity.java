// Stand-in for the security side of the real TDS database server's login: the encryption answer to
// PRELOGIN, the server end of TLS (handshake carried in TDS packets, then raw TLS for the session), and
// the NTLM exchange (challenge, then the check of the client's LM and NTLM responses).
package stub.tds;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import com.zallevia.jsql.NTLMUtil;

final class TdsSecurity {

    static final int ENCRYPT_OFF = 0, ENCRYPT_ON = 1, ENCRYPT_NOT_SUP = 2;
    private static final byte[] NTLMSSP = {'N', 'T', 'L', 'M', 'S', 'S', 'P', 0};
    private static final SecureRandom RANDOM = new SecureRandom();

    private TdsSecurity() {
    }

    /** The ENCRYPTION option of a PRELOGIN request, found through its option header (offsets big-endian). */
    static int encryptionAsked(byte[] p) {
        for (int h = 0; h + 4 < p.length && (p[h] & 0xFF) != 0xFF; h += 5) {
            int at = (p[h + 1] & 0xFF) << 8 | p[h + 2] & 0xFF;
            if (p[h] == 1 && at < p.length)
                return p[at];
        }
        return ENCRYPT_OFF;
    }

    /** The answer: no key, no encryption; otherwise encryption when the client asks for it. */
    static int encryptionAnswer(TdsServer server, int asked) {
        // A client's ENCRYPT_REQ gets ENCRYPT_OFF here, where SQL Server would turn encryption on.
        // With a key and a client that asks for ENCRYPT_OFF, SQL Server still encrypts the LOGIN7
        // packet; this stub then starts no TLS at all, so the login travels in clear text.
        return server.tls == null ? ENCRYPT_NOT_SUP : asked == ENCRYPT_ON ? ENCRYPT_ON : ENCRYPT_OFF;
    }

    /** PRELOGIN reply: VERSION 8.0.2039, then ENCRYPTION. */
    static byte[] preLogin(int encryption) {
        return new byte[] {0, 0, 0x0B, 0, 6, 1, 0, 0x11, 0, 1, (byte) 0xFF, 8, 0, 7, (byte) 0xF7, 0, 0, (byte) encryption};
    }

    /** Server side of the TLS handshake over TDS packets (TLS 1.2); the returned socket carries raw TLS. */
    static SSLSocket startTls(SSLContext tls, Socket plain) throws IOException {
        Carrier c = new Carrier(plain.getInputStream(), plain.getOutputStream());
        SSLSocket s = (SSLSocket) tls.getSocketFactory().createSocket(c, null, plain.getPort(), false);
        s.setUseClientMode(false);
        s.setEnabledProtocols(new String[] {"TLSv1.2"});
        s.startHandshake();
        c.out.flush();
        c.packets = false;
        return s;
    }

    /**
     * What the server's SSLSocket runs on: while {@code packets} is set, TLS records come in as the payload of
     * TDS packets (type 0x12) and go out in TDS packets of type 0x04; afterwards the bytes pass unchanged.
     */
    private static final class Carrier extends Socket {
        private final InputStream rawIn;
        private final OutputStream rawOut;
        private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
        private int remaining;
        volatile boolean packets = true;

        Carrier(InputStream rawIn, OutputStream rawOut) {
            this.rawIn = rawIn;
            this.rawOut = rawOut;
        }

        final OutputStream out = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                if (packets)
                    pending.write(b, off, len);
                else
                    rawOut.write(b, off, len);
            }

            @Override
            public void flush() throws IOException {
                byte[] data = pending.toByteArray();
                pending.reset();
                for (int off = 0; off < data.length; off += 4088) {
                    int len = Math.min(4088, data.length - off);
                    rawOut.write(new byte[] {4, (byte) (off + len == data.length ? 1 : 0), (byte) ((len + 8) >> 8),
                        (byte) (len + 8), 0, 0, 0, 0});
                    rawOut.write(data, off, len);
                }
                rawOut.flush();
            }
        };

        final InputStream in = new InputStream() {
            @Override
            public int read() throws IOException {
                byte[] b = new byte[1];
                return read(b, 0, 1) < 0 ? -1 : b[0] & 0xFF;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                if (!packets)
                    return rawIn.read(b, off, len);
                out.flush();
                while (remaining == 0) {
                    byte[] header = rawIn.readNBytes(8);
                    if (header.length < 8)
                        return -1;
                    remaining = ((header[2] & 0xFF) << 8 | header[3] & 0xFF) - 8;
                }
                int n = rawIn.read(b, off, Math.min(len, remaining));
                if (n > 0)
                    remaining -= n;
                return n;
            }

            @Override
            public int available() throws IOException {
                return packets ? Math.min(remaining, rawIn.available()) : rawIn.available();
            }
        };

        @Override
        public InputStream getInputStream() {
            return in;
        }

        @Override
        public OutputStream getOutputStream() {
            return out;
        }

        @Override
        public boolean isConnected() {
            return true;
        }

        @Override
        public synchronized void close() {
            // the session closes the real socket
        }
    }

    /**
     * NTLM login of a LOGIN7 with integrated security: the SSPI block must be an NTLM negotiate message; the
     * server answers with a challenge and reads the authenticate message (packet 0x11), whose user must be the
     * server's and whose LM and NTLM responses must both match the server's password. Sets the session's login.
     */
    static boolean ntlm(TdsSession session, byte[] login7) {
        ByteBuffer b = ByteBuffer.wrap(login7).order(ByteOrder.LITTLE_ENDIAN);
        int at = b.getShort(78) & 0xFFFF, len = b.getShort(80) & 0xFFFF;
        if (at + len > login7.length || len < 12 || !signed(login7, at, 1))
            return false;
        byte[] challenge = new byte[8];
        RANDOM.nextBytes(challenge);
        ByteBuffer t = ByteBuffer.allocate(3 + 48).order(ByteOrder.LITTLE_ENDIAN);
        t.put((byte) 0xED).putShort((short) 48).put(NTLMSSP).putInt(2).putShort((short) 0).putShort((short) 0)
            .putInt(48).putInt(0x8201).put(challenge).putLong(0).putShort((short) 0).putShort((short) 0).putInt(48);
        session.send(t.array());
        try {
            byte[][] m = session.read();
            if (m == null || m[0][0] != 0x11 || m[1].length < 64 || !signed(m[1], 0, 3))
                return false;
            byte[] a = m[1];
            session.login = new String(field(a, 36), StandardCharsets.UTF_16LE);
            return session.login.equalsIgnoreCase(session.server.user)
                && Arrays.equals(field(a, 12), NTLMUtil.getLMResponse(session.server.password, challenge))
                && Arrays.equals(field(a, 20), NTLMUtil.getNTLMResponse(session.server.password, challenge));
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean signed(byte[] p, int at, int type) {
        return Arrays.equals(p, at, at + 8, NTLMSSP, 0, 8)
            && ByteBuffer.wrap(p, at + 8, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() == type;
    }

    /** the bytes of an NTLM security buffer (length, allocated, offset) */
    private static byte[] field(byte[] p, int secbuf) {
        ByteBuffer b = ByteBuffer.wrap(p).order(ByteOrder.LITTLE_ENDIAN);
        int len = b.getShort(secbuf) & 0xFFFF, at = b.getInt(secbuf + 4);
        return Arrays.copyOfRange(p, at, at + len);
    }
}
