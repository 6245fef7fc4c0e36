/*
 * Holds the consumer key, secret, callback URL, authorization code and access token that an OAuth2
 * flow needs, and leaves URL building and token exchange to subclasses. Only the code and token
 * persist. Their setters write them to Settings under "OAuth2Code" and "OAuth2AccessToken", and
 * loadFromSettings reads both back; each of these steps runs only when Settings reports an
 * application.
 */
package org.tornerex.program.android.sync.foursquare.security;

import org.tornerex.android.Settings;
import org.tornerex.program.android.sync.foursquare.GlobalConstants;

public abstract class OAuth2Client {

    String consumerKey="";
    String consumerSecret="";
    /**
     * This GlobalConstants default holds only until the constructor assigns the given callback
     * URL.
     */
    String callbackUrl=GlobalConstants.CALLBACK_URL;
    String code="";
    String accessToken="";
   
    
    public OAuth2Client(String consumerKey, String consumerSecret, String callbackUrl) {
        this.consumerKey=consumerKey;
        this.consumerSecret=consumerSecret;
        this.callbackUrl=callbackUrl;
    }
    
    public String getAccessToken() {
        return accessToken;
    }

    public String getCallbackUrl() {
        return callbackUrl;
    }

    public String getCode() {
        return code;
    }
    

    public String getConsumerKey() {
        return consumerKey;
    }
    public String getConsumerSecret() {
        return consumerSecret;
    }
    
    public abstract String getAccessTokenUrl(String code);

    public abstract String getAuthenticationUrl();
    
    public void loadFromSettings() {
        // With no application set, the fields keep their current values.
        if (Settings.hasApplication()) {
            code = Settings.getString("OAuth2Code");
            accessToken = Settings.getString("OAuth2AccessToken");
        }
    }
    
    public abstract String retreiveAccessToken(String code);
    
    /**
     * The field changes even when Settings has no application, so the value then lives only in
     * memory.
     */
    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
        if (Settings.hasApplication()) {
            Settings.set("OAuth2AccessToken", accessToken);
        }
    }

    public void setCallbackUrl(String callbackUrl) {
        this.callbackUrl = callbackUrl;
    }

    public void setCode(String code) {
        this.code = code;
        if (Settings.hasApplication()) {
            Settings.set("OAuth2Code", code);
        }
    }

    public void setConsumerKey(String consumerKey) {
        this.consumerKey = consumerKey;
    }

    public void setConsumerSecret(String consumerSecret) {
        this.consumerSecret = consumerSecret;
    }

}
