package com.selneria.hades

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.UUID
import java.util.stream.Collectors

import net.md_5.bungee.api.ChatColor
import net.md_5.bungee.api.CommandSender
import net.md_5.bungee.api.chat.ClickEvent
import net.md_5.bungee.api.chat.ComponentBuilder
import net.md_5.bungee.api.chat.TextComponent
import net.md_5.bungee.api.connection.ProxiedPlayer
import net.md_5.bungee.api.plugin.Command
import net.md_5.bungee.config.Configuration

/**
 * Registered as "blacklist" with alias "bl". The base permission gates the whole command, and each
 * subcommand also checks its own permission. An unrecognised first argument gets no reply.
 */
class BlacklistCommand(private val plugin: Hades) : Command("blacklist", "selneria.command.blacklist", "bl") {

    override fun execute(sender: CommandSender, args: Array<String>) {
        if (args.isEmpty()) {
            sender.sendMessage(plugin.generateHelp("/$name help"))
            return
        }

        when (args[0].toLowerCase()) {
            "append", "+", "add" -> {
                if (!sender.hasPermission("selneria.command.blacklist.append")) {
                    sender.sendMessage(*ComponentBuilder("You don't have the right to execute this command").color(ChatColor.RED).create())
                    return
                }
                if (args.size < 2) {
                    sender.sendMessage(plugin.generateHelp("/$name help"))
                    return
                }
                // A null UUID ends the subcommand without any further message from this method.
                val uuid = plugin.searchUuid(args[1], sender)
                if (uuid != null) {
                    // Existing entries are never overwritten, so changing the expiry or reason
                    // means removing the entry and adding it again.
                    if (plugin.blacklist.contains(uuid.toString())) {
                        sender.sendMessage(*ComponentBuilder("This player is already in blacklist.").color(ChatColor.RED).create())
                        return
                    }
                    // -1 stands for no expiry and is kept when the argument is absent or "none".
                    // Only values above zero store "expires", so 0 or negative days also mean
                    // permanent.
                    var expires = -1
                    if (args.size > 2 && args[2].toLowerCase() != "none") {
                        try {
                            expires = args[2].toInt()
                        } catch (e: NumberFormatException) {
                            sender.sendMessage(plugin.generateHelp("/$name help"))
                            return
                        }

                    }
                    // Every word from the fourth argument on is appended with a trailing space, so
                    // "spam ads" is stored as "spam ads ". A null reason leaves the "reason" key
                    // out entirely.
                    var reason: String? = null
                    if (args.size > 3) {
                        reason = ""
                        for (index in 3..args.size - 1) {
                            reason += args[index] + " "
                        }
                    }
                    // Console and other non-player senders leave this null, so no "sender" key is
                    // stored and the list view shows "Console".
                    var senderUuid: UUID? = null
                    if (sender is ProxiedPlayer) {
                        senderUuid = sender.uniqueId
                    }
                    val section = Configuration()
                    // Epoch milliseconds, which the list view turns into the relative "Created"
                    // time.
                    section.set("created", Date().time)
                    if (senderUuid != null) section.set("sender", senderUuid.toString())
                    if (reason != null) section.set("reason", reason)
                    if (expires > 0) {
                        val calendar = Calendar.getInstance()
                        calendar.time = Date()
                        // Adds whole calendar days in local time, so "3" at noon expires at noon
                        // three days later, stored as epoch milliseconds.
                        calendar.add(Calendar.DAY_OF_MONTH, expires)
                        section.set("expires", calendar.time.time)
                    }
                    plugin.blacklist.set(uuid.toString(), section)
                    // The online player is kicked only when the "blacklist" config flag is true.
                    // The entry is stored either way.
                    if (plugin.config.getBoolean("blacklist")) {
                        val player = plugin.proxy.getPlayer(uuid)
                        if (player != null) {
                            player.disconnect(*ComponentBuilder("You have been banned from the server.").color(ChatColor.RED).create())
                        }
                    }
                    sender.sendMessage(*ComponentBuilder("You have successfully append the user '${args[1]}' to the blacklist.").color(ChatColor.GREEN).create())
                }
            }
            "remove", "-", "del" -> {
                if (!sender.hasPermission("selneria.command.blacklist.remove")) {
                    sender.sendMessage(*ComponentBuilder("You don't have the right to execute this command").color(ChatColor.RED).create())
                    return
                }
                if (args.size < 2) {
                    sender.sendMessage(plugin.generateHelp("/$name help"))
                    return
                }
                val uuid = plugin.searchUuid(args[1], sender)
                if (uuid != null) {
                    if (plugin.blacklist.contains(uuid.toString())) {
                        // Setting the key to null drops the whole section, including sender,
                        // reason and dates.
                        plugin.blacklist.set(uuid.toString(), null)
                        sender.sendMessage(*ComponentBuilder("You have successfully removed the user '${args[1]}' from the blacklist.").color(ChatColor.GREEN).create())
                    } else {
                        sender.sendMessage(*ComponentBuilder("There is no player in the blacklist as '${args[1]}'.").color(ChatColor.RED).create())
                    }
                }
            }
            "list", "*", "items" -> {
                if (!sender.hasPermission("selneria.command.blacklist.list")) {
                    sender.sendMessage(*ComponentBuilder("You don't have the right to execute this command").color(ChatColor.RED).create())
                    return
                }
                // Pages are 1-based. Non-numbers and values below 1 get the help hint.
                var page = 1
                if (args.size > 1) {
                    try {
                        page = args[1].toInt()
                    } catch (e: NumberFormatException) {
                        sender.sendMessage(plugin.generateHelp("/$name help"))
                        return
                    }

                }
                if (page < 1) {
                    sender.sendMessage(plugin.generateHelp("/$name help"))
                    return
                }
                // Five entries per page, so page 3 skips 10 keys and shows keys 11 to 15. A page
                // past the end yields an empty list.
                val keys = plugin.blacklist.keys.parallelStream().skip(((page - 1) * 5).toLong()).limit(5).collect(Collectors.toList() )
                // Ceiling of entries over five, so 12 entries give 3 pages. An empty blacklist
                // gives 0.
                val pages = plugin.blacklist.keys.size.rounded(5.0)
                val message = TextComponent("Blacklist items ")
                message.color = ChatColor.YELLOW
                val previous = TextComponent("<<")
                // An arrow is clickable only when a page exists in that direction, and red marks
                // it as inactive. The click reruns the alias the sender typed.
                if (page > 1) {
                    previous.color = ChatColor.RESET
                    previous.clickEvent = ClickEvent(ClickEvent.Action.RUN_COMMAND, "/blacklist ${args[0]} ${page - 1}")
                } else {
                    previous.color = ChatColor.RED
                }
                message.addExtra(previous)
                val info = TextComponent(" $page/$pages ")
                info.color = ChatColor.RESET
                message.addExtra(info)
                val next = TextComponent(">>")
                if (page < pages) {
                    next.color = ChatColor.RESET
                    next.clickEvent = ClickEvent(ClickEvent.Action.RUN_COMMAND, "/blacklist ${args[0]} ${page + 1}")
                } else {
                    next.color = ChatColor.RED
                }
                message.addExtra(next)
                keys.forEach { key ->
                    val section = plugin.blacklist.getSection(key)
                    message.addExtra("\n")
                    val keyUuid = plugin.toUuid(key)
                    // Keys that are not UUIDs, or whose names cannot be resolved, are shown as
                    // stored.
                    val targetName = if (keyUuid == null ) key else (plugin.searchName(keyUuid) ?: key)
                    val sectionMessage = TextComponent(targetName + ":")
                    sectionMessage.color = ChatColor.YELLOW
                    sectionMessage.addExtra("\n")
                    val senderTitle = TextComponent(" - Sender: ")
                    senderTitle.color = ChatColor.YELLOW
                    // The stored sender is shown as a player name when it resolves, otherwise as
                    // the raw string. "Console" is shown when the key is absent.
                    val senderName = if (section.contains("sender")) plugin.toUuid(section.getString("sender")).let { if (it == null) section.getString("sender") else (plugin.searchName(it) ?: section.getString("sender")) } else "Console"
                    val senderValue = TextComponent(senderName)
                    senderValue.color = ChatColor.RESET
                    senderTitle.addExtra(senderValue)
                    sectionMessage.addExtra(senderTitle)
                    if (section.contains("reason")) {
                        sectionMessage.addExtra("\n")
                        val reason = TextComponent(" - Reason: ")
                        reason.color = ChatColor.YELLOW
                        val reasonValue = TextComponent(section.getString("reason"))
                        reasonValue.color = ChatColor.RESET
                        reason.addExtra(reasonValue)
                        sectionMessage.addExtra(reason)
                    }
                    sectionMessage.addExtra("\n")
                    val created = TextComponent(" - Created: ")
                    created.color = ChatColor.YELLOW
                    val createdValue = TextComponent(TimeUtils.getRelativeTime(section.getLong("created")).toString())
                    createdValue.color = ChatColor.RESET
                    created.addExtra(createdValue)
                    sectionMessage.addExtra(created)
                    if (section.contains("expires")) {
                        sectionMessage.addExtra("\n")
                        val expires = TextComponent(" - Expires: ")
                        expires.color = ChatColor.YELLOW
                        // An absolute timestamp in the server's default time zone, unlike the
                        // relative "Created" line.
                        val expiresValue = TextComponent(SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date(section.getLong("expires"))))
                        expiresValue.color = ChatColor.RESET
                        expires.addExtra(expiresValue)
                        sectionMessage.addExtra(expires)
                    }
                    message.addExtra(sectionMessage)
                }
                sender.sendMessage(message)
            }
            "help", "h", "?" -> {
                if (!sender.hasPermission("selneria.command.blacklist.help")) {
                    sender.sendMessage(*ComponentBuilder("You don't have the right to execute this command").color(ChatColor.RED).create())
                    return
                }
                // Each command line is listed only for senders holding that subcommand's
                // permission.
                val help = TextComponent("Commands of ${plugin.description.name} v${plugin.description.version}")
                help.color = ChatColor.YELLOW
                if (sender.hasPermission("selneria.command.blacklist.help")) {
                    help.addExtra("\n")
                    help.addExtra(plugin.generateCommand("bl help [page:1]", "Show Blacklist's commands", "/bl help 1"))
                }
                if (sender.hasPermission("selneria.command.blacklist.append")) {
                    help.addExtra("\n")
                    help.addExtra(plugin.generateCommand("bl append <username/uuid> [expires:none] [reason:none]", "Append a user to blacklist", "/bl append user"))
                }
                if (sender.hasPermission("selneria.command.blacklist.remove")) {
                    help.addExtra("\n")
                    help.addExtra(plugin.generateCommand("bl remove <username/uuid>", "Remove a user from blacklist", "/bl remove user"))
                }
                if (sender.hasPermission("selneria.command.blacklist.list")) {
                    help.addExtra("\n")
                    help.addExtra(plugin.generateCommand("bl list [page:1]", "Shows the blacklist items", "/bl list"))
                }
                sender.sendMessage(help)
            }
        }
    }

}
