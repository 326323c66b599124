package com.selneria.hades

import java.io.File
import java.net.ServerSocket
import java.util.UUID
import java.util.concurrent.TimeUnit
import net.md_5.bungee.api.chat.TextComponent
import net.md_5.bungee.config.Configuration
import net.md_5.bungee.config.ConfigurationProvider
import net.md_5.bungee.config.YamlConfiguration
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import stubs.MojangStandIn

/** The four subcommands of both commands, with names resolved by the Mojang stand-in. */
class CommandTest {
    companion object {
        val mojang = MojangStandIn(File("stubs/players.txt"))
        /**
         * Each line that does not start with # must be exactly one name, one space and one UUID;
         * otherwise the destructuring or UUID.fromString throws.
         */
        val players = File("stubs/players.txt").readLines().filter { !it.startsWith("#") }.associate { it.split(" ").let { (name, uuid) -> name to UUID.fromString(uuid) } }
    }

    /**
     * Only the status service can be redirected, as look-up failures does. The generated
     * config.yml is added last, so it replaces any config.yml passed in files.
     */
    private fun server(whitelist: Boolean = false, files: Map<String, String> = emptyMap(), status: String = mojang.address) =
        Server(files + ("config.yml" to "blacklist: true\nwhitelist: $whitelist\nstatus-service: $status\nprofile-service: ${mojang.address}\n"))

    /** The named list as onDisable writes it. */
    private fun Server.saved(list: String): Configuration {
        // The lists reach disk only in onDisable, so the plug-ins are disabled before the file is
        // read; calling saved twice disables them twice.
        proxy.end()
        return ConfigurationProvider.getProvider(YamlConfiguration::class.java).load(File(folder, "Hades/$list.yml"))
    }

    @Test
    fun `append by name stores the entry and kicks the online player`() {
        val server = server()
        // The player is online under a different name than the one typed, so the expected kick
        // shows that the target is found by UUID.
        server.proxy.login("Renamed", players.getValue("Aldric"))
        // Words after the duration become the reason; the expected 'griefing spawn ' shows that
        // each word is stored followed by a space.
        val printed = server.run("bl add Aldric 3 griefing spawn")
        assertEquals("Renamed was kicked: You have been banned from the server.\nYou have successfully append the user 'Aldric' to the blacklist.\n", printed)
        assertNull(server.proxy.getPlayer(players.getValue("Aldric")))

        val entry = server.saved("blacklist").getSection(players.getValue("Aldric").toString())
        assertEquals("griefing spawn ", entry.getString("reason"))
        // Entries added from the console carry no sender key.
        assertFalse(entry.contains("sender"))
        assertTrue(Math.abs(System.currentTimeMillis() - entry.getLong("created")) < 60_000)
        // A duration of 3 means days: 3 × 86,400,000 = 259,200,000 ms between created and expires,
        // give or take two hours.
        assertTrue(Math.abs(entry.getLong("expires") - entry.getLong("created") - TimeUnit.DAYS.toMillis(3)) < TimeUnit.HOURS.toMillis(2))
    }

    @Test
    fun `append rules`() {
        val server = server()
        val stranger = UUID.randomUUID()
        // Admin holds only the whitelist nodes, so the whitelist reply below is addressed to
        // Admin.
        val admin = server.proxy.player("Admin", UUID.randomUUID(), setOf("selneria.command.whitelist", "selneria.command.whitelist.append"))
        server.run("bl add Brenna")
        assertEquals("This player is already in blacklist.\n", server.run("bl + brenna none reason"))
        // A duration that is not a number yields only the help hint and stores nothing; Corwin is
        // absent from the key set below.
        assertEquals("Type /blacklist help for help.\n", server.run("bl add Corwin soon"))
        // A UUID with no profile in the players file is still accepted and stored under itself.
        server.run("bl add $stranger")
        // A duration of 0 stores no expires key, as the last assertion shows.
        server.run("wl add Dagny 0 friend", admin)
        assertEquals("[to Admin] This player is already in whitelist\n", server.run("wl add Dagny", admin))
        assertEquals("Type /whitelist help for help.\n", server.run("wl add Corwin soon"))

        val blacklist = server.saved("blacklist")
        assertEquals(setOf(players.getValue("Brenna").toString(), stranger.toString()), blacklist.keys.toSet())
        assertFalse(blacklist.getSection(players.getValue("Brenna").toString()).contains("expires"))
        val whitelisted = server.saved("whitelist").getSection(players.getValue("Dagny").toString())
        assertEquals(admin.uniqueId.toString(), whitelisted.getString("sender"))
        assertEquals("friend ", whitelisted.getString("reason"))
        assertFalse(whitelisted.contains("expires"))
    }

