/*
 * Stand-in for the app's web server, which cannot be had here: a JDK HttpServer on 127.0.0.1 with
 * an ephemeral port, to which DataManager.shared().useServer is pointed. It serves the index it
 * builds from a folder of sample data (index.json, and sets/<set id>/ with each set's files, whose
 * sizes and hashes it works out), the files themselves, and the account endpoints: sign-in with a
 * token, token checks, the user's info, acknowledgments and verification requests, for the accounts
 * it is given.
 */
package com.draritia.pppbase.host

import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.Collections
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class WebServer(private val dataDir: File) {
    class Account(
        val password: String,
        val verified: Boolean,
        val verifiedProtocols: List<Int>,
        val access: List<Int>,
        val appReview: Boolean
    )

    private val accounts = ConcurrentHashMap<String, Account>()
    private val tokens = ConcurrentHashMap<String, String>()
    private val mapAdapter = Moshi.Builder().build().adapter<Map<String, Any?>>(
        Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java))
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    // "<username> <set id>" for each acknowledgment taken, and the users who asked for verification.
    val acknowledgments: MutableList<String> = Collections.synchronizedList(mutableListOf())
    val verificationRequests: MutableList<String> = Collections.synchronizedList(mutableListOf())

    val url: String get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/") { exchange ->
            try {
                route(exchange)
            } catch (e: Exception) {
                reply(exchange, 500, mapOf("error" to e.toString()))
            }
        }
    }

    fun addAccount(username: String, account: Account) {
        accounts[username] = account
    }

    fun start(): WebServer {
        server.start()
        return this
    }

    fun stop() {
        server.stop(0)
    }

    private fun route(exchange: HttpExchange) {
        val path = exchange.requestURI.path.trimStart('/')
        val user = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.let { tokens[it] }
        when {
            path == "index" -> reply(exchange, 200, index())
            path.startsWith("files/") -> {
                val file = File(dataDir, "sets/" + path.removePrefix("files/"))
                if (!file.isFile) {
                    reply(exchange, 404, mapOf("error" to "No such file"))
                } else {
                    exchange.sendResponseHeaders(200, file.length())
                    exchange.responseBody.use { out -> file.inputStream().use { it.copyTo(out) } }
                }
            }
            path == "signin" -> {
                val body = mapAdapter.fromJson(exchange.requestBody.readBytes().decodeToString())!!
                val username = body["username"] as? String
                if (accounts[username]?.password != body["password"]) {
                    reply(exchange, 401, mapOf("error" to "Wrong username or password"))
                } else {
                    val token = UUID.randomUUID().toString()
                    tokens[token] = username!!
                    reply(exchange, 200, mapOf("token" to token))
                }
            }
            path == "token" -> reply(exchange, 200, mapOf("valid" to (user != null)))
            user == null -> reply(exchange, 401, mapOf("error" to "Not signed in"))
            path == "me" -> {
                val account = accounts[user]!!
                reply(exchange, 200, mapOf("username" to user, "verified" to account.verified,
                    "verifiedProtocols" to account.verifiedProtocols, "access" to account.access,
                    "appReview" to account.appReview))
            }
            path == "acknowledge" -> {
                val body = mapAdapter.fromJson(exchange.requestBody.readBytes().decodeToString())!!
                val setId = (body["setPK"] as Number).toInt()
                if (File(dataDir, "sets/$setId").isDirectory) {
                    acknowledgments.add("$user $setId")
                    reply(exchange, 200, mapOf("acknowledged" to true))
                } else {
                    reply(exchange, 404, mapOf("error" to "No document set $setId"))
                }
            }
            path == "verification" -> {
                verificationRequests.add(user)
                reply(exchange, 200, mapOf("requested" to true))
            }
            else -> reply(exchange, 404, mapOf("error" to "Unknown path $path"))
        }
    }

    // index.json with each set's files listed from its folder.
    @Suppress("UNCHECKED_CAST")
    private fun index(): Map<String, Any?> {
        val index = mapAdapter.fromJson(File(dataDir, "index.json").readText())!!.toMutableMap()
        index["sets"] = (index["sets"] as List<Map<String, Any?>>).map { set ->
            val id = (set["id"] as Number).toInt()
            val files = File(dataDir, "sets/$id").listFiles()!!.sortedBy { it.name }.map { file ->
                val bytes = file.readBytes()
                mapOf("name" to file.name, "directDownloadUri" to "files/$id/${file.name}",
                    "fileSize" to bytes.size, "md5" to hex("MD5", bytes), "sha256" to hex("SHA-256", bytes))
            }
            set + ("files" to files)
        }
        return index
    }

    private fun hex(algorithm: String, bytes: ByteArray) =
        MessageDigest.getInstance(algorithm).digest(bytes).joinToString("") { "%02x".format(it) }

    private fun reply(exchange: HttpExchange, status: Int, body: Map<String, Any?>) {
        val bytes = mapAdapter.toJson(body).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
