/*
 * getInstance returns the object itself, so every caller shares it.
 */
package odilo.reader.utils.analytics

import android.util.Log

// No analytics SDK is to be had here: events go to the log, tag "Analytics".
object AnalyticsManager {
    fun getInstance() = this
    fun trackEvent(event: String) = Log.i("Analytics", event)
}
