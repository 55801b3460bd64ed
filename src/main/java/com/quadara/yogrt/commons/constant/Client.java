package com.quadara.yogrt.commons.constant;

/**
 * The client kind sent in the X-abn-client header.
 */
public enum Client {
	ANDROID
}
