/*
 * Stand-in for the Facebook SDK (a sign-in service, not rebuilt here): a successful login; the
 * token it made current is AccessToken.getCurrentAccessToken().
 */
package com.facebook.login;

public class LoginResult {
}
