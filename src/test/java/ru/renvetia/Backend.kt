package ru.renvetia

import java.sql.DriverManager
import stubs.supabase.SupabaseServer

/**
 * The Supabase stand-in on 127.0.0.1 (port from `stub.port`, 0 = any free one), against the database
 * that stubs/supabase/db.sh made; the app's client is pointed at it through `supabase.url`.
 */
object Backend {
    private val DB = System.getProperty("stub.db.url", "jdbc:postgresql://127.0.0.1:5432/renvetia")

    val server: SupabaseServer by lazy {
        Class.forName("org.postgresql.Driver")
        SupabaseServer(Integer.getInteger("stub.port", 0), DB, "renvetia", "renvetia").also {
            it.start()
            System.setProperty("supabase.url", it.url)
        }
    }

    /** First column of each row of [sql], run as the owner. */
    fun query(sql: String, vararg args: Any?): List<String?> =
        DriverManager.getConnection(DB, "renvetia", "renvetia").use { c ->
            c.prepareStatement(sql).use { st ->
                args.forEachIndexed { i, a -> st.setObject(i + 1, a) }
                if (!st.execute()) return emptyList()
                st.resultSet.use { rs -> buildList { while (rs.next()) add(rs.getString(1)) } }
            }
        }
}
