/*
 * Backs the account screen. Row clicks become one-shot events. Logout, device deactivation and
 * account deletion each send a POST with the stored session token on a worker thread, then act on
 * the result on the main thread. Logout and deactivation report through a LogOutView, and deletion
 * reports through viewState.
 */
package odilo.reader_kotlin.ui.user.viewmodels

import android.app.Application
import android.content.res.Resources
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.account.view.AccountFragment.AccountOption
import app.common.Event
import es.odilo.emadrid.R
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import odilo.reader.logOut.view.LogOutView

class UserAccountViewModel(private val app: Application) : ViewModel() {
    /**
     * Carries the id of every clicked option, not only invitations, wrapped so an observer acts on
     * it once.
     */
    val navigateToInvitations = MutableLiveData<Event<Int>>()
    val viewState = MutableLiveData<ViewState>(ViewState.Idle)
    private val session = app.getSharedPreferences("session", Application.MODE_PRIVATE)

    fun onOptionClick(option: AccountOption) { navigateToInvitations.value = Event(option.id) }
    fun logOut(view: LogOutView) = endSession(view, "logout")
    fun deactivateDevice(view: LogOutView) = endSession(view, "device/deactivate")

    fun deleteAccount() {
        viewState.value = ViewState.Loading
        call("account/delete") { code, message ->
            val shouldLogOut = code in 200..299 || code == 401
            if (shouldLogOut) session.edit().clear().apply()
            viewState.value = ViewState.Error(shouldLogOut, message)
        }
    }

    private fun endSession(view: LogOutView, path: String) {
        view.showLogOutProgress()
        call(path) { code, _ ->
            if (code == null) return@call view.showLogoutNoInternetError()
            session.edit().clear().apply()
            view.signOutGoogle()
            view.onNavigateToLogin()
        }
    }

    // Code null: unreachable.
    private fun call(path: String, done: (Int?, String?) -> Unit) = thread {
        val (code, message) = try {
            (URL(app.getString(R.string.backend_url) + path).openConnection() as HttpURLConnection).run {
                requestMethod = "POST"
                setRequestProperty("Authorization", session.getString("token", ""))
                // Reading responseCode sends the request. An empty error body becomes null, and an
                // IOException anywhere here gives a null code and a null message.
                responseCode to errorStream?.reader()?.readText()?.ifEmpty { null }
            }
        } catch (e: IOException) {
            null to null
        }
        // Posting to the main looper runs done on the main thread, where setting a LiveData value
        // and calling views are allowed.
        Handler(Looper.getMainLooper()).post { done(code, message) }
    }

    sealed class ViewState {
        object Loading : ViewState()
        object Idle : ViewState()
        data class Error(val shouldLogOut: Boolean, val errorMessage: String?) : ViewState()
    }

    companion object {
        // As in R.array.account_options.
        val options = AccountOption.values().toList() - AccountOption.RESET_PASS - AccountOption.DEFAULT
        /**
         * The label is the string-array entry at the option's place in options; an option outside
         * options gives index -1 and so null.
         */
        fun label(resources: Resources, option: AccountOption) = resources.getStringArray(R.array.account_options).getOrNull(options.indexOf(option))
    }
}
