// Stands in for the app's Supabase server: PostgREST tables, GoTrue auth and the Realtime websocket, on a
// 127.0.0.1 port, with the tables kept in memory and seeded from stubs/data/<table>.json.
package stubs

import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.httpMethod
import io.ktor.server.request.receiveText
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import java.io.File
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

object SupabaseStub {
    private val TABLAS = listOf("casetas", "perfiles", "amigos", "checkins", "configuracion_app", "banners",
        "sevillanas", "servicios_feria", "rondas", "ronda_participantes")
    private val ID_ENTERO = setOf("casetas", "sevillanas", "configuracion_app")
    private val CON_FECHA = setOf("checkins", "rondas")
    // Embedded resources: (table, other table) -> (column here, column there, many rows)
    private val RELACIONES = mapOf(
        ("checkins" to "perfiles") to Triple("usuario_id", "id", false),
        ("rondas" to "ronda_participantes") to Triple("id", "ronda_id", true))
    private val NO_FILTROS = setOf("select", "order", "limit", "columns")

    private class Fallo(val status: HttpStatusCode, val cuerpo: JsonObject) : Exception()
    private class Canal(val cambios: List<JsonObject>, val propios: Boolean)
    private class Conexion {
        val salida = Channel<String>(Channel.UNLIMITED)
        val canales = ConcurrentHashMap<String, Canal>()
        fun enviar(topic: String, event: String, payload: JsonObject, ref: JsonElement = JsonNull) {
            salida.trySend(buildJsonObject {
                put("topic", topic); put("event", event); put("payload", payload); put("ref", ref)
            }.toString())
        }
    }

    private val lock = Any()
    private val tablas = mutableMapOf<String, MutableList<JsonObject>>()
    private val usuarios = mutableMapOf<String, JsonObject>()
    private val sesiones = mutableMapOf<String, Pair<String, String>>() // access token -> (user id, refresh token)
    private val refrescos = mutableMapOf<String, String>() // refresh token -> user id
    private val conexiones = CopyOnWriteArrayList<Conexion>()
    private val idCambio = AtomicInteger(1)
    private var url: String? = null
    /** Tables whose requests answer 503, as when the connection drops (tests set it; reset clears it). */
    val caidas: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val b64 = Base64.getUrlEncoder().withoutPadding()

    @Synchronized
    fun start(): String {
        url?.let { return it }
        reset()
        val server = embeddedServer(CIO, host = "127.0.0.1", port = 0) { modulo() }.start(wait = false)
        val port = runBlocking { server.engine.resolvedConnectors().first().port }
        System.setProperty("supabase.key", jwt(buildJsonObject { put("iss", "supabase"); put("role", "anon"); put("exp", 4102444800) }))
        return "http://127.0.0.1:$port".also { url = it; System.setProperty("supabase.url", it) }
    }

    fun reset() = synchronized(lock) {
        caidas.clear()
        val dir = File(System.getProperty("stub.data") ?: "stubs/data")
        for (t in TABLAS) tablas[t] = File(dir, "$t.json").takeIf { it.exists() }
            ?.let { f -> Json.parseToJsonElement(f.readText()).jsonArray.map { it.jsonObject }.toMutableList() } ?: mutableListOf()
    }

    fun rows(table: String): List<JsonObject> = synchronized(lock) { tablas.getValue(table).toList() }

    fun insert(table: String, row: JsonObject): JsonObject = insertar(table, listOf(row)).first()

    fun update(table: String, id: String, changes: JsonObject) { actualizar(table, listOf("id" to "eq.$id"), changes) }

    // ---------- tables ----------

    private fun ahora() = Instant.now().toString()

    private fun texto(e: JsonElement?) = (e as? JsonPrimitive)?.contentOrNull

    private fun sinComillas(s: String) = if (s.length >= 2 && s.startsWith('"') && s.endsWith('"'))
        s.substring(1, s.length - 1).replace("\\\"", "\"").replace("\\\\", "\\") else s

    // "(a,"b,c",d)" -> [a, b,c, d]
    private fun lista(s: String): List<String> {
        val out = mutableListOf<String>(); val sb = StringBuilder(); var comillas = false; var escape = false
        for (c in s.removePrefix("(").removeSuffix(")")) when {
            escape -> { sb.append(c); escape = false }
            c == '\\' -> escape = true
            c == '"' -> comillas = !comillas
            c == ',' && !comillas -> { out += sb.toString(); sb.clear() }
            else -> sb.append(c)
        }
        return out + sb.toString()
    }

