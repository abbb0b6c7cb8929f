/*
 * Constants for the SDK server: the base host, the login and pay paths added to it, and one
 * request header's name and value.
 */
package com.jaltavex.xtwsdk;

public class XtwSdkConfig {
    public static final String host = "http://localhost:8080";  // SDK服务器，不在本仓库中
    public static final String loginMethod = "/login";
    public static final String payMethod = "/pay";

    public static final String header_agent_k = "xtw-agent";
    public static final String header_agent_v = "android";
}
