// Stand-in for xUtils 2 (com.lidroid): an answer's status, headers and body.
package com.lidroid.xutils.http;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Response;

public class ResponseInfo<T> {
    public final T result;
    public final int statusCode;
    private final Response response;

    public ResponseInfo(Response response, T result) {
        this.response = response;
        this.result = result;
        this.statusCode = response.code();
    }

    public Header[] getAllHeaders() {
        List<Header> all = new ArrayList<>();
        // Headers come grouped by name, sorted by name, not in the order they arrived as Apache's
        // getAllHeaders gives them.
        for (String name : response.headers().names()) {
            for (Header h : getHeaders(name)) {
                all.add(h);
            }
        }
        return all.toArray(new Header[0]);
    }

    public Header[] getHeaders(String name) {
        List<Header> found = new ArrayList<>();
        for (String value : response.headers(name)) {
            found.add(new BasicHeader(name, value));
        }
        return found.toArray(new Header[0]);
    }
}
