/*
 * Stand-in for the native baresip SIP engine, for runs on a development machine: no SIP, no audio.
 * It implements the JNI methods of com.lanvalio.jbsip.Baresip (see notes/voip.md section 2).
 *
 * - cmd() appends each command, one per line, to <rootDir>/baresip_commands.log and queues it;
 *   the loop() thread answers it with the events a registrar and an answering peer would cause:
 *   REGISTER / RESET_TRANSPORT (JSON) -> REGISTERING, REGISTERED 200 ms later;
 *   CMD=CALL -> CALL_PROGRESS (100 ms), CALL_RINGING (300 ms), CALL_ESTABLISHED (600 ms);
 *   CMD=ACCEPT (incoming call ringing) -> CALL_ESTABLISHED; CMD=RELEASE -> CALL_CLEARED;
 *   CMD=CALL_DURATION -> CALL_DURATION;DURATION=<seconds since CALL_ESTABLISHED>.
 * - Events a peer sends unasked come from the file <rootDir>/baresip_inject, polled every 50 ms,
 *   read and deleted: events separated by lines holding only "%%", each trimmed, "${JACCOUNT}"
 *   replaced by the cid of the last REGISTER.
 * - read() hands out one event per call: "EV=NAME;JACCOUNT=<cid>;KEY=VAL;...".
 * - quit() and stopListenUIFD() are sticky; init() resets everything and makes an earlier loop()
 *   and read() return, so the service may be bound again in the same process.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>
#include <sys/utsname.h>

typedef struct node {
    struct node *next;
    long long due; /* ms on the monotonic clock; 0 in plain FIFO lists */
    char *s;
} node;

enum { IDLE, OUTGOING, INCOMING, ESTABLISHED };

static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t cv; /* every wait uses it; every change broadcasts */
static char root[4096];
static char account[2048]; /* cid of the last REGISTER */
static node *cmds, *timers, *events;
static int quit_req, stop_listen, call = IDLE;
static long long established_ms;
static unsigned tickets, loop_owner, reader_owner; /* the latest loop() and read() caller wins */
static __thread unsigned my_reader;

__attribute__((constructor)) static void setup(void)
{
    pthread_condattr_t a;
    pthread_condattr_init(&a);
    pthread_condattr_setclock(&a, CLOCK_MONOTONIC);
    pthread_cond_init(&cv, &a);
}

static long long now_ms(void)
{
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return t.tv_sec * 1000LL + t.tv_nsec / 1000000;
}

/* Inserts after every node due no later, so equal due times keep their order. */
static void push(node **l, long long due, const char *s)
{
    node *n = malloc(sizeof *n);
    n->due = due;
    n->s = strdup(s);
    while (*l && (*l)->due <= due)
        l = &(*l)->next;
    n->next = *l;
    *l = n;
}

static char *pop(node **l)
{
    node *n = *l;
    char *s = n->s;
    *l = n->next;
    free(n);
    return s;
}

static void clear(node **l)
{
    while (*l)
        free(pop(l));
}

/* Schedules "EV=<name>;JACCOUNT=<cid>;<extra>" in ms milliseconds. */
static void later(int ms, const char *name, const char *cid, const char *extra)
{
    char *s;
    if (asprintf(&s, "EV=%s;JACCOUNT=%s;%s", name, cid, extra) < 0)
        return;
    push(&timers, now_ms() + ms, s);
    free(s);
}

/* Hands an event to read(), keeping track of the call it is about. */
static void emit(char *s)
{
    if (!strncmp(s, "EV=CALL_INCOMING;", 17))
        call = INCOMING;
    else if (!strncmp(s, "EV=CALL_ESTABLISHED;", 20)) {
        call = ESTABLISHED;
        established_ms = now_ms();
    } else if (!strncmp(s, "EV=CALL_CLEARED;", 16))
        call = IDLE;
    push(&events, 0, s);
    free(s);
    pthread_cond_broadcast(&cv);
}

static size_t utf8(char *o, unsigned u)
{
    if (u < 0x80) { o[0] = u; return 1; }
    if (u < 0x800) { o[0] = 0xC0 | u >> 6; o[1] = 0x80 | (u & 63); return 2; }
    if (u < 0x10000) { o[0] = 0xE0 | u >> 12; o[1] = 0x80 | (u >> 6 & 63); o[2] = 0x80 | (u & 63); return 3; }
    o[0] = 0xF0 | u >> 18; o[1] = 0x80 | (u >> 12 & 63); o[2] = 0x80 | (u >> 6 & 63); o[3] = 0x80 | (u & 63);
    return 4;
}

static unsigned hex4(const char **p)
{
    char h[5] = {0};
    strncpy(h, *p, 4);
    *p += strlen(h);
    return (unsigned)strtoul(h, NULL, 16);
}

