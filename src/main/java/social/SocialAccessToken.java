package social;

/**
 * What a social sign-in hands to api-oauth: the network's short prefix, the user's id there,
 * and optionally the name and avatar URL.
 */
public class SocialAccessToken {

    private String socialPrefix;
    private String userId;
    private String userName;
    private String urlAvatar;

    public SocialAccessToken(String socialPrefix, String userId, String userName, String urlAvatar) {
        this.socialPrefix = socialPrefix;
        this.userId = userId;
        this.userName = userName;
        this.urlAvatar = urlAvatar;
    }

    public String getSocialPrefix() {
        return socialPrefix;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getUrlAvatar() {
        return urlAvatar;
    }
}
