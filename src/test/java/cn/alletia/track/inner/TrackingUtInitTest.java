/*
 * Robolectric test of UtTrackingInitializer.initUt. The first call applies the host's
 * TrackingConfig to the compliance switches, oaid, HTTPS, the channel connector and the collector
 * setup. Later calls are ignored until the static initialized flag is cleared by hand, so the
 * three phases must stay in this order.
 */
package cn.alletia.track.inner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TrackingUtInitTest {

    @Test
    public void initUtAppliesHostChoicesOncePerProcess() {
        Application app = RuntimeEnvironment.getApplication();
        ChannelConnector connector = ChannelConnector.getInstance();
        // Static and singleton state survives between tests, so each part is cleared before the
        // first call.
        UtTrackingInitializer.initialized = false;
        ComplianceSwitch.applied.clear();
        connector.collectors.clear();
        TrackingEngine.getInstance().plugins.clear();

        UtTrackingInitializer module = new UtTrackingInitializer();
        module.initUt(app, new TrackingConfig().setAppKey("key", "secret").setOaidEnabled(false)
                .setComplianceSwitches(true, null, null).setChannelMode(ChannelMode.INNER_AND_OUTER)
                .setCopySignKey("copy"));
        assertTrue(module.isInitialized());
        // Switches given as true, null, null are applied as true, false, false, so a null counts
        // as off.
        assertArrayEquals(new boolean[] {true, false, false}, ComplianceSwitch.applied.get(0));
        // setOaidEnabled(false) turns oaid off for the whole process.
        assertFalse(OaidManager.isOaidEnabled());
        // Undeclared HTTPS with no tnet on the class path turns HTTPS on.
        assertTrue(GlobalSettings.getInstance().httpServiceEnabled);
        // INNER_AND_OUTER maps to ChannelTarget.BOTH, and with no domain set the default collector
        // domain is used.
        assertEquals(ChannelTarget.BOTH, connector.target);
        assertEquals("log-tracking.collector.example", connector.collectorDomain);
        // The copy sign key becomes the first collector's secret, while the collector spec takes
        // the app key's secret and is standalone.
        assertEquals("copy", connector.collectors.get(0).secret);
        CollectorConfig spec = (CollectorConfig) TrackingEngine.getInstance().setup.createCollectorSpec();
        assertEquals("secret", spec.secret);
        assertTrue(spec.standalone);
        assertTrue(TrackingEngine.getInstance().initFinished);
        // Initialization finished, and exactly one plugin was registered.
        assertEquals(1, TrackingEngine.getInstance().plugins.size());

        // A second call in the same process changes nothing.
        module.initUt(app, new TrackingConfig().setAppKey("other", null).setComplianceSwitches(false, true, true));
        // Still only one switch set: the second call's switches were never applied.
        assertEquals(1, ComplianceSwitch.applied.size());

        // Another host: HTTPS declared off, auto page track off, no mode, its own domain, no copy key.
        UtTrackingInitializer.initialized = false;
        // Settings from the first host are reset, so this phase shows only the effect of its own
        // config.
        GlobalSettings.getInstance().setHttpServiceEnabled(false);
        connector.target = null;
        connector.collectors.clear();
        module.initUt(app, new TrackingConfig().setAppKey("key2", "secret2").setHttpsDeclared(false)
                .setAutoPageTrack(false).setCollectorDomain("collector.host.example"));
        // With HTTPS declared off it stays off; with no mode the target stays null; the given
        // domain replaces the default; with no copy key no collector is added; and the spec is not
        // standalone.
        assertFalse(GlobalSettings.getInstance().httpServiceEnabled);
        assertNull(connector.target);
        assertEquals("collector.host.example", connector.collectorDomain);
        assertTrue(connector.collectors.isEmpty());
        assertFalse(((CollectorConfig) TrackingEngine.getInstance().setup.createCollectorSpec()).standalone);
    }
}
