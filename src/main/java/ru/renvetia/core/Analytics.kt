/*
 * Holds at most one Amplitude client, created lazily by init; track calls made before init are
 * silently dropped.
 */
package ru.renvetia.core

import android.content.Context
import com.amplitude.android.Amplitude
import com.amplitude.android.Configuration

object Analytics {
    private const val API_KEY = "YOUR_AMPLITUDE_API_KEY"
    private var amplitude: Amplitude? = null

    fun init(context: Context) {
        // Later calls keep the first client.
        if (amplitude != null) return
        // With an empty autocapture set, only events passed to track are sent.
        amplitude = Amplitude(
            Configuration(apiKey = API_KEY, context = context.applicationContext, autocapture = emptySet())
        )
    }

    fun track(event: String) {
        amplitude?.track(event)
    }
}
