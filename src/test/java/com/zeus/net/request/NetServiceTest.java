/*
 * Exercises net_request_service against a StubServer. Published replies come back to the callback
 * with the payload under "data", an HTTP error status and a refused connection arrive as codes,
 * and an image load after RequestManager.release reports -1 instead of throwing. setUp starts the
 * backend and looks the service up in the registry; tearDown stops the server.
 */
package com.zeus.net.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.alibaba.fastjson.JSON;
import com.zeus.core.impl.AppTestSupport;
import com.zeus.core.impl.base.net.INetRequestService;
import com.zeus.core.impl.base.net.ReplyRecorder;
import com.zeus.core.impl.base.net.ResultRecorder;
import com.zeus.core.impl.config.AgreementUrlProvider;
import com.zeus.core.impl.net.HttpRequester;
import com.zeus.core.impl.service.ServiceRegistry;
import com.zeus.stub.server.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NetServiceTest {
    private StubServer server;
    private INetRequestService service;

    @Before
    public void setUp() {
        server = AppTestSupport.startBackend();
        service = (INetRequestService) ServiceRegistry.getInstance().getService("net_request_service");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void getAndPostRepliesReachTheCallback() {
        server.state().publish("zeus_get_city_code", "{\"cityCode\":\"310000\"}");
        ReplyRecorder get = new ReplyRecorder();
        service.getRequest(AgreementUrlProvider.getUrlPath("zeus_get_city_code"), null, get);
        // The reply wraps the published object under data: {"cityCode":"310000"} is read back
        // through data.cityCode.
        assertEquals("310000", JSON.parseObject(get.await().result).getJSONObject("data").getString("cityCode"));

        Map<String, Object> headers = new HashMap<>();
        // A header with a null value is sent, and the request still completes normally.
        headers.put("token", null);
        ReplyRecorder post = new ReplyRecorder();
        service.postRequest(AgreementUrlProvider.getUrlPath("zeus_load_test_device_info"),
                "{\"deviceId\":\"设备-1\"}", headers, post);
        // The posted deviceId comes back under data, non-ASCII text included.
        assertEquals("设备-1", JSON.parseObject(post.await().result).getJSONObject("data").getString("deviceId"));
    }

    @Test
    public void httpStatusOrTransportFailureReachesTheCallback() {
        ReplyRecorder unauthorized = new ReplyRecorder();
        // Posting to submit_question without a login gives 401, passed on as the code with a null
        // result.
        service.postRequest(AgreementUrlProvider.getUrlPath("zeus_submit_question"), "{}", null, unauthorized);
        assertEquals(Integer.valueOf(401), unauthorized.await().code);
        assertNull(unauthorized.result);

        // With the server stopped the connection fails, reported as a negative code rather than an
        // HTTP status.
        server.stop();
        ReplyRecorder refused = new ReplyRecorder();
        service.getRequest(AgreementUrlProvider.getUrlPath("zeus_get_city_code"), null, refused);
        assertTrue(refused.await().code < 0);
    }

    @Test
    public void anImageAfterReleaseFailsInsteadOfCrashing() {
        // After release, loadImage still calls back, with -1, instead of crashing.
        RequestManager.getInstance().release();
        ResultRecorder<Bitmap> image = new ResultRecorder<>();
        HttpRequester.loadImage(server.baseUrl() + "/logo.png", image);
        assertEquals(Integer.valueOf(-1), image.await().code);
    }
}
