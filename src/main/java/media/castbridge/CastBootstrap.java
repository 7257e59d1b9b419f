/*
 * Checks whether the Cast framework can start by fetching its shared context, and returns false
 * instead of throwing if anything fails, errors included.
 */
package media.castbridge;

import android.content.Context;

import com.google.android.gms.cast.framework.CastContext;

public final class CastBootstrap {

    private CastBootstrap() {}

    public static boolean tryInit(Context context) {
        try {
            CastContext.getSharedInstance(context);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }
}
