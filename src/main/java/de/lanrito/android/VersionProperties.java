/*
 * Compile-time switches: debugging, logging and two server-version reload flags are off, and the
 * database version is 11.
 */
package de.lanrito.android;

public class VersionProperties {

	public static final boolean DO_DEBUGGING = false;

	public static final boolean RELOAD_SI_DATA_SERVER_VERSION_4 = false;
	public static final boolean RELOAD_SI_DATA_SERVER_VERSION_3 = false;

	public static final boolean DO_LOGGING = false;

	public static final int DB_VERSION = 11;

}
