/*
 * Declares a single method that supplies a ReactInstanceManager.
 */
package net.norrovex.app;

import com.facebook.react.ReactInstanceManager;

public interface ReactInstanceHolder {
    ReactInstanceManager getReactInstanceManager();
}
