package com.hikvision.face;

import static com.hikvision.face.HikFRAAPI.FRA_RESUTL.*;
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

public class HikFRAAPITest {
	static final int W = 64, H = 48;
	final List<String> got = new ArrayList<>();
	final HikFRAAPI api = new HikFRAAPI();

	HikFRAAPI started(int format) {
		api.setListener(new HikFRAAPI.ListenerCallBack() {
			public void MsgNotify(int msgType, String msgInfo, int msgLen) {
				got.add(msgInfo);
			}

			public void DataCallBack(int dataType, byte[] dataBuff, String dataInfo, int dataLen) {
				got.add(dataInfo);
			}
		});
		assertEquals(FRA_RET_OK, api.init(W, H, format, "models"));
		return api;
	}

	String last() {
		return got.get(got.size() - 1);
	}

	@Test
	public void engineLife() {
		assertEquals(FRA_RET_ERR, api.init(W, H, 0x999, "models"));
		started(HikFRAAPI.YUV_FORMAT.YUV_I420);
		assertEquals(1, api.getStatus());
		assertEquals(List.of("init 64x48"), got);
		assertEquals(FRA_RET_OK, api.init(W, H, HikFRAAPI.YUV_FORMAT.YUV_NV12, 0, "models"));
		assertEquals(FRA_RET_OK, api.deInit());
		assertEquals(0, api.getStatus());
		assertTrue(api.getVersion() > 0);
	}

	@Test
	public void parameters() {
		assertEquals(FRA_RET_OK, api.setParam(HikFRAAPI.FRA_SET_KEY.FRA_KEY_ROTATION, "90"));
		assertEquals("90", api.getParam(HikFRAAPI.FRA_SET_KEY.FRA_KEY_ROTATION));
		assertNull(api.getParam(HikFRAAPI.FRA_SET_KEY.FRA_KEY_FORMAT));
		assertEquals(FRA_RET_ERR, api.setParam(12, "1"));
	}
}
