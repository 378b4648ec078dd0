/*
 * Stand-in for the Facebook sign-in service (not served here): a session opens for the one local
 * account in facebook_account.json (stubs/resources), and the "me" request answers from it.
 */
package com.facebook;

/** The answer to a request; the stand-in has no error to carry. */
public class Response {
}
