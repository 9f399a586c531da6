/*
 * Exposes a Cordova action that sends the device ID from TelephonyManager back to JavaScript as a
 * success string.
 */
import android.content.Context;
import android.telephony.TelephonyManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;

public class DeviceInfo  extends CordovaPlugin {


    @Override
    public boolean execute(String action, JSONArray args, CallbackContext cbc) {

        if (action.equals("imeiNumber")) {
            cbc.success(DeviceImeiNumber());
        } else {
            // Returning false tells Cordova that this plugin does not handle the action.
            return false;
        }

        return true;
    }



    public String DeviceImeiNumber() {

        TelephonyManager tManager = (TelephonyManager) this.cordova.getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        // Reading the device ID needs the phone-state permission, so the call can throw without
        // it.
        return tManager.getDeviceId();

    }

}
