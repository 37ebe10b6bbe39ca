/*
 * Stand-in for the game's server, which is not rebuilt here. It listens on 127.0.0.1 only and
 * serves the update folder under /update/ (a "<name>.zip" request zips the folder "<name>/" on
 * the fly; a missing file answers 404), checks logins at /loginchecknative (a non-empty token
 * passes) and answers the caller's address at /ip. Tests and the start command use it.
 */
package com.qualevel.game.stubs

import com.alibaba.fastjson.JSONObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class GameServerStub(var updateDir: File, port: Int = 18080) {

    // The paths asked of the update folder, in order
    val updateRequests = CopyOnWriteArrayList<String>()

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    init {
        server.createContext("/update/") { serveUpdate(it) }
        server.createContext("/loginchecknative") { checkLogin(it) }
        server.createContext("/ip") { answer(it, 200, it.remoteAddress.address.hostAddress.toByteArray()) }
        server.start()
    }

    fun stop() {
        server.stop(0)
    }

    private fun serveUpdate(exchange: HttpExchange) {
        val path = exchange.requestURI.path.removePrefix("/update/")
        updateRequests.add(path)
        val file = File(updateDir, path)
        val folder = File(updateDir, path.removeSuffix(".zip"))
        when {
            path.endsWith(".zip") && folder.isDirectory -> answer(exchange, 200, zip(folder))
            file.isFile -> answer(exchange, 200, file.readBytes())
            else -> answer(exchange, 404, "Not Found".toByteArray())
        }
    }

    private fun zip(folder: File): ByteArray {
        val bytes = ByteArrayOutputStream()
        ZipOutputStream(bytes).use { out ->
            folder.walkTopDown().filter { it.isFile }.forEach {
                out.putNextEntry(ZipEntry(it.relativeTo(folder).invariantSeparatorsPath))
                out.write(it.readBytes())
                out.closeEntry()
            }
        }
        return bytes.toByteArray()
    }

    private fun checkLogin(exchange: HttpExchange) {
        val query = (exchange.requestURI.rawQuery ?: "").split("&").associate {
            val pair = it.split("=", limit = 2)
            pair[0] to URLDecoder.decode(pair.getOrElse(1) { "" }, "UTF-8")
        }
        val token = query["token"] ?: ""
        val result = if (token.isNotEmpty()) {
            JSONObject().fluentPut("code", 0).fluentPut("uid", query["uid"]).fluentPut("token", token)
        } else {
            JSONObject().fluentPut("code", 1).fluentPut("msg", "Login refused: no token")
        }
        answer(exchange, 200, result.toJSONString().toByteArray())
    }

    private fun answer(exchange: HttpExchange, code: Int, body: ByteArray) {
        exchange.sendResponseHeaders(code, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }
}
