package io.dcloud.feature.uniapp.common;

import android.content.Context;

/**
 * Stand-in for the app runtime's plug-in API, which no registry serves: the SDK instance that the
 * runtime gives each module, holding the app's Activity.
 */
public class UniSDKInstance {

    private final Context mContext;

    public UniSDKInstance(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }
}
