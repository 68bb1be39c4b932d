package com.calletro.debugging

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Debug console: hands each command line to the handlers that list its command.
 */
class ConsoleCommands private constructor() {

    interface ICommandHandler {
        fun commands(): Set<String>
        fun handle(command: String, args: String?)
    }

    private val handlers = CopyOnWriteArrayList<ICommandHandler>()

    fun register(handler: ICommandHandler) {
        // addIfAbsent keeps a handler from being registered twice, so it gets each command once.
        handlers.addIfAbsent(handler)
    }

    fun unregister(handler: ICommandHandler) {
        handlers.remove(handler)
    }

    /**
     * "storage.local.get key ns": the first word is the command, the rest ("key ns", or null when
     * there is none) its arguments.
     */
    fun handleLine(line: String) {
        // "  storage.local.get   key ns" gives the command "storage.local.get" and the args "key
        // ns". An empty line gives the command "" with null args.
        val words = line.trim().split(Regex("\\s+"), limit = 2)
        val command = words[0]
        val args = words.getOrNull(1)
        // The list is copy-on-write, so a handler may unregister itself while handling.
        handlers.filter { command in it.commands() }.forEach { it.handle(command, args) }
    }

    companion object {
        @JvmField
        val instance = ConsoleCommands()

        @JvmStatic
        fun getInstance() = instance
    }
}
