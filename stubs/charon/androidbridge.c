/*
 * A stand-in of the native charon daemon bridge, for local runs and tests.
 *
 * It implements the native methods of CharonVpnService without IKE: initiate() reads the
 * settings, connects to the gateway over TCP, sends "AUTH <username> <password>\n" and expects
 * "OK" back, then builds the tunnel through the BuilderAdapter and reports the result with
 * updateStatus(). Everything runs on the calling thread.
 */
#include <jni.h>

#include <errno.h>
#include <fcntl.h>
#include <netdb.h>
#include <poll.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <sys/types.h>
#include <time.h>
#include <unistd.h>

/* status codes of CharonVpnService.updateStatus */
#define STATE_CHILD_SA_UP 1
#define STATE_AUTH_ERROR 3
#define STATE_LOOKUP_ERROR 5
#define STATE_UNREACHABLE_ERROR 6
#define STATE_GENERIC_ERROR 7

#define CONNECT_TIMEOUT_MS 1000
#define ANSWER_TIMEOUT_S 5

static FILE *log_file;
static jobject builder_ref;
static jobject service_ref;
static int gateway_fd = -1;
static int tun_fd = -1;

static void log_line(const char *fmt, ...)
{
	char stamp[32];
	time_t now = time(NULL);
	struct tm tm;
	va_list args;

	if (!log_file)
	{
		return;
	}
	localtime_r(&now, &tm);
	strftime(stamp, sizeof(stamp), "%b %e %H:%M:%S", &tm);
	fprintf(log_file, "%s 00[CFG] ", stamp);
	va_start(args, fmt);
	vfprintf(log_file, fmt, args);
	va_end(args);
	fputc('\n', log_file);
	fflush(log_file);
}

static void update_status(JNIEnv *env, int status)
{
	jclass cls = (*env)->GetObjectClass(env, service_ref);
	jmethodID method = (*env)->GetMethodID(env, cls, "updateStatus", "(I)V");

	(*env)->DeleteLocalRef(env, cls);
	if (method)
	{
		(*env)->CallVoidMethod(env, service_ref, method, status);
	}
}

/* Calls a BuilderAdapter method taking (String, int) and returning boolean. */
static int builder_add(JNIEnv *env, const char *name, const char *address, int prefix)
{
	jclass cls = (*env)->GetObjectClass(env, builder_ref);
	jmethodID method = (*env)->GetMethodID(env, cls, name, "(Ljava/lang/String;I)Z");
	jstring str;
	jboolean ok;

	(*env)->DeleteLocalRef(env, cls);
	if (!method)
	{
		return 0;
	}
	str = (*env)->NewStringUTF(env, address);
	if (!str)
	{
		return 0;
	}
	ok = (*env)->CallBooleanMethod(env, builder_ref, method, str, prefix);
	(*env)->DeleteLocalRef(env, str);
	return !(*env)->ExceptionCheck(env) && ok;
}

static int builder_set_mtu(JNIEnv *env, int mtu)
{
	jclass cls = (*env)->GetObjectClass(env, builder_ref);
	jmethodID method = (*env)->GetMethodID(env, cls, "setMtu", "(I)Z");
	jboolean ok;

	(*env)->DeleteLocalRef(env, cls);
	if (!method)
	{
		return 0;
	}
	ok = (*env)->CallBooleanMethod(env, builder_ref, method, mtu);
	return !(*env)->ExceptionCheck(env) && ok;
}

static int builder_establish(JNIEnv *env)
{
	jclass cls = (*env)->GetObjectClass(env, builder_ref);
	jmethodID method = (*env)->GetMethodID(env, cls, "establish", "()I");
	jint fd;

	(*env)->DeleteLocalRef(env, cls);
	if (!method)
	{
		return -1;
	}
	fd = (*env)->CallIntMethod(env, builder_ref, method);
	return (*env)->ExceptionCheck(env) ? -1 : fd;
}

/* Builds the tunnel; a pending Java exception (cleared here) or -1 is a failure. */
static int build_tun(JNIEnv *env, int mtu)
{
	int fd = -1;

	if (builder_add(env, "addAddress", "10.8.0.2", 32) &&
		builder_add(env, "addRoute", "0.0.0.0", 0) &&
		builder_set_mtu(env, mtu))
	{
		fd = builder_establish(env);
	}
	if ((*env)->ExceptionCheck(env))
	{
		(*env)->ExceptionClear(env);
		fd = -1;
	}
	return fd;
}

