/*
 * Checks whether the GPS provider is enabled. If it is off, the code shows a toast and opens the
 * system location settings so the user can turn it on.
 */
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.widget.Toast;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;

public class gpsOn extends CordovaPlugin {

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext cbc) {
		if (action.equals("turnONGPS")) {
			Context context = this.cordova.getActivity()
					.getApplicationContext();

			LocationManager manager = (LocationManager) context
					.getSystemService(Context.LOCATION_SERVICE);
			boolean statusOfGPS = manager
					.isProviderEnabled(LocationManager.GPS_PROVIDER);

			// The settings screen is only opened. The code does not wait for the user or check the
			// provider again afterwards.
			if (statusOfGPS == false) {
				Toast.makeText(context, "Turn on GPS!", Toast.LENGTH_LONG)
						.show();
				Intent gpsOptionsIntent = new Intent(
						android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				this.cordova.getActivity().startActivity(gpsOptionsIntent);
			}
			// "Success" is sent in every case for this action, whether GPS was already on or not.
			cbc.success("Success");
		} else {
			return false;
		}
		return true;
	}

}