/* Copies the JSON string value of "key" (first occurrence) into out, decoding escapes. */
static int json_str(const char *j, const char *key, char *out, size_t n)
{
    char k[64];
    size_t o = 0;
    snprintf(k, sizeof k, "\"%s\"", key);
    const char *p = strstr(j, k);
    if (!p)
        return 0;
    for (p += strlen(k); *p == ' ' || *p == ':'; p++)
        ;
    if (*p++ != '"')
        return 0;
    while (*p && *p != '"' && o + 4 < n) {
        char c = *p++;
        if (c != '\\' || !*p) {
            out[o++] = c;
            continue;
        }
        c = *p++;
        if (c == 'u') {
            unsigned u = hex4(&p);
            if (u >= 0xD800 && u < 0xDC00 && p[0] == '\\' && p[1] == 'u') {
                p += 2;
                u = 0x10000 + ((u - 0xD800) << 10) + (hex4(&p) - 0xDC00);
            }
            o += utf8(out + o, u);
        } else
            out[o++] = c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c == 'b' ? '\b' : c == 'f' ? '\f' : c;
    }
    out[o] = 0;
    return *p == '"';
}

/* Handles one command, with mu held. */
static void handle(const char *c)
{
    char cid[sizeof account], name[64], extra[64];
    if (c[0] == '{') {
        if (!json_str(c, "cid", cid, sizeof cid) || !json_str(c, "cmd", name, sizeof name))
            return;
        if (!strcmp(name, "REGISTER"))
            strcpy(account, cid);
        if (!strcmp(name, "REGISTER") || !strcmp(name, "RESET_TRANSPORT")) {
            later(0, "REGISTERING", cid, "");
            later(200, "REGISTERED", cid, "");
        }
    } else if (!strncmp(c, "CMD=CALL;", 9) && call == IDLE) {
        call = OUTGOING;
        later(100, "CALL_PROGRESS", account, "");
        later(300, "CALL_RINGING", account, "");
        later(600, "CALL_ESTABLISHED", account, "");
    } else if (!strcmp(c, "CMD=ACCEPT") && call == INCOMING) {
        later(0, "CALL_ESTABLISHED", account, "");
    } else if (!strcmp(c, "CMD=RELEASE") && call != IDLE) {
        for (node **l = &timers; *l;) /* the peer will not answer any more */
            if (!strncmp((*l)->s, "EV=CALL_", 8))
                free(pop(l));
            else
                l = &(*l)->next;
        later(0, "CALL_CLEARED", account, "");
    } else if (!strcmp(c, "CMD=CALL_DURATION")) {
        snprintf(extra, sizeof extra, "DURATION=%lld;",
                 call == ESTABLISHED ? (now_ms() - established_ms) / 1000 : 0LL);
        later(0, "CALL_DURATION", account, extra);
    }
    /* MUTE, HOLD, DTMF: only recorded in the commands log. */
}

/* Queues one injected event: trimmed, ${JACCOUNT} replaced. */
static void inject(char *s, char *end)
{
    char *o, *q;
    size_t n = 0, a = strlen(account);
    while (s < end && strchr(" \t\r\n", *s))
        s++;
    while (end > s && strchr(" \t\r\n", end[-1]))
        end--;
    if (s == end)
        return;
    *end = 0;
    for (q = s; (q = strstr(q, "${JACCOUNT}")); q += 11)
        n++;
    o = q = malloc(end - s + n * a + 1);
    while (*s) {
        if (!strncmp(s, "${JACCOUNT}", 11)) {
            memcpy(q, account, a);
            q += a;
            s += 11;
        } else
            *q++ = *s++;
    }
    *q = 0;
    push(&timers, now_ms(), o);
    free(o);
}

/* Reads and deletes <rootDir>/baresip_inject if present, with mu held. */
static void poll_inject(void)
{
    char path[sizeof root + 32], *buf, *ev, *line, *nl;
    long len, n;
    snprintf(path, sizeof path, "%s/baresip_inject", root);
    FILE *f = fopen(path, "rb");
    if (!f)
        return;
    fseek(f, 0, SEEK_END);
    len = ftell(f);
    rewind(f);
    buf = malloc(len + 1);
    len = fread(buf, 1, len, f);
    buf[len] = 0;
    fclose(f);
    unlink(path);
    for (ev = line = buf; *line; line = nl) {
        nl = strchr(line, '\n');
        nl = nl ? nl + 1 : line + strlen(line);
        for (n = nl - line; n && strchr("\r\n", line[n - 1]); n--)
            ;
        if (n == 2 && !strncmp(line, "%%", 2)) {
            inject(ev, line);
            ev = nl;
        }
    }
    inject(ev, line);
    free(buf);
}

