/*
 * Wraps the account endpoints under a caller-supplied base URL. Each public call builds its path
 * and JSON payload, then hands off to one of three private senders (post, get, patch). These
 * senders share one client and reduce every outcome to a Resp, which errorOf can turn into a
 * message. Calls that take a token send it in the X-Auth-Token header, while config, sendCode,
 * register and login send none.
 */
package com.ralderio.app

import java.util.concurrent.TimeUnit

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

/**
 * 直连控制端的账号接口客户端（OkHttp），只用 OkHttpClient.newCall(...).execute() 同步调用。
 *
 * 所有方法都是阻塞的（OkHttp 职责），调用方如果是 UI 线程需自行切到后台线程，
 * 例如在 Activity 里：Thread { ...AuthApi.login(...) }.start()。
 *
 * 设计原则：从不向上抛异常。网络层出错时返回 code=-1，业务层错误码照实返回，
 * 调用方按 code 自行出文案即可。
 */
object AuthApi {

    /**
     * code is the HTTP status, or -1 when the request itself failed. networkError is non-null only
     * in that case, and body is an empty object whenever the reply was not a JSON object.
     */
    data class Resp(val code: Int, val body: JSONObject, val networkError: String?)

    private val JSON = "application/json; charset=utf-8".toMediaType()

    /**
     * One client serves every call, so its connection pool is shared; connecting waits up to 15 s
     * and each read up to 20 s.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    private fun post(url: String, payload: JSONObject, token: String? = null): Resp {
        return try {
            val req = Request.Builder()
                .url(url)
                .post(payload.toString().toRequestBody(JSON))
            // The header is added only when a token is given, so anonymous posts carry no auth
            // header at all.
            if (token != null) req.header("X-Auth-Token", token)
            // use closes the response even if reading the body throws.
            client.newCall(req.build()).execute().use { res ->
                val text = res.body?.string().orEmpty()
                // An empty or non-JSON body, such as an HTML error page, becomes an empty object,
                // so callers can use optString on body without a null check.
                val json = try { JSONObject(text) } catch (_: Exception) { JSONObject() }
                Resp(res.code, json, null)
            }
        } catch (e: Exception) {
            // Falls back to the exception class name when the message is null, which keeps
            // networkError non-null so errorOf can tell this case apart.
            Resp(-1, JSONObject(), e.message ?: e.javaClass.simpleName)
        }
    }

    private fun get(url: String, token: String? = null): Resp {
        return try {
            val req = Request.Builder().url(url).get()
            if (token != null) req.header("X-Auth-Token", token)
            client.newCall(req.build()).execute().use { res ->
                val text = res.body?.string().orEmpty()
                val json = try { JSONObject(text) } catch (_: Exception) { JSONObject() }
                Resp(res.code, json, null)
            }
        } catch (e: Exception) {
            Resp(-1, JSONObject(), e.message ?: e.javaClass.simpleName)
        }
    }

    fun config(base: String): Resp = get("$base/api/auth/config")

    fun sendCode(base: String, email: String): Resp =
        post("$base/api/auth/send-code", JSONObject().put("email", email))

    /**
     * agreeTerms is always sent as true next to the email, password and code.
     */
    fun register(base: String, email: String, password: String, code: String): Resp =
        post(
            "$base/api/auth/register",
            JSONObject()
                .put("email", email)
                .put("password", password)
                .put("code", code)
                .put("agreeTerms", true),
        )

    fun login(base: String, email: String, password: String): Resp =
        post("$base/api/auth/login", JSONObject().put("email", email).put("password", password))

    fun me(base: String, token: String): Resp = get("$base/api/auth/me", token)

    fun logout(base: String, token: String): Resp =
        post("$base/api/auth/logout", JSONObject(), token)

    /**
     * Unlike post and get, the token is required here, so the header is always set.
     */
    private fun patch(url: String, payload: JSONObject, token: String): Resp {
        return try {
            val req = Request.Builder()
                .url(url)
                .patch(payload.toString().toRequestBody(JSON))
                .header("X-Auth-Token", token)
            client.newCall(req.build()).execute().use { res ->
                val text = res.body?.string().orEmpty()
                val json = try { JSONObject(text) } catch (_: Exception) { JSONObject() }
                Resp(res.code, json, null)
            }
        } catch (e: Exception) {
            Resp(-1, JSONObject(), e.message ?: e.javaClass.simpleName)
        }
    }

    /** 更新个人资料（PATCH）。 */
    fun updateProfile(base: String, token: String, body: JSONObject): Resp =
        patch("$base/api/auth/profile", body, token)

    /** 注销账号，需提供密码确认。 */
    fun deleteAccount(base: String, token: String, password: String): Resp =
        post("$base/api/auth/delete-account", JSONObject().put("password", password), token)

    /** 把 Resp 翻译成给用户看的报错文案。 */
    fun errorOf(resp: Resp): String = when {
        // A network failure takes priority. Otherwise the server's "error" string is shown, and a
        // missing or empty one falls back to the status, e.g. a 500 with body {} gives 请求失败（500）.
        resp.networkError != null -> "网络异常：${resp.networkError}"
        else -> resp.body.optString("error").ifEmpty { "请求失败（${resp.code}）" }
    }
}
