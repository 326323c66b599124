package com.selneria.hades

import com.google.gson.JsonElement
import com.google.gson.JsonParser

import java.io.BufferedReader
import java.io.InputStreamReader
import java.math.BigDecimal
import java.math.RoundingMode
import java.net.URL
import java.nio.file.Files
import java.nio.file.Paths
import java.util.Date
import java.util.UUID
import java.util.stream.Collectors

import net.md_5.bungee.api.ChatColor
import net.md_5.bungee.api.CommandSender
import net.md_5.bungee.api.chat.BaseComponent
import net.md_5.bungee.api.chat.ClickEvent
import net.md_5.bungee.api.chat.ComponentBuilder
import net.md_5.bungee.api.chat.HoverEvent
import net.md_5.bungee.api.chat.TextComponent
import net.md_5.bungee.api.event.LoginEvent
import net.md_5.bungee.api.plugin.Listener
import net.md_5.bungee.api.plugin.Plugin
import net.md_5.bungee.config.Configuration
import net.md_5.bungee.config.ConfigurationProvider
import net.md_5.bungee.config.YamlConfiguration
import net.md_5.bungee.event.EventHandler
import net.md_5.bungee.event.EventPriority

/**
 * Rounds the quotient up: 12.rounded(5.0) is 2.4, giving 3, while 10.rounded(5.0) gives exactly 2.
 */
fun Int.rounded(divisor: Double): Int = BigDecimal(this / divisor).setScale(0, RoundingMode.CEILING).toInt()

class Hades : Plugin(), Listener {
    private val parser = JsonParser()

    /**
     * Assigned only by the load methods; the commands read and change the loaded sections through
     * these.
     */
    internal lateinit var config: Configuration
        private set
    internal lateinit var blacklist: Configuration
        private set
    internal lateinit var whitelist: Configuration
        private set

