// Stand-in for Google's sign-in token service (Google Play services), which these machines lack:
// a Robolectric shadow that hands out a plain token for the signed-in account.
package com.bralatra.app.stubs;

import android.accounts.Account;
import android.content.Context;

import com.google.android.gms.auth.GoogleAuthUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GoogleAuthUtil.class)
public class ShadowGoogleAuthUtil {

    public static String tokenFor(String email) {
        return "token-" + email;
    }

    @Implementation
    public static String getToken(Context context, Account account, String scope) {
        return tokenFor(account.name);
    }
}