JNIEXPORT jint JNICALL Java_com_lanvalio_jbsip_Baresip_init(JNIEnv *env, jclass c, jstring rootDir,
                                                            jstring versionName, jstring ifName, jboolean cLogging)
{
    const char *r = rootDir ? (*env)->GetStringUTFChars(env, rootDir, NULL) : NULL;
    pthread_mutex_lock(&mu);
    snprintf(root, sizeof root, "%s", r ? r : ".");
    clear(&cmds);
    clear(&timers);
    clear(&events);
    account[0] = 0;
    call = IDLE;
    quit_req = stop_listen = 0;
    loop_owner = reader_owner = 0; /* an earlier loop() or read() returns */
    pthread_cond_broadcast(&cv);
    pthread_mutex_unlock(&mu);
    if (r)
        (*env)->ReleaseStringUTFChars(env, rootDir, r);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_lanvalio_jbsip_Baresip_loop(JNIEnv *env, jclass c)
{
    long long next_poll = 0, t;
    struct timespec ts;
    pthread_mutex_lock(&mu);
    unsigned me = loop_owner = ++tickets;
    while (!quit_req && loop_owner == me) {
        while (cmds) {
            char *s = pop(&cmds);
            handle(s);
            free(s);
        }
        while (timers && timers->due <= now_ms())
            emit(pop(&timers));
        if (now_ms() >= next_poll) {
            poll_inject();
            next_poll = now_ms() + 50;
            continue;
        }
        t = timers && timers->due < next_poll ? timers->due : next_poll;
        ts.tv_sec = t / 1000;
        ts.tv_nsec = t % 1000 * 1000000;
        pthread_cond_timedwait(&cv, &mu, &ts);
    }
    pthread_mutex_unlock(&mu);
    return 0;
}

JNIEXPORT void JNICALL Java_com_lanvalio_jbsip_Baresip_quit(JNIEnv *env, jclass c)
{
    pthread_mutex_lock(&mu);
    quit_req = 1;
    pthread_cond_broadcast(&cv);
    pthread_mutex_unlock(&mu);
}

JNIEXPORT void JNICALL Java_com_lanvalio_jbsip_Baresip_unregister(JNIEnv *env, jclass c)
{
}

JNIEXPORT void JNICALL Java_com_lanvalio_jbsip_Baresip_reregister(JNIEnv *env, jclass c)
{
    pthread_mutex_lock(&mu);
    if (account[0]) {
        later(0, "REGISTERING", account, "");
        later(200, "REGISTERED", account, "");
    }
    pthread_cond_broadcast(&cv);
    pthread_mutex_unlock(&mu);
}

JNIEXPORT jint JNICALL Java_com_lanvalio_jbsip_Baresip_read(JNIEnv *env, jclass c, jbyteArray buffer, jint size)
{
    char *s = NULL;
    pthread_mutex_lock(&mu);
    if (!my_reader)
        my_reader = reader_owner = ++tickets;
    while (!stop_listen && reader_owner == my_reader && !events)
        pthread_cond_wait(&cv, &mu);
    if (!stop_listen && reader_owner == my_reader)
        s = pop(&events);
    pthread_mutex_unlock(&mu);
    if (!s)
        s = strdup("EV=UIFD_CLOSE;");
    jint len = strlen(s), cap = (*env)->GetArrayLength(env, buffer);
    if (len > size)
        len = size;
    if (len > cap)
        len = cap;
    (*env)->SetByteArrayRegion(env, buffer, 0, len, (const jbyte *)s);
    free(s);
    return len;
}

JNIEXPORT void JNICALL Java_com_lanvalio_jbsip_Baresip_stopListenUIFD(JNIEnv *env, jclass c)
{
    pthread_mutex_lock(&mu);
    stop_listen = 1;
    pthread_cond_broadcast(&cv);
    pthread_mutex_unlock(&mu);
}

JNIEXPORT void JNICALL Java_com_lanvalio_jbsip_Baresip_cmd(JNIEnv *env, jclass c, jstring cmdStr)
{
    char path[sizeof root + 32];
    const char *s = (*env)->GetStringUTFChars(env, cmdStr, NULL);
    pthread_mutex_lock(&mu);
    push(&cmds, 0, s);
    snprintf(path, sizeof path, "%s/baresip_commands.log", root);
    FILE *f = root[0] ? fopen(path, "a") : NULL;
    if (f) {
        fprintf(f, "%s\n", s);
        fclose(f);
    }
    pthread_cond_broadcast(&cv);
    pthread_mutex_unlock(&mu);
    (*env)->ReleaseStringUTFChars(env, cmdStr, s);
}

JNIEXPORT jstring JNICALL Java_com_lanvalio_jbsip_Baresip_strerror(JNIEnv *env, jclass c, jint errnum)
{
    return (*env)->NewStringUTF(env, strerror(errnum));
}

JNIEXPORT jstring JNICALL Java_com_lanvalio_jbsip_Baresip_getArch(JNIEnv *env, jclass c)
{
    struct utsname u;
    uname(&u);
    return (*env)->NewStringUTF(env, !strcmp(u.machine, "aarch64") ? "arm64-v8a" : u.machine);
}
