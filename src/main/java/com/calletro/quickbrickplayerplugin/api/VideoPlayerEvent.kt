package com.calletro.quickbrickplayerplugin.api

/**
 * Events the player sends to React Native; each constant's name is the JS event name.
 */
enum class VideoPlayerEvent
