package app.cloud.connection;

import com.fenvetra.android.cloud.WolframCloudApplication;
import com.github.scribejava.core.builder.api.DefaultApi10a;

public class AccountUrls extends DefaultApi10a {

    /**
     * Read once, when this class is initialized; a later change to
     * WolframCloudApplication.instance is not seen here unless this field is reassigned.
     */
    public static WolframCloudApplication app = WolframCloudApplication.instance;

    public static class Holder {
       public static final AccountUrls INSTANCE = new AccountUrls();
    }

    // Picks the account host for the environment named in the cloud server address
    public static String getAccountHost() {

        String accountHost = null ;
        // The checks run in this order because the words overlap: a cloudServer containing "test2"
        // also contains "test", so "test2" is tested first; a string matching none of the words
        // falls back to "production".
        final String environment =
                app.cloudServer.contains("devel") ? "devel" : app.cloudServer.contains("test2") ? "test2" :
                        app.cloudServer.contains("test") ? "test" : app.cloudServer.contains("current") ?
                            "current" : "production";
        switch (environment) {
            case "production" : accountHost = "account.acme.example"; break;
            case "test2" :      accountHost = "account.test.acme.example"; break;
            case "current" :    accountHost = "account.test.acme.example"; break;
            case "test" :       accountHost = "account.test.acme.example"; break;
            case "devel" :      accountHost = "account.devel.acme.example";
        }

        return accountHost;
    }

    @Override
    public String getRequestTokenEndpoint() {  return new StringBuilder().append("https://").
            append( getAccountHost() ).append("/auth/request-token").toString();  }

    @Override
    public String getAccessTokenEndpoint() {  return new StringBuilder().append("https://").
            append( getAccountHost() ).append("/auth/access-token").toString();  }

    @Override
    public String getAuthorizationBaseUrl() {  return new StringBuilder().append("https://").
            append( getAccountHost() ).append("/auth/confirm-access").toString();  }

}
