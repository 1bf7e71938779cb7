package com.tencent.qqlive.module.jsapi.api;

/**
 * Stand-in for the outside JS-API library's callback type: the parameter type of a JS API method
 * that takes a page function (jsbridge.JsBridge passes null for it).
 */
public class JsCallback {
}
