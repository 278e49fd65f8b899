package com.fenvetra.android.cloud.data;

import java.util.HashMap;
import java.util.Map;

/**
 * OAuth state of a sign-up: the token and token secret replies and the verifier caught from the
 * callback URL.
 */
public class CompleteProData {

    private Map<String, String> tokens = new HashMap<>();
    private String verifier = "";
    private String username;
    private String password;

    public Map<String, String> getTokens() {
        return tokens;
    }

    public void setTokens(HashMap<String, String> tokens) {
        this.tokens = (tokens != null) ? tokens : new HashMap<String, String>();
    }

    public String getVerifier() {
        return verifier;
    }

    public void setOAuthVerifier(String verifier) {
        this.verifier = (verifier != null) ? verifier : "";
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

}
