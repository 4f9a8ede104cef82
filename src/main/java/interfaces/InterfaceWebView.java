/*
 * Declares a single callback that receives the SocialAccessToken once it has loaded.
 */
package interfaces;

import social.SocialAccessToken;

public interface InterfaceWebView {
    void completeLoadToken(SocialAccessToken socialAccessToken);
}
