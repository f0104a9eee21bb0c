package com.lannoren.appmakerstorenative.data.entity.rpc;

import java.util.Map;

/**
 * Body of the push registration call: a JSON-RPC 2.0 request.
 */
public class JsonRpcRequest {
    /**
     * Gson writes final fields too, so "2.0" and id 1 are always sent.
     */
    private final String jsonrpc = "2.0";
    private final String method;
    private final Map<String, String> params;
    private final long id = 1;

    public JsonRpcRequest(String method, Map<String, String> params) {
        this.method = method;
        this.params = params;
    }
}
