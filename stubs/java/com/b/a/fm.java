// Stand-in for class fm of an obfuscated protobuf runtime (com.b.a): thrown when a protobuf body
// cannot be parsed.
package com.b.a;

import java.io.IOException;

public class fm extends IOException {
    public fm(String message) {
        super(message);
    }
}
