/*
 * Builds the backend API and media addresses from one switch: if the system property
 * classmessenger.server is set, each address is that server plus a path; otherwise isProduction,
 * which always returns true, picks the production hosts.
 */
package com.bralara.classmessenger;

public class Config {
	public final static String kAPIApplicationId = "YOUR_API_APPLICATION_ID";
	public final static String kAPIRestKey = "YOUR_API_REST_KEY";

	public static final boolean isProduction()
	{
		return true;
	}

	/**
	 * The server that stands in for the backend on this machine (system property classmessenger.server,
	 * e.g. http://127.0.0.1:8089/), or null to keep the given addresses.
	 */
	public static String kServer() {
		return System.getProperty("classmessenger.server");
	}

	public static String kAPIBaseURL() {
		// The property value is joined with no separator, so it must end in a slash; a value "s/"
		// gives "s/api/".
		if (kServer() != null) return kServer() + "api/";
		return Config.isProduction() ? "https://api.app.example/api/" : "https://api.dev.app.example/api/";
	}
	public static String kAPIMediaDir()
	{
		// With a local server, the bucket folder follows media/, so production gives the server
		// plus media/production/.
		if (kServer() != null) return kServer() + "media/" + kBucketDir();
		return Config.isProduction() ? "https://cdn.app.example/production/" : "https://cdn.app.example/development/";
	}
	public static String kBucketDir()
	{
		return Config.isProduction() ? "production/" : "development/";
	}
	public static String kScholasticMediaDir()
	{
		return Config.kAPIMediaDir() + "assets/scholastic/";
	}
	public static final String DropBox_APP_KEY = "YOUR_DROPBOX_APP_KEY";
	public static final String APP_NAME = "Class Messenger";
}
