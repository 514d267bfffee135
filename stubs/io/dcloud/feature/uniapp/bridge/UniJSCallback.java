package io.dcloud.feature.uniapp.bridge;

/**
 * Stand-in for the app runtime's plug-in API, which no registry serves: the callback that hands a
 * method's answer back to JavaScript.
 */
public interface UniJSCallback {

    void invoke(Object data);
}
