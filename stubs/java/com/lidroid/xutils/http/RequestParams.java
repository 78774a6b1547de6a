// Stand-in for xUtils 2 (com.lidroid): query, header and body parameters turned into an okhttp3
// request.
package com.lidroid.xutils.http;

import com.lidroid.xutils.http.client.HttpRequest;

import org.apache.http.NameValuePair;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

public class RequestParams {
    private final List<String[]> query = new ArrayList<>();
    private final List<String[]> headers = new ArrayList<>();
    private final List<NameValuePair> body = new ArrayList<>();
    private final Map<String, File> files = new LinkedHashMap<>();

    public void addQueryStringParameter(String name, String value) {
        query.add(new String[]{name, value});
    }

    public void addHeader(String name, String value) {
        headers.add(new String[]{name, value});
    }

    public void addBodyParameter(List<NameValuePair> nameValuePairs) {
        body.addAll(nameValuePairs);
    }

    public void addBodyParameter(String key, File file) {
        files.put(key, file);
    }

    public Request build(HttpRequest.HttpMethod method, String url) {
        HttpUrl.Builder u = HttpUrl.get(url).newBuilder();
        for (String[] q : query) {
            u.addQueryParameter(q[0], q[1]);
        }
        Request.Builder b = new Request.Builder().url(u.build());
        for (String[] h : headers) {
            b.addHeader(h[0], h[1]);
        }
        if (method == HttpRequest.HttpMethod.POST) {
            RequestBody requestBody;
            if (files.isEmpty()) {
                FormBody.Builder form = new FormBody.Builder();
                for (NameValuePair p : body) {
                    form.add(p.getName(), p.getValue());
                }
                requestBody = form.build();
            } else {
                MultipartBody.Builder multi = new MultipartBody.Builder().setType(MultipartBody.FORM);
                for (NameValuePair p : body) {
                    multi.addFormDataPart(p.getName(), p.getValue());
                }
                for (Map.Entry<String, File> f : files.entrySet()) {
                    multi.addFormDataPart(f.getKey(), f.getValue().getName(),
                            RequestBody.create(MediaType.get("application/octet-stream"), f.getValue()));
                }
                requestBody = multi.build();
            }
            b.post(requestBody);
        }
        return b.build();
    }
}
