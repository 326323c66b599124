/*
 * Checks the login listener. With the blacklist on, players whose entry has not expired are
 * refused, with the stored reason or a default text; with the whitelist on, only players whose
 * entry has not expired get in. Expired entries let the player through and are gone from the file
 * once the proxy ends. Every entry has created 0; expires 1000 ms after the epoch is long past.
 */
package com.selneria.hades

import java.util.UUID
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test

class LoginTest {
    private val griefer = UUID.randomUUID()
    private val cheater = UUID.randomUUID()
    private val expired = UUID.randomUUID()
    private val friend = UUID.randomUUID()
    private val lists = """
        '$griefer':
          created: 0
          reason: Griefing spawn
        '$cheater':
          created: 0
        '$expired':
          created: 0
          expires: 1000
    """.trimIndent()

    private fun Server.login(uuid: UUID) = printed { proxy.login("Player", uuid) }.trim()

    @Test
    fun `the blacklist refuses listed players and drops expired entries`() {
        val server = Server(mapOf("blacklist.yml" to lists))
        assertEquals("Player was refused: Griefing spawn", server.login(griefer))
        // Without a reason key, the default refusal text is used.
        assertEquals("Player was refused: You are blacklisted on this server", server.login(cheater))
        assertEquals("Player joined", server.login(friend))
        // The expired entry no longer blocks the player.
        assertEquals("Player joined", server.login(expired))

        server.proxy.end()
        assertFalse(server.file("blacklist.yml").contains("$expired"))
    }

    @Test
    fun `the whitelist lets in only listed players with unexpired entries`() {
        val whitelist = "'$friend':\n  created: 0\n'$expired':\n  created: 0\n  expires: 1000\n"
        val server = Server(mapOf("config.yml" to "blacklist: false\nwhitelist: true\n", "whitelist.yml" to whitelist))
        assertEquals("Player joined", server.login(friend))
        assertEquals("Player was refused: You are not whitelisted on this server", server.login(griefer))
        // An expired whitelist entry counts as no entry.
        assertEquals("Player was refused: You are not whitelisted on this server", server.login(expired))

        server.proxy.end()
        assertFalse(server.file("whitelist.yml").contains("$expired"))
    }

    @Test
    fun `with both flags off a blacklisted player joins`() {
        val server = Server(mapOf("config.yml" to "blacklist: false\nwhitelist: false\n", "blacklist.yml" to lists))
        // With both lists off, the listed griefer is not refused.
        assertEquals("Player joined", server.login(griefer))
    }
}
