package com.valvania.peekpics.helper;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.v2.DbxClientV2;

/**
 * Holds the one Dropbox client of the app, built from the signed-in user's access token.
 */
public class DropboxClient {
	private static DbxClientV2 sDbxClient;

	/**
	 * Builds a new client for the token, replacing any earlier one.
	 */
	public static void init(String accessToken) {
		DbxRequestConfig config = DbxRequestConfig.newBuilder("peekPICs").build();
		sDbxClient = new DbxClientV2(config, accessToken);
	}

	/**
	 * Null until init has run.
	 */
	public static DbxClientV2 getClient() {
		return sDbxClient;
	}
}
