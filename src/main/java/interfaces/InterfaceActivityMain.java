/*
 * Declares three no-result callbacks; the one that opens an ad takes a long server id.
 */
package interfaces;

public interface InterfaceActivityMain {
    void openActivityAd(long serverId);
    void checkLocationFirstRun();
    void onClickFilter();
}
