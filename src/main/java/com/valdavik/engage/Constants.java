package com.valdavik.engage;

import java.security.SecureRandom;

/**
 * Basic constants needed to ensure light objects when the context is not
 * readily available
 */
public class Constants {
    /** Extra key for a result */
    public static final String EXTRA_RESULT = "result";

    /** Action for logging out */
    public static final String ACTION_LOGOUT = "com.valdavik.engage.LOGOUT";
    /** Action to determine if feedback needs to be sent */
    public static final String ACTION_SEND_FEEDBACK = "com.valdavik.engage.SEND_FEEDBACK";
    /** Extra token - token for processing the feedback */
    public static final String EXTRA_TOKEN = "token";
    /** Extra index - index for the message to send */
    public static final String EXTRA_INDEX = "index";
    /** Extra Value - Message to send back */
    public static final String EXTRA_VALUE = "value";
    /** Extra Total - total items for the messages */
    public static final String EXTRA_TOTAL = "total";

    /** True string representation */
    public static final String TRUE = "true";
    /** False string representation */
    public static final String FALSE = "false";

    /** Random token generated once per process */
    public static final String TOKEN =
            Long.toBinaryString(new SecureRandom().nextLong());


    /** Push network id */
    public static final int PUSH_NETWORK_ID = 2;

    /** Line separator for this system */
    public static final String LINE_SEPARATOR =
            System.getProperty("line.separator");
}
