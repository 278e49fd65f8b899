package app.cloud.connection;

import com.fenvetra.android.cloud.WolframCloudApplication;
import com.fenvetra.android.cloud.activity.WolframCloudDocumentationActivity;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A signable OAuth request
 */
public class OAuthRequest extends c.d.a.a.e.a_2 {

    public WolframCloudApplication app;
    public String title;


    public OAuthRequest(c.d.a.a.a.a.a_2 provider, String token,
                        String tokenSecret, String url, String oauthVerifier, OutputStream bodyStream,
                        String httpMethod, c.d.a.a.b.b_2 client, c.d.a.a.b.a_2 oaSignatureMethod)
    {
        super(provider, token, tokenSecret, url, oauthVerifier, bodyStream, httpMethod, client, oaSignatureMethod);
        app = WolframCloudApplication.instance;
        // The title is derived once, at construction, from the application's consumerKey.
        title = WolframCloudDocumentationActivity.formatKey(app.consumerKey);
    }


    /**
     * Returns the request's parameters in natural order, with the signature appended last.
     *
     * @param oaRequest
     * @return
     */
    public final List<c.d.a.a.d.a_2> sortedParameters(OAuthRequest2 oaRequest) {

        Map<String, String> parameters;
        List<c.d.a.a.d.a_2> basicParams = null, sortedParams = null;
        c.d.a.a.d.a_2 oaParamSignature = null;
        String paramName = null, paramValue = null;

        // The parameters come from the argument oaRequest, not from this request.
        parameters = oaRequest.parameters;

        basicParams = new ArrayList<>();
        for (Map.Entry<String, String> param : parameters.entrySet()) {
            // The signature is held out so sorting cannot place it among the others. It is
            // appended last below.
            if ( ! param.getKey().equals("oauth_signature")) {
               paramName = param.getKey();
               paramValue = param.getValue();
               basicParams.add(new c.d.a.a.d.a_2(paramName, paramValue));
            }
        }

        sortedParams = new ArrayList<c.d.a.a.d.a_2>(basicParams);
        // Order comes from the parameter type's natural ordering. The sort is stable, so equal
        // entries keep their map order.
        Collections.sort(sortedParams);

        //construct oa_signature as attribute value pair
        oaParamSignature = new c.d.a.a.d.a_2("oauth_signature", parameters.get("oauth_signature"));
        // An entry is appended even when the map has no oauth_signature; its value is then null.
        sortedParams.add(oaParamSignature);

        return sortedParams ;
    }


}
