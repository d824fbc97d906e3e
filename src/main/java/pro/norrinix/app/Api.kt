/*
 * Wraps the service's JSON-over-HTTP endpoints as blocking functions and keeps the session token
 * in private shared preferences. Every public call goes through call, which joins base and the
 * path, adds a bearer token when a Context is passed, sends an optional JSON body, and turns a
 * status of 400 or more into ApiError carrying the body's "error" text. The parsers then map the
 * returned JSONObject onto the small value classes. The sign-in functions only return a token:
 * callers must store it with saveSession before any call that takes a Context can succeed, and
 * signOut wipes it again.
 */
package pro.norrinix.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * Клиент JSON-API сервиса. Вызовы блокирующие — экраны делают их вне главного потока. Ответ с
 * ошибкой — [ApiError]; недоступный сервер — IOException.
 */
object Api {
    /** Адрес сервера: запуски и тесты указывают здесь заглушку на этой машине. */
    @Volatile var base = "http://localhost:8080"

    /**
     * code is the HTTP status, or a locally raised 401 when no token is stored; message is the
     * body's "error" field, or empty when the body has none.
     */
    class ApiError(val code: Int, message: String) : Exception(message)

    /**
     * Mirrors one entry of the /devices array; key is what every per-device path is built from.
     */
    data class Device(
        val kind: String, val key: String, val name: String, val protocol: String,
        val protocolLabel: String, val server: String, val serverLabel: String,
        val device: String, val mode: String, val status: String, val paused: Boolean,
    ) {
        /**
         * For example, serverLabel "Нидерланды" and protocolLabel "WireGuard" give "Нидерланды ·
         * WireGuard".
         */
        val subtitle get() = "$serverLabel · $protocolLabel"
        /**
         * Only the exact status "trial" counts, so isTrial and canPause never hold together, and
         * any other status gives neither.
         */
        val isTrial get() = status == "trial"
        /** Приостановить можно только оплаченное устройство, не пробное. */
        val canPause get() = status == "active"
    }

    /**
     * Received and sent byte counts for one day, in the order of the server's days array.
     */
    class Day(val rx: Long, val tx: Long)
    /**
     * secondsAgo is null when the server sends null or leaves the field out, since isNull covers
     * both.
     */
    class Stats(val measurable: Boolean, val online: Boolean, val secondsAgo: Int?, val days: List<Day>,
                val totalRx: Long, val totalTx: Long, val activeDays: Int)
    /**
     * hint is null when the server omits it or sends an empty string.
     */
    class Mode(val key: String, val label: String, val hint: String?)
    class Protocol(val key: String, val label: String, val price: Int, val discounted: Boolean, val modes: List<Mode>)
    class Server(val key: String, val label: String, val protocols: List<Protocol>)
    /**
     * trialHours and discountAmount apply to the whole catalog, not to a single server.
     */
    class Catalog(val servers: List<Server>, val trialHours: Int, val discountAmount: Int)
    class Config(val kind: String, val filename: String, val content: String)
    /**
     * link is opened for the user, and requestId is later passed to pollTgLogin.
     */
    class TgLogin(val link: String, val requestId: String)

    // ---- сессия ----
    private fun prefs(ctx: Context) = ctx.getSharedPreferences("session", Context.MODE_PRIVATE)
    /**
     * A null token means no session, and every Context-taking call then fails with a local 401
     * before any network access.
     */
    fun token(ctx: Context): String? = prefs(ctx).getString("token", null)
    fun email(ctx: Context): String? = prefs(ctx).getString("email", null)
    fun saveSession(ctx: Context, token: String, email: String) {
        /**
         * apply writes to disk in the background, but the in-memory prefs are updated at once, so
         * token() sees the new value immediately.
         */
        prefs(ctx).edit().putString("token", token).putString("email", email).apply()
    }

