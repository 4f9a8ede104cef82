/*
 * Declares two argument-less callbacks for removing and restoring a sub-selection.
 */
package interfaces;

public interface InterfaceItemFilterSubSelect {
    void removeSubSelectShared();
    void recoverSelected();
}
