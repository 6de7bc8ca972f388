/*
 * Thin wrappers over android.util.Log that log every message under the fixed tag DEBUGTAG. Warning
 * and error calls without a throwable also print a stack trace of the call site to standard error.
 */
package com.quarirex.photaf.utils;

import android.util.Log;

public class Debug {
	public static void v(String message) { Log.v(Debug.DEBUGTAG, message); }
	public static void d(String message) { Log.d(Debug.DEBUGTAG, message); }
	public static void i(String message) { Log.i(Debug.DEBUGTAG, message); }
	public static void w(String message) { w(message, null); }
	/**
	 * Passes the tag itself as the message, so the line shows the tag text plus the throwable.
	 */
	public static void w(Throwable throwable) { w(Debug.DEBUGTAG, throwable); }
	public static void w(String message, Throwable throwable) 
	{ 
		if(throwable == null) {
			Log.w(Debug.DEBUGTAG, message);
			(new Exception()).printStackTrace();
		} else {
			Log.w(Debug.DEBUGTAG, message, throwable); 
		}
	}
	public static void e(String message) { e(message, null); }
	public static void e(Throwable throwable) { e(Debug.DEBUGTAG, throwable); }
	public static void e(String message, Throwable throwable) 
	{ 
		if(throwable == null) {
			Log.e(Debug.DEBUGTAG, message);
			(new Exception()).printStackTrace();
		} else {
			Log.e(Debug.DEBUGTAG, message, throwable); 
		}
	}
	
	public final static String DEBUGTAG = "Photaf";
}
