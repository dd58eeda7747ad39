/*
 * Robolectric tests that run MainActivity against an in-memory AccountBackend on the port of
 * backend_url, so the app's real HTTP calls reach it. Each test stores a session token before the
 * activity starts and taps rows by their index in options. Tests poll with await because requests
 * finish on worker threads. Launch inherits and reruns every test.
 */
package app.account.view

import android.graphics.*
import android.net.ConnectivityManager
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.account.view.AccountFragment.AccountOption.*
import es.odilo.emadrid.R
import java.io.File
import java.net.*
import odilo.reader.main.view.MainActivity
import odilo.reader_kotlin.ui.user.viewmodels.UserAccountViewModel
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.*
import stubs.AccountBackend

@RunWith(RobolectricTestRunner::class)
open class AccountFragmentTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit makes a new instance for each test, so each test gets a fresh backend, and stop frees
     * the port.
     */
    private val backend = AccountBackend(URL(app.getString(R.string.backend_url)).port)
    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    val activity get() = controller.get()
    private val fragments get() = activity.supportFragmentManager.fragments
    private val account get() = fragments[0] as AccountFragment
    /**
     * Only rows attached to the RecyclerView are listed, so tap relies on every option row being
     * laid out.
     */
    val rows get() = activity.findViewById<RecyclerView>(R.id.recyclerView).run { List(childCount) { getChildAt(it) as TextView } }

    @Before
    fun start() {
        // commit, not apply, so the token is stored before setup creates the activity.
        app.getSharedPreferences("session", 0).edit().putString("token", backend.signIn("reader", "phone")).commit()
        controller.setup()
    }

    @After
    fun stop() {
        // App.onCreate starts Koin for every test, and Koin refuses a second start until it is
        // stopped.
        stopKoin()
        backend.stop()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun shown(id: Int) = activity.findViewById<View>(id).visibility
    private fun tap(option: AccountFragment.AccountOption) = rows[UserAccountViewModel.options.indexOf(option)].performClick().also { idle() }
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog()
    /**
     * -1 is DialogInterface.BUTTON_POSITIVE.
     */
    private fun accept() = dialog().getButton(-1).performClick().also { idle() }
    private fun deleteAccount() = tap(DELETE_ACCOUNT).also { accept() }
    private fun lastEvent() = ShadowLog.getLogsForTag("Analytics")[0].msg

    /**
     * Tries up to 251 times, 20 ms apart (about 5 s), running posted main-thread work each time;
     * the assertion fails if done never holds.
     */
    private fun await(done: () -> Boolean) = assertTrue((0..250).any { Thread.sleep(20); idle(); done() })
    private fun awaitToast(text: String) = await { ShadowToast.getTextOfLatestToast() == text }
    /**
     * nextStartedActivity removes the intent it returns, so each awaitLogin needs a fresh start.
     */
    private fun awaitLogin() = await { shadowOf(activity).nextStartedActivity?.action == "action_user_logout" }

    @Test
    fun start_showsTheAccountScreen() {
        assertEquals("Account" to 7, activity.title to rows.size)
        assertEquals(listOf(View.GONE, View.INVISIBLE, View.VISIBLE), listOf(R.id.loadingView, R.id.progressBar, R.id.navigation).map(::shown))
    }

    @Test
    fun option_opensItsScreen_backReturns() {
        tap(VIRTUAL_CARD)
        assertEquals("Virtual card" to View.GONE, (fragments[1].view as TextView).text to shown(R.id.navigation))
        activity.onBackPressed()
        idle()
        activity.onBackPressed()
        // The first back pops the option screen; the second finds an empty back stack and finishes
        // the activity.
        assertEquals(View.VISIBLE to true, shown(R.id.navigation) to activity.isFinishing)
    }

    @Test
    fun profilePicture_opensTheImageChooser() {
        tap(CHANGE_PROFILE_PICTURE)
        assertEquals("android.intent.action.CHOOSER" to "ACCOUNT_BUTTON_USER_PHOTO", shadowOf(activity).nextStartedActivity.action to lastEvent())
    }

    @Test
    fun invitations_opensItsScreen() {
        tap(INVITATIONS)
        assertEquals("Invitations" to "EVENT_GUESTS_SECTION", (fragments[1].view as TextView).text to lastEvent())
    }

    @Test
    fun logOut_endsTheSession_orSaysWhyNot() {
        tap(LOGOUT)
        accept()
        awaitLogin()
        assertTrue(backend.sessions.isEmpty())
        backend.stop()
        tap(LOGOUT)
        accept()
        awaitToast("Could not reach the server")
        assertFalse(dialog().isShowing)
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        tap(LOGOUT)
        assertEquals("No internet connection", shadowOf(dialog()).title)
    }

    @Test
    fun deleteAccount_removesIt_orSaysWhyNot() {
        deleteAccount()
        assertEquals(View.VISIBLE, shown(R.id.progressBar))
        awaitLogin()
        assertTrue(backend.devices.isEmpty())
        deleteAccount()
        // The cleared session no longer carries a known token, so the backend answers 401, which
        // also logs out.
        awaitLogin()
        backend.stop()
        deleteAccount()
        // A stopped server gives a null code, so shouldLogOut is false and an error toast appears
        // instead of login.
        awaitToast("Something went wrong")
    }

    @Test
    fun deactivateDevice_endsItsSession() {
        backend.signIn("reader", "tablet")
        account.requestDeactivateDevice()
        awaitLogin()
        // Deactivating with the phone's token removes only the phone and its session; the tablet's
        // session stays.
        assertEquals(setOf("tablet") to 1, backend.devices["reader"] to backend.sessions.size)
    }

    @Test
    fun showLoading_showsTheLoadingView() {
        account.showLoading()
        // ContentLoadingProgressBar shows only after a 500 ms delay, so the clock moves past it
        // before the check.
        SystemClock.sleep(600)
        idle()
        assertEquals(View.VISIBLE, shown(R.id.loadingView))
    }
}

/**
 * Native graphics make draw put real pixels into the bitmap.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launch : AccountFragmentTest() {
    @Test
    fun launch() {
        println(activity.title)
        rows.forEach { println("  " + it.text) }
        val screen = activity.window.decorView.run { Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also { draw(Canvas(it)) } }
        // Writes the drawn window to target/screen.png; PNG ignores the quality value of 100.
        File("target/screen.png").outputStream().use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
