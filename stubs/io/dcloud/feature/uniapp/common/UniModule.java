package io.dcloud.feature.uniapp.common;

/**
 * Stand-in for the app runtime's plug-in API, which no registry serves: the base of a plug-in
 * module. The runtime sets mUniSDKInstance and forwards the Activity's permission answers.
 */
public abstract class UniModule {

    public UniSDKInstance mUniSDKInstance;

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
