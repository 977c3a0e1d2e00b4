/*
 * Stand-in for the native library JSQLTrustedAuthentication (Java side: com.zallevia.jsql.AuthenticationJNI),
 * the host's client library that logs in to the database server with the operating system's credentials.
 * It does the native client's part over plain TCP: nativeConnect logs in through the driver's local proxy
 * port with an integrated-security LOGIN7 (TDS 7.1, fIntSecurity set, the operating-system user as login
 * name, no password) and reads the server's answer, then closes its end so the proxy hands the server
 * socket to the driver. getProxyPortForThisJVM / releaseProxyPortForThisJVM hand out and release a free
 * loopback port for that proxy. Built by the Maven build with gcc into ${project.build.directory}/native.
 */
#include <jni.h>
#include <errno.h>
#include <pwd.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>
#include <arpa/inet.h>
#include <netinet/in.h>
#include <sys/socket.h>
#include <sys/time.h>

#define REC_MAX 2048

/* the port handed out to this JVM, 0 while none is */
static int proxyPort;

static void put16(unsigned char *p, int v)
{
    p[0] = (unsigned char) v;
    p[1] = (unsigned char) (v >> 8);
}

static void put32(unsigned char *p, long v)
{
    put16(p, (int) v);
    put16(p + 2, (int) (v >> 16));
}

/* appends n UTF-16 chars to the record's data part and points the offset/length pair at 'at' to them */
static void field(unsigned char *rec, int at, const jchar *c, int n, int *pos)
{
    int i;
    if (*pos + 2 * n > REC_MAX)
        n = (REC_MAX - *pos) / 2;
    put16(rec + at, *pos);
    put16(rec + at + 2, n);
    for (i = 0; i < n; i++, *pos += 2)
        put16(rec + *pos, c[i]);
}

static void asciiField(unsigned char *rec, int at, const char *s, int *pos)
{
    jchar c[256];
    int n = 0;
    while (s[n] && n < 256) {
        c[n] = (unsigned char) s[n];
        n++;
    }
    field(rec, at, c, n, pos);
}

static void javaField(JNIEnv *env, unsigned char *rec, int at, jstring s, int *pos)
{
    const jchar *c;
    if (s == NULL) {
        field(rec, at, NULL, 0, pos);
        return;
    }
    c = (*env)->GetStringChars(env, s, NULL);
    field(rec, at, c, (*env)->GetStringLength(env, s), pos);
    (*env)->ReleaseStringChars(env, s, c);
}

/* the LOGIN7 record with integrated security; returns its length */
static int login7(JNIEnv *env, unsigned char *rec, jstring server, jstring appName, jstring database)
{
    char host[256] = "";
    struct passwd *pw = getpwuid(getuid());
    int pos = 86;
    memset(rec, 0, 86);
    gethostname(host, sizeof host - 1);
    put32(rec + 4, 0x71000001L);        /* TDS 7.1 */
    put32(rec + 8, 4096);               /* packet size */
    put32(rec + 16, (long) getpid());
    rec[24] = 0xE0;                     /* fUseDB, fDatabase, fSetLang */
    rec[25] = 0x03 | 0x80;              /* init-lang-fatal, ODBC, fIntSecurity */
    put32(rec + 32, 0x0409);
    asciiField(rec, 36, host, &pos);
    asciiField(rec, 40, pw != NULL ? pw->pw_name : "?", &pos);
    field(rec, 44, NULL, 0, &pos);      /* no password: the operating system vouches for the user */
    javaField(env, rec, 48, appName, &pos);
    javaField(env, rec, 52, server, &pos);
    asciiField(rec, 60, "JSQLTrustedAuthentication", &pos);
    field(rec, 64, NULL, 0, &pos);
    javaField(env, rec, 68, database, &pos);
    put16(rec + 78, pos);               /* no SSPI block */
    put16(rec + 82, pos);
    put32(rec, pos);
    return pos;
}

static int readFully(int s, unsigned char *b, int len)
{
    int got = 0, n;
    while (got < len) {
        n = (int) recv(s, b + got, len - got, 0);
        if (n <= 0)
            return -1;
        got += n;
    }
    return 0;
}

/* reads one reply message (up to the packet with the end-of-message status); returns its length or -1 */
static int readReply(int s, unsigned char **body)
{
    unsigned char h[8];
    int len = 0, n;
    *body = NULL;
    do {
        unsigned char *grown;
        if (readFully(s, h, 8) < 0)
            return -1;
        n = (h[2] << 8 | h[3]) - 8;
        if (n < 0 || (grown = realloc(*body, len + n + 1)) == NULL)
            return -1;
        *body = grown;
        if (readFully(s, *body + len, n) < 0)
            return -1;
        len += n;
    } while (!(h[1] & 1));
    return len;
}

