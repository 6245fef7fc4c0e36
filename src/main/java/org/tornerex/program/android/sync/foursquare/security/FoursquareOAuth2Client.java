/*
 * Runs the Foursquare side of the OAuth2 code flow on top of the credentials held by OAuth2Client.
 * getAuthenticationUrl gives the page where the user signs in. The returned code goes to
 * retreiveAccessToken, which builds the token URL (storing the code), fetches it with a blocking
 * HTTP GET, reads access_token from the JSON reply and stores it through setAccessToken.
 * signRequest then appends that stored token, so it yields an empty oauth_token until a token is
 * retrieved or loaded.
 */
package org.tornerex.program.android.sync.foursquare.security;

import java.io.IOException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class FoursquareOAuth2Client extends OAuth2Client {

    public FoursquareOAuth2Client(String consumerKey, String consumerSecret, String callbackUrl) {
        super(consumerKey, consumerSecret, callbackUrl);
    }

    @Override
    public String getAccessTokenUrl(String code) {
        // Building the URL also stores and persists the code, so a caller that only wants the URL
        // still changes saved state.
        setCode(code);
        String encodedCallbackUrl = URLEncoder.encode(callbackUrl);
        return "https://foursquare.com/oauth2/access_token?client_id=" + consumerKey + "&client_secret=" + consumerSecret + "&grant_type=authorization_code&redirect_uri=" + encodedCallbackUrl + "&code=" + code + "&display=touch";
    }

    @Override
    public String getAuthenticationUrl() {
        String encodedCallbackUrl = URLEncoder.encode(callbackUrl);
        return "https://foursquare.com/oauth2/authenticate?client_id=" + consumerKey + "&response_type=code&redirect_uri=" + encodedCallbackUrl + "&display=touch";
    }

    @Override
    public String retreiveAccessToken(String code) {
        String tokenURL = getAccessTokenUrl(code);

        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        HttpParams params = new BasicHttpParams();
        // Each call builds a fresh client and connection manager, registering plain HTTP on port
        // 80 and TLS on 443.
        ClientConnectionManager clientConnectionManager = new ThreadSafeClientConnManager(params, schemeRegistry);
        DefaultHttpClient client = new DefaultHttpClient(clientConnectionManager, params);
        
        HttpGet get = new HttpGet(tokenURL);
        HttpResponse response = null;
        try {
            response = client.execute(get);
        } catch (ClientProtocolException e) {

        } catch (IOException e) {

        }

        String token = "";
        // A missing response after a swallowed exception, or any status other than 200, leaves the
        // token empty.
        if (response != null && response.getStatusLine().getStatusCode() == 200) {

            try {
                String responseMessage = EntityUtils.toString(response.getEntity());
                JSONObject json = new JSONObject(responseMessage);
                token = json.getString("access_token");

            } catch (ParseException e) {
                token = "";
            } catch (JSONException e) {
                token = "";
            } catch (IOException e) {
                token = "";
            }
        } else {
            token = "";
        }

        // The result is stored even when empty, replacing any earlier saved token.
        setAccessToken(token);
        return token;
    }

    public String signRequest(String url) {
        // A '?' past index 0 means a query already exists: ".../users/self" gets "?oauth_token=T",
        // while ".../checkins?limit=5" gets "&oauth_token=T".
        return (url.indexOf('?') > 0) ? url + "&oauth_token=" + getAccessToken() : url + "?oauth_token=" + getAccessToken();
    }

}
