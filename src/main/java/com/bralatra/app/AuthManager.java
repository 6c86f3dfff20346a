package com.bralatra.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;

import java.io.IOException;

/**
 * Google sign-in for the Drive scope, and the Drive access token of the signed-in account.
 */
public class AuthManager {
    private static final String DRIVE_SCOPE = "https://www.googleapis.com/auth/drive.file";
    public static GoogleSignInAccount account;
    private final Context context;
    private String authFlowType;
    private AuthCallback callback;

    public interface AuthCallback {
        void onAuthProgress(String message);

        void onAuthSuccess(String email);

        void onAuthFailed(String error);
    }

    public AuthManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public void setAuthFlowType(String authFlowType) {
        this.authFlowType = authFlowType;
    }

    public void startAuthFlow(Activity activity, AuthCallback callback) {
        this.callback = callback;
        callback.onAuthProgress("Signing in to Google Drive for " + authFlowType);
        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestScopes(new Scope(DRIVE_SCOPE))
                .build();
        activity.startActivityForResult(GoogleSignIn.getClient(context, options).getSignInIntent(),
                BackupRestoreManager.getSignInRequestCode());
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != BackupRestoreManager.getSignInRequestCode()) {
            return false;
        }
        try {
            account = GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException.class);
            if (callback != null) callback.onAuthSuccess(account.getEmail());
            return true;
        } catch (ApiException e) {
            if (callback != null) callback.onAuthFailed("Sign-in failed with code " + e.getStatusCode());
            return false;
        }
    }

    public void restoreAccount() {
        GoogleSignInAccount last = GoogleSignIn.getLastSignedInAccount(context);
        if (last != null) {
            account = last;
        }
    }

    /**
     * The Drive access token of the signed-in account, or null when there is none.
     */
    public String getValidToken() throws UserRecoverableAuthException {
        if (account == null || account.getAccount() == null) {
            return null;
        }
        try {
            return GoogleAuthUtil.getToken(context, account.getAccount(), "oauth2:" + DRIVE_SCOPE);
        } catch (UserRecoverableAuthException e) {
            throw e;
        } catch (GoogleAuthException | IOException e) {
            return null;
        }
    }
}
