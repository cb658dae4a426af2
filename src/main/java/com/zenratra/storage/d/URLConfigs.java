/*
 * Builds server request URLs by appending an action's path name to a base address. It also returns
 * fixed platform-code and sign-version strings.
 */
package com.zenratra.storage.d;

public class URLConfigs {

	private static final String HOST = "https://storage.cloudsave.example/archives/";
	private static final String HOST_DEBUG = "http://192.168.0.147:31313/archives/";
	private static final String HOST_RELEASE = "https://storage.cloudsave.example/archives/";// 线上

	/**
	 * Each constant holds the final path segment of its request URL.
	 */
	public enum Action {
		FETCH("fetch"),
		SAVE("save"),
		DELETE("delete"),
		DESTROY("destroy"),
		FETCHINDEX("fetchindex");

		private final String name;

		Action(String name) {
			this.name = name;
		}

		public String getName() {
			return this.name;
		}
	}

	protected static String getPlatformCode() {
		return "1";
	}

	protected static String getUrlAction(Action act) {
		// Only HOST is used here: getUrlAction(Action.SAVE) returns HOST followed by "save".
		return HOST + act.getName();
	}

	protected static String getSignVersion() {
		return "2.0";
	}

}
