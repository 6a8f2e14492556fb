/*
 * Wraps a native face recognition library in a Java API. Loading the class loads the native
 * library "hikfra", and each instance calls native Create when it is built. Every public method
 * forwards its arguments unchanged to a private native method and returns that method's int or
 * String result. The nested classes hold the numeric or string codes the caller passes in and
 * checks against. The Java side keeps no fields, so any engine state lives behind the native
 * calls.
 */
package com.hikvision.face;

public class HikFRAAPI {
	/**
	 * Status codes returned by the int natives: 0 means success and -1 a general error.
	 */
	public static class FRA_RESUTL {
		public static final int FRA_RET_OK = 0;
		public static final int FRA_RET_ERR = -1;
		public static final int FRA_RET_FD_ERR = 16;
		public static final int FRA_RET_LM_ERR = 17;
		public static final int FRA_RET_LS_ERR = 18;
		public static final int FRA_RET_FM_ERR = 19;
		public static final int FRA_RET_QL_ERR = 21;
	}

	public static class YUV_FORMAT {
		/**
		 * Pixel format codes passed as the format argument of init.
		 */
		public static final int YUV_I420 = 0x1000;
		public static final int YUV_YV12 = 0x1001;
		public static final int YUV_NV12 = 0x1002;
		public static final int YUV_NV21 = 0x1003;
		public static final int BGR_BGRA = 0x1004;
	}

	public static class ROTATION_ANGLE {
		/**
		 * Rotation angles are strings so that they can be passed as values to setParam, which
		 * takes only strings.
		 */
		public static final String ROTATION_0 = "0";
		public static final String ROTATION_90 = "90";
		public static final String ROTATION_180 = "180";
		public static final String ROTATION_270 = "270";
	}

	public static class FACE_DETECT_TYPE {
		/**
		 * FD_SELECT_TYPE_NUMBER is the count of the four selection modes above it, 0 to 3, not a
		 * mode itself.
		 */
		public static final int FD_SELECT_MOST_CENTER = 0;
		public static final int FD_SELECT_BIGGEST = 1;
		public static final int FD_SELECT_HIGHEST_CONF = 2;
		public static final int FD_FR_NO_SELECT = 3;
		public static final int FD_SELECT_TYPE_NUMBER = 4;
	}

	public static class FRA_SET_KEY {
		/**
		 * Keys for setParam and getParam; every value travels as a String in both directions.
		 */
		public static final int FRA_KEY_RESOLUTION = 0;			// 分辨率
		public static final int FRA_KEY_FORMAT = 1;				// 格式
		public static final int FRA_KEY_ROTATION = 2;			// 旋转角度
		public static final int FRA_KEY_FDMODE = 3;				// 多个人脸时，选中人脸的方式。
		public static final int FRA_KEY_THREAD_NUM = 4;			// 线程数
		public static final int FRA_KEY_MULTI_THREAD = 5;		// 多线程开关
		public static final int FRA_KEY_FACE_MANAGE = 6;		// 人脸库同步前后台标志
		public static final int FRA_KEY_EXT_RGB_BUFF = 7;		// 是否用外面的rgb buff数据
		public static final int HIK_FRA_KEY_BIND_CPU = 8;		// bind cpu
		public static final int HIK_FRA_KEY_NEED_FQFL = 9;		// 是否打开人脸图片的质量检测
		public static final int HIK_FRA_KEY_LIVE = 10;			// 是否打开活体检测
		public static final int FRA_POOL_KEY_CAP = 11;
	}

	public static class FRA_RESULT_INDEX {
		/**
		 * Indexes used as the key_index of the native result query.
		 */
		public static final int FRA_RESULT_FD = 0; // 人脸检测结果
		public static final int FRA_RESULT_LM = 1; // 关键点结果
		public static final int FRA_RESULT_LS = 2; // standard关键点
		public static final int FRA_RESULT_QL = 3; // 人脸质量
		public static final int FRA_RESULT_FC = 4; // 人脸图片
		public static final int FRA_RESULT_FR = 5; // 人脸识别
	}

