package uk.brivoto.reiseapps

import java.io.File
import java.net.Socket

/** Brings up stubs/server.py once per test JVM (on 127.0.0.1:443, where stubs/hosts points the
 *  app's servers); one that is already listening there is used as it is. */
object Stubs {
    fun up() {
        if (System.getProperty("stubs.up") != null) return
        val running = try { Socket("127.0.0.1", 443).close(); true } catch (_: Exception) { false }
        if (!running) {
            val pr = ProcessBuilder("python3", File("stubs/server.py").absolutePath)
                .redirectError(ProcessBuilder.Redirect.INHERIT).start()
            val line = pr.inputStream.bufferedReader().readLine()
            check(line?.startsWith("ready") == true) { "stubs/server.py did not start: $line" }
            Runtime.getRuntime().addShutdownHook(Thread { pr.destroy() })
        }
        System.setProperty("stubs.up", "1")
    }
}
