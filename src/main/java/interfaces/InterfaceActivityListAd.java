/*
 * Declares six callbacks: two take a long server ad id and the rest take no arguments and return
 * nothing.
 */
package interfaces;

public interface InterfaceActivityListAd {
    void openActivityDescription(long adIdServer);
    void openActivityEdit(long adIdServer);
    void checkTextButtonActionBarSelectedAll();
    void checkInterface();
    void setSalesSelectedAds();
    void removeSelectedItems();
}
