package com.dortano.proto;

import com.b.a.e;
import com.b.a.fm;

/** The body of a meter's init request: a BaseRequest (field 1) and its challenge (field 2). */
public class InitRequest {
    private final e data;

    private InitRequest(e data) {
        this.data = data;
    }

    public static InitRequest parseFrom(byte[] body) throws fm {
        return new InitRequest(SendDataRequest.readBytesField(body, 2));
    }

    public e getData() {
        return data;
    }
}