/* FNV-1a over salt and username, as 16 hex digits. */
static jstring derive(JNIEnv *env, jstring username, const char *salt)
{
	const char *user = username ? (*env)->GetStringUTFChars(env, username, NULL) : NULL;
	uint64_t hash = 14695981039346656037ULL;
	const char *p;
	char hex[17];

	for (p = salt; *p; p++)
	{
		hash = (hash ^ (unsigned char)*p) * 1099511628211ULL;
	}
	for (p = user ? user : ""; *p; p++)
	{
		hash = (hash ^ (unsigned char)*p) * 1099511628211ULL;
	}
	if (user)
	{
		(*env)->ReleaseStringUTFChars(env, username, user);
	}
	snprintf(hex, sizeof(hex), "%016llx", (unsigned long long)hash);
	return (*env)->NewStringUTF(env, hex);
}

/* Connects with a timeout; returns the socket or -1 with errno set. */
static int connect_gateway(struct addrinfo *ai)
{
	struct pollfd pfd;
	int fd, flags, err = 0;
	socklen_t len = sizeof(err);

	fd = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
	if (fd < 0)
	{
		return -1;
	}
	flags = fcntl(fd, F_GETFL, 0);
	fcntl(fd, F_SETFL, flags | O_NONBLOCK);
	if (connect(fd, ai->ai_addr, ai->ai_addrlen) < 0)
	{
		if (errno != EINPROGRESS)
		{
			err = errno;
		}
		else
		{
			pfd.fd = fd;
			pfd.events = POLLOUT;
			if (poll(&pfd, 1, CONNECT_TIMEOUT_MS) <= 0)
			{
				err = ETIMEDOUT;
			}
			else if (getsockopt(fd, SOL_SOCKET, SO_ERROR, &err, &len) < 0)
			{
				err = errno;
			}
		}
	}
	if (err)
	{
		close(fd);
		errno = err;
		return -1;
	}
	fcntl(fd, F_SETFL, flags);
	return fd;
}

/* Reads one line (without the line break); returns its length or -1. */
static int read_line(int fd, char *buf, size_t size)
{
	size_t n = 0;
	char c;

	while (n + 1 < size)
	{
		ssize_t r = read(fd, &c, 1);
		if (r <= 0)
		{
			if (r < 0 && errno == EINTR)
			{
				continue;
			}
			return n > 0 ? (int)n : -1;
		}
		if (c == '\n')
		{
			break;
		}
		if (c != '\r')
		{
			buf[n++] = c;
		}
	}
	buf[n] = '\0';
	return (int)n;
}

static int write_all(int fd, const char *buf, size_t len)
{
	while (len > 0)
	{
		ssize_t w = write(fd, buf, len);
		if (w < 0)
		{
			if (errno == EINTR)
			{
				continue;
			}
			return -1;
		}
		buf += w;
		len -= w;
	}
	return 0;
}

static void close_connection(void)
{
	if (gateway_fd >= 0)
	{
		close(gateway_fd);
		gateway_fd = -1;
	}
	if (tun_fd >= 0)
	{
		close(tun_fd);
		tun_fd = -1;
	}
}

static void release_refs(JNIEnv *env)
{
	if (builder_ref)
	{
		(*env)->DeleteGlobalRef(env, builder_ref);
		builder_ref = NULL;
	}
	if (service_ref)
	{
		(*env)->DeleteGlobalRef(env, service_ref);
		service_ref = NULL;
	}
}

JNIEXPORT jboolean JNICALL
Java_com_bramevik_supervpnfree_logic_CharonVpnService_initializeCharon(JNIEnv *env, jobject thiz,
	jobject builder, jstring logfile, jstring appdir, jboolean byod)
{
	const char *path;

	close_connection();
	release_refs(env);
	if (log_file)
	{
		fclose(log_file);
		log_file = NULL;
	}
	if (logfile)
	{
		path = (*env)->GetStringUTFChars(env, logfile, NULL);
		log_file = fopen(path, "a");
		(*env)->ReleaseStringUTFChars(env, logfile, path);
	}
	builder_ref = (*env)->NewGlobalRef(env, builder);
	service_ref = (*env)->NewGlobalRef(env, thiz);
	log_line("charon stand-in starting (byod %s)", byod ? "yes" : "no");
	return JNI_TRUE;
}

