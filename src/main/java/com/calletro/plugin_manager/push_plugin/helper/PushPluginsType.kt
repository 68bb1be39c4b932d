package com.calletro.plugin_manager.push_plugin.helper

/** Names the push provider behind a push plugin; a plugin whose provider has no name here passes null. */
enum class PushPluginsType
