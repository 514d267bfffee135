package io.dcloud.feature.uniapp.bridge;

/**
 * Stand-in for the app runtime's plug-in API, which no registry serves: the callback that hands a
 * method's answer back to JavaScript. The runtime releases it after invoke, so it answers once;
 * invokeAndKeepAlive answers and keeps it for another answer.
 */
public interface UniJSCallback {

    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
