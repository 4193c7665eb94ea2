package com.quabevan.app;

/**
 * Listener that FirstActivity hands to SyncRecipeService and that PeerBroadcastReceiver keeps.
 */
public interface SyncCompleteListener extends OnSyncCompleteListener {
}
