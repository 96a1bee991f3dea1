package com.google.android.gms.auth.api.signin;

/**
 * Stand-in for the account that Google sign-in hands over: the player's e-mail.
 */
public class GoogleSignInAccount {
    private final String mEmail;

    public GoogleSignInAccount(String email) {
        mEmail = email;
    }

    public String getEmail() {
        return mEmail;
    }
}
