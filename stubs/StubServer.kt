/*
 * Stand-in for the service's server, which can't be had here, together with its e-mail and
 * Telegram sign-in: a small working server on the JDK's HTTP server, on localhost, that answers
 * every call of pro.norrinix.app.Api from its own state. Mail goes to its output and [outbox];
 * balances, traffic and handshakes are set through its own calls by a test or a run.
 */
package pro.norrinix.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetSocketAddress
import java.time.LocalDate
import java.util.UUID
import kotlin.random.Random

class StubServer(port: Int = 0) {
    class Fail(val code: Int, message: String) : Exception(message)
    class Mode(val key: String, val label: String, val hint: String)
    /** [link]: the config is a link, and its traffic can't be measured. */
    class Protocol(val key: String, val label: String, val price: Int, val discounted: Boolean,
                   val modes: List<Mode>, val link: Boolean)
    class Server(val key: String, val label: String, val protocols: List<Protocol>)
    class Account(val email: String, val password: String?) { var balance = 0 }
    class Device(val key: String, val account: Account, var name: String, val server: Server,
                 val protocol: Protocol, val mode: String, val secret: String) {
        var status = if (protocol.price > 0) "trial" else "active"
        var paused = false
        var handshakeAt: Long? = null
        val traffic = sortedMapOf<Long, LongArray>() // epoch day -> rx, tx
    }
    class Code(val code: String, val sentAt: Long)

    private val wg = Protocol("wg", "WireGuard", 150, true, listOf(
        Mode("full", "Весь трафик", "Всё через VPN"), Mode("split", "Выборочно", "Только заблокированные сайты")), false)
    val servers = listOf(
        Server("nl", "Нидерланды", listOf(wg, Protocol("vless", "VLESS", 200, false, emptyList(), true))),
        Server("de", "Германия", listOf(wg, Protocol("ovpn", "OpenVPN", 0, false, emptyList(), false))),
    )
    val trialHours = 24
    val discountAmount = 50
    var codeTtlMillis = 10 * 60_000L
    var codeIntervalMillis = 60_000L

    private val accounts = mutableMapOf<String, Account>()
    private val tokens = mutableMapOf<String, Account>()
    private val codes = mutableMapOf<String, Code>()
    private val tgRequests = mutableMapOf<String, String?>() // request id -> token once confirmed
    private val devices = linkedMapOf<String, Device>()
    private var serial = 0
    val outbox = mutableListOf<Pair<String, String>>() // e-mail -> code

    private val http = HttpServer.create(InetSocketAddress("localhost", port), 0).apply {
        createContext("/") { x -> synchronized(this@StubServer) { answer(x) } }
        start()
    }
    val url = "http://localhost:${http.address.port}"

    fun stop() = http.stop(0)

    @Synchronized fun addAccount(email: String, password: String) { accounts[email] = Account(email, password) }
    @Synchronized fun fund(email: String, amount: Int) { accounts.getValue(email).balance += amount }
    @Synchronized fun traffic(device: String, daysAgo: Int, rx: Long, tx: Long) {
        devices.getValue(device).traffic[LocalDate.now().toEpochDay() - daysAgo] = longArrayOf(rx, tx)
    }
    @Synchronized fun handshake(device: String, secondsAgo: Int) {
        devices.getValue(device).handshakeAt = System.currentTimeMillis() - secondsAgo * 1000L
    }
    @Synchronized fun devicesOf(email: String) = devices.values.filter { it.account.email == email }

    private fun answer(x: HttpExchange) {
        val (status, body) = try {
            val text = x.requestBody.readBytes().decodeToString()
            200 to route(x.requestMethod, x.requestURI.path.trim('/').split('/'), x,
                if (text.isBlank()) JSONObject() else JSONObject(text))
        } catch (e: Fail) {
            e.code to JSONObject().put("error", e.message)
        }
        val bytes = body.toString().toByteArray()
        x.responseHeaders.add("Content-Type", "application/json")
        x.sendResponseHeaders(status, bytes.size.toLong())
        x.responseBody.use { it.write(bytes) }
    }

