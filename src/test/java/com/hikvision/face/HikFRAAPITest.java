/*
 * JUnit tests that drive a HikFRAAPI engine through init and deInit, parameters, face detection,
 * model building and comparison, and a file-backed face library, using synthetic frames built by
 * frame(). The test class registers itself as the listener, and both callbacks append their info
 * string to got. last() reads the newest entry, so each check on last() relies on the call just
 * before it having sent a message. TemporaryFolder supplies the directories for the library test.
 */
package com.hikvision.face;

import static com.hikvision.face.HikFRAAPI.FRA_RESUTL.*;
import static com.hikvision.face.HikFRAAPI.FRA_SET_KEY.*;
import static com.hikvision.face.HikFRAAPI.YUV_FORMAT.*;
import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HikFRAAPITest implements HikFRAAPI.ListenerCallBack {
	static final int W = 64, H = 48;
	/**
	 * Callback strings in arrival order.
	 */
	final List<String> got = new ArrayList<>();
	final HikFRAAPI api = new HikFRAAPI();
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// A dark frame with an s by s face at (x, y): 4 by 4 cells shaded by the bits of pattern.
	static byte[] frame(int x, int y, int s, int pattern) {
		// 4:2:0 size, 4608 bytes for 64x48, but only the luma plane is written.
		byte[] f = new byte[W * H * 3 / 2];
		for (int r = 0; r < s; r++)
			for (int c = 0; c < s; c++)
				f[(y + r) * W + x + c] = (byte) (60 + 150 * (pattern >> (r * 4 / s * 4 + c * 4 / s) & 1));
		return f;
	}

	public void MsgNotify(int msgType, String msgInfo, int msgLen) {
		got.add(msgInfo);
	}

	public void DataCallBack(int dataType, byte[] dataBuff, String dataInfo, int dataLen) {
		got.add(dataInfo);
	}

	/**
	 * Sets the listener before init so the init message reaches got.
	 */
	void started(int format) {
		api.setListener(this);
		assertEquals(FRA_RET_OK, api.init(W, H, format, "models"));
	}

	String last() {
		// An empty got makes get(-1) throw.
		return got.get(got.size() - 1);
	}

	@Test
	public void engineLife() {
		// An unknown format is expected to fail before any successful init.
		assertEquals(FRA_RET_ERR, api.init(W, H, 0x999, "models"));
		started(YUV_I420);
		assertEquals(1, api.getStatus());
		assertEquals("init 64x48", last());
		// A second init while already running, with an extra argument, is still expected to
		// succeed.
		assertEquals(FRA_RET_OK, api.init(W, H, YUV_NV12, 0, "models"));
		assertEquals(FRA_RET_OK, api.deInit());
		assertEquals(0, api.getStatus());
		assertTrue(api.getVersion() > 0);
	}

	@Test
	public void parameters() {
		assertEquals(FRA_RET_OK, api.setParam(FRA_KEY_ROTATION, HikFRAAPI.ROTATION_ANGLE.ROTATION_90));
		assertEquals("90", api.getParam(FRA_KEY_ROTATION));
		assertNull(api.getParam(FRA_KEY_FORMAT));
		// Key 12 is expected to be rejected.
		assertEquals(FRA_RET_ERR, api.setParam(12, "1"));
	}

	@Test
	public void detection() {
		byte[] face = frame(10, 5, 16, 0x1234);
		assertNull(api.faceDetect(face, W * H));
		started(YUV_I420);
		// The expected box is x,y,width,height of the drawn face.
		assertEquals("10,5,16,16", api.faceDetect(face, W * H));
		// A blank frame gives an empty string, unlike the null returned for errors.
		assertEquals("", api.faceDetect(frame(0, 0, 0, 0), W * H));
		assertNull(api.faceDetect(face, W * H - 1));
		assertNull(api.faceDetect(new byte[W], W * H));
	}

	@Test
	public void modelAndCompare() {
		started(YUV_NV21);
		byte[] face = frame(2, 2, 16, 0x0F0F), a = new byte[256], moved = new byte[256], other = new byte[256];
		assertEquals(FRA_RET_OK, api.faceBuidModel(face, W * H, a));
		api.faceBuidModel(frame(30, 10, 32, 0x0F0F), W * H, moved);
		api.faceBuidModel(frame(2, 2, 16, 0x5555), W * H, other);
		// The same pattern, moved and scaled, must outscore a different pattern at the same place.
		assertTrue(api.face1V1Compare(a, 256, moved, 256) > api.face1V1Compare(a, 256, other, 256));
		assertEquals(FRA_RET_ERR, api.face1V1Compare(a, 255, moved, 256));
		assertEquals(FRA_RET_FD_ERR, api.faceBuidModel(frame(0, 0, 0, 0), W * H, a));
		// A 255-byte output buffer is rejected, so models need 256 bytes.
		assertEquals(FRA_RET_ERR, api.faceBuidModel(face, W * H, new byte[255]));
	}

	@Test
	public void faceLibrary() throws Exception {
		started(YUV_I420);
		byte[] alice = frame(30, 10, 32, 0x0F0F);
		String frames = tmp.newFolder().getPath(), models = tmp.newFolder().getPath(), loaded = tmp.newFolder().getPath();
		Files.write(Path.of(frames, "h1.a"), alice);
		Files.write(Path.of(frames, "h2.b"), frame(2, 2, 16, 0x5555));
		Files.write(Path.of(frames, "h3.c"), frame(0, 0, 0, 0));
		assertEquals(FRA_RET_OK, api.faceAddModel("lib", "h1", "Alice", frames + "/h1.a", models));
		assertEquals(FRA_RET_OK, api.faceAddModel("lib", "h2", "Bob", frames + "/h2.b", models));
		assertEquals(FRA_RET_FD_ERR, api.faceAddModel("lib", "h3", "", frames + "/h3.c", models));
		assertEquals(FRA_RET_OK, api.faceBuid1VNCompare(alice, W * H));
		// Match messages read library,id,file,score,name, and an identical frame scores 100.
		assertEquals("lib,h1,h1.a,100,Alice", last());
		assertEquals(FRA_RET_OK, api.faceDelModel("lib", "h1", "h1.a", models));
		assertFalse(Files.exists(Path.of(models, "h1.h1.a")));
		api.faceBuid1VNCompare(alice, W * H);
		assertTrue(last().matches("lib,h2,h2.b,\\d+,Bob"));
		// frames holds three files, one of them blank, and the expected count is 2.
		assertEquals(FRA_RET_OK, api.loadFaceData(1, frames, loaded, "staff"));
		assertEquals("staff 2", last());
		assertEquals(FRA_RET_OK, api.loadFaceData(0, null, loaded, "staff"));
		assertEquals("staff 2", last());
		api.faceBuid1VNCompare(alice, W * H);
		assertEquals("staff,h1,a,100,", last());
		api.deInit();
		// After deInit and a fresh init, the library compare is expected to fail.
		started(YUV_I420);
		assertEquals(FRA_RET_ERR, api.faceBuid1VNCompare(alice, W * H));
	}
}
