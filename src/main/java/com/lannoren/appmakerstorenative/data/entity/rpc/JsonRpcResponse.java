package com.lannoren.appmakerstorenative.data.entity.rpc;

/**
 * Reply of the push registration call: a JSON-RPC 2.0 response, which carries either a result or
 * an error.
 */
public class JsonRpcResponse {
    /**
     * Only error is read; a null error means the call succeeded.
     */
    private Object result;
    private Error error;

    public Error getError() {
        return error;
    }

    public static class Error {
        private int code;
        private String message;

        public String getMessage() {
            return message;
        }
    }
}
