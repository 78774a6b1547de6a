// Stand-in for the byte-string class of an obfuscated protobuf runtime (com.b.a): immutable bytes
// whose c() gives a copy.
package com.b.a;

public final class e {
    private final byte[] bytes;

    public e(byte[] bytes) {
        this.bytes = bytes.clone();
    }

    public byte[] c() {
        return bytes.clone();
    }
}
