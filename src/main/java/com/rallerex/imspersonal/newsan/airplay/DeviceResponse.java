package com.rallerex.imspersonal.newsan.airplay;

import java.util.Map;

/**
 * An Apple TV's answer. A request that failed to go through has code -1 and the error as message.
 */
public class DeviceResponse {

	private int responseCode;
	private String responseMessage;
	private Map<String, String> contentParameterMap;

	DeviceResponse(int responseCode, String responseMessage, Map<String, String> contentParameterMap) {
		this.responseCode = responseCode;
		this.responseMessage = responseMessage;
		this.contentParameterMap = contentParameterMap;
	}

	public int getResponseCode() {
		return responseCode;
	}

	public String getResponseMessage() {
		return responseMessage;
	}

	/**
	 * The "key: value" lines of the body (text/parameters), e.g. position and duration.
	 */
	public Map<String, String> getContentParameterMap() {
		return contentParameterMap;
	}
}
