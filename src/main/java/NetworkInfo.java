/*
 * Collects cell, operator, signal and device details into one JSONObject for the Cordova action
 * "NetworkInformation". Cell ID, LAC, MCC, MNC and network type are read directly from
 * TelephonyManager on each call. Call state and signal values come from two PhoneStateListener
 * callbacks that write into instance fields. These fields persist between calls and are read at
 * whatever values the callbacks last left. The first call registers each listener once. From
 * Android 9 the current signal strength is also pushed through the signal callback before the
 * result is built.
 */
import android.content.Context;
import android.os.Build;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkInfo extends CordovaPlugin {

	/**
	 * Holds the last mapped network type and is kept across calls, so a type not listed in the
	 * switch returns the previous label, or null if none was set.
	 */
	private String Netnature;
	private String Callstate = "";
	/**
	 * The fields from here to SignalValue are written only by the signal callback. Until it has
	 * run, the signal strength is 0, SignalStatus is null, and RSRP, RSRQ and RSCP are empty.
	 */
	int mSignalStrength = 0;
	private String SignalStatus;
	private String RSRP = "";
	private String RSRQ = "";
	private String RSCP = "";
	private int SignalValue;
	private int BER;
	/**
	 * These flags keep each listener from being registered more than once, because every call
	 * builds a new listener object.
	 */
	private boolean callStateListened;
	private boolean signalListened;

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext cbc) {
		if (action.equals("NetworkInformation")) {
			// NetworkInfo() here is an ordinary method that returns the JSON, not a constructor,
			// because it declares a return type.
			cbc.success(NetworkInfo());
		} else {
			return false;
		}
		return true;
	}

	/**
	 * The first call registers the listeners. The signal fields are read as the callbacks have
	 * left them at that moment.
	 */
	public JSONObject NetworkInfo() {

		String CellId = getCellId();
		String MNC = getMNC();
		String MCC = getMCC();
		String NetworkType = getNatureType();
		String myCallStatus = getCellState();
		String LAC = getLac();
		String MODEL = getModel();
		String Menufact = getManufacturer();

		// This runs after the direct reads and before the put calls, so on Android 9 and later the
		// signal fields and SignalStatus reflect the synchronous reading taken inside it.
		loadValue();

		JSONObject networkinfo = new JSONObject();
		try {
			networkinfo.put("SignalStrength", mSignalStrength);
			networkinfo.put("SignalStatus", SignalStatus);
			networkinfo.put("BER", BER);
			networkinfo.put("NetworkType", NetworkType);
			networkinfo.put("CellId", CellId);
			// Both coordinates are constant literals and are not read from any location source.
			networkinfo.put("Longitude", "90.36666");
			networkinfo.put("Latitude", "23.765555");
			networkinfo.put("LAC", LAC);
			networkinfo.put("MNC", MNC);
			networkinfo.put("MCC", MCC);
			networkinfo.put("CellState", myCallStatus);
			networkinfo.put("RSRP", RSRP);
			networkinfo.put("RSRQ", RSRQ);
			networkinfo.put("RSCP", RSCP);
			networkinfo.put("MODEL", MODEL);
			networkinfo.put("Menufact", Menufact);

		} catch (JSONException e) {
			// If a put fails, the partly filled object is still returned.
			e.printStackTrace();
		}
		return networkinfo;
	}

	private String getCellId() {

		TelephonyManager telephonyManager = (TelephonyManager) this.cordova
				.getActivity().getSystemService(Context.TELEPHONY_SERVICE);
		// Only a GSM cell location has a cell id. Any other type, or none, gives "Not Found".
		CellLocation location = telephonyManager.getCellLocation();
		if (!(location instanceof GsmCellLocation)) {
			return "Not Found";
		}
		GsmCellLocation cellLocation = (GsmCellLocation) location;

		// The mask keeps only the low 16 bits of the cell ID. For example, 0x1A2B3C becomes
		// 0x2B3C, which is 11068, and -1 becomes 65535.
		return String.valueOf(cellLocation.getCid() & 0xffff);
	}

	private String getMNC() {
		TelephonyManager tel = (TelephonyManager) this.cordova.getActivity()
				.getSystemService(Context.TELEPHONY_SERVICE);
		String networkOperator = tel.getNetworkOperator();
		if (networkOperator != null && networkOperator.length() >= 3) {
			// The operator string is the MCC followed by the MNC, so "12345" gives "45". A string
			// of exactly three characters gives an empty MNC.
			return networkOperator.substring(3);
		}
		return "Not Found";
	}

	private String getMCC() {
		TelephonyManager tel = (TelephonyManager) this.cordova.getActivity()
				.getSystemService(Context.TELEPHONY_SERVICE);
		String networkOperator = tel.getNetworkOperator();
		if (networkOperator != null && networkOperator.length() >= 3) {
			// The first three characters are the MCC, so "12345" gives "123".
			return networkOperator.substring(0, 3);
		}
		return "Not Found";
	}

	private String getNatureType() {
		TelephonyManager teleMan = (TelephonyManager) this.cordova
				.getActivity().getSystemService(Context.TELEPHONY_SERVICE);
		int networkType = teleMan.getNetworkType();

		switch (networkType) {
		case (TelephonyManager.NETWORK_TYPE_1xRTT):
			Netnature = "1xRTT";
			break;
		case (TelephonyManager.NETWORK_TYPE_CDMA):
			Netnature = "CDMA";
			break;
		case (TelephonyManager.NETWORK_TYPE_EDGE):
			Netnature = "EDGE";
			break;
		case (TelephonyManager.NETWORK_TYPE_EVDO_0):
			Netnature = "EVDO rev. 0";
			break;
		case (TelephonyManager.NETWORK_TYPE_EVDO_A):
			Netnature = "EVDO rev. A";
			break;
		case (TelephonyManager.NETWORK_TYPE_GPRS):
			Netnature = "GPRS";
			break;
		case (TelephonyManager.NETWORK_TYPE_HSDPA):
			Netnature = "HSDPA";
			break;
		case (TelephonyManager.NETWORK_TYPE_HSPA):
			Netnature = "HSPA";
			break;
		case (TelephonyManager.NETWORK_TYPE_HSUPA):
			Netnature = "HSUPA";
			break;
		case (TelephonyManager.NETWORK_TYPE_UMTS):
			Netnature = "UMTS";

			break;
		case (TelephonyManager.NETWORK_TYPE_EHRPD):
			Netnature = "eHRPD";
			break;
		case (TelephonyManager.NETWORK_TYPE_EVDO_B):
			Netnature = "EVDO rev. B";
			break;
		case (TelephonyManager.NETWORK_TYPE_HSPAP):
			Netnature = "HSPA+";
			break;
		case (TelephonyManager.NETWORK_TYPE_IDEN):
			Netnature = "iDen";
			break;
		case (TelephonyManager.NETWORK_TYPE_LTE):
			Netnature = "LTE";
			break;
		case (TelephonyManager.NETWORK_TYPE_UNKNOWN):
			// There is no default case, so any other code leaves Netnature unchanged.
			Netnature = "Unknown";
		}

		return Netnature;
	}

	private String getCellState() {
		// The listener writes to the shared Callstate field. Because of that, the value returned
		// below is the one from the most recent callback, and it stays "" until the first callback
		// arrives.
		PhoneStateListener callStateListener = new PhoneStateListener() {
			public void onCallStateChanged(int state, String incomingNumber) {
				if (state == TelephonyManager.CALL_STATE_RINGING) {
					Callstate = "CALL_STATE_RINGING";
				}

				if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
					Callstate = "CALL_STATE_OFFHOOK";

				}

				if (state == TelephonyManager.CALL_STATE_IDLE) {
					Callstate = "CALL_STATE_IDLE";
				}
			}
		};

		TelephonyManager telephonyManager = (TelephonyManager) this.cordova
				.getActivity().getSystemService(Context.TELEPHONY_SERVICE);
		if (!callStateListened) {
			telephonyManager.listen(callStateListener,
					PhoneStateListener.LISTEN_CALL_STATE);
			callStateListened = true;
		}
		// The first call usually returns "" because registration only leads to a later callback.
		return Callstate;
	}

	private void loadValue() {
		PhoneStateListener signalStrengthListener = new PhoneStateListener() {
			public void onSignalStrengthsChanged(SignalStrength signalStrength) {

				super.onSignalStrengthsChanged(signalStrength);
				if (signalStrength.isGsm()) {
					BER = signalStrength.getGsmBitErrorRate();
					SignalValue = signalStrength.getGsmSignalStrength();
					// The GSM strength is turned into a positive figure where larger means weaker.
					// For example, 20 gives 113 - 40 = 73, which falls in "Signal Ok".
					mSignalStrength = 113 - (2 * signalStrength
							.getGsmSignalStrength());

				} else if (signalStrength.getCdmaDbm() < 0) {
					// A CDMA reading is a negative dBm and is used. Otherwise the EVDO dBm is taken.
					SignalValue = signalStrength.getCdmaDbm();
					// The negative dBm is flipped to a positive number, so -85 becomes 85, which
					// falls in "Signal Average".
					mSignalStrength = -SignalValue;

				} else {
					// In the EVDO branch mSignalStrength is not updated, so it keeps its previous
					// value.
					SignalValue = signalStrength.getEvdoDbm();
				}

				// The LTE and WCDMA values are read by reflection, as they are not part of the public API
				try {
					// Every public method is checked by name. A method missing on this device is
					// simply never matched, so its field keeps its previous value. The result
					// object is turned into a string by concatenation.
					for (Method mthd : SignalStrength.class
							.getMethods()) {
						if (mthd.getName().equals("getLteDbm")) {
							RSRP = "" + mthd.invoke(signalStrength);
						}

						if (mthd.getName().equals("getLteRsrq")) {
							RSRQ = "" + mthd.invoke(signalStrength);
						}
						if (mthd.getName().equals("getWcdmaRscp")) {
							RSCP = "" + mthd.invoke(signalStrength);
						}

					}
				} catch (SecurityException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}
			}
		};
		TelephonyManager telephonyManager = (TelephonyManager) this.cordova
				.getActivity().getSystemService(Context.TELEPHONY_SERVICE);
		if (!signalListened) {
			telephonyManager.listen(signalStrengthListener,
					PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
			signalListened = true;
		}
		// The first callback comes later, so from Android 9 on the current strength is read now.
		SignalStrength current = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
				? telephonyManager.getSignalStrength() : null;
		if (current != null) {
			// The listener created on this call is invoked directly, so even an unregistered
			// instance updates the shared fields.
			signalStrengthListener.onSignalStrengthsChanged(current);
		}
		// The ranges start at 50. A value below 50, including the initial 0, matches no branch,
		// and SignalStatus keeps its previous value, or null.
		if (mSignalStrength >= 50 && mSignalStrength <= 60) {
			SignalStatus = "Excellent";
		} else if (mSignalStrength > 60 && mSignalStrength <= 70) {
			SignalStatus = "Signal Good";
		} else if (mSignalStrength > 70 && mSignalStrength <= 80) {
			SignalStatus = "Signal Ok";
		} else if (mSignalStrength > 80 && mSignalStrength <= 90) {
			SignalStatus = "Signal Average";
		} else if (mSignalStrength > 90) {
			SignalStatus = "Signal Poor";
		}
	}

	private String getLac() {

		TelephonyManager telephonyManager = (TelephonyManager) this.cordova
				.getActivity().getSystemService(Context.TELEPHONY_SERVICE);
		CellLocation location = telephonyManager.getCellLocation();
		if (!(location instanceof GsmCellLocation)) {
			return "Not Found";
		}
		GsmCellLocation cellLocation = (GsmCellLocation) location;

		// The LAC uses the same 16-bit mask as the cell ID, and a non-GSM location likewise gives
		// "Not Found".
		return String.valueOf(cellLocation.getLac() & 0xffff);

	}

	private String getModel() {
		return Build.MODEL;
	}

	private String getManufacturer() {
		return Build.MANUFACTURER;
	}

}
