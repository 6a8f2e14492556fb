// Stand-in for the outside native face library "hikfra" that HikFRAAPI loads: one engine per process,
// with plain face detection, models, compare and an in-memory face library from the caller's frames.
#include <jni.h>
#include <cstdarg>
#include <filesystem>
#include <fstream>
#include <map>
#include <string>
#include <vector>
using namespace std;

#define J(type, name) extern "C" JNIEXPORT type JNICALL Java_com_hikvision_face_HikFRAAPI_##name(JNIEnv* e, jobject
enum { OK = 0, ERR = -1, FD_ERR = 16, BGR = 0x1004 };

static bool inited;
static int W, H, F;
static map<int, string> params;
static jobject listener;
struct Face { string lib, human, face, info, model; };
static vector<Face> faces;
static int b[4];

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

static void tell(JNIEnv* e, const char* name, const char* sig, ...) {
	if (!listener) return;
	va_list v;
	va_start(v, sig);
	e->CallVoidMethodV(listener, e->GetMethodID(e->GetObjectClass(listener), name, sig), v);
	va_end(v);
}

static void msg(JNIEnv* e, const string& s) {
	tell(e, "MsgNotify", "(ILjava/lang/String;I)V", OK, e->NewStringUTF(s.c_str()), (jint) s.size());
}

J(jint, Create)) {
	inited = false;
	faces.clear();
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
	faces.clear();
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

J(jint, FRASetListener), jobject l) { keep(e, l); return OK; }

static string bytes(JNIEnv* e, jbyteArray a, jint len) {
	if (!a || len < 0 || len > e->GetArrayLength(a)) return "";
	string s(len, 0);
	e->GetByteArrayRegion(a, 0, len, (jbyte*) s.data());
	return s;
}

static string load(const string& path) {
	ifstream f(path, ios::binary);
	return string(istreambuf_iterator<char>(f), {});
}

static bool save(const string& path, const string& model) {
	return (bool) (ofstream(path, ios::binary) << model);
}

// Finds the face box b (x, y, w, h) in frame s and, with m, its model.
static int face(const string& s, string* m) {
	long n = (long) W * H, bpp = n ? s.size() / n : 0;
	if (!inited || bpp < (F == BGR ? 3 : 1)) return ERR;
	auto p = (const unsigned char*) s.data();
	auto luma = [&](long i) { return F == BGR ? (p[i * bpp] + 2 * p[i * bpp + 1] + p[i * bpp + 2]) / 4 : p[i]; };
	int x0 = W, y0 = H, x1 = -1, y1 = -1;
	for (int i = 0; i < n; i++)
		if (abs(luma(i) - luma(0)) > 32) x0 = min(x0, i % W), x1 = max(x1, i % W), y0 = min(y0, i / W), y1 = i / W;
	b[0] = x0, b[1] = y0, b[2] = x1 - x0 + 1, b[3] = y1 - y0 + 1;
	if (x1 < 0 || b[2] < 8 || b[3] < 8) return FD_ERR;
	if (m)
		for (int r = 0; r < 256; r++) *m += (char) luma((y0 + r / 16 * b[3] / 16) * W + x0 + r % 16 * b[2] / 16);
	return OK;
}

static int similarity(const string& a, const string& b) {
	long d = 0;
	for (int i = 0; i < 256; i++) d += abs((unsigned char) a[i] - (unsigned char) b[i]);
	return 100 - d * 100 / (256 * 255);
}

J(jstring, FRAFaceDetect), jbyteArray a, jint len) {
	int r = face(bytes(e, a, len), 0);
	char box[48] = "";
	if (!r) snprintf(box, 48, "%d,%d,%d,%d", b[0], b[1], b[2], b[3]);
	return r == ERR ? 0 : e->NewStringUTF(box);
}

J(jint, FRAFaceBuidModel), jbyteArray a, jint len, jbyteArray out, jint, jint, jint) {
	string m;
	int r = face(bytes(e, a, len), &m);
	if (r) return r;
	if (out) {
		if (e->GetArrayLength(out) < 256) return ERR;
		e->SetByteArrayRegion(out, 0, 256, (const jbyte*) m.data());
		return OK;
	}
	if (faces.empty()) return ERR;
	Face* best = &faces[0];
	for (auto& f : faces)
		if (similarity(m, f.model) > similarity(m, best->model)) best = &f;
	jbyteArray data = e->NewByteArray(256);
	e->SetByteArrayRegion(data, 0, 256, (const jbyte*) m.data());
	tell(e, "DataCallBack", "(I[BLjava/lang/String;I)V", 5, data, e->NewStringUTF((best->lib + "," + best->human + "," + best->face + "," + to_string(similarity(m, best->model)) + "," + best->info).c_str()), 256);
	return OK;
}

J(jint, FRAFace1V1Compare), jbyteArray a, jint la, jbyteArray b, jint lb) {
	string x = bytes(e, a, la), y = bytes(e, b, lb);
	return inited && x.size() == 256 && y.size() == 256 ? similarity(x, y) : ERR;
}

J(jint, FRAFaceAddModel), jstring lib, jstring human, jstring info, jstring facePath, jstring modelPath) {
	string path = str(e, facePath), id = path.substr(path.rfind('/') + 1), h = str(e, human), m;
	int r = face(load(path), &m);
	if (r) return r;
	if (!save(str(e, modelPath) + "/" + h + "." + id, m)) return ERR;
	faces.push_back({str(e, lib), h, id, str(e, info), m});
	return OK;
}

J(jint, FRAFaceDelModel), jstring lib, jstring human, jstring faceId, jstring modelPath) {
	string l = str(e, lib), h = str(e, human), id = str(e, faceId);
	if (!erase_if(faces, [&](Face& f) { return f.lib == l && f.human == h && f.face == id; })) return ERR;
	remove((str(e, modelPath) + "/" + h + "." + id).c_str());
	return OK;
}

J(jint, FRALoadFaceData), jint needFM, jstring path, jstring modelPath, jstring lib) {
	string l = str(e, lib), models = str(e, modelPath);
	error_code ec;
	filesystem::directory_iterator dir(needFM ? str(e, path) : models, ec);
	if (!inited || ec) return ERR;
	erase_if(faces, [&](Face& f) { return f.lib == l; });
	int n = 0;
	for (auto& file : dir) {
		string name = file.path().filename(), s = load(file.path()), m;
		size_t dot = name.find('.');
		if (name[0] == '.') continue;
		if (!needFM) m = s;
		else if (!face(s, &m)) save(models + "/" + name, m);
		if (m.size() != 256) continue;
		faces.push_back({l, name.substr(0, dot), name.substr(dot + 1), "", m});
		n++;
	}
	msg(e, l + " " + to_string(n));
	return OK;
}
