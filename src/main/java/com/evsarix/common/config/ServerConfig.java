/*
 * Static server endpoints and ports. defaultGpsIp and interfaceUrl copy JocApplication's GPS
 * server address once, at class initialization, so later setCurGpsServerIp calls leave them
 * unchanged.
 */
package com.evsarix.common.config;

import com.evsarix.common.JocApplication;

public class ServerConfig {

	public static int tcpPort = 6925;
	public static String serverIp = "203.0.113.10";
	public static int udpPort = 5005;
	/** Base of the web API's relative paths (HttpTask). */
	public static String webUrl = "http://203.0.113.10:80/";
	
	public static String defaultGpsIp = JocApplication.getCurGpsServerIp();
	public static final String interfaceUrl = String.format("http://%s:8088/KLSInterface/obd", JocApplication.getCurGpsServerIp());
}
