/*
 * Handles the proxy's whitelist command by switching on the first argument to a help, append,
 * remove or list subcommand. Each subcommand checks its own permission node before acting. Append
 * and remove resolve the target through plugin.searchUuid and work on plugin.whitelist, a
 * Configuration keyed by UUID string. Each entry is a section with created, plus optional sender,
 * reason and expires. List reads those same sections back five per page, and an unrecognised
 * subcommand produces no output.
 */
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
 * Registered as "whitelist" with alias "wl", and BungeeCord only runs it for senders holding
 * selneria.command.whitelist; the subcommand nodes are checked on top of that.
 */
class WhitelistCommand(private val plugin: Hades) : Command("whitelist", "selneria.command.whitelist", "wl") {
    override fun execute(sender: CommandSender, args: Array<out String>) {
        // With no arguments there is nothing to dispatch on, so the sender only gets the pointer
        // to the help subcommand.
        if(args.isEmpty()) {
            return sender.sendMessage(plugin.generateHelp("/$name help"))
        }

        // Lowercasing lets "HELP" or "Add" match, and each branch accepts several aliases through
        // the array membership test.
        when(args[0].toLowerCase()) {
            in arrayOf("?", "h", "help") -> {
                if(!sender.hasPermission("selneria.command.whitelist.help")) {
                    return sender.sendMessage(*ComponentBuilder("You don't have the right to execute this command").color(ChatColor.RED).create())
                }

                val help = TextComponent("Commands of ${plugin.description.name} v${plugin.description.version}")
                help.color = ChatColor.YELLOW

                if(sender.hasPermission("selneria.command.whitelist.help")) {
                    help.addExtra("\n")

                    help.addExtra(plugin.generateCommand("wl help [page:1]", "Show Whitelist's commands", "/wl help 1"))
                }

                // Each usage line is appended only when the sender holds that subcommand's node,
                // so the help lists just the commands they can run.
                if(sender.hasPermission("selneria.command.whitelist.append")) {
                    help.addExtra("\n")

                    help.addExtra(plugin.generateCommand("wl append <username/uuid> [expires:none] [reason:none]", "Append a user to whitelist", "/wl append user"))
                }

                if(sender.hasPermission("selneria.command.whitelist.remove")) {
                    help.addExtra("\n")

                    help.addExtra(plugin.generateCommand("wl remove <username/uuid>", "Remove a user from whitelist", "/wl remove user"))
                }

                if(sender.hasPermission("selneria.command.whitelist.list")) {
                    help.addExtra("\n")

                    help.addExtra(plugin.generateCommand("wl list [page:1]", "Shows the whitelist items", "/wl list"))
                }


                sender.sendMessage(help)
            }

            in arrayOf("append", "+", "add") -> {
                if(!sender.hasPermission("selneria.command.whitelist.append")) {
                    return sender.sendMessage(*ComponentBuilder("You don't have the right to execute this command").color(ChatColor.RED).create())
                }

                if(args.size < 2) {
                    return sender.sendMessage(plugin.generateHelp("/$name help"))
                }

                // A null result ends the command here without any further message from this
                // method.
                val uuid = plugin.searchUuid(args[1], sender) ?: return

                // An existing entry is rejected instead of overwritten, so its created time,
                // sender and reason are kept.
                if(plugin.whitelist.contains(uuid.toString())) {
                    return sender.sendMessage(*ComponentBuilder("This player is already in whitelist").color(ChatColor.RED).create())
                }

                // A missing third argument or "none" gives -1, and non-numeric text shows help;
                // zero and negative numbers are accepted but still store no expiry, because only
                // values above 0 are used below.
                val expires: Int = when {
                    args.size > 2 -> when {
                        args[2].toLowerCase() == "none" -> -1
                        else -> try {
                            args[2].toInt()
                        } catch(e: NumberFormatException) {
                            return sender.sendMessage(plugin.generateHelp("/$name help"))
                        }
                    }

                    else -> -1
                }

                var reason: String? = null

                // Every word from the fourth argument onward is joined with a trailing space; "/wl
                // add Steve 7 late join" stores the reason "late join " including the final space.
                if(args.size > 3) {
                    reason = ""

                    for(index in 3..(args.size - 1)) {
                        reason += "${args[index]} "
                    }
                }

                // Only players have a UUID, so a console sender leaves out the "sender" key, which
                // the list branch then shows as "Console".
                val senderUuid: UUID? = when(sender) {
                    is ProxiedPlayer -> sender.uniqueId
                    else -> null
                }

                val section = Configuration()

                // Stored as milliseconds since the epoch, which is what the list branch passes to
                // TimeUtils.getRelativeTime.
                section["created"] = Date().time

                if(senderUuid != null) {
                    section["sender"] = senderUuid.toString()
                }

                if(reason != null) {
                    section["reason"] = reason
                }

                // expires is a number of days from now
                if(expires > 0) {
                    // Adding days on a Calendar keeps the clock time, so an expires of 7 stores
                    // the millisecond timestamp exactly seven calendar days from now.
                    val cal = Calendar.getInstance()

                    cal.time = Date()

                    cal.add(Calendar.DATE, expires)

                    section["expires"] = cal.time.time
                }

                // The section goes under the UUID string, the same key form that the contains
                // checks and the remove branch use.
                plugin.whitelist[uuid.toString()] = section

                return sender.sendMessage(*ComponentBuilder("You have successfully append the user '${args[1]}' to the whitelist.").color(ChatColor.GREEN).create())
            }

            in arrayOf("remove", "-", "del") -> {
                if(!sender.hasPermission("selneria.command.whitelist.remove")) {
                    return sender.sendMessage(*ComponentBuilder("You don't have the right to execute this command").color(ChatColor.RED).create())
                }

                if(args.size < 2) {
                    return sender.sendMessage(plugin.generateHelp("/$name help"))
                }

                val uuid = plugin.searchUuid(args[1], sender) ?: return

                if(plugin.whitelist.contains(uuid.toString())) {
                    // Assigning null clears the entry under this key, and the contains check above
                    // means this only runs for an existing entry.
                    plugin.whitelist[uuid.toString()] = null

                    // The player is kicked only while the config flag "whitelist" is true; if they
                    // are offline, getPlayer gives null and the safe call skips the disconnect.
                    if(plugin.config.getBoolean("whitelist")) {
                        plugin.proxy.getPlayer(uuid)?.disconnect(*ComponentBuilder("You have been removed from the whitelist.").color(ChatColor.RED).create())
                    }

                    return sender.sendMessage(*ComponentBuilder("You have successfully removed the user '${args[1]}' from the whitelist.").color(ChatColor.GREEN).create())
                }
                else return sender.sendMessage(*ComponentBuilder("There is no player in the whitelist as '${args[1]}'.").color(ChatColor.RED).create())
            }

            in arrayOf("*", "list", "items") -> {
                if(!sender.hasPermission("selneria.command.whitelist.list")) {
                    return sender.sendMessage(*ComponentBuilder("You don't have the right to execute this command").color(ChatColor.RED).create())
                }

                // A non-numeric page shows help, and a page below 1 is rejected just after, so
                // page is always at least 1 from here on.
                val page: Int = when {
                    args.size > 1 -> try {
                        args[1].toInt()
                    } catch(e: NumberFormatException) {
                        return sender.sendMessage(plugin.generateHelp("/$name help"))
                    }

                    else -> 1
                }

                if(page < 1) {
                    return sender.sendMessage(plugin.generateHelp("/$name help"))
                }

                // Takes at most five keys starting after (page - 1) * 5, so page 3 covers items 11
                // to 15; a page past the end yields an empty list but still prints the header.
                val keys = plugin.whitelist.keys.parallelStream().skip(((page - 1) * 5).toLong()).limit(5).collect(Collectors.toList())
                // The pages value is shown in the header and decides whether the ">>" arrow is
                // clickable.
                val pages = plugin.whitelist.keys.size.rounded(5.0)

                val message = TextComponent("Whitelist items ")
                message.color = ChatColor.YELLOW

                val previous = TextComponent("<<")

                // The arrow reruns the same alias the sender typed (args[0]) with the previous
                // page number; on page 1 it is red and has no click action.
                if(page > 1) {
                    previous.color = ChatColor.RESET
                    previous.clickEvent = ClickEvent(ClickEvent.Action.RUN_COMMAND, "/${this.name} ${args[0]} ${page-1}")
                }
                else {
                    previous.color = ChatColor.RED
                }

                message.addExtra(previous)

                val info = TextComponent(" $page/$pages ")
                info.color = ChatColor.RESET

                message.addExtra(info)

                val next = TextComponent(">>")

                // Mirrors the previous-page arrow: clickable with page + 1 only while the current
                // page is below pages, otherwise red.
                if(page < pages) {
                    next.color = ChatColor.RESET
                    next.clickEvent = ClickEvent(ClickEvent.Action.RUN_COMMAND, "/${this.name} ${args[0]} ${page+1}")
                }
                else {
                    next.color = ChatColor.RED
                }

                message.addExtra(next)

                for(target in keys) {
                    val section = plugin.whitelist.getSection(target)

                    message.addExtra("\n")

                    // Converts the key back to a UUID and then to a player name, and falls back to
                    // the raw key if either step gives null.
                    val name: String = plugin.toUuid(target)?.let { plugin.searchName(it) } ?: target

                    val sectionMessage = TextComponent("$name:")
                    sectionMessage.color = ChatColor.YELLOW

                    sectionMessage.addExtra("\n")

                    val senderTitle = TextComponent(" - Sender: ")
                    senderTitle.color = ChatColor.YELLOW

                    val senderValue = TextComponent(when {
                        // Uses the same fallback chain for the stored sender UUID: the name if it
                        // resolves, otherwise the stored string, and "Console" when no sender key
                        // exists.
                        section.contains("sender") -> plugin.toUuid(section.getString("sender"))?.let { plugin.searchName(it)?:section.getString("sender") }?:section.getString("sender")
                        else -> "Console"
                    })
                    senderValue.color = ChatColor.RESET

                    senderTitle.addExtra(senderValue)

                    sectionMessage.addExtra(senderTitle)

                    if(section.contains("reason")) {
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
                    // Shows the creation time relative to now, unlike the expiry below, which is
                    // printed as an absolute timestamp.
                    val createdValue = TextComponent(TimeUtils.getRelativeTime(section.getLong("created")).toString())
                    createdValue.color = ChatColor.RESET

                    created.addExtra(createdValue)

                    sectionMessage.addExtra(created)

                    if (section.contains("expires")) {
                        sectionMessage.addExtra("\n")

                        val expires = TextComponent(" - Expires: ")
                        expires.color = ChatColor.YELLOW
                        // SimpleDateFormat uses the proxy JVM's default time zone, so the printed
                        // expiry follows the server clock and not the viewer's.
                        val expiresValue = TextComponent(SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date(section.getLong("expires"))))
                        expiresValue.color = ChatColor.RESET

                        expires.addExtra(expiresValue)

                        sectionMessage.addExtra(expires)
                    }

                    message.addExtra(sectionMessage)
                }

                // All entries are nested as extras of one component, so the whole page goes out as
                // a single message.
                return sender.sendMessage(message)
            }

            else -> { }
        }
    }
}