    /** Сервер отверг сессию (401): она стирается, и открывается вход. */
    fun signOut(activity: Activity) {
        // clear removes the email as well as the token.
        prefs(activity).edit().clear().apply()
        // CLEAR_TASK with NEW_TASK drops every activity in the task, so back cannot return to a
        // signed-in screen.
        activity.startActivity(Intent(activity, LoginActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        activity.finish()
    }

    // ---- вход ----
    fun login(email: String, password: String): String =
        call("POST", "/auth/login", null, JSONObject().put("email", email).put("password", password)).getString("token")

    /**
     * The response body is ignored; only a thrown error tells the caller the code was not sent.
     */
    fun requestCode(email: String) { call("POST", "/auth/code", null, JSONObject().put("email", email)) }

    fun verifyCode(email: String, code: String): String =
        call("POST", "/auth/verify", null, JSONObject().put("email", email).put("code", code)).getString("token")

    /**
     * There is no Context, so no Authorization header is sent: the user has no session yet.
     */
    fun startTgLogin(): TgLogin = call("POST", "/auth/tg").let { TgLogin(it.getString("link"), it.getString("requestId")) }

    /** Токен, когда вход подтверждён в Telegram, иначе null. */
    fun pollTgLogin(requestId: String): String? = call("GET", "/auth/tg/$requestId").optString("token").ifEmpty { null }

    // ---- устройства ----
    fun devices(ctx: Context): List<Device> = call("GET", "/devices", ctx).getJSONArray("devices").map {
        // Arguments are positional and must follow the constructor's order; a missing field throws
        // JSONException.
        Device(it.getString("kind"), it.getString("key"), it.getString("name"), it.getString("protocol"),
            it.getString("protocolLabel"), it.getString("server"), it.getString("serverLabel"),
            it.getString("device"), it.getString("mode"), it.getString("status"), it.getBoolean("paused"))
    }

    /**
     * The catalog is parsed three levels deep: servers, then each server's protocols, then each
     * protocol's modes.
     */
    fun catalog(ctx: Context): Catalog = call("GET", "/catalog", ctx).let { c ->
        Catalog(c.getJSONArray("servers").map { s ->
            Server(s.getString("key"), s.getString("label"), s.getJSONArray("protocols").map { p ->
                Protocol(p.getString("key"), p.getString("label"), p.getInt("price"), p.getBoolean("discounted"),
                    p.getJSONArray("modes").map { Mode(it.getString("key"), it.getString("label"), it.optString("hint").ifEmpty { null }) })
            })
        }, c.getInt("trialHours"), c.getInt("discountAmount"))
    }

    /**
     * The new device's config comes straight from the POST response and has the same shape that
     * config(ctx, device) reads.
     */
    fun createDevice(ctx: Context, server: String, protocol: String, mode: String): Config =
        config(call("POST", "/devices", ctx, JSONObject().put("server", server).put("protocol", protocol).put("mode", mode)))

    fun deviceStats(ctx: Context, device: Device): Stats = call("GET", "/devices/${device.key}/stats", ctx).let { s ->
        Stats(s.getBoolean("measurable"), s.getBoolean("online"), if (s.isNull("secondsAgo")) null else s.getInt("secondsAgo"),
            s.getJSONArray("days").map { Day(it.getLong("rx"), it.getLong("tx")) },
            s.getLong("totalRx"), s.getLong("totalTx"), s.getInt("activeDays"))
    }

    fun config(ctx: Context, device: Device): Config = config(call("GET", "/devices/${device.key}/config", ctx))

    fun renameDevice(ctx: Context, device: Device, name: String) {
        call("POST", "/devices/${device.key}/rename", ctx, JSONObject().put("name", name))
    }

    /** Возвращает, приостановлено ли устройство теперь. */
    fun pauseDevice(ctx: Context, device: Device, pause: Boolean): Boolean =
        call("POST", "/devices/${device.key}/pause", ctx, JSONObject().put("pause", pause)).getBoolean("paused")

    fun extendDevice(ctx: Context, device: Device) { call("POST", "/devices/${device.key}/extend", ctx) }

    fun deleteDevice(ctx: Context, device: Device) { call("DELETE", "/devices/${device.key}", ctx) }

    // ---- HTTP ----
    private fun config(o: JSONObject) = Config(o.getString("kind"), o.getString("filename"), o.getString("content"))

    /**
     * Index-based walk over the array; an empty array gives an empty list, and an element that is
     * not an object throws.
     */
    private fun <T> JSONArray.map(f: (JSONObject) -> T): List<T> = (0 until length()).map { f(getJSONObject(it)) }

    /** С контекстом запрос идёт с токеном сессии; без сессии это 401, как у сервера. */
    private fun call(method: String, path: String, ctx: Context? = null, body: JSONObject? = null): JSONObject {
        // token is null for calls without a Context. A Context with no stored token throws 401
        // here, so screens handle a missing session and a rejected one alike.
        val token = ctx?.let { token(it) ?: throw ApiError(401, "no session") }
        // base carries no trailing slash, and every path starts with "/".
        val c = URL(base + path).openConnection() as HttpURLConnection
        try {
            c.requestMethod = method
            // Both limits are 15 seconds; hitting either one surfaces as an IOException, like an
            // unreachable server.
            c.connectTimeout = 15_000; c.readTimeout = 15_000
            if (token != null) c.setRequestProperty("Authorization", "Bearer $token")
            if (body != null) {
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json")
                // toByteArray encodes the body as UTF-8.
                c.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            // Reading responseCode sends the request and waits for the status line.
            val code = c.responseCode
            // For statuses of 400 or more, inputStream throws, so errorStream is read instead; a
            // null stream becomes an empty string.
            val text = (if (code < 400) c.inputStream else c.errorStream)?.bufferedReader()?.use { it.readText() }.orEmpty()
            // A blank body becomes an empty object, so bodyless successes (such as DELETE) still
            // return; non-JSON text throws JSONException.
            val json = if (text.isBlank()) JSONObject() else JSONObject(text)
            if (code >= 400) throw ApiError(code, json.optString("error"))
            return json
        } finally {
            // Runs on success and on every thrown error alike.
            c.disconnect()
        }
    }
}
