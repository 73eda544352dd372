package com.telnodex.zylib;

/**
 * Stand-in for the rate-app library's callback (the library can't be had here): the user came back from the store.
 */
public interface ZYIosRateCall {
    void rateGameCallBack();
}
