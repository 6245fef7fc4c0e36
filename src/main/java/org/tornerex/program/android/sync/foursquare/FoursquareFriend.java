/*
 * Holds one friend's profile and latest check-in as plain fields. The JSON constructor fills only
 * the profile fields, through toComponent. Contact and check-in fields start as null or 0 until
 * the setters fill them, as FoursquareQuery.getFriendsDetails does. getGender is the one getter
 * that changes its value on the way out.
 */
package org.tornerex.program.android.sync.foursquare;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONObject;

public class FoursquareFriend {

    /**
     * -1 means the id has not been read, and toComponent also falls back to -1 when the JSON has
     * no id key.
     */
    long userID = -1;
    String firstName = null;
    String lastName = null;
    URL photo = null;
    String gender = null;
    String phoneNumber = null;
    String emailAddress = null;
    String twitter = null;
    String facebook = null;
    String homeCity = null;

    /**
     * These keep their defaults until a details response with at least one check-in sets them.
     */
    String checkin = null;
    /**
     * Holds the check-in's createdAt number as given, or 0 when there is none.
     */
    long checkinTime = 0;
    String checkinTimeZone = null;
    String shoutout = null;

    public FoursquareFriend(JSONObject friend) {
        toComponent(friend);
    }

    /**
     * Sets only the profile fields, so contact and check-in fields keep their defaults.
     */
    public FoursquareFriend(long userID, String firstName, String lastName, URL photo, String gender, String homeCity) {
        super();
        this.userID = userID;
        this.firstName = firstName;
        this.lastName = lastName;
        this.photo = photo;
        this.gender = gender;
        this.homeCity = homeCity;
    }

    public String getCheckin() {
        return checkin;
    }

    public long getCheckinTime() {
        return checkinTime;
    }

    public String getCheckinTimeZone() {
        return checkinTimeZone;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public String getFacebook() {
        return facebook;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getGender() {
        // capitalise the first letter, and return that
        if (gender == null || gender.length() <= 0) {
            return gender;
        }

        // For example, "male" becomes "Male". toUpperCase here uses the default locale.
        return gender.substring(0, 1).toUpperCase() + gender.substring(1);
    }

    public String getHomeCity() {
        return homeCity;
    }

    public String getLastName() {
        return lastName;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public URL getPhoto() {
        return photo;
    }

    public String getShoutout() {
        return shoutout;
    }

    public String getTwitter() {
        return twitter;
    }

    public long getUserID() {
        return userID;
    }

    public void setCheckin(String checkin) {
        this.checkin = checkin;
    }

    public void setCheckinTime(long checkinTime) {
        this.checkinTime = checkinTime;
    }

    public void setCheckinTimeZone(String checkinTimeZone) {
        this.checkinTimeZone = checkinTimeZone;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public void setFacebook(String facebook) {
        this.facebook = facebook;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setHomeCity(String homeCity) {
        this.homeCity = homeCity;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setPhoto(URL photo) {
        this.photo = photo;
    }

    public void setShoutout(String shoutout) {
        this.shoutout = shoutout;
    }

    public void setTwitter(String twitter) {
        this.twitter = twitter;
    }

    public void setUserID(long userID) {
        this.userID = userID;
    }

    /**
     * Fields are read in order, and missing keys give -1 or empty strings. A photo that is missing
     * or not a URL leaves photo as it was, and the fields after it are still read.
     */
    public void toComponent(JSONObject friend) {
        // The outer catch stops reading at the first other failure and keeps whatever fields were
        // already set.
        try {
            // Each call overwrites the profile fields but leaves contact and check-in fields
            // alone, so it can refresh an existing object.
            userID = friend.optLong("id", -1);
            firstName = friend.optString("firstName", "");
            lastName = friend.optString("lastName", "");
            try {
                photo = new URL(friend.optString("photo", null));
            } catch (MalformedURLException e) {
            }
            gender = friend.optString("gender", "");
            homeCity = friend.optString("homeCity", "");
        } catch (Throwable t) {
        }
    }

}
