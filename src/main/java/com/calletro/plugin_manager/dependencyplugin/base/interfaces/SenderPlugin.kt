package com.calletro.plugin_manager.dependencyplugin.base.interfaces

/**
 * A part of the app (e.g. the player) whose events the plugins that depend on it receive.
 */
interface SenderPlugin
