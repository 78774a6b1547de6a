package com.dortano.proto;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

/** The body of a meter's init request: a BaseRequest (field 1) and its challenge (field 2). */
public class InitRequest {
    private final ByteString data;

    private InitRequest(ByteString data) {
        this.data = data;
    }

    public static InitRequest parseFrom(byte[] body) throws InvalidProtocolBufferException {
        return new InitRequest(SendDataRequest.readBytesField(body, 2));
    }

    public ByteString getData() {
        return data;
    }
}