    // expr is "op.value", as in PostgREST query strings and realtime filters
    private fun cumple(fila: JsonObject, col: String, expr: String): Boolean {
        val v = texto(fila[col])
        val arg = expr.substringAfter('.')
        // Only eq and in are understood, for REST filters and realtime filters alike; PostgREST
        // also has operators such as neq, gt, lt, like and is, and Realtime filters also take neq,
        // gt and lt.
        return when (expr.substringBefore('.')) {
            "eq" -> v != null && v == sinComillas(arg)
            "in" -> v != null && v in lista(arg)
            else -> throw Fallo(HttpStatusCode.BadRequest, errorPg("PGRST100", "unsupported operator in $col=$expr"))
        }
    }

    private fun errorPg(code: String, message: String, details: String? = null) = buildJsonObject {
        put("code", code); put("details", details); put("hint", null as String?); put("message", message)
    }

    private fun misma(t: String, a: JsonObject, b: JsonObject) = texto(a["id"]) != null && texto(a["id"]) == texto(b["id"]) ||
        t == "amigos" && texto(a["usuario_id"]) == texto(b["usuario_id"]) && texto(a["amigo_id"]) == texto(b["amigo_id"])

    private fun insertar(t: String, nuevas: List<JsonObject>): List<JsonObject> = synchronized(lock) {
        val tabla = tablas.getValue(t)
        val hechas = mutableListOf<JsonObject>()
        for (n in nuevas) {
            val extra = mutableMapOf<String, JsonElement>()
            if ("id" !in n) extra["id"] = if (t in ID_ENTERO) JsonPrimitive(((tabla + hechas).maxOfOrNull { it["id"]?.jsonPrimitive?.intOrNull ?: 0 } ?: 0) + 1)
                else JsonPrimitive(UUID.randomUUID().toString())
            if (t in CON_FECHA && "fecha" !in n) extra["fecha"] = JsonPrimitive(ahora())
            val fila = JsonObject(n + extra)
            (tabla + hechas).firstOrNull { misma(t, it, fila) }?.let {
                // A clash is always answered 409 here; the Prefer resolution=merge-duplicates
                // header and on_conflict parameter that make PostgREST upsert are not read.
                val cols = if (t == "amigos" && "id" !in n) listOf("usuario_id", "amigo_id") else listOf("id")
                throw Fallo(HttpStatusCode.Conflict, errorPg("23505", "duplicate key value violates unique constraint \"${t}_${cols.joinToString("_")}_key\"",
                    "Key (${cols.joinToString(", ")})=(${cols.joinToString(", ") { c -> texto(fila[c]) ?: "" }}) already exists."))
            }
            hechas += fila
        }
        tabla += hechas
        hechas.onEach { emitir(t, "INSERT", it, null) }
    }

    private fun actualizar(t: String, filtros: List<Pair<String, String>>, cambios: JsonObject): List<JsonObject> = synchronized(lock) {
        val tabla = tablas.getValue(t)
        tabla.indices.filter { i -> filtros.all { (c, e) -> cumple(tabla[i], c, e) } }.map { i ->
            val vieja = tabla[i]
            JsonObject(vieja + cambios).also { tabla[i] = it; emitir(t, "UPDATE", it, vieja) }
        }
    }

    private fun borrar(t: String, filtros: List<Pair<String, String>>): List<JsonObject> = synchronized(lock) {
        val fuera = tablas.getValue(t).filter { f -> filtros.all { (c, e) -> cumple(f, c, e) } }
        tablas.getValue(t).removeAll { f -> fuera.any { it === f } }
        fuera.onEach { emitir(t, "DELETE", null, it) }
        if (t == "rondas") fuera.forEach { borrar("ronda_participantes", listOf("ronda_id" to "eq.${texto(it["id"])}")) }
        fuera
    }

    // ---------- REST ----------

    // Splits a select list at top-level commas: "id, perfiles(nombre, avatar)" -> [id, perfiles(nombre, avatar)]
    private fun partes(s: String): List<String> {
        val out = mutableListOf<String>(); var nivel = 0; var desde = 0
        s.forEachIndexed { i, c -> when (c) { '(' -> nivel++; ')' -> nivel--; ',' -> if (nivel == 0) { out += s.substring(desde, i); desde = i + 1 } } }
        return (out + s.substring(desde)).map { it.trim() }.filter { it.isNotEmpty() }
    }

