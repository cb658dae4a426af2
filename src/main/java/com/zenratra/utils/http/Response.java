/*
 * Status code and raw body of an HTTP answer; the constructor keeps the array as given.
 */
package com.zenratra.utils.http;

public class Response {
    public final int code;
    public final byte[] responseContent;

    public Response(int code, byte[] responseContent) {
        this.code = code;
        this.responseContent = responseContent;
    }
}
