package com.selneria.hades

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.nio.file.Files
import java.nio.file.Paths
import net.md_5.bungee.api.CommandSender
import stubs.StandInProxy
import stubs.StandInSender

/**
 * The packaged plug-in jar in a plugins folder, with the given files written into plugins/Hades/
 * first, loaded and enabled by the stand-in proxy through bungeecord-api's PluginManager.
 */
class Server(files: Map<String, String> = emptyMap(), val folder: File = Files.createTempDirectory("hades").toFile()) {
    private val output = ByteArrayOutputStream()
    val proxy = StandInProxy(folder, PrintStream(output, true))
    val console: CommandSender = proxy.console

    init {
        File(folder, "Hades").mkdirs()
        Files.copy(Paths.get(System.getProperty("hades.jar")), File(folder, "Hades.jar").toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING)
        files.forEach { (name, text) -> File(folder, "Hades/$name").writeText(text) }
        proxy.start()
    }

    /** What the proxy printed while the block ran. */
    fun printed(block: () -> Unit): String {
        output.reset()
        block()
        return output.toString()
    }

    fun run(line: String, sender: CommandSender = console) = printed { proxy.pluginManager.dispatchCommand(sender, line) }

    fun sender(vararg permissions: String) = StandInSender("tester", PrintStream(output, true), permissions.toSet())

    fun file(name: String) = File(folder, "Hades/$name").readText()
}
