/*
 * Drives the Cordova host activity under Robolectric to check that it loads the launch page and
 * that each registered plug-in answers its actions. Before each test, phone and location
 * permissions are granted and the activity is built. Its web view and a shadowed telephony service
 * are then kept in fields. Each test seeds the shadow phone or location service, invokes a plug-in
 * action through call, and inspects the PluginResult that call captured.
 */
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.READ_PHONE_STATE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.gp.gpcf.MainActivity;

import java.util.Arrays;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.CellSignalStrengthWcdmaBuilder;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.SignalStrengthBuilder;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Plug-in names as the page addresses them; the startup test also expects each to equal the
     * plug-in's fully qualified class name.
     */
    private static final String[] PLUGINS = {"DeviceInfo", "NetworkInfo", "gpsOn"};
    private MainActivity activity;
    private CordovaWebView webView;
    private ShadowTelephonyManager phone;
    /**
     * Holds the last result a plug-in sent; every call overwrites it, so it must be read straight
     * after the call that produced it.
     */
    private PluginResult result;

    @Before
    public void start() {
        // Permissions are granted before the activity is built, so the device and location
        // plug-ins run with READ_PHONE_STATE and ACCESS_FINE_LOCATION already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_PHONE_STATE, ACCESS_FINE_LOCATION);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The engine's view is looked up by id to reach the CordovaWebView that owns the plug-in
        // manager.
        webView = ((CordovaWebViewEngine.EngineView) activity.findViewById(100)).getCordovaWebView();
        phone = shadowOf(activity.getSystemService(TelephonyManager.class));
    }

    /** Runs an action as the page's cordova.exec reaches it: by the plug-in's config.xml name. */
    private boolean call(String plugin, String action) throws Exception {
        // Arguments are an empty JSON array and the callback id is fixed; the returned boolean is
        // the plug-in's own answer for whether it handled the action.
        return webView.getPluginManager().getPlugin(plugin).execute(action, "[]",
                new CallbackContext("1", webView) {
                    @Override
                    public void sendPluginResult(PluginResult pluginResult) {
                        result = pluginResult;
                    }
                });
    }

    private JSONObject networkInformation() throws Exception {
        assertTrue(call("NetworkInfo", "NetworkInformation"));
        // NetworkInformation sends a JSON object as its message string, which is parsed here so
        // fields can be checked by key.
        return new JSONObject(result.getMessage());
    }

    @Test
    public void startLoadsTheLaunchPageAndRegistersThePlugins() throws Exception {
        assertTrue(webView.getUrl(), webView.getUrl().endsWith("/index.html"));
        // Opening the asset throws if the bundled cordova.js is absent, so the test fails when
        // that web asset is missing.
        activity.getAssets().open("www/cordova.js").close();
        for (String name : PLUGINS) {
            assertEquals(name, webView.getPluginManager().getPlugin(name).getClass().getName());
        }
    }

    @Test
    public void imeiNumberAnswersThePhonesImei() throws Exception {
        phone.setDeviceId("356938035643809");
        assertTrue(call("DeviceInfo", "imeiNumber"));
        assertEquals("356938035643809", result.getStrMessage());
    }

    @Test
    public void networkInformationAnswersThePhonesNetwork() throws Exception {
        // Operator 47001 is expected to split into the three-digit MCC 470 and the remaining MNC
        // 01.
        phone.setNetworkOperator("47001");
        phone.setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        GsmCellLocation cell = new GsmCellLocation();
        // Only the low 16 bits of each value are expected back: LAC 0x11234 gives 0x1234, and CID
        // 0x2abcd gives 0xabcd.
        cell.setLacAndCid(0x11234, 0x2abcd);
        phone.setCellLocation(cell);
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
        JSONObject info = networkInformation();
        assertEquals("470", info.getString("MCC"));
        assertEquals("01", info.getString("MNC"));
        assertEquals("LTE", info.getString("NetworkType"));
        assertEquals(String.valueOf(0xabcd), info.getString("CellId"));
        assertEquals(String.valueOf(0x1234), info.getString("LAC"));
        assertEquals("CALL_STATE_RINGING", info.getString("CellState"));

        // A two-character operator is too short to split, and a CDMA location has no GSM LAC or
        // cell id, so all four fields fall back to Not Found.
        phone.setNetworkOperator("47");
        phone.setCellLocation(new CdmaCellLocation());
        info = networkInformation();
        assertEquals("Not Found", info.getString("MCC"));
        assertEquals("Not Found", info.getString("MNC"));
        assertEquals("Not Found", info.getString("CellId"));
        assertEquals("Not Found", info.getString("LAC"));
    }

    @Test
    public void networkInformationRatesTheReportedGsmSignal() throws Exception {
        phone.setCellLocation(new GsmCellLocation());
        // ASU values run from strong to weak, and each is paired by index with the band expected
        // in SignalStatus.
        int[] asus = {30, 25, 20, 15, 5};
        String[] bands = {"Excellent", "Signal Good", "Signal Ok", "Signal Average", "Signal Poor"};
        for (int i = 0; i < asus.length; i++) {
            // GSM RSSI is derived as 2*asu - 113, so ASU 30 gives -53; the LTE and WCDMA values
            // stay fixed to check they are passed through unchanged.
            phone.setSignalStrength(SignalStrengthBuilder.newBuilder().setCellSignalStrengths(Arrays.asList(
                    CellSignalStrengthGsmBuilder.newBuilder().setRssi(2 * asus[i] - 113).setBer(3).build(),
                    CellSignalStrengthLteBuilder.newBuilder().setRsrp(-95).setRsrq(-11).build(),
                    CellSignalStrengthWcdmaBuilder.newBuilder().setRscp(-80).build())).build());
            JSONObject info = networkInformation();
            // SignalStrength is expected as the positive magnitude: ASU 30 gives 113 - 60 = 53.
            assertEquals(113 - 2 * asus[i], info.getInt("SignalStrength"));
            assertEquals(bands[i], info.getString("SignalStatus"));
            assertEquals(3, info.getInt("BER"));
            assertEquals(-95, info.getInt("RSRP"));
            assertEquals(-11, info.getInt("RSRQ"));
            assertEquals(-80, info.getInt("RSCP"));
        }
    }

    @Test
    public void turnOnGpsOpensLocationSettingsOnlyWhenGpsIsOff() throws Exception {
        LocationManager location = (LocationManager) activity.getApplicationContext()
                .getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        assertTrue(call("gpsOn", "turnONGPS"));
        assertEquals("Success", result.getStrMessage());
        // With GPS already on, the action still answers Success but shows no toast and starts no
        // activity.
        assertNull(ShadowToast.getLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // With the provider off, the same action should show a toast and open the location
        // settings screen.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        assertTrue(call("gpsOn", "turnONGPS"));
        assertEquals("Success", result.getStrMessage());
        assertEquals("Turn on GPS!", ShadowToast.getTextOfLatestToast());
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void otherActionsAreRefused() throws Exception {
        for (String name : PLUGINS) {
            // Each plug-in returns false, rather than throwing, for an action name it does not
            // handle.
            assertFalse(call(name, "unknown"));
        }
    }
}
