/*
 * Lets setter-filled activities verify their injected dependencies after injection.
 */
package de.galnora.a7nord;

public interface InitializedExternally {

    void checkProperInitialization();
}
