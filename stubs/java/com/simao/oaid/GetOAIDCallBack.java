/*
 * Stand-in for the OAID helper library (the device advertising id), which is not served by any registry. The id
 * is derived from the device's ANDROID_ID; without one, or before InitEntry, the device counts as unsupported and
 * the all-x placeholder is handed back. Callbacks come on the main thread.
 */
package com.simao.oaid;

public interface GetOAIDCallBack {
    void OAIDCallBack(String oaid);

    void IsSupportedCallBack(boolean isSupport);
}
