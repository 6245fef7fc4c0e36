/*
 * Fetches the signed-in user's friend list from the Foursquare v2 API and fills in each friend's
 * contact details and latest check-in. getFriends builds FoursquareFriend objects from the list.
 * getFriendsDetails then asks for their ids five at a time in multi requests through queryServer
 * and writes the results back onto the same objects. Both network paths check
 * FoursquareAuthenticator.credentialsKnown and sign the URL first. Failures end in an empty array,
 * null or a partly filled friend, and no exception reaches the caller.
 */
package org.tornerex.program.android.sync.foursquare;

import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.tornerex.program.android.sync.foursquare.authenticator.FoursquareAuthenticator;

public class FoursquareQuery {

    /**
     * Returns an empty array, never null, when credentials are unknown, the status is not 200 or
     * anything throws.
     */
    public static FoursquareFriend[] getFriends() {
        try {
            //We need to know the account credentials, so make sure that they have been saved
            if (!FoursquareAuthenticator.credentialsKnown()) {
                return new FoursquareFriend[0];
            }

            //Sign the request with the account credentials
            final String url = FoursquareAuthenticator.signRequest("https://api.foursquare.com/v2/users/self/friends");

            final HttpGet get = new HttpGet(url);
            final DefaultHttpClient httpClient = new DefaultHttpClient();
            final HttpResponse response = httpClient.execute(get);

            if (response.getStatusLine().getStatusCode() == 200) {

                final String responseMessage = EntityUtils.toString(response.getEntity());
                final JSONObject jso = new JSONObject(responseMessage);
                // A body without the response.friends.items path throws JSONException, and the
                // method returns an empty array.
                final JSONArray friendsArray = jso.getJSONObject("response").getJSONObject("friends").getJSONArray("items");

                // OK, next I need to get the details of all those user IDs
                final int count = friendsArray.length();

                FoursquareFriend[] ret = new FoursquareFriend[count];

                for (int i = 0; i < count; i++) {
                    JSONObject friend = friendsArray.getJSONObject(i);

                    FoursquareFriend newFriend = new FoursquareFriend(friend);
                    ret[i] = newFriend;
                }

                // Details are written into the objects already in ret, so the array comes back
                // filled in.
                getFriendsDetails(ret);

                return ret;
            }

            return new FoursquareFriend[0];
        } catch (Throwable t) {
        }

        return new FoursquareFriend[0];
    }

    public static void getFriendsDetails(FoursquareFriend[] friends) {
        try {
            int friendCount = friends.length;

            // do a multi query, with 5 users in each request
            int numSets = friendCount / 5;
            if (friendCount % 5 != 0) {
                numSets++;
            }

            int currentFriend = 0;

            for (int i = 0; i < numSets; i++) {
                String friendGroup = "";
                // Keeps the group's first index so that responses can be matched back by position.
                int oldFriend = currentFriend;

                for (int f = 0; f < 5; f++) {
                    long userID = friends[currentFriend].getUserID();
                    if (f != 0) {
                        friendGroup += ",";
                    }
                    // Each /users/<id> path is URL-encoded, joined by commas, and the joined
                    // string is encoded again for the requests parameter.
                    friendGroup += URLEncoder.encode("/users/" + userID);

                    currentFriend++;
                    // Ends the last, shorter group at the array's end. With 12 friends the third
                    // group holds indexes 10 and 11.
                    if (currentFriend >= friendCount) {
                        break;
                    }
                }

                // request the friend details from this group
                final String url = "https://api.foursquare.com/v2/multi?requests=" + URLEncoder.encode(friendGroup);
                // A null result skips only this group, whose friends keep their defaults, and the
                // loop goes on to the next group.
                JSONObject jso = queryServer(url);

                if (jso != null) {
                    JSONArray friendsArray = jso.getJSONObject("response").getJSONArray("responses");

                    // Response f is copied onto friend oldFriend + f, so the order of the
                    // responses must match the order of the requests.
                    for (int f = 0; f < 5; f++) {
                        // need to repopulate this details onto the correct friend object
                        FoursquareFriend friend = friends[oldFriend];

                        JSONObject friendJSO = null;

                        try {
                            friendJSO = friendsArray.getJSONObject(f);
                            friendJSO = friendJSO.getJSONObject("response");
                            friendJSO = friendJSO.getJSONObject("user");
                        } catch (JSONException e) {
                            // No usable user in this response, so this friend gets no details
                            friendJSO = new JSONObject();
                        }

                        // Now get the new details from this user
                        try {
                            // With no contact object, all four fields stay unchanged.
                            JSONObject innerObject = friendJSO.getJSONObject("contact");

                            friend.setPhoneNumber(innerObject.optString("phone", ""));
                            friend.setEmailAddress(innerObject.optString("email", ""));
                            friend.setFacebook(innerObject.optString("facebook", ""));
                            friend.setTwitter(innerObject.optString("twitter", ""));
                        } catch (JSONException e) {
                        }

                        try {
                            JSONArray checkinsArray = friendJSO.getJSONObject("checkins").getJSONArray("items");
                            // Only the first check-in is read, and an empty list leaves the
                            // check-in fields as they were.
                            if (checkinsArray.length() >= 1) {
                                JSONObject innerObject = checkinsArray.getJSONObject(0);
                                friend.setCheckinTime(innerObject.optLong("createdAt", 0));
                                friend.setCheckinTimeZone(innerObject.optString("timeZone", ""));
                                friend.setShoutout(innerObject.optString("shout", ""));

                                // need to get the location of the checkin
                                innerObject = checkinsArray.getJSONObject(0);
                                // If there is no venue, this throws after the time, time zone and
                                // shout are set, so only the venue name is missing.
                                innerObject = innerObject.getJSONObject("venue");
                                friend.setCheckin(innerObject.optString("name", ""));
                            }
                        } catch (JSONException e) {
                        }

                        // Moving on one friend per response keeps oldFriend in step with
                        // currentFriend.
                        oldFriend++;
                        if (oldFriend >= friendCount) {
                            break;
                        }
                    }
                }

            }

        } catch (Throwable t) {
        }
    }

    /**
     * Signs serverURL, sends a GET and parses the body as a JSON object. Returns null when
     * credentials are unknown, the status is not 200, or anything throws, including a body that is
     * not a JSON object.
     */
    public static JSONObject queryServer(String serverURL) {
        try {
            //We need to know the account credentials, so make sure that they have been saved
            if (!FoursquareAuthenticator.credentialsKnown()) {
                return null;
            }

            //Sign the request with the account credentials
            final String url = FoursquareAuthenticator.signRequest(serverURL);

            final HttpGet get = new HttpGet(url);
            final DefaultHttpClient httpClient = new DefaultHttpClient();
            final HttpResponse response = httpClient.execute(get);

            if (response.getStatusLine().getStatusCode() == 200) {

                final String responseMessage = EntityUtils.toString(response.getEntity());
                final JSONObject jso = new JSONObject(responseMessage);
                return jso;
            }
        } catch (Throwable t) {
        }

        return null;
    }

}
