/*
 * Stand-in for the BungeeCord proxy, which no registry serves. It does the host's part and no more:
 * a plugins folder, a logger, a console that prints what it is sent as plain text, players who log
 * in, and the real PluginManager of bungeecord-api, which detects, loads, enables and calls the
 * plug-ins. Members that neither a plug-in nor PluginManager calls throw.
 */
package stubs

import java.io.File
import java.io.PrintStream
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import java.net.InetSocketAddress
import java.net.SocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.logging.Logger
import kotlin.system.exitProcess
import net.md_5.bungee.api.CommandSender
import net.md_5.bungee.api.ProxyConfig
import net.md_5.bungee.api.ProxyServer
import net.md_5.bungee.api.ReconnectHandler
import net.md_5.bungee.api.Title
import net.md_5.bungee.api.chat.BaseComponent
import net.md_5.bungee.api.chat.TextComponent
import net.md_5.bungee.api.config.ConfigurationAdapter
import net.md_5.bungee.api.config.ServerInfo
import net.md_5.bungee.api.connection.PendingConnection
import net.md_5.bungee.api.connection.ProxiedPlayer
import net.md_5.bungee.api.event.LoginEvent
import net.md_5.bungee.api.plugin.PluginManager
import net.md_5.bungee.api.scheduler.TaskScheduler

/** Plain text of a message in any of the forms that CommandSender and disconnect take. */
fun plain(message: Any?): String = when (message) {
    is BaseComponent -> message.toPlainText()
    is Array<*> -> message.joinToString("") { plain(it) }
    else -> message.toString()
}

/** Builds an interface instance answering the given methods by name; any other method throws. */
inline fun <reified T> answering(crossinline answers: (String, Array<out Any?>) -> Any?): T =
    Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, args ->
        answers(method.name, args ?: emptyArray())
    } as T

/** A command sender: the console when permissions is null, or one holding the given nodes. */
class StandInSender(private val name: String, private val out: PrintStream, private val permissions: Set<String>? = null) : CommandSender {
    val received = mutableListOf<BaseComponent>()

    override fun getName() = name
    override fun sendMessage(message: String) = sendMessage(TextComponent.fromLegacy(message))
    override fun sendMessages(vararg messages: String) = messages.forEach { sendMessage(it) }
    override fun sendMessage(vararg message: BaseComponent) = message.forEach { sendMessage(it) }
    override fun sendMessage(message: BaseComponent) {
        received.add(message)
        out.println(if (permissions == null) message.toPlainText() else "[to $name] ${message.toPlainText()}")
    }
    override fun hasPermission(permission: String) = permissions?.contains(permission) ?: true
    override fun getGroups(): Collection<String> = emptyList()
    override fun getPermissions(): Collection<String> = permissions ?: emptyList()
    override fun addGroups(vararg groups: String) = throw UnsupportedOperationException()
    override fun removeGroups(vararg groups: String) = throw UnsupportedOperationException()
    override fun setPermission(permission: String, value: Boolean) = throw UnsupportedOperationException()
}

class StandInProxy(private val pluginsFolder: File, private val out: PrintStream = System.out) : ProxyServer() {
    private val logger = Logger.getLogger("Proxy")
    private val console = StandInSender("CONSOLE", out)
    private val players = ConcurrentHashMap<UUID, ProxiedPlayer>()
    /**
     * Only isLogCommands is answered, with false, so PluginManager logs no dispatched command.
     * Every other ProxyConfig getter throws, where BungeeCord reads these values from its
     * config.yml.
     */
    private val config = answering<ProxyConfig> { method, _ -> if (method == "isLogCommands") false else throw UnsupportedOperationException(method) }

    init {
        if (getInstance() == null) setInstance(this)
    }

    private val pluginManager = PluginManager(this)

    fun start() {
        pluginsFolder.mkdirs()
        pluginManager.detectPlugins(pluginsFolder)
        pluginManager.loadPlugins()
        pluginManager.enablePlugins()
    }

    fun end() = pluginManager.plugins.forEach { it.onDisable() }

    /** A player whose command-sender part is a StandInSender holding the given nodes. */
    fun player(name: String, uuid: UUID, permissions: Set<String> = emptySet()): ProxiedPlayer {
        val sender = StandInSender(name, out, permissions)
        return answering { method, args ->
            when (method) {
                "getUniqueId" -> uuid
                "toString" -> name
                "disconnect" -> {
                    // Unlike BungeeCord, which closes the player's connection and sends the reason
                    // to the client, the stub drops the player from the online map at once and
                    // prints the reason.
                    players.remove(uuid)
                    out.println("$name was kicked: ${plain(args.singleOrNull())}")
                }
                else -> try {
                    CommandSender::class.java.methods.first { it.name == method && it.parameterCount == args.size }
                            .invoke(sender, *args)
                } catch (exception: InvocationTargetException) {
                    throw exception.targetException
                } catch (exception: NoSuchElementException) {
                    throw UnsupportedOperationException(method)
                }
            }
        }
    }

