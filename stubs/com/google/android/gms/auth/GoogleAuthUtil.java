/*
 * Stand-in for Google Play services (a sign-in service, not rebuilt here): issues an account's
 * tokens once its user has consented on the consent screen (whoever plays that screen records it
 * with grantConsent); before that, the request fails with that screen as its recovery.
 */
package com.google.android.gms.auth;

import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class GoogleAuthUtil {

    public static final String ACTION_CONSENT = "com.google.android.gms.auth.CONSENT";

    private static final Set<String> consented = new HashSet<String>();

    public static synchronized void grantConsent(String accountName) {
        consented.add(accountName);
    }

    public static synchronized String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException {
        if (accountName == null) {
            throw new IOException("No account");
        }
        if (!consented.contains(accountName)) {
            throw new UserRecoverableAuthException("NeedPermission",
                    new Intent(ACTION_CONSENT).putExtra("authAccount", accountName).putExtra("scope", scope));
        }
        String claims = context.getPackageName() + "|" + accountName + "|" + scope + "|" + UUID.randomUUID();
        return Base64.encodeToString(claims.getBytes("UTF-8"), Base64.NO_WRAP | Base64.URL_SAFE);
    }
}
