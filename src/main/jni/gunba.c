/* Stand-in for the app's native library "gunba": JNIGunba.getGunbasb(data) returns the lowercase
 * MD5 hex digest of the UTF-8 bytes of data. Self-contained MD5 after RFC 1321. */
#include <jni.h>
#include <stdint.h>
#include <string.h>

typedef struct {
    uint32_t state[4];
    uint64_t length;
    unsigned char buffer[64];
    size_t used;
} md5_ctx;

static const uint32_t K[64] = {
    0xd76aa478, 0xe8c7b756, 0x242070db, 0xc1bdceee, 0xf57c0faf, 0x4787c62a, 0xa8304613, 0xfd469501,
    0x698098d8, 0x8b44f7af, 0xffff5bb1, 0x895cd7be, 0x6b901122, 0xfd987193, 0xa679438e, 0x49b40821,
    0xf61e2562, 0xc040b340, 0x265e5a51, 0xe9b6c7aa, 0xd62f105d, 0x02441453, 0xd8a1e681, 0xe7d3fbc8,
    0x21e1cde6, 0xc33707d6, 0xf4d50d87, 0x455a14ed, 0xa9e3e905, 0xfcefa3f8, 0x676f02d9, 0x8d2a4c8a,
    0xfffa3942, 0x8771f681, 0x6d9d6122, 0xfde5380c, 0xa4beea44, 0x4bdecfa9, 0xf6bb4b60, 0xbebfbc70,
    0x289b7ec6, 0xeaa127fa, 0xd4ef3085, 0x04881d05, 0xd9d4d039, 0xe6db99e5, 0x1fa27cf8, 0xc4ac5665,
    0xf4292244, 0x432aff97, 0xab9423a7, 0xfc93a039, 0x655b59c3, 0x8f0ccc92, 0xffeff47d, 0x85845dd1,
    0x6fa87e4f, 0xfe2ce6e0, 0xa3014314, 0x4e0811a1, 0xf7537e82, 0xbd3af235, 0x2ad7d2bb, 0xeb86d391
};

static const int S[64] = {
    7, 12, 17, 22, 7, 12, 17, 22, 7, 12, 17, 22, 7, 12, 17, 22,
    5, 9, 14, 20, 5, 9, 14, 20, 5, 9, 14, 20, 5, 9, 14, 20,
    4, 11, 16, 23, 4, 11, 16, 23, 4, 11, 16, 23, 4, 11, 16, 23,
    6, 10, 15, 21, 6, 10, 15, 21, 6, 10, 15, 21, 6, 10, 15, 21
};

static void md5_block(md5_ctx *c, const unsigned char *p) {
    uint32_t m[16], a = c->state[0], b = c->state[1], cc = c->state[2], d = c->state[3];
    int i;
    for (i = 0; i < 16; i++) {
        m[i] = (uint32_t)p[i * 4] | ((uint32_t)p[i * 4 + 1] << 8)
             | ((uint32_t)p[i * 4 + 2] << 16) | ((uint32_t)p[i * 4 + 3] << 24);
    }
    for (i = 0; i < 64; i++) {
        uint32_t f, t;
        int g;
        if (i < 16) {
            f = (b & cc) | (~b & d);
            g = i;
        } else if (i < 32) {
            f = (d & b) | (~d & cc);
            g = (5 * i + 1) % 16;
        } else if (i < 48) {
            f = b ^ cc ^ d;
            g = (3 * i + 5) % 16;
        } else {
            f = cc ^ (b | ~d);
            g = (7 * i) % 16;
        }
        t = a + f + K[i] + m[g];
        a = d;
        d = cc;
        cc = b;
        b = b + ((t << S[i]) | (t >> (32 - S[i])));
    }
    c->state[0] += a;
    c->state[1] += b;
    c->state[2] += cc;
    c->state[3] += d;
}

static void md5_init(md5_ctx *c) {
    c->state[0] = 0x67452301;
    c->state[1] = 0xefcdab89;
    c->state[2] = 0x98badcfe;
    c->state[3] = 0x10325476;
    c->length = 0;
    c->used = 0;
}

static void md5_update(md5_ctx *c, const unsigned char *data, size_t len) {
    c->length += len;
    while (len > 0) {
        size_t n = 64 - c->used;
        if (n > len) {
            n = len;
        }
        memcpy(c->buffer + c->used, data, n);
        c->used += n;
        data += n;
        len -= n;
        if (c->used == 64) {
            md5_block(c, c->buffer);
            c->used = 0;
        }
    }
}

static void md5_final(md5_ctx *c, unsigned char out[16]) {
    uint64_t bits = c->length * 8;
    unsigned char pad = 0x80, zero = 0, lenbytes[8];
    int i;
    md5_update(c, &pad, 1);
    while (c->used != 56) {
        md5_update(c, &zero, 1);
    }
    for (i = 0; i < 8; i++) {
        lenbytes[i] = (unsigned char)(bits >> (8 * i));
    }
    md5_update(c, lenbytes, 8);
    for (i = 0; i < 16; i++) {
        out[i] = (unsigned char)(c->state[i / 4] >> (8 * (i % 4)));
    }
}

JNIEXPORT jstring JNICALL
Java_www_yijiayouyun_com_yjyybgproject2_utils_JNIGunba_getGunbasb(JNIEnv *env, jclass clazz, jstring data) {
    static const char hex[] = "0123456789abcdef";
    jclass stringClass;
    jmethodID getBytes;
    jstring charset;
    jbyteArray array;
    jbyte *bytes;
    unsigned char digest[16];
    char out[33];
    md5_ctx c;
    int i;
    (void)clazz;
    if (data == NULL) {
        return NULL;
    }
    /* data.getBytes("UTF-8") */
    stringClass = (*env)->GetObjectClass(env, data);
    getBytes = (*env)->GetMethodID(env, stringClass, "getBytes", "(Ljava/lang/String;)[B");
    charset = (*env)->NewStringUTF(env, "UTF-8");
    if (getBytes == NULL || charset == NULL) {
        return NULL;
    }
    array = (jbyteArray)(*env)->CallObjectMethod(env, data, getBytes, charset);
    if ((*env)->ExceptionCheck(env) || array == NULL) {
        return NULL;
    }
    bytes = (*env)->GetByteArrayElements(env, array, NULL);
    if (bytes == NULL) {
        return NULL;
    }
    md5_init(&c);
    md5_update(&c, (const unsigned char *)bytes, (size_t)(*env)->GetArrayLength(env, array));
    md5_final(&c, digest);
    (*env)->ReleaseByteArrayElements(env, array, bytes, JNI_ABORT);
    for (i = 0; i < 16; i++) {
        out[i * 2] = hex[digest[i] >> 4];
        out[i * 2 + 1] = hex[digest[i] & 0x0F];
    }
    out[32] = '\0';
    return (*env)->NewStringUTF(env, out);
}
