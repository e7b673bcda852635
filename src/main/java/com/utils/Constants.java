package com.utils;

/**
 * State the menu shares with the sign-in screens.
 */
public class Constants {

	/** The signed-in user's id, "" when signed out. */
	public static String userid = "";
	/** The user center asked for the WeChat sign-in. */
	public static boolean MYCENTRE_TO_WX = false;
	/** The left menu asked for a sign-in. */
	public static boolean MENULEFTFRAGMENT_TO_LOGIN = false;
}
