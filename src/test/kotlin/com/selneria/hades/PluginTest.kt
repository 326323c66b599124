/*
 * Checks behaviour that does not depend on list contents: the default files on first load, an
 * edited config kept on reload, help filtered by permission, and the replies to refused, bare and
 * unknown subcommands.
 */
package com.selneria.hades

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class PluginTest {
    @Test
    fun `a first load writes the default files and a later load keeps an edited config`() {
        val first = Server()
        assertTrue(first.file("config.yml").contains("blacklist: true"))
        // Both lists start as an empty YAML map.
        assertEquals("{}", first.file("blacklist.yml").trim())
        assertEquals("{}", first.file("whitelist.yml").trim())

        // The edited config.yml is written before the second start, so the unchanged text shows
        // the plug-in does not overwrite an existing config.
        val second = Server(mapOf("config.yml" to "blacklist: false\nwhitelist: true\n"), first.folder)
        assertEquals("blacklist: false\nwhitelist: true\n", second.file("config.yml"))
    }

    @Test
    fun `help lists one line per subcommand the sender may use`() {
        val server = Server()
        for (command in listOf("bl help", "wl ?")) {
            val lines = server.run(command).lines().filter { it.isNotEmpty() }
            assertEquals("Commands of Hades v1.0", lines[0])
            // The console holds every permission, so all four subcommands appear; the second word
            // of each line is the subcommand's name.
            assertEquals(listOf("help", "append", "remove", "list"), lines.drop(1).map { it.split(" ")[1] })
        }

        val helpOnly = server.sender("selneria.command.blacklist", "selneria.command.blacklist.help")
        // A sender with only the help node gets the header and one line.
        assertEquals(2, server.run("bl h", helpOnly).trim().lines().size)
    }

    @Test
    fun `refusals and hints`() {
        val server = Server()
        // The base nodes alone allow no subcommand, so each command, including help and every
        // alias, is refused.
        val sender = server.sender("selneria.command.blacklist", "selneria.command.whitelist")
        for (command in listOf("bl add Aldric", "bl remove Aldric", "bl list", "bl help", "wl + Aldric", "wl - Aldric", "wl *", "wl h")) {
            assertEquals("[to tester] You don't have the right to execute this command\n", server.run(command, sender), command)
        }
        assertEquals("Type /blacklist help for help.\n", server.run("bl"))
        assertEquals("Type /whitelist help for help.\n", server.run("wl"))
        // An unknown subcommand prints nothing at all.
        assertEquals("", server.run("bl nonsense") + server.run("wl nonsense"))
        // A sender without the base node is stopped by the proxy before the plug-in runs.
        assertTrue(server.run("bl", server.sender()).contains("You do not have permission"))
    }
}
