package com.lannoren.appmakerstorenative.data.entity.rpc;

/**
 * Reply of the push registration call.
 */
public class JsonRpcResponse {
}