    private fun proyectar(t: String, filas: List<JsonObject>, select: String): List<JsonObject> = filas.map { fila ->
        buildJsonObject {
            for (p in partes(select)) {
                val abre = p.indexOf('(')
                if (p == "*") fila.forEach { (k, v) -> put(k, v) }
                else if (abre < 0) put(p, fila[p] ?: JsonNull)
                else {
                    val otra = p.substring(0, abre).trim()
                    // Embedding works only for the pairs written in RELACIONES; PostgREST finds
                    // relationships from the schema's foreign keys.
                    val (aqui, alli, muchas) = RELACIONES[t to otra] ?: throw Fallo(HttpStatusCode.BadRequest,
                        errorPg("PGRST200", "Could not find a relationship between '$t' and '$otra' in the schema cache"))
                    val hijas = proyectar(otra, tablas.getValue(otra).filter { texto(it[alli]) != null && texto(it[alli]) == texto(fila[aqui]) },
                        p.substring(abre + 1, p.lastIndexOf(')')))
                    put(otra, if (muchas) JsonArray(hijas) else hijas.firstOrNull() ?: JsonNull)
                }
            }
        }
    }

    // Nulls last; numbers by value, everything else by text
    private fun comparar(a: JsonElement?, b: JsonElement?, desc: Boolean): Int {
        val x = texto(a); val y = texto(b)
        // Nulls sort last even for desc, and nullsfirst or nullslast in an order term are ignored;
        // PostgreSQL puts nulls first for DESC by default.
        if (x == null || y == null) return compareValues(x == null, y == null)
        val n = if (!(a as JsonPrimitive).isString && !(b as JsonPrimitive).isString) compareValues(x.toDoubleOrNull(), y.toDoubleOrNull()) else x.compareTo(y)
        return if (desc) -n else n
    }

    private suspend fun rest(call: ApplicationCall) {
        val t = call.parameters["tabla"]!!
        val q = call.request.queryParameters
        val metodo = call.request.httpMethod
        // The apikey and Authorization headers are never read, so every caller reads and writes
        // every row, while Supabase runs each request under the JWT's role.
        try {
            if (t !in TABLAS) throw Fallo(HttpStatusCode.NotFound, errorPg("42P01", "relation \"public.$t\" does not exist"))
            if (t in caidas) throw Fallo(HttpStatusCode.ServiceUnavailable, errorPg("503", "Service Unavailable"))
            // offset is not in NO_FILTROS, so it is read as a column filter and answered 400, and
            // no Range header is read; PostgREST pages with either.
            val filtros = q.entries().filter { it.key !in NO_FILTROS }.flatMap { (c, vs) -> vs.map { c to it } }
            val cuerpo = if (metodo == HttpMethod.Post || metodo == HttpMethod.Patch) Json.parseToJsonElement(call.receiveText()) else null
            val filas = synchronized(lock) {
                when (metodo) {
                    HttpMethod.Get -> {
                        val orden = q["order"]?.split(",")?.map { it.split(".") } ?: emptyList()
                        tablas.getValue(t).filter { f -> filtros.all { (c, e) -> cumple(f, c, e) } }
                            .sortedWith { a, b -> orden.map { o -> comparar(a[o[0]], b[o[0]], o.getOrNull(1) == "desc") }.firstOrNull { it != 0 } ?: 0 }
                            .let { l -> q["limit"]?.toInt()?.let { l.take(it) } ?: l }
                    }
                    HttpMethod.Post -> insertar(t, (cuerpo as? JsonArray)?.map { it.jsonObject } ?: listOf(cuerpo!!.jsonObject))
                    HttpMethod.Patch -> actualizar(t, filtros, cuerpo!!.jsonObject)
                    HttpMethod.Delete -> borrar(t, filtros)
                    else -> throw Fallo(HttpStatusCode.MethodNotAllowed, errorPg("PGRST117", "Unsupported HTTP method: ${metodo.value}"))
                }.let { proyectar(t, it, q["select"] ?: "*") }
            }
            val creado = if (metodo == HttpMethod.Post) HttpStatusCode.Created else HttpStatusCode.OK
            // An Accept of application/vnd.pgrst.object+json is not read, so a single row still
            // comes back inside an array, where PostgREST would send the bare object.
            if (metodo == HttpMethod.Get || call.request.headers["Prefer"]?.contains("return=representation") == true)
                call.respondText(JsonArray(filas).toString(), ContentType.Application.Json, creado)
            else call.respond(if (metodo == HttpMethod.Post) creado else HttpStatusCode.NoContent)
        } catch (f: Fallo) {
            call.respondText(f.cuerpo.toString(), ContentType.Application.Json, f.status)
        }
    }

