package collect;

import android.content.Context;

/**
 * The context of the device-info collection. NativeBridge answers nothing until it is set.
 */
public final class CollectContext {
    public static Context context;

    private CollectContext() {
    }
}