JNIEXPORT jstring JNICALL
Java_com_bramevik_supervpnfree_logic_CharonVpnService_getS1(JNIEnv *env, jobject thiz, jstring username)
{
	return derive(env, username, "s1:");
}

JNIEXPORT jstring JNICALL
Java_com_bramevik_supervpnfree_logic_CharonVpnService_getS2(JNIEnv *env, jobject thiz, jstring username)
{
	return derive(env, username, "s2:");
}

JNIEXPORT void JNICALL
Java_com_bramevik_supervpnfree_logic_CharonVpnService_initiate(JNIEnv *env, jobject thiz, jstring settings)
{
	const char *utf;
	char *text, *line, *save = NULL;
	const char *server = "", *port = "", *username = "", *password = "";
	char request[1024], answer[128];
	struct addrinfo hints, *res = NULL;
	struct timeval tv = { ANSWER_TIMEOUT_S, 0 };
	int mtu = 1280, rc, fd;

	if (!service_ref || !builder_ref || !settings)
	{
		return;
	}
	utf = (*env)->GetStringUTFChars(env, settings, NULL);
	text = strdup(utf);
	(*env)->ReleaseStringUTFChars(env, settings, utf);
	if (!text)
	{
		return;
	}
	for (line = strtok_r(text, "\n", &save); line; line = strtok_r(NULL, "\n", &save))
	{
		char *value = strchr(line, '=');
		if (!value)
		{
			continue;
		}
		*value++ = '\0';
		if (strcmp(line, "connection.server") == 0)
		{
			server = value;
		}
		else if (strcmp(line, "connection.port") == 0)
		{
			port = value;
		}
		else if (strcmp(line, "connection.username") == 0)
		{
			username = value;
		}
		else if (strcmp(line, "connection.password") == 0)
		{
			password = value;
		}
		else if (strcmp(line, "global.mtu") == 0)
		{
			mtu = atoi(value);
		}
	}
	log_line("initiating connection to %s port %s as '%s', mtu %d", server, port, username, mtu);

	memset(&hints, 0, sizeof(hints));
	hints.ai_family = AF_INET;
	hints.ai_socktype = SOCK_STREAM;
	rc = getaddrinfo(server, port, &hints, &res);
	if (rc != 0 || !res)
	{
		log_line("unable to resolve %s port %s: %s", server, port, gai_strerror(rc));
		free(text);
		update_status(env, STATE_LOOKUP_ERROR);
		return;
	}
	fd = connect_gateway(res);
	freeaddrinfo(res);
	if (fd < 0)
	{
		log_line("gateway %s port %s unreachable: %s", server, port, strerror(errno));
		free(text);
		update_status(env, STATE_UNREACHABLE_ERROR);
		return;
	}
	setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof(tv));
	snprintf(request, sizeof(request), "AUTH %s %s\n", username, password);
	if (write_all(fd, request, strlen(request)) < 0 || read_line(fd, answer, sizeof(answer)) < 0)
	{
		log_line("no answer from gateway %s port %s", server, port);
		close(fd);
		free(text);
		update_status(env, STATE_UNREACHABLE_ERROR);
		return;
	}
	if (strcmp(answer, "OK") != 0)
	{
		log_line("authentication of '%s' with %s failed: %s", username, server, answer);
		close(fd);
		free(text);
		update_status(env, strcmp(answer, "DENIED") == 0 ? STATE_AUTH_ERROR : STATE_GENERIC_ERROR);
		return;
	}
	log_line("authentication of '%s' with %s successful", username, server);
	free(text);
	gateway_fd = fd;

	tun_fd = build_tun(env, mtu);
	if (tun_fd < 0)
	{
		log_line("failed to build TUN device");
		close_connection();
		update_status(env, STATE_GENERIC_ERROR);
		return;
	}
	log_line("installed TUN device (fd %d), tunnel up", tun_fd);
	update_status(env, STATE_CHILD_SA_UP);
}

JNIEXPORT void JNICALL
Java_com_bramevik_supervpnfree_logic_CharonVpnService_deinitializeCharon(JNIEnv *env, jobject thiz)
{
	close_connection();
	log_line("charon stand-in stopped");
	release_refs(env);
	if (log_file)
	{
		fclose(log_file);
		log_file = NULL;
	}
}
