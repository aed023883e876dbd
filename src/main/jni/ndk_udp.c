/*
 * NDK_UDP: the native half of network.JniUdp / network.JniUdpCallBack.
 *
 * Every IM packet goes out from one UDP socket. The packet's 20-byte control block (offsets
 * 6..25, little-endian: flag 2, ctl 2, objID 8, msgID 4, dwCheckTime 4) is filled here: ctl 0 for
 * data, msgID a rising counter. A data packet is sent again every second until the ack (ctl 1)
 * with its msgID comes back; after 3 resends JniUdpCallBack.onError(messageID, UDP_GIVEUP_MSG) is
 * called with the packet's IM message id. A receive thread reads the socket: acks clear their
 * packet, any other datagram goes whole to JniUdpCallBack.onFinished(byte[]).
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>
#include <arpa/inet.h>
#include <netinet/in.h>
#include <sys/socket.h>

#define UDP_ERROR 1001
#define UDP_GIVEUP_MSG 1002
#define CONTROL_OFFSET 6
#define MESSAGE_ID_OFFSET 30
#define MIN_PACKET 42
#define MAX_RESENDS 3
#define RESEND_MS 1000

typedef struct pending {
	uint32_t msg_id;
	int command;
	unsigned char *data;
	int len;
	struct sockaddr_in to;
	int resends;
	long long due;
	struct pending *next;
} pending;

typedef struct failure {
	int command;
	struct failure *next;
} failure;

static JavaVM *jvm;
static jclass callback_class;
static jmethodID callback_init, on_finished, on_error;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int sock = -1;
static int generation = 0;
static uint32_t next_msg_id = 1;
static pending *queue = NULL;
static pthread_once_t timer_once = PTHREAD_ONCE_INIT;

static long long now_ms(void) {
	struct timespec ts;
	clock_gettime(CLOCK_MONOTONIC, &ts);
	return (long long) ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

static void put16(unsigned char *p, uint16_t v) {
	p[0] = v & 0xff;
	p[1] = (v >> 8) & 0xff;
}

static void put32(unsigned char *p, uint32_t v) {
	int i;
	for (i = 0; i < 4; i++) p[i] = (v >> (8 * i)) & 0xff;
}

static void put64(unsigned char *p, uint64_t v) {
	int i;
	for (i = 0; i < 8; i++) p[i] = (v >> (8 * i)) & 0xff;
}

static uint32_t get32(const unsigned char *p) {
	return p[0] | (p[1] << 8) | (p[2] << 16) | ((uint32_t) p[3] << 24);
}

static JNIEnv *attached_env(void) {
	JNIEnv *env = NULL;
	if ((*jvm)->GetEnv(jvm, (void **) &env, JNI_VERSION_1_6) != JNI_OK) {
		(*jvm)->AttachCurrentThreadAsDaemon(jvm, (void **) &env, NULL);
	}
	return env;
}

static void report_error(JNIEnv *env, int command, int code) {
	jobject cb = (*env)->NewObject(env, callback_class, callback_init);
	if (cb != NULL) {
		(*env)->CallVoidMethod(env, cb, on_error, command, code);
		(*env)->DeleteLocalRef(env, cb);
	}
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionDescribe(env);
		(*env)->ExceptionClear(env);
	}
}

static void report_finished(JNIEnv *env, const unsigned char *data, int len) {
	jbyteArray array = (*env)->NewByteArray(env, len);
	jobject cb = (*env)->NewObject(env, callback_class, callback_init);
	if (array != NULL && cb != NULL) {
		(*env)->SetByteArrayRegion(env, array, 0, len, (const jbyte *) data);
		(*env)->CallVoidMethod(env, cb, on_finished, array);
	}
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionDescribe(env);
		(*env)->ExceptionClear(env);
	}
	if (cb != NULL) (*env)->DeleteLocalRef(env, cb);
	if (array != NULL) (*env)->DeleteLocalRef(env, array);
}

static void free_pending(pending *p) {
	free(p->data);
	free(p);
}

/* Receive thread of one socket; it ends (and closes the socket) once resetNetwork replaced it. */
static void *receive_loop(void *arg) {
	int fd = ((int *) arg)[0];
	int my_generation = ((int *) arg)[1];
	unsigned char buf[65536];
	JNIEnv *env = attached_env();
	free(arg);
	for (;;) {
		ssize_t n = recv(fd, buf, sizeof(buf), 0);
		int current;
		pthread_mutex_lock(&lock);
		current = (my_generation == generation);
		pthread_mutex_unlock(&lock);
		if (!current) break;
		if (n < 0) continue; /* receive timeout: check the generation again */
		if (n >= CONTROL_OFFSET + 20 && (buf[CONTROL_OFFSET + 2] | (buf[CONTROL_OFFSET + 3] << 8)) == 1) {
			uint32_t id = get32(buf + CONTROL_OFFSET + 12);
			pending **pp;
			pthread_mutex_lock(&lock);
			for (pp = &queue; *pp != NULL; pp = &(*pp)->next) {
				if ((*pp)->msg_id == id) {
					pending *done = *pp;
					*pp = done->next;
					free_pending(done);
					break;
				}
			}
			pthread_mutex_unlock(&lock);
		} else if (n > 0) {
			report_finished(env, buf, (int) n);
		}
	}
	close(fd);
	return NULL;
}

