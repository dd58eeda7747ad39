/*
 * Reports whether a connected active network exists. context must be set first, as App.onCreate
 * does, or reading it throws.
 */
package odilo.reader.utils.network

import android.content.Context
import android.net.ConnectivityManager

object NetworkUtils {
    lateinit var context: Context

    fun isNetworkAvailable() = context.getSystemService(ConnectivityManager::class.java).activeNetworkInfo?.isConnected == true
}
