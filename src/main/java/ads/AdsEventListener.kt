package ads

/**
 * Receives ad playback events from AdsMediaSourceFactory.
 */
interface AdsEventListener
