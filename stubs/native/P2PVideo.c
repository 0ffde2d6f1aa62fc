/*
 * Stand-in for the native library com.norvoro.util.P2PVideo loads (built under the name it asks
 * for), the vendor's video transport (pjsip ICE) through which P2PVideo pulls pictures from a
 * plug's camera module (vd_module). Here the library plays the transport and the camera behind
 * it: init() readies it, createTrans() opens a transport and gives the phone's SDP offer,
 * connect() takes the camera's SDP answer (carried over XMPP by the app) and connects when it
 * offers video, getPicture() fills the buffer with the camera's next frame and returns its length,
 * destroyTrans() drops the transport.
 * A frame is a 160x120 24-bit BMP (BitmapFactory decodes it): eight colour bars over the top
 * 96 rows, and under them a white block that moves one step each frame.
 * Built by the build with gcc into target/native (see pom.xml), which is on java.library.path.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

#define W 160
#define H 120
#define ROW (W * 3)
#define SIZE (54 + ROW * H)

static int ready, trans, connected, frame, session;

/* Colour bars, RGB, left to right. */
static const unsigned char BARS[8][3] = {
	{255, 255, 255}, {255, 255, 0}, {0, 255, 255}, {0, 255, 0},
	{255, 0, 255}, {255, 0, 0}, {0, 0, 255}, {0, 0, 0}};

static void le(unsigned char *p, unsigned int v, int n) {
	for (int i = 0; i < n; i++) {
		p[i] = (v >> (8 * i)) & 0xff;
	}
}

/* Writes frame number n as a BMP into out, which holds at least SIZE bytes. */
static void draw(unsigned char *out, int n) {
	memset(out, 0, 54);
	out[0] = 'B';
	out[1] = 'M';
	le(out + 2, SIZE, 4);
	le(out + 10, 54, 4);
	le(out + 14, 40, 4);
	le(out + 18, W, 4);
	le(out + 22, H, 4);
	le(out + 26, 1, 2);
	le(out + 28, 24, 2);
	le(out + 34, ROW * H, 4);
	int block = (n * 8) % W;
	for (int y = 0; y < H; y++) {
		/* BMP rows run bottom-up; pixels are stored B, G, R. */
		unsigned char *row = out + 54 + (H - 1 - y) * ROW;
		for (int x = 0; x < W; x++) {
			const unsigned char *c = BARS[x * 8 / W];
			unsigned char grey = (y >= 104 && x >= block && x < block + 8) ? 255 : 32;
			unsigned char *p = row + x * 3;
			if (y < 96) {
				p[0] = c[2];
				p[1] = c[1];
				p[2] = c[0];
			} else {
				p[0] = p[1] = p[2] = grey;
			}
		}
	}
}

JNIEXPORT jboolean JNICALL Java_com_norvoro_util_P2PVideo_init(JNIEnv *env, jobject self) {
	ready = 1;
	return JNI_TRUE;
}

JNIEXPORT jstring JNICALL Java_com_norvoro_util_P2PVideo_createTrans(JNIEnv *env, jobject self) {
	if (!ready) {
		return NULL;
	}
	char sdp[256];
	trans = 1;
	connected = 0;
	session++;
	snprintf(sdp, sizeof sdp,
		"v=0\no=phone %d 1 IN IP4 127.0.0.1\ns=pjmedia\nt=0 0\nm=video %d RTP/AVP 96\na=recvonly\n",
		session, 40000 + 2 * session);
	return (*env)->NewStringUTF(env, sdp);
}

JNIEXPORT jboolean JNICALL Java_com_norvoro_util_P2PVideo_connect(JNIEnv *env, jobject self, jstring did) {
	if (!trans || did == NULL) {
		return JNI_FALSE;
	}
	const char *answer = (*env)->GetStringUTFChars(env, did, NULL);
	connected = strncmp(answer, "v=0", 3) == 0 && strstr(answer, "m=video ") != NULL;
	(*env)->ReleaseStringUTFChars(env, did, answer);
	frame = 0;
	return connected ? JNI_TRUE : JNI_FALSE;
}

/* pictype: the picture format asked for; the camera sends BMP only (the app passes the buffer length here). */
JNIEXPORT jint JNICALL Java_com_norvoro_util_P2PVideo_getPicture(JNIEnv *env, jobject self, jbyteArray picBuffer, jint pictype) {
	if (!connected || (*env)->GetArrayLength(env, picBuffer) < SIZE) {
		return 0;
	}
	jbyte *buf = (*env)->GetByteArrayElements(env, picBuffer, NULL);
	draw((unsigned char *) buf, frame++);
	(*env)->ReleaseByteArrayElements(env, picBuffer, buf, 0);
	return SIZE;
}

JNIEXPORT void JNICALL Java_com_norvoro_util_P2PVideo_destroyTrans(JNIEnv *env, jobject self) {
	trans = 0;
	connected = 0;
}
