/*
 * Checks where PublisherInfo gets the publisher name and the terms and privacy URLs: from the stub
 * backend after login, or only from the shipped asset when the game is set to Bubble. Each test
 * gets its own stub server from AppTestSupport.freshStart and stops it afterwards. The backend
 * counter "zeus_load_publisher_extra_params" tells the two sources apart.
 */
package com.zeus.core.impl.publisher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zeus.core.impl.AppTestSupport;
import com.zeus.core.impl.ZeusSDK;
import com.zeus.core.impl.config.ServiceConfig;
import com.zeus.stub.server.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The publisher's name and pages, from the shipped encrypted asset or from the backend. */
@RunWith(RobolectricTestRunner.class)
public class PublisherInfoTest {

    /**
     * Path prefix that both sources are expected to put before the document names; the test
     * compares it verbatim and does not decode it.
     */
    private static final String DOCS = "/docs/%E7%A4%BA%E4%BE%8B%E5%8F%91%E8%A1%8C%E5%95%86/";
    private StubServer server;

    @Before
    public void freshProcess() {
        server = AppTestSupport.freshStart(PublisherInfo.class);
    }

    @After
    public void stopBackend() {
        server.stop();
    }

    /** Runs the task on the SDK's worker and waits until the worker has done it. */
    private static void onWorker(Runnable task) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The latch is counted down only after the task has run, so returning from onWorker means
        // the task is done.
        ZeusSDK.getInstance().post(() -> {
            task.run();
            done.countDown();
        });
        // The 10-second limit turns a stuck worker into a failed assert instead of a hung test.
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void publisherInfoIsFetchedAfterLogin() throws InterruptedException {
        // The asset read waits on the worker meanwhile, so it cannot land in between.
        CountDownLatch hold = new CountDownLatch(1);
        // This task keeps the worker busy until hold is counted down at the end of the test, or
        // for at most 10 seconds if an assert fails first.
        ZeusSDK.getInstance().post(() -> {
            try {
                hold.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that await cleared, so the worker thread can still
                // see it.
                Thread.currentThread().interrupt();
            }
        });
        assertTrue(AppTestSupport.playGame().startsWith("登录成功"));
        // The privacy URL starting with the stub server's base URL shows the backend answer has
        // arrived.
        AppTestSupport.await(() -> PublisherInfo.getPrivacyPolicy() != null
                && PublisherInfo.getPrivacyPolicy().startsWith(server.baseUrl()));
        assertEquals("示例发行商", PublisherInfo.getPublisherName());
        assertEquals(server.baseUrl() + DOCS + "terms.html", PublisherInfo.getTermsOfService());
        assertEquals(server.baseUrl() + DOCS + "privacy.html", PublisherInfo.getPrivacyPolicy());
        // Exactly one fetch shows the login asked the backend once and did not ask again.
        assertEquals(1, server.state().hits("zeus_load_publisher_extra_params"));
        hold.countDown();
    }

    @Test
    public void theBubbleGameReadsTheShippedAssetOnly() throws Exception {
        // Set before playGame so the login already sees the Bubble game name.
        ServiceConfig.getParams().put("game_name", "Bubble");
        assertTrue(AppTestSupport.playGame().startsWith("登录成功"));
        // An empty task: returning from it means the worker has reached this point after whatever
        // the login gave it.
        onWorker(() -> { });
        AppTestSupport.settle(server);
        assertEquals("示例发行商", PublisherInfo.getPublisherName());
        assertEquals("https://api.service.example" + DOCS + "terms.html", PublisherInfo.getTermsOfService());
        assertEquals("https://api.service.example" + DOCS + "privacy.html", PublisherInfo.getPrivacyPolicy());
        // Zero backend fetches shows that all three values above came from the shipped asset.
        assertEquals(0, server.state().hits("zeus_load_publisher_extra_params"));
    }
}
