package com.quabevan.app;

/**
 * Listener that PeerBroadcastReceiver keeps for recipes applied by a peer.
 */
public interface RecipeListener {
}
