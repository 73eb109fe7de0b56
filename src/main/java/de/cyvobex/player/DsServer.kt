package de.cyvobex.player

// --- Konfiguration --------------------------------------------------

const val DISCOVERY_PORT = 8081

/**
 * Used for the player URL and in discovery replies.
 */
const val HTTP_PORT = 8080