	static {
		// Runs once when the class initialises; if the library cannot be found, an
		// UnsatisfiedLinkError is thrown and no instance can be created.
		System.loadLibrary("hikfra");
	}

	public HikFRAAPI() {
		// The int code from Create is discarded, so a failed native setup is not reported here.
		Create();
	}

	public interface ListenerCallBack {
		void MsgNotify(int msgType, final String msgInfo, int msgLen);
		void DataCallBack(int dataType, byte[] dataBuff, String dataInfo, int dataLen);
	}

	public int init(int width, int height, int format, String modlePath) {
		// Same as the five-argument init, with needRotation fixed at 1.
		return FRAInit(width, height, format, 1, modlePath);
	}

	public int setListener(ListenerCallBack listener) {
		// The listener is handed to native code as a plain Object; native code reports back
		// through MsgNotify and DataCallBack.
		return FRASetListener(listener);
	}

	public int init(int width, int height, int format, int needRotation, String modlePath) {
		return FRAInit(width, height, format, needRotation, modlePath);
	}

	public int deInit() {
		return FRADeInit();
	}

	public int setParam(int key, final String value) {
		return FRASetParam(key, value);
	}

	public String getParam(int key) {
		return FRAGetParam(key);
	}

	public String faceDetect(final byte[] yuvData, int len) {
		// The detection result comes back from native code as a String rather than a status code.
		return FRAFaceDetect(yuvData, len);
	}

	public int faceBuid1VNCompare(final byte[] yuvData, int dataLen) {
		// Passes null as the model buffer, so no model bytes reach the caller; only the int status
		// is returned.
		return FRAFaceBuidModel(yuvData, dataLen, null, -1, -1, -1);
	}

	public int faceBuidModel(final byte[] yuvData, int dataLen, byte[] outModele) {
		// The caller owns outModele and must size it for the model that native code writes into
		// it.
		return FRAFaceBuidModel(yuvData, dataLen, outModele, -1, -1, -1);
	}

	public int faceAddModel(final String libName, final String humanId, final String humanInfo, final String facePath, final String modelPath) {
		return FRAFaceAddModel(libName, humanId, humanInfo, facePath, modelPath);
	}

	public int faceDelModel(final String libName, final String humanId, final String faceId, final String modelPath) {
		return FRAFaceDelModel(libName, humanId, faceId, modelPath);
	}

	public int loadFaceData(int needFM, final String path, final String modelPath, final String libName) {
		return FRALoadFaceData(needFM, path, modelPath, libName);
	}

	public int face1V1Compare(final byte[] model1, int len1, final byte[] model2, int len2) {
		// Each model is passed with its own length, so only the first len1 or len2 bytes are meant
		// to be used.
		return FRAFace1V1Compare(model1, len1, model2, len2);
	}

	public int getStatus() {
		return FRAGetStatus();
	}

	public int getVersion() {
		return FRAGetVersion();
	}

	private native int Create();

	private native int FRASetListener(final Object listener);

	private native int FRAInit(int width, int height, int format, int needRotation, String modlePath);

	private native int FRADeInit();

	private native int FRASetParam(int key, final String value);

	private native String FRAGetParam(int key);

	private native String FRAGetResult(int key_index);

	private native String FRAFaceDetect(final byte[] yuvData, int len);
	
	private native int FRAFaceAddModel(final String libName, final String humanId, final String humanInfo, final String facePath, final String modelPath);

	private native int FRAFaceDelModel(final String libName, final String humanId, final String faceId, final String modelPath);

	private native int FRALoadFaceData(int needFM, final String path, final String modelPath, final String libName);

	/**
	 * Both public wrappers pass -1 for data_offset, model_size and model_type.
	 */
	private native int FRAFaceBuidModel(final byte[] buff, int dataLen, byte[] modelbuff, int data_offset, int model_size,  int model_type);

	private native int FRAFace1V1Compare(final byte[] model1, int len1, final byte[] model2, int len2);

	private native int FRAGetStatus();

	private native int FRAGetVersion();
}
