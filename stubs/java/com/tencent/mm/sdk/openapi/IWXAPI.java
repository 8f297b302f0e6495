/*
 * Stand-in for the WeChat open SDK's API handle (com.tencent.mm.sdk.openapi, not served by any
 * registry). The app uses it only as a return type.
 */
package com.tencent.mm.sdk.openapi;

/**
 * Declares no methods in this stub; the WeChat SDK's IWXAPI declares registerApp, sendReq,
 * isWXAppInstalled and others.
 */
public interface IWXAPI {
}
