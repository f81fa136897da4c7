/*
 * The app's requests to its server at DataManager.shared().useServer, over OkHttp, with JSON
 * bodies. Every answer reaches its callback on the main thread: the JSON object of a successful
 * answer, or null with the reason.
 */
package com.draritia.pppbase

import android.os.Handler
import android.os.Looper
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import java.io.IOException

class ServerApi {
    internal val client = OkHttpClient()
    private val mainHandler = Handler(Looper.getMainLooper())
    private val mapAdapter = Moshi.Builder().build().adapter<Map<String, Any?>>(
        Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java)
    )

    // A path such as "index" or "files/3/toc.plist" resolved against the server setting.
    fun url(path: String): HttpUrl = DataManager.shared().useServer.toHttpUrl().resolve(path)!!

    private fun call(path: String, body: Map<String, Any?>?, token: String?,
                     callback: (Map<String, Any?>?, String) -> Unit) {
        val builder = Request.Builder().url(url(path))
        if (body != null) {
            builder.post(mapAdapter.toJson(body).toRequestBody("application/json".toMediaType()))
        }
        if (token != null) {
            builder.header("Authorization", "Bearer $token")
        }
        client.newCall(builder.build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                mainHandler.post { callback(null, e.localizedMessage ?: e.toString()) }
            }

            override fun onResponse(call: Call, response: Response) {
                val (result, message) = try {
                    response.use {
                        val json = it.body!!.string()
                        val answer = if (json.isEmpty()) mapOf() else mapAdapter.fromJson(json)
                        if (it.isSuccessful) answer to "" else null to (answer?.get("error") as? String ?: "HTTP ${it.code}")
                    }
                } catch (e: Exception) {
                    null to e.toString()
                }
                mainHandler.post { callback(result, message) }
            }
        })
    }

    /**
     * Merges the server's index into the shared state and shows its app messages. Without a
     * network, or when the server does not answer, the state stays as it is.
     */
    @Suppress("UNCHECKED_CAST")
    fun fetchIndex() {
        if (!Util.isNetworkAvailable()) {
            return
        }
        call("index", null, null) { index, message ->
            if (index == null) {
                Util.logMessage("Index not loaded: $message")
                return@call
            }
            val shared = DataManager.shared()
            shared.updateFromNewIndex(
                index["setMetas"] as List<Map<String, Any?>>,
                index["sets"] as List<Map<String, Any?>>,
                index["regions"] as List<Map<String, Any?>>
            )
            shared.loadAppMessages(index["messages"] as? List<Map<String, Any?>> ?: listOf())
            shared.showAppMessages()
            DataManager.getSettingsFragment().refreshList()
        }
    }

    // Asks the server to verify the signed-in user.
    fun startVerification() {
        call("verification", mapOf(), UserAccount.getToken()) { answer, message ->
            if (answer == null) {
                Util.logError("Verification request failed: $message")
            } else {
                Util.showMessage(R.string.status, R.string.Verification_requested, null, false, false, false, false)
            }
        }
    }

    fun signIn(username: String, password: String, callback: (String?, String) -> Unit) {
        call("signin", mapOf("username" to username, "password" to password), null) { answer, message ->
            callback(answer?.get("token") as? String, message)
        }
    }

    // Only the server's answer that the token is not valid counts as invalid: when it cannot be
    // asked, the token stays and the info request that follows reports why.
    fun checkToken(token: String, callback: (Boolean) -> Unit) {
        call("token", null, token) { answer, _ -> callback(answer?.get("valid") != false) }
    }

    fun fetchMyInfo(token: String?, callback: (Map<String, Any?>?, String) -> Unit) {
        call("me", null, token, callback)
    }

    fun acknowledge(token: String?, setPK: Int, callback: (Boolean, String) -> Unit) {
        call("acknowledge", mapOf("setPK" to setPK), token) { answer, message -> callback(answer != null, message) }
    }
}