    // ---------- auth ----------

    private fun jwt(payload: JsonObject) = listOf("""{"alg":"HS256","typ":"JWT"}""", payload.toString(), "stub")
        .joinToString(".") { b64.encodeToString(it.toByteArray()) }

    private fun sesion(userId: String): JsonObject = synchronized(lock) {
        val user = usuarios.getValue(userId)
        val ahora = Instant.now().epochSecond
        // The header says HS256, but the signature segment is the plain text "stub" rather than an
        // HMAC made with a secret, as GoTrue's tokens are.
        val access = jwt(buildJsonObject {
            put("iss", "$url/auth/v1"); put("sub", userId); put("aud", "authenticated"); put("role", "authenticated")
            put("email", user["email"] ?: JsonNull); put("iat", ahora); put("exp", ahora + 3600); put("session_id", UUID.randomUUID().toString())
        })
        val refresh = UUID.randomUUID().toString()
        sesiones[access] = userId to refresh
        refrescos[refresh] = userId
        buildJsonObject {
            put("access_token", access); put("token_type", "bearer"); put("expires_in", 3600); put("refresh_token", refresh); put("user", user)
        }
    }

    private fun authError(status: HttpStatusCode, code: String, msg: String) =
        Fallo(status, buildJsonObject { put("code", status.value); put("error_code", code); put("msg", msg) })

    // Makes or finds the user of a Google id token (claims sub, email, name; the token is not verified)
    private fun usuarioDeIdToken(idToken: String?): String {
        val claims = runCatching { Json.parseToJsonElement(String(Base64.getUrlDecoder().decode(idToken!!.split(".")[1]))).jsonObject }.getOrNull()
        val sub = texto(claims?.get("sub")) ?: throw authError(HttpStatusCode.BadRequest, "bad_jwt", "Bad ID token")
        val id = UUID.nameUUIDFromBytes("user:$sub".toByteArray()).toString()
        val ahora = ahora()
        synchronized(lock) {
            usuarios[id] = buildJsonObject {
                put("id", id); put("aud", "authenticated"); put("role", "authenticated"); put("email", claims!!["email"] ?: JsonNull)
                put("app_metadata", buildJsonObject { put("provider", "google"); put("providers", JsonArray(listOf(JsonPrimitive("google")))) })
                put("user_metadata", buildJsonObject { put("sub", sub); claims["email"]?.let { put("email", it) }; claims["name"]?.let { put("name", it) } })
                put("created_at", usuarios[id]?.get("created_at") ?: JsonPrimitive(ahora)); put("updated_at", ahora); put("last_sign_in_at", ahora)
            }
        }
        return id
    }

    private fun token(call: ApplicationCall) = call.request.headers["Authorization"]?.removePrefix("Bearer ")

    private suspend fun auth(call: ApplicationCall, accion: suspend () -> Any) {
        try {
            when (val r = accion()) {
                is JsonObject -> call.respondText(r.toString(), ContentType.Application.Json)
                else -> call.respond(HttpStatusCode.NoContent)
            }
        } catch (f: Fallo) {
            call.respondText(f.cuerpo.toString(), ContentType.Application.Json, f.status)
        }
    }

    // ---------- realtime ----------

    private fun tipoColumna(v: JsonElement) = when {
        // Types come from each JSON value, not from a table schema as in Realtime's messages, so a
        // null is reported as text and a whole number as int8.
        v !is JsonPrimitive -> "jsonb"
        v is JsonNull || v.isString -> "text"
        v.booleanOrNull != null -> "bool"
        v.longOrNull != null -> "int8"
        else -> "float8"
    }

    private fun emitir(t: String, tipo: String, record: JsonObject?, old: JsonObject?) {
        val fila = record ?: old!!
        val data = buildJsonObject {
            put("schema", "public"); put("table", t); put("commit_timestamp", ahora()); put("type", tipo); put("eventType", tipo)
            record?.let { put("record", it) }
            old?.let { put("old_record", it) }
            put("columns", JsonArray(fila.map { (k, v) -> buildJsonObject { put("name", k); put("type", tipoColumna(v)) } }))
            put("errors", JsonNull)
        }
        for (c in conexiones) for ((topic, canal) in c.canales) {
            val ids = canal.cambios.filter { ch ->
                texto(ch["schema"]) in setOf("public", "*") && texto(ch["table"]).let { it == null || it == t || it == "*" } &&
                    texto(ch["event"]).let { it == "*" || it == tipo } &&
                    texto(ch["filter"]).let { it == null || runCatching { cumple(fila, it.substringBefore('='), it.substringAfter('=')) }.getOrDefault(false) }
            }.map { it["id"]!! }
            if (ids.isNotEmpty()) c.enviar(topic, "postgres_changes", buildJsonObject { put("ids", JsonArray(ids)); put("data", data) })
        }
    }

