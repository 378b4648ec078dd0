/*
 * Stand-in for the Facebook sign-in service (not served here): a session opens for the one local
 * account in facebook_account.json (stubs/resources), and the "me" request answers from it.
 */
package com.facebook.model;

public interface GraphUser {
    String getId();

    String getFirstName();

    String getLastName();

    String getUsername();

    String getBirthday();

    Object getProperty(String name);
}