    @Test
    fun `look-up failures`() {
        assertEquals("No player found with username as Nobody\n", server().run("bl add Nobody"))
        // Binding port 0 and closing the socket yields a port with nothing listening, so the
        // status check cannot connect.
        val closed = ServerSocket(0).use { it.localPort }
        val down = server(status = "http://127.0.0.1:$closed")
        // Both remove and add stop at the status check, so each prints the message once.
        assertEquals("Mojang's services are down\n".repeat(2), down.run("wl remove Aldric") + down.run("bl add Aldric"))
    }

    @Test
    fun `remove drops the entry and the whitelist kicks the removed player`() {
        val server = server(whitelist = true)
        server.run("bl add Elowen")
        assertEquals("You have successfully removed the user 'Elowen' from the blacklist.\n", server.run("bl del Elowen"))
        assertEquals("There is no player in the blacklist as 'Elowen'.\n", server.run("bl - Elowen"))

        server.run("wl add Fenwick")
        server.proxy.login("Fenwick", players.getValue("Fenwick"))
        // With whitelist on, removing an online player kicks them before the confirmation is
        // printed.
        assertEquals("Fenwick was kicked: You have been removed from the whitelist.\nYou have successfully removed the user 'Fenwick' from the whitelist.\n", server.run("wl remove Fenwick"))
        assertEquals("There is no player in the whitelist as 'Fenwick'.\n", server.run("wl remove Fenwick"))
        // The earlier del has emptied the blacklist, which is written out as empty.
        assertTrue(server.saved("blacklist").keys.isEmpty())
    }

    @Test
    fun `list pages hold five entries with names, sender, reason and dates`() {
        // 12 entries at five per page make three pages: 5, 5 and 2.
        val names = players.keys.take(12)
        // Each entry was created 7,200,000 ms (two hours) ago and has no other keys.
        val entries = names.joinToString("") { "'${players[it]}':\n  created: ${System.currentTimeMillis() - 7_200_000}\n" }
        // The regex below checks only the format of this expiry, not its value.
        val extra = "  sender: ${players["Merrow"]}\n  reason: spam ads\n  expires: 4102444800000\n"
        // The first "\n'" ends the first entry, so only names[0] gets sender, reason and expiry.
        val server = server(files = mapOf("blacklist.yml" to entries.replaceFirst("\n'", "\n$extra'")))
        // A non-console sender gets each line prefixed with "[to tester]".
        val reader = server.sender("selneria.command.blacklist", "selneria.command.blacklist.list")

        val first = server.run("bl list", reader)
        assertTrue(Regex("\\[to tester] Blacklist items << 1/3 >>\n${names[0]}:\n - Sender: Merrow\n - Reason: spam ads\n - Created: 2 hours ago\n - Expires: \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\n${names[1]}:\n.*", RegexOption.DOT_MATCHES_ALL).matches(first), first)
        assertEquals(names.take(5), Regex("(?m)^(\\w+):$").findAll(first).map { it.groupValues[1] }.toList())
        // The other four entries on page one have no sender, so they are listed as Console.
        assertEquals(4, Regex(" - Sender: Console").findAll(first).count())
        // The items alias with page 3 shows the last two names, at indices 10 and 11.
        val last = server.run("bl items 3", reader)
        assertEquals(names.drop(10), Regex("(?m)^(\\w+):$").findAll(last).map { it.groupValues[1] }.toList())

        // Each page arrives as one message, so the first two received are pages one and three. For
        // each, this collects the click command of the << and >> parts.
        val arrows = reader.received.map { message -> message.extra.filterIsInstance<TextComponent>().filter { it.text in setOf("<<", ">>") }.map { it.clickEvent?.value } }
        // The first page has no << link, the last has no >> link, and the links reuse the alias
        // that was typed.
        assertEquals(listOf(listOf(null, "/blacklist list 2"), listOf("/blacklist items 2", null)), arrows.take(2))
        // Page 0 and a non-numeric page are both rejected with the hint.
        assertEquals("Type /blacklist help for help.\n".repeat(2), server.run("bl list 0") + server.run("bl list x"))
    }

    @Test
    fun `whitelist list and restart`() {
        val server = server()
        server.run("wl add Gwendra 2")
        // An entry added by UUID is still listed under the name from the profile service.
        server.run("wl add ${players["Halvard"]}")
        server.proxy.end()

        // A second Server on the same folder reloads the saved whitelist, which shows that entries
        // survive a restart.
        val listed = Server(folder = server.folder).run("wl list 1")
        assertTrue(listed.startsWith("Whitelist items << 1/1 >>\nGwendra:\n - Sender: Console\n - Created: now\n - Expires: "), listed)
        assertTrue(listed.endsWith("Halvard:\n - Sender: Console\n - Created: now\n"), listed)
        // The first proxy still answers commands after end; -1 and x are rejected as page numbers.
        assertEquals("Type /whitelist help for help.\n".repeat(2), server.run("wl list -1") + server.run("wl list x"))
    }
}
