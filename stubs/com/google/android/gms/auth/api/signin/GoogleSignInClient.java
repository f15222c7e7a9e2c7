/*
 * Stand-in for Google sign-in's client (see GoogleSignIn): gives the intent that asks for the
 * sign-in screen of this app's package.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

public class GoogleSignInClient {

    private final Activity activity;

    GoogleSignInClient(Activity activity, GoogleSignInOptions options) {
        this.activity = activity;
    }

    public Intent getSignInIntent() {
        return new Intent("google.signin.SIGN_IN").setPackage(activity.getPackageName());
    }
}
