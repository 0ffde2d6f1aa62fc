package com.iflytek.cloud;

/** Stand-in for the iFlytek SDK's recognition result: the JSON text of one result. */
public class RecognizerResult {

	private final String json;

	public RecognizerResult(String json) {
		this.json = json;
	}

	public String getResultString() {
		return json;
	}
}
