/*
 * Caches the latest battery broadcast and its parsed fields; refresh dereferences
 * CollectContext.context, so that must be set first.
 */
package collect;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

/**
 * The battery state, read from the sticky battery broadcast by refresh().
 */
public final class BatteryInfo {
    public static final class BatteryState {
        public int level;
        public int scale;
        public int status;
        public int plugged;
    }

    public static BatteryState batteryState = new BatteryState();
    public static Intent batteryIntent = new Intent(Intent.ACTION_BATTERY_CHANGED);

    private BatteryInfo() {
    }

    public static void refresh() {
        // Registering a null receiver only returns the current sticky intent, or null when there
        // is none.
        Intent intent = CollectContext.context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (intent == null)
            intent = new Intent(Intent.ACTION_BATTERY_CHANGED);
        BatteryState state = new BatteryState();
        state.level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        state.scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        state.status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        state.plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        // Fields are filled on a new object before it replaces batteryState.
        batteryIntent = intent;
        batteryState = state;
    }
}
