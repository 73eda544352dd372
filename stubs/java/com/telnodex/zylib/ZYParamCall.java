package com.telnodex.zylib;

import java.util.Map;

/**
 * Stand-in for the online-parameter library's callback (the library can't be had here).
 */
public interface ZYParamCall {
    void paramCallBack(Map<String, String> map);

    void paramErrorCallback(String s);
}
