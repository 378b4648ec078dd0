/*
 * Stand-in for the Facebook sign-in service (not served here): a session opens for the one local
 * account in facebook_account.json (stubs/resources), and the "me" request answers from it.
 */
package com.facebook;

public enum SessionState {
    CREATED, OPENED, CLOSED, CLOSED_LOGIN_FAILED;

    public boolean isOpened() {
        return this == OPENED;
    }
}
