/*
 * Declares three getters that return the item's key, its value and its request body text.
 */
package interfaces;

public interface InterfaceItemNewAdMy {
    String getKey();
    String getValue();
    String getBodyResponse();
}
