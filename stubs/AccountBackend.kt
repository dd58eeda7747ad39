// Stand-in for the account backend: accounts, devices and sessions in memory; unknown sessions get 401.
package stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.UUID

class AccountBackend(port: Int) {
    val devices = mutableMapOf<String, MutableSet<String>>()
    val sessions = mutableMapOf<String, Pair<String, String>>()
    private val server = HttpServer.create(InetSocketAddress("localhost", port), 0).apply {
        createContext("/") { it.sendResponseHeaders(answer(it.requestURI.path, it.requestHeaders.getFirst("Authorization")), -1) }
        start()
    }

    @Synchronized
    fun signIn(account: String, device: String) = UUID.randomUUID().toString().also {
        devices.getOrPut(account) { mutableSetOf() } += device
        sessions[it] = account to device
    }

    @Synchronized
    private fun answer(path: String, token: String?): Int {
        val (account, device) = sessions[token] ?: return 401
        when (path) {
            "/logout" -> sessions.remove(token)
            "/device/deactivate" -> devices[account]!!.remove(device).also { sessions.values.removeAll { it == account to device } }
            "/account/delete" -> devices.remove(account).also { sessions.values.removeAll { it.first == account } }
            else -> return 404
        }
        return 200
    }

    fun stop() = server.stop(0)
}
