package com.lannoren.appmakerstorenative.data.entity.rpc;

/**
 * Body of the push registration call.
 */
public class JsonRpcRequest {
}