    // Relays a broadcast to the topic's members, the sender only when it joined with broadcast.self
    private fun difundir(topic: String, payload: JsonObject, desde: Conexion?) {
        for (c in conexiones) {
            val canal = c.canales[topic] ?: continue
            if (c !== desde || canal.propios) c.enviar(topic, "broadcast", payload)
        }
    }

    private fun ok(response: JsonObject = JsonObject(emptyMap())) = buildJsonObject { put("status", "ok"); put("response", response) }

    private fun Application.modulo() {
        install(WebSockets)
        routing {
            route("/rest/v1/{tabla}") { handle { rest(call) } }
            post("/auth/v1/token") {
                auth(call) {
                    val cuerpo = Json.parseToJsonElement(call.receiveText()).jsonObject
                    sesion(when (call.request.queryParameters["grant_type"]) {
                        "id_token" -> usuarioDeIdToken(texto(cuerpo["id_token"]))
                        "refresh_token" -> synchronized(lock) { refrescos.remove(texto(cuerpo["refresh_token"])) }
                            ?: throw authError(HttpStatusCode.BadRequest, "refresh_token_not_found", "Invalid Refresh Token: Refresh Token Not Found")
                        else -> throw authError(HttpStatusCode.BadRequest, "validation_failed", "Unsupported grant type")
                    })
                }
            }
            get("/auth/v1/user") {
                // A session is found by its exact token string and exp is never checked, so a
                // token keeps working after its 3600 seconds; GoTrue rejects an expired JWT.
                auth(call) { synchronized(lock) { sesiones[token(call)]?.let { usuarios[it.first] } }
                    ?: throw authError(HttpStatusCode.Forbidden, "session_not_found", "Session from session_id claim in JWT does not exist") }
            }
            post("/auth/v1/logout") {
                auth(call) { synchronized(lock) { sesiones.remove(token(call))?.let { refrescos.remove(it.second) } }
                    ?: throw authError(HttpStatusCode.Forbidden, "session_not_found", "Session from session_id claim in JWT does not exist") }
            }
            post("/realtime/v1/api/broadcast") {
                Json.parseToJsonElement(call.receiveText()).jsonObject["messages"]!!.jsonArray.map { it.jsonObject }.forEach { m ->
                    difundir("realtime:" + texto(m["topic"]), buildJsonObject {
                        put("type", "broadcast"); put("event", m["event"]!!); put("payload", m["payload"]!!)
                    }, null)
                }
                call.respond(HttpStatusCode.Accepted)
            }
            webSocket("/realtime/v1/websocket") {
                val c = Conexion()
                conexiones += c
                val envio = launch { for (m in c.salida) send(Frame.Text(m)) }
                try {
                    for (frame in incoming) {
                        val m = Json.parseToJsonElement((frame as? Frame.Text ?: continue).readText()).jsonObject
                        val topic = texto(m["topic"])!!
                        val p = m["payload"] as? JsonObject ?: JsonObject(emptyMap())
                        val ref = m["ref"] ?: JsonNull
                        // Only these four events are handled; any other event, such as presence,
                        // which Supabase Realtime supports, gets no reply and is dropped.
                        when (texto(m["event"])) {
                            "heartbeat" -> c.enviar(topic, "phx_reply", ok(), ref)
                            "phx_join" -> {
                                val config = p["config"]?.jsonObject
                                val cambios = config?.get("postgres_changes")?.jsonArray.orEmpty()
                                    .map { JsonObject(it.jsonObject + ("id" to JsonPrimitive(idCambio.getAndIncrement()))) }
                                c.canales[topic] = Canal(cambios, texto(config?.get("broadcast")?.jsonObject?.get("self")) == "true")
                                c.enviar(topic, "phx_reply", ok(buildJsonObject { put("postgres_changes", JsonArray(cambios)) }), ref)
                            }
                            "phx_leave" -> { c.canales.remove(topic); c.enviar(topic, "phx_reply", ok(), ref) }
                            "broadcast" -> difundir(topic, p, c)
                        }
                    }
                } finally {
                    conexiones -= c
                    envio.cancel()
                }
            }
        }
    }
}