    /**
     * @see net.md_5.bungee.api.plugin.Plugin
     */
    override fun onLoad() {
        super.onLoad()
        // Each file loads in its own try so one failure does not stop the others. A file that
        // fails leaves its lateinit property unset, and reading it later throws
        // UninitializedPropertyAccessException.
        try {
            this.loadConfig()
        } catch (exception: Exception) {
            exception.printStackTrace()
        }

        try {
            this.loadBlacklist()
        } catch (exception: Exception) {
            exception.printStackTrace()
        }

        try {
            this.loadWhitelist()
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
    }

    /**
     * @see net.md_5.bungee.api.plugin.Plugin
     */
    override fun onEnable() {
        super.onEnable()
        this.proxy.pluginManager.registerCommand(this, BlacklistCommand(this))
        this.proxy.pluginManager.registerCommand(this, WhitelistCommand(this))
        this.proxy.pluginManager.registerListener(this, this)
    }

    /**
     * @see net.md_5.bungee.api.plugin.Plugin
     */
    override fun onDisable() {
        super.onDisable()

        // Writes the in-memory state back, including expired entries removed at login and edits
        // made through the commands. Each save is separate so one failure does not skip the rest.
        try {
            this.saveConfig()
        } catch (exception: Exception) {
            exception.printStackTrace()
        }

        try {
            this.saveBlacklist()
        } catch (exception: Exception) {
            exception.printStackTrace()
        }

        try {
            this.saveWhitelist()
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
    }

    /**
     * Checks if the connected player is a Blacklisted player.
     *
     * @param event The player connected.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    fun checkBlacklist(event: LoginEvent) {
        if (!this.config.getBoolean("blacklist"))
            return

        val uuid: String = event.connection.uniqueId.toString()

        if (this.blacklist.contains(uuid)) {
            val info = this.blacklist.getSection(uuid)
            val reason = if (info.contains("reason")) info.getString("reason") else null
            var blacklisted = true

            // "expires" holds epoch milliseconds; entries without it never expire. For example, an
            // entry with expires 0 is already past and is removed on that player's next login.
            if (info.contains("expires")) {
                val date = Date(info.getLong("expires"))

                if (date.before(Date())) {
                    blacklisted = false
                    // The expired entry is removed only in memory; it reaches blacklist.yml when
                    // saveBlacklist runs, which onDisable does.
                    this.blacklist.set(uuid, null)
                }
            }

            if (blacklisted) {
                event.setCancelReason(*ComponentBuilder(reason ?: "You are blacklisted on this server")
                        .color(ChatColor.RED)
                        .create())
                event.isCancelled = true
            }
        }
    }

    /**
     * Checks if the connected player is a Whitelisted player.
     *
     * @param event The player connected.
     */
    @EventHandler
    fun onWhitelist(event: LoginEvent) {
        if (!this.config.getBoolean("whitelist"))
            return

        // Deny by default: only a present, unexpired entry lets the player through once the
        // whitelist is enabled.
        var whitelisted = false
        val uuid = event.connection.uniqueId.toString()

        if (this.whitelist.contains(uuid)) {
            val info = this.whitelist.getSection(uuid)
            whitelisted = true

            if (info.contains("expires")) {
                val date = Date(info.getLong("expires"))

                if (date.before(Date())) {
                    whitelisted = false
                    // As with the blacklist, the removal is written to disk only by saveWhitelist.
                    this.whitelist.set(uuid, null)
                }
            }
        }

        if (!whitelisted) {
            event.setCancelReason(*ComponentBuilder("You are not whitelisted on this server")
                    .color(ChatColor.RED)
                    .create())
            event.isCancelled = true
        }
    }

    /**
     * Loads the config file of the plugin
     *
     * @throws IOException
     */
    internal fun loadConfig() {
        if (Files.notExists(this.dataFolder.toPath()))
            Files.createDirectories(this.dataFolder.toPath())

        val configPath = Paths.get(this.dataFolder.toPath().toString(), "config.yml")

        // The bundled default is copied only when no file exists, so an edited config.yml is never
        // overwritten on load.
        if (Files.notExists(configPath)) {
            Files.copy(this.javaClass.classLoader.getResourceAsStream("config.yml"), configPath)
        }

        this.config = ConfigurationProvider.getProvider(YamlConfiguration::class.java).load(configPath.toFile())
    }

    /**
     * Saves the config file of the plugin
     *
     * @throws IOException
     */
    internal fun saveConfig() {
        if (Files.notExists(this.dataFolder.toPath()))
            Files.createDirectories(this.dataFolder.toPath())

        val configPath = Paths.get(this.dataFolder.toPath().toString(), "config.yml")

        ConfigurationProvider.getProvider(YamlConfiguration::class.java).save(this.config, configPath.toFile())
    }

    /**
     * Loads the whitelist file of the plugin
     *
     * @throws IOException
     */
    internal fun loadWhitelist() {
        if (Files.notExists(this.dataFolder.toPath()))
            Files.createDirectories(this.dataFolder.toPath())

        val whitelistPath = Paths.get(this.dataFolder.toPath().toString(), "whitelist.yml")

        // Same copy-once rule as config.yml.
        if (Files.notExists(whitelistPath)) {
            Files.copy(this.javaClass.classLoader.getResourceAsStream("whitelist.yml"), whitelistPath)
        }

        this.whitelist = ConfigurationProvider.getProvider(YamlConfiguration::class.java).load(whitelistPath.toFile())
    }

    /**
     * Saves the whitelist file of the plugin
     *
     * @throws IOException
     */
    internal fun saveWhitelist() {
        if (Files.notExists(this.dataFolder.toPath()))
            Files.createDirectories(this.dataFolder.toPath())

        val whitelistPath = Paths.get(this.dataFolder.toPath().toString(), "whitelist.yml")

        ConfigurationProvider.getProvider(YamlConfiguration::class.java).save(this.whitelist, whitelistPath.toFile())
    }

    /**
     * Loads the blacklist file of the plugin
     *
     * @throws IOException
     */
    internal fun loadBlacklist() {
        if (Files.notExists(this.dataFolder.toPath()))
            Files.createDirectories(this.dataFolder.toPath())

        val blacklistPath = Paths.get(this.dataFolder.toPath().toString(), "blacklist.yml")

        // Same copy-once rule as config.yml.
        if (Files.notExists(blacklistPath)) {
            Files.copy(this.javaClass.classLoader.getResourceAsStream("blacklist.yml"), blacklistPath)
        }

        this.blacklist = ConfigurationProvider.getProvider(YamlConfiguration::class.java).load(blacklistPath.toFile())
    }

    /**
     * Saves the blacklist file of the plugin
     *
     * @throws IOException
     */
    internal fun saveBlacklist() {
        if (Files.notExists(this.dataFolder.toPath()))
            Files.createDirectories(this.dataFolder.toPath())

        val blacklistPath = Paths.get(this.dataFolder.toPath().toString(), "blacklist.yml")

        ConfigurationProvider.getProvider(YamlConfiguration::class.java).save(this.blacklist, blacklistPath.toFile())
    }

    /**
     * Generates a help message
     *
     * @param command The command to suggest
     *
     * @return {@link net.md_5.bungee.api.chat.BaseComponent}
     */
    internal fun generateHelp(command: String): BaseComponent {
        val help = TextComponent("Type ")
        help.color = ChatColor.YELLOW

        val com = TextComponent(command)
        // Extras inherit their parent's formatting, so RESET keeps the command text from taking
        // the yellow of "Type ".
        com.color = ChatColor.RESET
        com.hoverEvent = HoverEvent(
                HoverEvent.Action.SHOW_TEXT,
                ComponentBuilder("Click to suggest the command").color(ChatColor.RED).create())
        com.clickEvent = ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, command)
        help.addExtra(com)

        val more = TextComponent(" for help.")
        more.color = ChatColor.YELLOW

        help.addExtra(more)

        return help
    }

    /**
     * Checks if the mojang API is up
     *
     * @return True if it is, False otherwise
     */
    internal fun isUp(): Boolean {
        try {
            val url = URL("${ this.config.getString("status-service", "https://status.mojang.com") }/check")
            val connection = url.openConnection()
            val stream = connection.getInputStream()

            val response: JsonElement = this.parser.parse(
                    BufferedReader(InputStreamReader(stream))
                            .lines()
                            .collect(Collectors.joining("\n")))

            if (response.isJsonArray) {
                val services = response.asJsonArray

                // The response is an array of single-key objects mapping a service name to a
                // status colour. Only the api.mojang.com entry counts, and "green" or "yellow" in
                // any case means up, so [{"api.mojang.com":"Yellow"}] gives true.
                val state = services.asSequence()
                        .filter { it.isJsonObject }
                        .map { it.asJsonObject }
                        .filter { it.has("api.mojang.com") }
                        .map { it["api.mojang.com"] }
                        .filter { it.isJsonPrimitive }
                        .map { it.asJsonPrimitive }
                        .filter { it.isString }
                        .map { it.asString }
                        .filter { it?.toLowerCase() == "green" || it?.toLowerCase() == "yellow" }
                        .toList()

                if (state.isNotEmpty())
                    return true
            }
        } catch (exception: Exception) {
            exception.printStackTrace()
        }

        return false
    }

    /**
     * Retrieve the username from a given UUID using Mojang API
     *
     * @param uuid The UUID to search for
     *
     * @return <b>null</b> if not found, otherwise, the username as a String
     */
    internal fun fromUuid(uuid: UUID): String? {
        try {
            // The endpoint takes the UUID without dashes. The name comes from the first element of
            // the returned array.
            val url = URL("${ this.config.getString("profile-service", "https://api.mojang.com") }/user/profiles/${ uuid.toString().replace("-", "") }/names")
            val connection = url.openConnection()
            val stream = connection.getInputStream()

            val response: JsonElement = this.parser.parse(
                    BufferedReader(InputStreamReader(stream))
                            .lines()
                            .collect(Collectors.joining("\n")))

            if (response.isJsonArray) {
                val res = response.asJsonArray

                if (res.size() > 0) {
                    val first = res[0]

                    if (first.isJsonObject) {
                        val firstObject = first.asJsonObject

                        if (firstObject.has("name")) {
                            val nameElement = firstObject["name"]

                            if (nameElement.isJsonPrimitive) {
                                val namePrimitive = nameElement.asJsonPrimitive

                                if (namePrimitive.isString)
                                    return namePrimitive.asString
                            }
                        }
                    }
                }
            }
        } catch (exception: Exception) {
            exception.printStackTrace()
        }

        return null
    }

    /**
     * Retrieve the UUID from the username using mojang API
     *
     * @param username The username as a String
     *
     * @return <b>null</b> if not found, otherwise, the UUID of the matching player
     */
    internal fun fromUsername(username: String): UUID? {
        try {
            // The username is put into the path unencoded.
            val url = URL("${ this.config.getString("profile-service", "https://api.mojang.com") }/users/profiles/minecraft/${ username }")
            val connection = url.openConnection()
            val stream = connection.getInputStream()

            val response: JsonElement = this.parser.parse(
                    BufferedReader(InputStreamReader(stream))
                            .lines()
                            .collect(Collectors.joining("\n")))

            if (response.isJsonObject) {
                val res = response.asJsonObject

                if (res.has("id")) {
                    val element = res["id"]

                    if (element.isJsonPrimitive) {
                        val primitive = element.asJsonPrimitive

                        if (primitive.isString) {
                            // The API returns the id as 32 characters without dashes. The regex
                            // puts dashes back in the 8-4-4-4-12 layout, so
                            // "0123456789abcdef0123456789abcdef" becomes
                            // "01234567-89ab-cdef-0123-456789abcdef". If the id does not match,
                            // toUuid gets the raw string and returns null.
                            toUuid(
                                    primitive.asString.replace(
                                            Regex("(\\w{8})(\\w{4})(\\w{4})(\\w{4})(\\w{12})"),
                                            "$1-$2-$3-$4-$5"
                                    )
                            )?.let { return it }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return null
    }

    /**
     * Retrieve a UUID from a given String.
     *
     * @param string The string to convert
     *
     * @return <b>null</b> if the string is invalid, otherwise, the UUID
     */
    internal fun toUuid(string: String): UUID? {
        try {
            // UUID.fromString throws IllegalArgumentException on a malformed string; that becomes
            // null here.
            return UUID.fromString(string)
        } catch (exception: IllegalArgumentException) {
            return null
        }
    }

    /**
     * Retrieve the username from a given UUID
     *
     * @param value The UUID to search for
     * @param sender The sender triggering the search, can be null
     *
     * @return <b>null</b> if not found, otherwise, the username as a String
     */
    internal fun searchName(value: UUID, sender: CommandSender? = null): String? {
        this.proxy.getPlayer(value)?.let {
            return it.name
        }

        // Checks the status service before the lookup so the sender learns the reason for a
        // failure; with a null sender, failures are silent.
        if (!this.isUp()) {
            sender?.sendMessage(*ComponentBuilder("Mojang's services are down")
                    .color(ChatColor.RED)
                    .create())
            return null
        }

        return this.fromUuid(value)
    }

    /**
     * Retrieve a UUID from the given String. The String can be a UUID or a username
     *
     * @param value The string to search through
     * @param sender The sender triggering the search, can be null
     *
     * @return <b>null</b> if not found, otherwise, the UUID
     */
    internal fun searchUuid(value: String, sender: CommandSender? = null): UUID? {
        // Lookup order is: a literal UUID, then an online player with that name, then the Mojang
        // API. A string that parses as a UUID is returned without checking that such a player
        // exists.
        var uuid: UUID? = this.toUuid(value)

        if (uuid == null) {
            this.proxy.getPlayer(value)?.let {
                return it.uniqueId
            }

            if (!this.isUp()) {
                sender?.sendMessage(*ComponentBuilder("Mojang's services are down")
                        .color(ChatColor.RED)
                        .create())
                return null
            }

            uuid = this.fromUsername(value)

            // Reached only when the API is up but the name did not resolve.
            if (uuid == null) {
                sender?.sendMessage(*ComponentBuilder("No player found with username as $value")
                        .color(ChatColor.RED)
                        .create())
                return null
            }
        }

        return uuid
    }

    /**
     * Generated a suggestive command
     *
     * @param command The command to suggest
     * @param description The description of the command
     * @param suggest The command to suggest, can be <b>null</b>
     *
     * @return {@link net.md_5.bungee.api.chat.BaseComponent}
     */
    internal fun generateCommand(command: String, description: String, suggest: String? = null): BaseComponent {
        val com = TextComponent(command)
        com.hoverEvent = HoverEvent(
                HoverEvent.Action.SHOW_TEXT,
                ComponentBuilder("Click to suggest the command").color(ChatColor.RED).create())
        // suggest lets the shown text differ from what is placed in the chat box; when it is null,
        // the command text itself is suggested.
        com.clickEvent = ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, suggest ?: command)
        com.color = ChatColor.RESET

        val desc = TextComponent(" - $description")
        // desc is added as an extra of com, so it sets its own colour rather than taking com's
        // RESET.
        desc.color = ChatColor.GREEN

        com.addExtra(desc)

        return com
    }
}
