/*
 * Checks UPnP port mapping as driven by the app's connectivity handling. The system property
 * stub.upnp.external decides whether gateway discovery finds a device. network() fakes a switch to
 * Wi-Fi or cellular and broadcasts it, and the tests then assert NatHelper's singleton state. The
 * first test maps the srflx candidate's port, checks that the call-page join waits, and checks
 * that closing removes the mapping. The second checks that nothing is mapped without a gateway and
 * that losing Wi-Fi forgets the gateway.
 */
package com.zendaza.argo;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import com.zendaza.argo.Activity.MainActivity;
import com.zendaza.argo.Async.NatHelper;
import com.zendaza.argo.Fragment.CallPagerFragment;

import net.sbbi.upnp.impls.InternetGatewayDevice;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.webrtc.IceCandidate;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** NAT port mapping through a stand-in gateway, driven by the app's connectivity receiver. */
@RunWith(RobolectricTestRunner.class)
public class NatTest extends CallHarness {
    private static final IceCandidate SRFLX = new IceCandidate("0", 0,
            "candidate:2 1 udp 1686052607 127.0.0.1 40000 typ srflx raddr 127.0.0.2 rport 50000 generation 0");

    /**
     * NatHelper is a singleton, so a found gateway and its ports would otherwise carry into the
     * next test; the property is cleared for the same reason.
     */
    @After
    public void noGateway() {
        System.clearProperty("stub.upnp.external");
        NatHelper.getInstance().wifiDisconnected();
    }

    /**
     * Sets the active network's transport in the shadow ConnectivityManager, then sends
     * CONNECTIVITY_ACTION so the app's receiver reacts; idle() runs the main looper so that work
     * is done on return.
     */
    private static void network(MainActivity a, boolean wifi) {
        ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(wifi ? NetworkCapabilities.TRANSPORT_WIFI : NetworkCapabilities.TRANSPORT_CELLULAR);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        a.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }

    @Test
    public void aGatewayMapsTheSrflxPortDelaysTheNextCallAndClosingUnmaps() throws Exception {
        // Set before the Wi-Fi broadcast so the discovery that network() starts finds a gateway.
        System.setProperty("stub.upnp.external", "127.0.0.1");
        String me = me();
        CallPagerFragment call = open(me);
        MainActivity a = (MainActivity) call.getActivity();
        network(a, true);
        // Discovery finishes asynchronously, so the test waits instead of asserting at once.
        idleUntil(() -> NatHelper.getInstance().isFoundIGD());

        NatHelper.getInstance().addNatPortForward(SRFLX);
        assertEquals(List.of(40000), NatHelper.getInstance().getNatPorts());
        // The live map is kept so the test can watch it empty after closing.
        Map<String, String> mappings = InternetGatewayDevice.getDevices(0)[0].mappings;
        assertEquals(Map.of("UDP 40000", "127.0.0.2:50000"), mappings);

        call.mViewPager.setCurrentItem(1);
        // After 900 ms of main-looper time no join has been sent; another 200 ms lets it go out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        // A real sleep lets background threads run, so a join sent off the main looper would
        // already show here.
        Thread.sleep(300);
        assertEquals(0, joins(me));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        idleUntil(() -> joins(me) == 1);

        // Closing removes the gateway mapping and clears the port list; both happen
        // asynchronously.
        NatHelper.getInstance().closeInternal();
        idleUntil(() -> mappings.isEmpty());
        idleUntil(() -> NatHelper.getInstance().getNatPorts() == null);
    }

    @Test
    public void withoutAGatewayNothingIsMappedAndWifiLostForgetsIt() {
        MainActivity a = launchAs(me());
        network(a, true);
        // No property is set yet, so discovery found nothing and the request maps no port.
        NatHelper.getInstance().addNatPortForward(SRFLX);
        assertEquals(0, NatHelper.getInstance().getNatPortsSize());

        System.setProperty("stub.upnp.external", "127.0.0.1");
        // A second Wi-Fi broadcast runs discovery again, and now a gateway answers.
        network(a, true);
        idleUntil(() -> NatHelper.getInstance().isFoundIGD());
        assertTrue(MainActivity.XMPP_RECONNECT_TRY);
        // Switching to cellular counts as losing Wi-Fi: the gateway and its address are dropped
        // and later forward requests are refused.
        network(a, false);
        idleUntil(() -> !NatHelper.getInstance().isFoundIGD());
        assertNull(NatHelper.getInstance().getIgdIPAddress());
        NatHelper.getInstance().addNatPortForward(SRFLX);
        assertFalse(NatHelper.getInstance().isNatPortForward());
        assertEquals(0, NatHelper.getInstance().getNatPortsSize());
    }
}