    private fun route(method: String, p: List<String>, x: HttpExchange, body: JSONObject): JSONObject {
        val route = "$method /${p.getOrNull(0)}/${p.getOrNull(1) ?: ""}"
        when (route) {
            "POST /auth/login" -> {
                val a = accounts[body.getString("email")]
                if (a?.password == null || a.password != body.getString("password")) throw Fail(401, "bad credentials")
                return token(a)
            }
            "POST /auth/code" -> {
                val email = body.getString("email")
                val last = codes[email]
                if (last != null && System.currentTimeMillis() - last.sentAt < codeIntervalMillis) throw Fail(429, "too soon")
                val code = "%06d".format(Random.nextInt(1_000_000))
                codes[email] = Code(code, System.currentTimeMillis())
                outbox += email to code
                println("mail to $email: your code is $code")
                return JSONObject()
            }
            "POST /auth/verify" -> {
                val email = body.getString("email")
                val c = codes[email] ?: throw Fail(401, "no code")
                if (System.currentTimeMillis() - c.sentAt >= codeTtlMillis) throw Fail(401, "expired")
                if (c.code != body.getString("code")) throw Fail(401, "wrong code")
                codes.remove(email)
                return token(accounts.getOrPut(email) { Account(email, null) })
            }
            "POST /auth/tg" -> {
                val id = UUID.randomUUID().toString()
                tgRequests[id] = null
                return JSONObject().put("link", "$url/tg/$id").put("requestId", id)
            }
        }
        if (route == "GET /auth/tg" && p.size == 3) {
            if (!tgRequests.containsKey(p[2])) throw Fail(404, "no such request")
            return JSONObject().putOpt("token", tgRequests[p[2]])
        }
        if (route.startsWith("GET /tg/")) { // the Telegram user opened the link and confirmed
            if (!tgRequests.containsKey(p[1])) throw Fail(404, "no such request")
            tgRequests[p[1]] = token(accounts.getOrPut("telegram") { Account("telegram", null) }).getString("token")
            return JSONObject().put("confirmed", true)
        }
        val account = tokens[x.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")] ?: throw Fail(401, "unauthorized")
        when (route) {
            "GET /catalog/" -> return catalog()
            "GET /devices/" -> return JSONObject().put("devices", JSONArray(devicesOf(account.email).map(::json)))
            "POST /devices/" -> {
                val server = servers.find { it.key == body.getString("server") } ?: throw Fail(400, "no such server")
                val protocol = server.protocols.find { it.key == body.getString("protocol") } ?: throw Fail(400, "no such protocol")
                val d = Device("d${++serial}", account, "Устройство $serial", server, protocol,
                    body.optString("mode", "full"), UUID.randomUUID().toString())
                devices[d.key] = d
                return config(d)
            }
        }
        val d = devices[p.getOrNull(1)]?.takeIf { p[0] == "devices" && it.account == account } ?: throw Fail(404, "no such device")
        when ("$method ${p.getOrNull(2)}") {
            "GET stats" -> return stats(d)
            "GET config" -> return config(d)
            "POST rename" -> d.name = body.getString("name")
            "POST pause" -> { d.paused = body.getBoolean("pause"); return JSONObject().put("paused", d.paused) }
            "POST extend" -> {
                if (account.balance < d.protocol.price) throw Fail(402, "no money")
                account.balance -= d.protocol.price
                d.status = "active"
            }
            "DELETE null" -> devices.remove(d.key)
            else -> throw Fail(404, "no such call")
        }
        return JSONObject()
    }

    private fun token(a: Account): JSONObject {
        val t = UUID.randomUUID().toString()
        tokens[t] = a
        return JSONObject().put("token", t)
    }

    private fun catalog() = JSONObject().put("trialHours", trialHours).put("discountAmount", discountAmount)
        .put("servers", JSONArray(servers.map { s ->
            JSONObject().put("key", s.key).put("label", s.label).put("protocols", JSONArray(s.protocols.map { p ->
                JSONObject().put("key", p.key).put("label", p.label).put("price", p.price).put("discounted", p.discounted)
                    .put("modes", JSONArray(p.modes.map { JSONObject().put("key", it.key).put("label", it.label).put("hint", it.hint) }))
            }))
        }))

    private fun json(d: Device) = JSONObject().put("kind", if (d.protocol.link) "uri" else "file").put("key", d.key)
        .put("name", d.name).put("protocol", d.protocol.key).put("protocolLabel", d.protocol.label)
        .put("server", d.server.key).put("serverLabel", d.server.label).put("device", "${d.protocol.key}-${d.key}")
        .put("mode", d.mode).put("status", d.status).put("paused", d.paused)

    private fun config(d: Device): JSONObject {
        val host = "${d.server.key}.vpn.example"
        return if (d.protocol.link) JSONObject().put("kind", "uri").put("filename", "")
            .put("content", "vless://${d.secret}@$host:443?mode=${d.mode}#${d.name}")
        else JSONObject().put("kind", "file").put("filename", "${d.protocol.key}-${d.key}.conf")
            .put("content", "# ${d.name}\n[Interface]\nPrivateKey = ${d.secret}\n[Peer]\nEndpoint = $host:51820\n# mode = ${d.mode}\n")
    }

    private fun stats(d: Device): JSONObject {
        val seconds = d.handshakeAt?.let { ((System.currentTimeMillis() - it) / 1000).toInt() }
        val today = LocalDate.now().toEpochDay()
        val days = (29 downTo 0).map { d.traffic[today - it] ?: longArrayOf(0, 0) }
        return JSONObject().put("measurable", !d.protocol.link).put("online", seconds != null && seconds < 180)
            .put("secondsAgo", seconds ?: JSONObject.NULL)
            .put("days", JSONArray(days.map { JSONObject().put("rx", it[0]).put("tx", it[1]) }))
            .put("totalRx", days.sumOf { it[0] }).put("totalTx", days.sumOf { it[1] })
            .put("activeDays", days.count { it[0] + it[1] > 0 })
    }
}
