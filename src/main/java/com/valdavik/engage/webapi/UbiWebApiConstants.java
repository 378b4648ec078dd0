/*
 * Defines ten fixed action strings. Each is the tasks package path followed by the constant's name
 * without its ACTION_ prefix. The mixed "final static" and "static final" orders mean the same
 * thing.
 */
package com.valdavik.engage.webapi;

public class UbiWebApiConstants {
	/**
	 * Each value must stay unique, since a shared string could not tell the two completions apart.
	 */
	public final static String ACTION_REGISTER_PUSH_COMPLETE = "com.valdavik.engage.webapi.tasks.REGISTER_PUSH_COMPLETE";
	public final static String ACTION_TRIP_UPLOAD_COMPLETE = "com.valdavik.engage.webapi.tasks.TRIP_UPLOAD_COMPLETE";
	public final static String ACTION_UPLOAD_COMPLETE = "com.valdavik.engage.webapi.tasks.UPLOAD_COMPLETE";
	public final static String ACTION_SETTINGS_COMPLETE = "com.valdavik.engage.webapi.tasks.SETTINGS_COMPLETE";
	public static final String ACTION_LINK_COMPLETE = "com.valdavik.engage.webapi.tasks.LINK_COMPLETE";
	public static final String ACTION_FEEDBACK_COMPLETE = "com.valdavik.engage.webapi.tasks.FEEDBACK_COMPLETE";
	public final static String ACTION_USER_COMPLETE = "com.valdavik.engage.webapi.tasks.USER_COMPLETE";
	public static final String ACTION_LOGIN_COMPLETE = "com.valdavik.engage.webapi.tasks.LOGIN_COMPLETE";
	public final static String ACTION_SECURITY_COMPLETE = "com.valdavik.engage.webapi.tasks.SECURITY_COMPLETE";
	public final static String ACTION_RSS_COMPLETE = "com.valdavik.engage.webapi.tasks.RSS_COMPLETE";
}
