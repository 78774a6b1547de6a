// Stand-in for okhttputils (com.lzy): form parameters of one request.
package com.lzy.okhttputils.model;

import java.util.LinkedHashMap;

public class HttpParams {
    public final LinkedHashMap<String, String> urlParamsMap = new LinkedHashMap<>();

    public void put(String key, String value, boolean... isReplace) {
        urlParamsMap.put(key, value == null ? "" : value);
    }

    @Override
    public String toString() {
        return urlParamsMap.toString();
    }
}