    /** Fires a LoginEvent for a pending connection; the player joins unless a listener cancels it. */
    fun login(name: String, uuid: UUID, permissions: Set<String> = emptySet()): ProxiedPlayer? {
        val connection = answering<PendingConnection> { method, _ ->
            when (method) {
                "getName" -> name
                "getUniqueId" -> uuid
                "toString" -> name
                else -> throw UnsupportedOperationException(method)
            }
        }
        var joined: ProxiedPlayer? = null
        pluginManager.callEvent(LoginEvent(connection) { event, _ ->
            if (event.isCancelled) {
                out.println("$name was refused: ${plain(event.reason)}")
            } else {
                joined = player(name, uuid, permissions).also { players[uuid] = it }
                out.println("$name joined")
            }
        })
        return joined
    }

    override fun getName() = "StandInProxy"
    override fun getVersion() = "stand-in"
    /**
     * Keys other than no_permission come back unchanged and args are ignored, unlike BungeeCord,
     * which looks the key up in its message bundle and formats it with the arguments.
     */
    override fun getTranslation(name: String, vararg args: Any?) =
        if (name == "no_permission") "You do not have permission to execute this command!" else name
    override fun getLogger() = logger
    override fun getPlayers(): Collection<ProxiedPlayer> = players.values
    override fun getPlayer(name: String) = players.values.firstOrNull { it.name.equals(name, ignoreCase = true) }
    override fun getPlayer(uuid: UUID) = players[uuid]
    override fun getPluginManager() = pluginManager
    override fun getConsole(): CommandSender = console
    override fun getPluginsFolder() = pluginsFolder
    override fun getOnlineCount() = players.size
    override fun getDisabledCommands(): Collection<String> = emptyList()
    override fun getConfig() = config

    override fun getServers(): Map<String, ServerInfo> = throw UnsupportedOperationException()
    override fun getServerInfo(name: String): ServerInfo = throw UnsupportedOperationException()
    override fun getConfigurationAdapter(): ConfigurationAdapter = throw UnsupportedOperationException()
    override fun setConfigurationAdapter(adapter: ConfigurationAdapter) = throw UnsupportedOperationException()
    override fun getReconnectHandler(): ReconnectHandler = throw UnsupportedOperationException()
    override fun setReconnectHandler(handler: ReconnectHandler) = throw UnsupportedOperationException()
    /**
     * Unlike BungeeCord, where stop shuts down the proxy, here stop throws.
     */
    override fun stop() = throw UnsupportedOperationException()
    override fun stop(reason: String) = throw UnsupportedOperationException()
    override fun registerChannel(channel: String) = throw UnsupportedOperationException()
    override fun unregisterChannel(channel: String) = throw UnsupportedOperationException()
    override fun getChannels(): Collection<String> = throw UnsupportedOperationException()
    override fun getGameVersion(): String = throw UnsupportedOperationException()
    override fun getProtocolVersion(): Int = throw UnsupportedOperationException()
    override fun constructServerInfo(name: String, address: InetSocketAddress, motd: String, restricted: Boolean): ServerInfo = throw UnsupportedOperationException()
    override fun constructServerInfo(name: String, address: SocketAddress, motd: String, restricted: Boolean): ServerInfo = throw UnsupportedOperationException()
    /**
     * No scheduler exists here, unlike BungeeCord, so a plug-in that schedules a task fails with
     * UnsupportedOperationException.
     */
    override fun getScheduler(): TaskScheduler = throw UnsupportedOperationException()
    override fun broadcast(message: String) = throw UnsupportedOperationException()
    override fun broadcast(vararg message: BaseComponent) = throw UnsupportedOperationException()
    override fun broadcast(message: BaseComponent) = throw UnsupportedOperationException()
    override fun matchPlayer(match: String): Collection<ProxiedPlayer> = throw UnsupportedOperationException()
    override fun createTitle(): Title = throw UnsupportedOperationException()
    override fun unsafe(): Unsafe = throw UnsupportedOperationException()
}

/**
 * Console of the stand-in proxy: `java stubs.StandInProxyKt <plugins folder>`. Each line is a
 * command, `login <name> <uuid>` connects a player, and `end` (or the end of input) disables the
 * plug-ins and exits.
 */
fun main(args: Array<String>) {
    System.setProperty("java.util.logging.SimpleFormatter.format", "[%4\$s] %5\$s%6\$s%n")
    val proxy = StandInProxy(File(args.firstOrNull() ?: "plugins"))
    proxy.start()
    while (true) {
        val line = readLine()?.trim()?.removePrefix("/") ?: break
        val words = line.split(" ")
        when {
            line == "end" -> break
            line.isEmpty() -> continue
            words[0] == "login" && words.size == 3 -> runCatching { UUID.fromString(words[2]) }
                    .fold({ proxy.login(words[1], it) }, { println("Not a UUID: ${words[2]}") })
            !proxy.getPluginManager().dispatchCommand(proxy.getConsole(), line) -> println("Unknown command: $line")
        }
    }
    proxy.end()
    exitProcess(0)
}
