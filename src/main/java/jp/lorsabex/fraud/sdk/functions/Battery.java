/*
 * Reads the last sticky battery-changed broadcast, maps its status to a label string and its
 * charge level to a 0–255 value, stores both in the shared user environment entity, then notifies
 * the listener. Passing a null receiver to registerReceiver registers nothing and just returns the
 * current sticky intent.
 */
package jp.lorsabex.fraud.sdk.functions;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import jp.lorsabex.fraud.sdk.UserEnvEntity;
import jp.lorsabex.fraud.sdk.UserEnvEntityManager;

public class Battery extends Function {
    public static final String FUNCTION_ID = "Battery";

    private Context mContext;
    private OnGetDataListener mListener;

    public Battery(Context context, Function.OnGetDataListener listener) {
        super(FUNCTION_ID);
        mContext = context;
        mListener = listener;
    }

    @Override
    public void getData() {
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = mContext.registerReceiver(null, intentFilter);
        // -1 when the extra is absent, which falls through to the UNKNOWN label.
        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        UserEnvEntity userEnv = UserEnvEntityManager.getUserEnvEntityInstance();
        switch (status) {
            case BatteryManager.BATTERY_STATUS_CHARGING:
                // Only the charging status is split by plug type; a plug type other than USB or
                // AC, such as wireless, keeps the plain charging label.
                int chargePlug = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
                boolean usbCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_USB;
                boolean acCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_AC;
                if (usbCharge) {
                    userEnv.setBatteryState("BATTERY_STATUS_CHARGING_USB");
                } else if (acCharge) {
                    userEnv.setBatteryState("BATTERY_STATUS_CHARGING_AC");
                } else {
                    userEnv.setBatteryState("BATTERY_STATUS_CHARGING");
                }
                break;
            case BatteryManager.BATTERY_STATUS_FULL:
                userEnv.setBatteryState("BATTERY_STATUS_FULL");
                break;
            case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                userEnv.setBatteryState("BATTERY_STATUS_NOT_CHARGING");
                break;
            case BatteryManager.BATTERY_STATUS_DISCHARGING:
                userEnv.setBatteryState("BATTERY_STATUS_DISCHARGING");
                break;
            default:
                userEnv.setBatteryState("BATTERY_STATUS_UNKNOWN");
                break;
        }

        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // The cast to float avoids integer division, so level 50 of scale 100 gives 0.5 rather
        // than 0.
        float batteryPct = level / (float) scale;
        // Scales the fraction to 0–255, rounding up: 0.5 times 255 is 127.5, stored as 128; a full
        // battery gives 255.
        int batteryPct255 = (int) Math.ceil(batteryPct * 255.0f);
        userEnv.setBatteryLevel(batteryPct255);

        mListener.onGetData(FUNCTION_ID);
    }

    @Override
    public void setDefault() {
        UserEnvEntity userEnv = UserEnvEntityManager.getUserEnvEntityInstance();
        // Setting both to null marks them as not collected while still reporting completion.
        userEnv.setBatteryState(null);
        userEnv.setBatteryLevel(null);
        mListener.onGetData(FUNCTION_ID);
    }
}
