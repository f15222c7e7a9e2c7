/*
 * Stand-in for Google sign-in's client (see GoogleSignIn): gives the intent that asks for the
 * sign-in screen.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public class GoogleSignInClient {

    public Intent getSignInIntent() {
        return new Intent("google.signin.SIGN_IN");
    }
}
