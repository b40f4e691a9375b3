// Stand-in for the maker's release server, which can't be had here. It serves, on 127.0.0.1, a
// release description computed from the APK file it is given (size and SHA-256, read at each
// request) at /release.json, and the file itself at /release.apk.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest

class ReleaseServer(private val apk: File, private val versionCode: Long, private val versionName: String) :
    AutoCloseable {

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** The release address, for InstallEngine.RELEASE_PROPERTY. */
    val address: String get() = "http://127.0.0.1:${server.address.port}/release.json"

    init {
        server.createContext("/release.json") { exchange ->
            val bytes = apk.readBytes()
            val sha256 = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
            respond(
                exchange,
                """{"versionCode":$versionCode,"versionName":"$versionName","url":"release.apk",""" +
                    """"size":${bytes.size},"sha256":"$sha256"}""",
            )
        }
        server.createContext("/release.apk") { exchange -> respond(exchange, apk.readBytes()) }
        server.start()
    }

    private fun respond(exchange: HttpExchange, body: String) = respond(exchange, body.toByteArray())

    private fun respond(exchange: HttpExchange, body: ByteArray) {
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    override fun close() = server.stop(0)
}
