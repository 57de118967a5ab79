/*
 * Stand-in for the Firebase sign-in result. The app only checks that the sign-in task succeeded,
 * so it carries nothing.
 */
package com.google.firebase.auth;

public class AuthResult {
}
