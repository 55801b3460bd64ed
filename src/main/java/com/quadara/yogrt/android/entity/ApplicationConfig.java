package com.quadara.yogrt.android.entity;

import lombok.Data;

/**
 * The app's SDK settings as the server's getSdkConfig answers them; cached as JSON under
 * "applicationConfig".
 */
@Data
public class ApplicationConfig {
	private String appName;
	private String appsflyerChannel;
	private String appsflyerKey;
	private String facebookID;
	private String googlepayID;
	private String umengKey;
}
