package com.quabevan.app;

/**
 * Listener type that SyncRecipeService keeps for a finished recipe sync.
 */
public interface OnSyncCompleteListener {
}
