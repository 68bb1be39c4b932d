/*
 * Exposes each registered storage to the debug console as four commands, storage.<type>.set, get,
 * delete and list. handle splits the command name to find the storage type and the action, and
 * dispatch routes to one method per action, each of which parses the space-separated argument
 * string with parseArguments. Keys and values are single tokens, and an optional last token picks
 * the namespace, falling back to DEFAULT_NAMESPACE. Malformed input is logged and the command is
 * skipped.
 */
package app.diagnostics

import com.calletro.debugging.ConsoleCommands
import com.calletro.storage.api.IStorage
import com.calletro.storage.api.Storages
import com.calletro.util.APLogger

class StorageCommandHandler : ConsoleCommands.ICommandHandler {

    override fun commands(): Set<String> {
        // The command set reflects whichever storages are registered at the moment commands is
        // called.
        val storages = Storages.storages
        return storages.keys.flatMap { storageType ->
            listOf("set", "get", "delete", "list").map { action ->
                "storage.$storageType.$action"
            }
        }.toSet()
    }

    override fun handle(command: String, args: String?) {
        // With limit 4, storage.x.set splits into storage, x and set; any further dots stay in a
        // fourth segment that is never read.
        val segments = command.split(".", limit = 4)
        if (segments.size < 3) {
            APLogger.error(TAG, "Wrong format")
            return
        }
        val storageType = segments[1]
        val storage = Storages.storages[storageType]
        if (storage == null) {
            APLogger.error(TAG, "Storage type $storageType is not registered")
            return
        }

        val action = segments[2]
        dispatch(storage, action, args)
    }

    fun dispatch(storage: IStorage, action: String, args: String?) {
        when (action) {
            "set" -> setCommand(storage, args)
            "get" -> getCommand(storage, args)
            "delete" -> deleteCommand(storage, args)
            "list" -> listCommand(storage)
            else -> APLogger.error(TAG, "Unsupported storage action $action")
        }
    }

    fun parseArguments(
        input: String?,
        minCount: Int,
        errorMessage: String
    ): List<String>? {
        if (input.isNullOrEmpty()) {
            APLogger.error(TAG, errorMessage)
            return null
        }

        // Empty tokens from repeated spaces are dropped, so "a  b" yields [a, b]; extra tokens
        // beyond what a command reads are ignored, so a value cannot contain a space.
        val arguments = input.split(" ").map(String::trim).filter { it.isNotEmpty() }
        if (arguments.size < minCount) {
            APLogger.error(TAG, errorMessage)
            return null
        }

        return arguments
    }

    fun setCommand(storage: IStorage, args: String?) {
        val arguments = parseArguments(
            input = args,
            minCount = 2,
            errorMessage = "Missing arguments for set. Format is key value [namespace]"
        ) ?: return

        val key = arguments[0]
        val value = arguments[1]
        val namespace = arguments.getOrNull(2) ?: DEFAULT_NAMESPACE

        storage.set(key, value, namespace)
    }

    fun getCommand(storage: IStorage, args: String?) {
        val arguments = parseArguments(
            input = args,
            minCount = 1,
            errorMessage = "Missing arguments for get. Format is key [namespace]"
        ) ?: return

        val key = arguments[0]
        val namespace = arguments.getOrNull(1) ?: DEFAULT_NAMESPACE

        val value = storage.get(key, namespace)
        // The log line repeats the raw argument string, namespace token included, before the value
        // that was read.
        APLogger.info(TAG, "$args: $value")
    }

    fun deleteCommand(storage: IStorage, args: String?) {
        val arguments = parseArguments(
            input = args,
            minCount = 1,
            errorMessage = "Missing arguments for delete. Format is key [namespace]"
        ) ?: return

        val key = arguments[0]
        val namespace = arguments.getOrNull(1) ?: DEFAULT_NAMESPACE

        storage.remove(key, namespace)
        APLogger.info(TAG, "deleted $args")
    }

    fun listCommand(storage: IStorage) {
        // Maps every namespace the storage reports to its full contents, and that map is passed to
        // the logger as an extra argument.
        val content = storage.namespaces.associateWith { namespace ->
            storage.getNamespace(namespace)
        }
        APLogger.getLogger().info(TAG, "Storage content", content)
    }

    companion object {

        const val TAG = "StorageCmdHandler"

        private const val DEFAULT_NAMESPACE = "calletro.v2"
    }
}
