// Stand-in for xUtils 2 (com.lidroid): the failure of one request.
package com.lidroid.xutils.exception;

public class HttpException extends Exception {
    public HttpException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
