/*
 * Extends scribejava's OAuth 1.0a service. The constructor hands every argument to OAuth10aService
 * unchanged, then keeps the running application and stores in title the result of
 * WolframCloudDocumentationActivity.decrypt on its consumerKey. sortedParameters reads a request's
 * OAuth parameters and returns them as a list in Parameter's natural order, with oauth_signature
 * held back and appended at the end.
 */
package app.cloud.connection;

import com.fenvetra.android.cloud.WolframCloudApplication;
import com.fenvetra.android.cloud.activity.WolframCloudDocumentationActivity;
import com.github.scribejava.core.builder.api.DefaultApi10a;
import com.github.scribejava.core.httpclient.HttpClient;
import com.github.scribejava.core.httpclient.HttpClientConfig;
import com.github.scribejava.core.model.Parameter;
import com.github.scribejava.core.oauth.OAuth10aService;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The OAuth 1.0a service that signs the cloud's requests
 */
public class CloudOAuthService extends OAuth10aService {

    public WolframCloudApplication app;
    public String title;


    public CloudOAuthService(DefaultApi10a api, String apiKey,
                        String apiSecret, String callback, String scope, OutputStream debugStream,
                        String userAgent, HttpClientConfig httpClientConfig, HttpClient httpClient)
    {
        super(api, apiKey, apiSecret, callback, scope, debugStream, userAgent, httpClientConfig, httpClient);
        app = WolframCloudApplication.instance;
        // app is set first because the consumer key is read through it.
        title = WolframCloudDocumentationActivity.decrypt(app.consumerKey);
    }


    /**
     * Returns the request's parameters in natural order, with the signature appended last.
     *
     * @param oaRequest
     * @return
     */
    public final List<Parameter> sortedParameters(com.github.scribejava.core.model.OAuthRequest oaRequest) {

        Map<String, String> parameters;
        List<Parameter> basicParams = null, sortedParams = null;
        Parameter oaParamSignature = null;
        String paramName = null, paramValue = null;

        parameters = oaRequest.getOauthParameters();

        basicParams = new ArrayList<>();
        // The map's iteration order does not matter, since the list is sorted afterwards.
        for (Map.Entry<String, String> param : parameters.entrySet()) {
            if ( ! param.getKey().equals("oauth_signature")) {
               paramName = param.getKey();
               paramValue = param.getValue();
               basicParams.add(new Parameter(paramName, paramValue));
            }
        }

        sortedParams = new ArrayList<Parameter>(basicParams);
        Collections.sort(sortedParams);

        //construct oa_signature as attribute value pair
        oaParamSignature = new Parameter("oauth_signature", parameters.get("oauth_signature"));
        // Appending after the sort keeps the signature last. For example, oauth_nonce,
        // oauth_signature and oauth_consumer_key come out as oauth_consumer_key, oauth_nonce,
        // oauth_signature. When the map has no oauth_signature, get returns null and that null is
        // passed as the value.
        sortedParams.add(oaParamSignature);

        return sortedParams ;
    }


}
