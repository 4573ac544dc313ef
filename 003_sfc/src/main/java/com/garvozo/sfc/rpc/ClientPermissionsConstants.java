/*
 * Holds a single permission id constant, the string sfc.
 */
package com.garvozo.sfc.rpc;

public class ClientPermissionsConstants {
	
	public static final String SFC_PERMISSION_ID = "sfc";

}
