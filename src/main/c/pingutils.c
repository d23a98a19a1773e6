/*
 * libpingutils: the native part of com.alnovia.netadmin.common.ArpCaches. pingNative sends one
 * ICMP echo request to an IPv4 address and does not wait for the reply: the send alone makes the
 * kernel resolve the neighbour, so it shows up in /proc/net/arp.
 */
#include <jni.h>
#include <arpa/inet.h>
#include <netinet/in.h>
#include <netinet/ip_icmp.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

static unsigned short checksum(const void *data, int len) {
    const unsigned short *p = data;
    unsigned int sum = 0;
    for (; len > 1; len -= 2) {
        sum += *p++;
    }
    if (len == 1) {
        sum += *(const unsigned char *) p;
    }
    sum = (sum >> 16) + (sum & 0xffff);
    sum += sum >> 16;
    return (unsigned short) ~sum;
}

/* An unprivileged ICMP socket where the system allows one, else a raw socket. */
static int open_icmp(void) {
    int fd = socket(AF_INET, SOCK_DGRAM, IPPROTO_ICMP);
    return fd >= 0 ? fd : socket(AF_INET, SOCK_RAW, IPPROTO_ICMP);
}

JNIEXPORT jint JNICALL Java_com_alnovia_netadmin_common_ArpCaches_pingUtilsInit(JNIEnv *env, jclass clazz) {
    return 0;
}

/* 0 when the request went out, -1 for a bad address or no socket. */
JNIEXPORT jint JNICALL Java_com_alnovia_netadmin_common_ArpCaches_pingNative(JNIEnv *env, jclass clazz, jstring ip) {
    struct sockaddr_in addr;
    struct icmphdr icmp;
    const char *text;
    int fd, ok, sent;

    if (ip == NULL) {
        return -1;
    }
    memset(&addr, 0, sizeof(addr));
    addr.sin_family = AF_INET;
    text = (*env)->GetStringUTFChars(env, ip, NULL);
    ok = inet_pton(AF_INET, text, &addr.sin_addr);
    (*env)->ReleaseStringUTFChars(env, ip, text);
    if (ok != 1 || (fd = open_icmp()) < 0) {
        return -1;
    }
    memset(&icmp, 0, sizeof(icmp));
    icmp.type = ICMP_ECHO;
    icmp.un.echo.id = htons((unsigned short) getpid());
    icmp.un.echo.sequence = htons(1);
    icmp.checksum = checksum(&icmp, sizeof(icmp));
    sent = sendto(fd, &icmp, sizeof(icmp), MSG_DONTWAIT, (struct sockaddr *) &addr, sizeof(addr));
    close(fd);
    return sent == (int) sizeof(icmp) ? 0 : -1;
}
