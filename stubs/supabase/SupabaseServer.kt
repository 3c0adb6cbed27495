// Stand-in for the Supabase server (PostgREST + Auth), which can't be had here: the part of their HTTP
// API that supabase-kt sends for the app's calls, with every query handed to PostgreSQL.
package stubs.supabase

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.sql.Connection
import java.sql.DriverManager
import java.util.Base64
import java.util.Properties
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.postgresql.util.PSQLException

private class ApiError(val status: Int, message: String, val code: String) : Exception(message)

class SupabaseServer(port: Int, private val jdbcUrl: String, user: String, password: String) {
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val props = Properties().apply {
        put("user", user)
        put("password", password)
        // Parameters go untyped, so PostgreSQL types them from the column they meet.
        put("stringtype", "unspecified")
        put("options", "-c TimeZone=UTC")
    }
    val url: String get() = "http://127.0.0.1:${http.address.port}"

    init {
        http.executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
        http.createContext("/") { ex -> try { handle(ex) } finally { ex.close() } }
    }

    fun start() = http.start()

    fun stop() = http.stop(0)

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val params = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.map {
            val kv = it.split('=', limit = 2).map { s -> URLDecoder.decode(s, Charsets.UTF_8) }
            kv[0] to kv.getOrElse(1) { "" }
        }
        val body = ex.requestBody.readBytes().decodeToString()
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        var anon = true
        val (status, reply) = try {
            DriverManager.getConnection(jdbcUrl, props).use { c ->
                c.autoCommit = false
                val rest = path.removePrefix("/rest/v1/")
                when {
                    path.startsWith("/auth/v1/") -> auth(c, path.removePrefix("/auth/v1/"), params, body, token)
                    rest == path -> throw ApiError(404, "No route for $path", "PGRST000")
                    else -> {
                        anon = asCaller(c, token)
                        when {
                            rest.startsWith("rpc/") -> rpc(c, rest.removePrefix("rpc/"), body)
                            // Every method other than POST is served as a select, so PATCH and
                            // DELETE only read rows here instead of updating or deleting them as
                            // PostgREST does.
                            ex.requestMethod == "POST" -> insert(c, rest, params, body)
                            else -> select(c, rest, params)
                        }
                    }
                }.also { c.commit() }
            }
        } catch (e: ApiError) {
            e.status to error(e.message, e.code)
        } catch (e: PSQLException) {
            val state = e.sqlState.orEmpty()
            val status = when {
                state == "42501" -> if (anon) 401 else 403
                state == "23503" || state == "23505" -> 409
                state == "42P01" || state == "42883" -> 404
                state.startsWith("08") -> 503
                else -> 400
            }
            val m = e.serverErrorMessage
            status to error(m?.message ?: e.message, state, m?.detail, m?.hint)
        } catch (e: Exception) {
            // Unreadable JSON and the like are the caller's fault; anything else is ours.
            (if (e is IllegalArgumentException) 400 else 500) to error(e.message, "PGRST000")
        }
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        val bytes = reply?.toByteArray()
        ex.sendResponseHeaders(status, bytes?.size?.toLong() ?: -1)
        bytes?.let { ex.responseBody.write(it) }
    }

    private fun error(message: String?, code: String, details: String? = null, hint: String? = null) =
        buildJsonObject {
            put("message", message)
            put("code", code)
            put("details", details)
            put("hint", hint)
        }.toString()

    /** Switches the transaction to the caller's role and id; returns true for anon. */
    private fun asCaller(c: Connection, token: String?): Boolean {
        // The bearer token is matched against stored sessions instead of being verified as a
        // signed JWT as PostgREST does, and an unknown or expired token runs the request as anon
        // rather than being refused.
        val uid = token?.let {
            c.rows("select user_id from auth.sessions where access_token = ? and expires_at > now()", it)
                .firstOrNull()
        }
        c.rows(
            "select set_config('role', ?, true), set_config('request.jwt.claim.sub', ?, true)",
            if (uid == null) "anon" else "authenticated",
            uid.orEmpty(),
        )
        return uid == null
    }

    /** The table's own columns that the caller may see; a name that isn't among them is refused. */
    private fun columns(c: Connection, table: String): (String) -> String {
        val names = c.rows(
            "select column_name from information_schema.columns where table_schema = 'public' and table_name = ?",
            table,
        )
        if (names.isEmpty()) throw ApiError(404, "Could not find the table 'public.$table' in the schema cache", "PGRST205")
        return { name ->
            if (name !in names) throw ApiError(400, "column $table.$name does not exist", "42703")
            quote(name)
        }
    }

    private fun select(c: Connection, table: String, params: List<Pair<String, String>>): Pair<Int, String?> {
        val col = columns(c, table)
        val where = mutableListOf<String>()
        val args = mutableListOf<Any?>()
        var cols = "*"
        var order = ""
        var page = ""
        val pageArgs = mutableListOf<Any?>()
        // A filter is "op.value"; inside or=(…) it is "col.op.value" with the value maybe quoted.
        fun cond(column: String, filter: String): String {
            val (op, value) = filter.split('.', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            // Only eq, gte, lte and ilike are known; other PostgREST operators such as neq, in or
            // is get 400 here, and nested and()/not filters are not parsed.
            val sqlOp = mapOf("eq" to "=", "gte" to ">=", "lte" to "<=", "ilike" to "ilike")[op]
                ?: throw ApiError(400, "unknown operator $op", "PGRST100")
            args += if (op == "ilike") value.replace('*', '%') else value
            return "${col(column)} $sqlOp ?"
        }
        for ((key, value) in params) when (key) {
            "select" -> cols = if (value == "*") "*" else value.split(',').joinToString { col(it) }
            "order" -> order = " order by " + value.split(',').joinToString { term ->
                val parts = term.split('.')
                col(parts[0]) + parts.drop(1).joinToString("") {
                    mapOf("asc" to " asc", "desc" to " desc", "nullsfirst" to " nulls first", "nullslast" to " nulls last")[it]
                        ?: throw ApiError(400, "bad order $term", "PGRST100")
                }
            }
            "limit", "offset" -> {
                page += " $key ?"
                pageArgs += value.toLongOrNull() ?: throw ApiError(400, "bad $key $value", "PGRST100")
            }
            "or" -> where += splitList(value.removeSurrounding("(", ")")).joinToString(" or ", "(", ")") {
                val (column, rest) = it.split('.', limit = 2).let { p -> p[0] to p.getOrElse(1) { "" } }
                val (op, v) = rest.split('.', limit = 2).let { p -> p[0] to p.getOrElse(1) { "" } }
                cond(column, "$op.${unquote(v)}")
            }
            else -> where += cond(key, value)
        }
        val sql = "select coalesce(json_agg(t), '[]') from (select $cols from public.${quote(table)}" +
            (if (where.isEmpty()) "" else where.joinToString(" and ", " where ")) + "$order$page) t"
        return 200 to c.rows(sql, *(args + pageArgs).toTypedArray()).single()
    }

    private fun insert(c: Connection, table: String, params: List<Pair<String, String>>, body: String): Pair<Int, String?> {
        val col = columns(c, table)
        val rows = body.trim().let { if (it.startsWith("{")) "[$it]" else it }
        val names = params.firstOrNull { it.first == "columns" }?.second?.split(',')
            ?: Json.parseToJsonElement(rows).jsonArray.flatMap { it.jsonObject.keys }.distinct()
        val list = names.joinToString { col(it) }
        val t = "public.${quote(table)}"
        c.rows("insert into $t ($list) select $list from json_populate_recordset(null::$t, ?::json)", rows)
        // This always gives 201 with no body: a Prefer: return=representation header is ignored,
        // where PostgREST would send back the inserted rows.
        return 201 to null
    }

    private fun rpc(c: Connection, name: String, body: String): Pair<Int, String?> {
        val type = c.rows(
            "select format_type(prorettype, null) from pg_proc " +
                "where pronamespace = 'public'::regnamespace and proname = ? and pronargs = 0",
            name,
        ).firstOrNull() ?: throw ApiError(404, "Could not find the function public.$name in the schema cache", "PGRST202")
        // Only functions with no parameters are found, and any argument is refused, unlike
        // PostgREST, which passes named arguments.
        if (body.isNotBlank() && Json.parseToJsonElement(body).jsonObject.isNotEmpty()) {
            throw ApiError(400, "public.$name takes no arguments", "PGRST202")
        }
        val out = c.rows("select public.${quote(name)}()").single()
        return if (type == "void") 204 to null else 200 to out
    }

    private fun auth(
        c: Connection,
        path: String,
        params: List<Pair<String, String>>,
        body: String,
        token: String?,
    ): Pair<Int, String?> {
        val json = if (body.isBlank()) JsonObject(emptyMap()) else Json.parseToJsonElement(body).jsonObject
        fun field(key: String) = json[key]?.jsonPrimitive?.contentOrNull
        val grant = params.firstOrNull { it.first == "grant_type" }?.second
        // Only anonymous sign-up, the id_token and refresh_token grants and logout are served;
        // email sign-up and password grants get 404 here, unlike GoTrue.
        val userId = when {
            path == "signup" && field("email") == null ->
                c.rows("insert into auth.users (is_anonymous) values (true) returning id").single()
            path == "token" && grant == "id_token" -> c.rows(
                "insert into auth.users (email, provider) values (?, ?) " +
                    "on conflict (email) do update set provider = excluded.provider returning id",
                account(field("id_token") ?: throw ApiError(400, "id_token is missing", "validation_failed")),
                field("provider") ?: "google",
            ).single()
            path == "token" && grant == "refresh_token" -> c.rows(
                "delete from auth.sessions where refresh_token = ? returning user_id",
                field("refresh_token").orEmpty(),
            ).firstOrNull() ?: throw ApiError(400, "Invalid Refresh Token: Refresh Token Not Found", "refresh_token_not_found")
            path == "logout" -> {
                c.rows("delete from auth.sessions where access_token = ?", token.orEmpty())
                return 204 to null
            }
            else -> throw ApiError(404, "Not available here: $path", "not_found")
        }
        return 200 to c.rows(SESSION, userId).single()
    }

    /** The account an id token names: the email (or sub) of an unsigned JWT, or the token itself. */
    private fun account(idToken: String): String {
        // The id token is never checked against Google's keys as GoTrue checks it: a three-part
        // token is only decoded, and any other string is taken as the account itself.
        val parts = idToken.split('.')
        if (parts.size != 3) return idToken
        val claims = Json.parseToJsonElement(Base64.getUrlDecoder().decode(parts[1]).decodeToString()).jsonObject
        return (claims["email"] ?: claims["sub"])?.jsonPrimitive?.contentOrNull
            ?: throw ApiError(400, "id_token names no account", "bad_jwt")
    }

    private fun Connection.rows(sql: String, vararg args: Any?): List<String?> = prepareStatement(sql).use { st ->
        args.forEachIndexed { i, a -> st.setObject(i + 1, a) }
        if (!st.execute()) return emptyList()
        st.resultSet.use { rs -> buildList { while (rs.next()) add(rs.getString(1)) } }
    }

    private companion object {
        // A new session for the user ? as GoTrue answers it.
        const val SESSION = """
            with s as (insert into auth.sessions (user_id, expires_at) values (?, now() + interval '3600 seconds') returning *)
            select json_build_object(
                'access_token', s.access_token, 'refresh_token', s.refresh_token, 'token_type', 'bearer',
                'expires_in', 3600, 'expires_at', extract(epoch from s.expires_at)::bigint,
                'user', json_build_object(
                    'id', u.id, 'aud', 'authenticated', 'role', 'authenticated', 'email', u.email,
                    'app_metadata', case when u.provider is null then '{}'
                        else json_build_object('provider', u.provider, 'providers', json_build_array(u.provider)) end,
                    'user_metadata', '{}'::json, 'identities', '[]'::json, 'is_anonymous', u.is_anonymous,
                    'created_at', u.created_at, 'updated_at', u.created_at))
            from s join auth.users u on u.id = s.user_id
        """

        fun quote(name: String) = "\"" + name.replace("\"", "\"\"") + "\""

        /** Splits "a,b" at commas outside double quotes. */
        fun splitList(s: String): List<String> {
            val out = mutableListOf(StringBuilder())
            var quoted = false
            var escaped = false
            for (ch in s) {
                when {
                    escaped -> escaped = false
                    ch == '\\' -> escaped = true
                    ch == '"' -> quoted = !quoted
                    ch == ',' && !quoted -> { out += StringBuilder(); continue }
                }
                out.last().append(ch)
            }
            return out.map { it.toString() }
        }

        /** A value quoted the PostgREST way ("a,b" with \" and \\) back to plain text. */
        fun unquote(v: String): String =
            if (v.length >= 2 && v.startsWith('"') && v.endsWith('"')) {
                v.substring(1, v.length - 1).replace(Regex("""\\(.)"""), "$1")
            } else {
                v
            }
    }
}

fun main() {
    val server = SupabaseServer(
        System.getProperty("stub.port", "54321").toInt(),
        System.getProperty("stub.db.url", "jdbc:postgresql://127.0.0.1:5432/renvetia"),
        System.getProperty("stub.db.user", "renvetia"),
        System.getProperty("stub.db.password", "renvetia"),
    )
    server.start()
    println("Supabase stand-in at ${server.url}")
}
