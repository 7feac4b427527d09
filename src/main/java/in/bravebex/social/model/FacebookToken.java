/*
 * Pairs an access token string with the scopes granted to it and answers whether a given scope is
 * among them.
 */
package in.bravebex.social.model;

import android.support.annotation.NonNull;

public class FacebookToken {

    private final String token;
    private final String[] scopes;

    public FacebookToken(String token, String[] scopes) {
        this.token = token;
        this.scopes = scopes;
    }

    public String getToken() {
        return token;
    }

    public String[] getScopes() {
        return scopes;
    }

    public boolean containScope(@NonNull String scope) {
        // Null scopes yield false; matching ignores case, so "EMAIL" finds "email", and a null
        // entry never matches.
        if (scopes != null) {
            for (String item : scopes) {
                if (scope.equalsIgnoreCase(item)) {
                    return true;
                }
            }
        }
        return false;
    }
}
