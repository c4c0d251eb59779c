package com.dalnonia.transfer.android

import java.io.Closeable
import java.io.File
import java.net.ServerSocket
import java.util.concurrent.TimeUnit

/**
 * Starts [ReceivingPhone] in a second JVM on this machine as the other phone, both phones on
 * loopback; the receiving phone owns the Wi-Fi Direct group. Sets this JVM's side of the Wi-Fi
 * Direct stand-in (transfer.p2p.*) to find it.
 */
class PeerPhone private constructor(private val process: Process, val log: File) : Closeable {

    /** The peer's exit code, or null while it still runs after [ms]. */
    fun exitCode(ms: Long): Int? = if (process.waitFor(ms, TimeUnit.MILLISECONDS)) process.exitValue() else null

    fun output(): String = log.readText()

    override fun close() {
        process.destroyForcibly().waitFor()
    }

    companion object {
        const val NAME = "Receiving phone"

        fun start(storage: File, halt: Boolean = false): PeerPhone {
            val port = freePort()
            val peerPort = freePort()
            System.setProperty("transfer.p2p.port", "$port")
            System.setProperty("transfer.p2p.peer", "127.0.0.1:$peerPort")
            System.setProperty("transfer.p2p.owner", "false")
            System.setProperty("transfer.p2p.name", "Sending phone")
            val java = File(System.getProperty("java.home"), "bin/java").path
            val inherited = System.getProperties().stringPropertyNames().filter { it.startsWith("robolectric.") }
                .map { "-D$it=${System.getProperty(it)}" }
            val command = listOf(java, "-Xmx2g", "--add-opens=java.base/java.io=ALL-UNNAMED") + inherited + listOf(
                "-Drobolectric.usePreinstrumentedJars=false",
                "-Dtransfer.storage=${storage.absolutePath}",
                "-Dtransfer.p2p.port=$peerPort",
                "-Dtransfer.p2p.peer=127.0.0.1:$port",
                "-Dtransfer.p2p.owner=true",
                "-Dtransfer.p2p.name=$NAME",
                "-Dpeer.halt=$halt",
                "-cp", System.getProperty("java.class.path"),
                "org.junit.runner.JUnitCore", ReceivingPhone::class.java.name
            )
            val log = File("target/peer-phone-$peerPort.log").absoluteFile
            log.parentFile.mkdirs()
            val process = ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start()
            return PeerPhone(process, log)
        }

        private fun freePort() = ServerSocket(0).use { it.localPort }
    }
}
