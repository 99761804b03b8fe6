package com.rensanor.sdk;

/**
 * Contains information about the current user.
 *
 */

public class RensanorUserInfo {

    private String userName = null;
    private String profilePictureURL = null;
    private String email = null;
    private String ranking = null;

    public RensanorUserInfo() {}

    public RensanorUserInfo(String userName, String profilePictureURL, String email)
    {
        this.userName = userName;
        this.profilePictureURL = profilePictureURL;
        this.email = email;
    }

    public RensanorUserInfo(String userName, String profilePictureURL, String email, String ranking)
    {
        this.userName = userName;
        this.profilePictureURL = profilePictureURL;
        this.email = email;
        this.ranking = ranking;
    }

    public RensanorUserInfo(String userName, String profilePictureURL)
    {
        this(userName, profilePictureURL, null);
    }

    /**
     * Set the user's email
     *
     * @param email An email string in the format: name@domain.com
     */
    public void setEmail(String email){this.email = email;}

    /**
     * Set the user's ranking
     * @param ranking A string the user's ranking
     */
    public void setRanking(String ranking){this.ranking = ranking;}

    /**
     * Set the user's username
     * @param userName The user's username
     */
    public void setUserName(String userName){this.userName = userName;}

    /**
     * Set the user's profile photo
     * @param profilePictureURL The url pointing the user's profile photo
     */
    public void setProfilePicture(String profilePictureURL){this.profilePictureURL = profilePictureURL;}

    /**
     * Get the user's email
     *
     * @return The user's email
     */
    public String getEmail() {return this.email;}

    /**
     * Get the user's ranking
     *
     * @return The user's ranking
     */
    public String getRanking() {return this.ranking;}

    /**
     * Get the user's username
     *
     * @return The user's username
     */
    public String getUserName(){return this.userName;}

    /**
     * Get the user's profile photo URL
     *
     * @return A url pointing to the user's profile photo
     */
    public String getProfilePictureURL(){return this.profilePictureURL;}

}