/* the reply's verdict: NULL after a LOGINACK, else the server's error text */
static jstring verdict(JNIEnv *env, const unsigned char *b, int len)
{
    int i = 0;
    while (i + 3 <= len) {
        int tok = b[i], tlen = b[i + 1] | b[i + 2] << 8;
        if (tok == 0xAD)
            return NULL;
        if (tok == 0xAA && i + 11 <= len) {
            int mlen = b[i + 9] | b[i + 10] << 8, k;
            jchar msg[1024];
            for (k = 0; k < mlen && k < 1024 && i + 12 + 2 * k < len; k++)
                msg[k] = (jchar) (b[i + 11 + 2 * k] | b[i + 12 + 2 * k] << 8);
            return (*env)->NewString(env, msg, k);
        }
        if (tok == 0xFD || tok == 0xFE || tok == 0xFF)
            i += 9;
        else
            i += 3 + tlen;
    }
    return (*env)->NewStringUTF(env, "Login failed: the server sent no login acknowledgement");
}

/*
 * The driver passes: server host, server port, database, application name, login timeout (s), the proxy
 * port, the login's database ("": the driver selects the database itself once it has the socket), encryption.
 */
JNIEXPORT jstring JNICALL Java_com_zallevia_jsql_AuthenticationJNI_nativeConnect(JNIEnv *env, jclass cls,
        jstring server, jint serverPort, jstring database, jstring appName, jint timeout, jint port,
        jstring loginDatabase, jint encrypted)
{
    unsigned char packet[8 + REC_MAX], *reply = NULL;
    struct sockaddr_in a;
    struct timespec pause = {0, 50 * 1000 * 1000};
    time_t until = time(NULL) + (timeout > 0 ? timeout : 5);
    char error[160];
    int s = -1, len, n;
    jstring result;

    memset(&a, 0, sizeof a);
    a.sin_family = AF_INET;
    a.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
    a.sin_port = htons((unsigned short) port);
    /* the proxy thread starts listening at about the same time: try again until the timeout */
    while ((s = socket(AF_INET, SOCK_STREAM, 0)) >= 0 && connect(s, (struct sockaddr *) &a, sizeof a) != 0) {
        int e = errno;
        close(s);
        s = -1;
        if (time(NULL) >= until) {
            snprintf(error, sizeof error, "Cannot reach the authentication proxy on port %d: %s", (int) port, strerror(e));
            return (*env)->NewStringUTF(env, error);
        }
        nanosleep(&pause, NULL);
    }
    if (s < 0)
        return (*env)->NewStringUTF(env, "Cannot create a socket");
    if (timeout > 0) {
        struct timeval tv = {timeout, 0};
        setsockopt(s, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof tv);
    }
    len = login7(env, packet + 8, server, appName, loginDatabase);
    packet[0] = 0x10;
    packet[1] = 1;
    packet[2] = (unsigned char) ((len + 8) >> 8);
    packet[3] = (unsigned char) (len + 8);
    packet[4] = packet[5] = packet[7] = 0;
    packet[6] = 1;
    if (send(s, packet, len + 8, 0) != len + 8 || (n = readReply(s, &reply)) < 0) {
        free(reply);
        close(s);
        return (*env)->NewStringUTF(env, "Connection to the authentication proxy lost during login");
    }
    result = verdict(env, reply, n);
    free(reply);
    close(s);
    return result;
}

JNIEXPORT jint JNICALL Java_com_zallevia_jsql_AuthenticationJNI_getProxyPortForThisJVM(JNIEnv *env, jclass cls)
{
    if (proxyPort == 0) {
        struct sockaddr_in a;
        socklen_t n = sizeof a;
        int s = socket(AF_INET, SOCK_STREAM, 0);
        memset(&a, 0, sizeof a);
        a.sin_family = AF_INET;
        a.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
        if (s >= 0 && bind(s, (struct sockaddr *) &a, sizeof a) == 0 && getsockname(s, (struct sockaddr *) &a, &n) == 0)
            proxyPort = ntohs(a.sin_port);
        if (s >= 0)
            close(s);
    }
    return proxyPort;
}

JNIEXPORT void JNICALL Java_com_zallevia_jsql_AuthenticationJNI_releaseProxyPortForThisJVM(JNIEnv *env, jclass cls, jint port)
{
    if (port == proxyPort)
        proxyPort = 0;
}
