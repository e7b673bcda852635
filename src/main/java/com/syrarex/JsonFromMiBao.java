/*
 * Public fields named as the answer's JSON keys, so Gson fills them by name; absent keys keep null
 * or 0.
 */
package com.syrarex;

/**
 * The promotion check's answer (cdn/activity.ashx), read with Gson: code "0" and result "1"
 * mean a promotion runs until stime (yyyyMMdd-style number); str names the preference that
 * remembers the last shown version ver.
 */
public class JsonFromMiBao {
	public String code;
	public String result;
	public int stime;
	public String str;
	public int ver;
}
