// Stand-in for the outside native face library "hikfra" that HikFRAAPI loads: one engine per
// process that keeps its settings and parameters and tells its listener, and plain face
// detection, models, 1:1 compare and an in-memory face library computed from the caller's frames.
#include <jni.h>
#include <map>
#include <string>
using namespace std;

#define J(type, name) extern "C" JNIEXPORT type JNICALL Java_com_hikvision_face_HikFRAAPI_##name(JNIEnv* e, jobject
enum { OK = 0, ERR = -1, FD_ERR = 16, BGR = 0x1004 };

static bool inited;
static int W, H, F;
static map<int, string> params;
static jobject listener;

static string str(JNIEnv* e, jstring s) {
	const char* c = e->GetStringUTFChars(s, 0);
	string r(c);
	e->ReleaseStringUTFChars(s, c);
	return r;
}

static void keep(JNIEnv* e, jobject l) {
	if (listener) e->DeleteGlobalRef(listener);
	listener = l ? e->NewGlobalRef(l) : 0;
}

static void msg(JNIEnv* e, const string& s) {
	if (!listener) return;
	jmethodID m = e->GetMethodID(e->GetObjectClass(listener), "MsgNotify", "(ILjava/lang/String;I)V");
	e->CallVoidMethod(listener, m, OK, e->NewStringUTF(s.c_str()), (jint) s.size());
}

J(jint, Create)) {
	inited = false;
	params.clear();
	keep(e, 0);
	return OK;
}

J(jint, FRAInit), jint w, jint h, jint f, jint, jstring) {
	if (w <= 0 || h <= 0 || f < 0x1000 || f > BGR) return ERR;
	W = w, H = h, F = f, inited = true;
	msg(e, "init " + to_string(w) + "x" + to_string(h));
	return OK;
}

J(jint, FRADeInit)) {
	inited = false;
	return OK;
}

J(jint, FRAGetStatus)) { return inited; }

J(jint, FRAGetVersion)) { return 1; }

J(jint, FRASetParam), jint k, jstring v) {
	if (k < 0 || k > 11 || !v) return ERR;
	params[k] = str(e, v);
	return OK;
}

J(jstring, FRAGetParam), jint k) {
	auto i = params.find(k);
	return i == params.end() ? 0 : e->NewStringUTF(i->second.c_str());
}

J(jint, FRASetListener), jobject l) {
	keep(e, l);
	return OK;
}