/* Resends packets that got no ack and gives up on them after MAX_RESENDS. */
static void *resend_loop(void *arg) {
	JNIEnv *env = attached_env();
	(void) arg;
	for (;;) {
		failure *failed = NULL;
		pending **pp;
		long long now;
		usleep(100 * 1000);
		now = now_ms();
		pthread_mutex_lock(&lock);
		pp = &queue;
		while (*pp != NULL) {
			pending *p = *pp;
			if (p->due > now) {
				pp = &p->next;
			} else if (p->resends >= MAX_RESENDS || sock < 0) {
				failure *f = malloc(sizeof(failure));
				f->command = p->command;
				f->next = failed;
				failed = f;
				*pp = p->next;
				free_pending(p);
			} else {
				sendto(sock, p->data, p->len, 0, (struct sockaddr *) &p->to, sizeof(p->to));
				p->resends++;
				p->due = now + RESEND_MS;
				pp = &p->next;
			}
		}
		pthread_mutex_unlock(&lock);
		while (failed != NULL) {
			failure *f = failed;
			failed = f->next;
			report_error(env, f->command, UDP_GIVEUP_MSG);
			free(f);
		}
	}
	return NULL;
}

static void start_resend_thread(void) {
	pthread_t t;
	pthread_create(&t, NULL, resend_loop, NULL);
	pthread_detach(t);
}

/* Opens the socket and its receive thread when there is none; call with the lock held. */
static int open_socket(void) {
	struct sockaddr_in any;
	struct timeval tv;
	pthread_t t;
	int *args;
	if (sock >= 0) return 0;
	sock = socket(AF_INET, SOCK_DGRAM, 0);
	if (sock < 0) return -1;
	memset(&any, 0, sizeof(any));
	any.sin_family = AF_INET;
	any.sin_addr.s_addr = htonl(INADDR_ANY);
	any.sin_port = 0;
	tv.tv_sec = 0;
	tv.tv_usec = 200 * 1000;
	setsockopt(sock, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof(tv));
	if (bind(sock, (struct sockaddr *) &any, sizeof(any)) < 0) {
		close(sock);
		sock = -1;
		return -1;
	}
	generation++;
	args = malloc(2 * sizeof(int));
	args[0] = sock;
	args[1] = generation;
	pthread_create(&t, NULL, receive_loop, args);
	pthread_detach(t);
	return 0;
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
	JNIEnv *env;
	jclass local;
	(void) reserved;
	jvm = vm;
	if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK) return JNI_ERR;
	local = (*env)->FindClass(env, "com/velratro/driveto/network/JniUdpCallBack");
	if (local == NULL) return JNI_ERR;
	callback_class = (*env)->NewGlobalRef(env, local);
	callback_init = (*env)->GetMethodID(env, callback_class, "<init>", "()V");
	on_finished = (*env)->GetMethodID(env, callback_class, "onFinished", "([B)V");
	on_error = (*env)->GetMethodID(env, callback_class, "onError", "(II)V");
	return JNI_VERSION_1_6;
}

JNIEXPORT jint JNICALL Java_com_velratro_driveto_network_JniUdp_sendPicket(JNIEnv *env, jobject self,
		jstring ip, jint port, jlong objId, jbyteArray msg) {
	struct sockaddr_in to;
	const char *host;
	int ok, len, command;
	unsigned char *data;
	pending *p;
	(void) self;
	len = (*env)->GetArrayLength(env, msg);
	if (len < MIN_PACKET) {
		report_error(env, 0, UDP_ERROR);
		return UDP_ERROR;
	}
	data = malloc(len);
	(*env)->GetByteArrayRegion(env, msg, 0, len, (jbyte *) data);
	command = (int16_t) (data[MESSAGE_ID_OFFSET] | (data[MESSAGE_ID_OFFSET + 1] << 8));

	memset(&to, 0, sizeof(to));
	to.sin_family = AF_INET;
	to.sin_port = htons((uint16_t) port);
	host = (*env)->GetStringUTFChars(env, ip, NULL);
	ok = inet_pton(AF_INET, host, &to.sin_addr) == 1;
	(*env)->ReleaseStringUTFChars(env, ip, host);

	pthread_once(&timer_once, start_resend_thread);
	pthread_mutex_lock(&lock);
	if (!ok || open_socket() < 0) {
		pthread_mutex_unlock(&lock);
		free(data);
		report_error(env, command, UDP_ERROR);
		return UDP_ERROR;
	}
	put16(data + CONTROL_OFFSET, 1);                      /* flag */
	put16(data + CONTROL_OFFSET + 2, 0);                  /* ctl: data */
	put64(data + CONTROL_OFFSET + 4, (uint64_t) objId);   /* objID */
	put32(data + CONTROL_OFFSET + 12, next_msg_id);       /* msgID */
	put32(data + CONTROL_OFFSET + 16, (uint32_t) time(NULL)); /* dwCheckTime */
	if (sendto(sock, data, len, 0, (struct sockaddr *) &to, sizeof(to)) < 0) {
		pthread_mutex_unlock(&lock);
		free(data);
		report_error(env, command, UDP_ERROR);
		return UDP_ERROR;
	}
	p = malloc(sizeof(pending));
	p->msg_id = next_msg_id++;
	p->command = command;
	p->data = data;
	p->len = len;
	p->to = to;
	p->resends = 0;
	p->due = now_ms() + RESEND_MS;
	p->next = queue;
	queue = p;
	pthread_mutex_unlock(&lock);
	return 0;
}

JNIEXPORT void JNICALL Java_com_velratro_driveto_network_JniUdp_resetNetwork(JNIEnv *env, jobject self) {
	(void) env;
	(void) self;
	pthread_mutex_lock(&lock);
	if (sock >= 0) {
		shutdown(sock, SHUT_RDWR);
		sock = -1;
		generation++;
	}
	while (queue != NULL) {
		pending *p = queue;
		queue = p->next;
		free_pending(p);
	}
	pthread_mutex_unlock(&lock);
}
