/*
 * Stand-in for Google sign-in's account (see GoogleSignIn): only the id MainActivity reads.
 */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {

    private final String id;

    GoogleSignInAccount(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
