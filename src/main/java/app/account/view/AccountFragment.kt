/*
 * Shows the signed-in user's account screen and turns the option ids that the view model emits
 * into actions: sub-screens, the profile picture chooser, and the log-out and delete-account
 * flows. The view model pushes one-shot navigation events and a ViewState into this fragment
 * through LiveData observers that are registered while the view is built. Logging out and deleting
 * the account both check the network first, then show either a confirmation dialog or a
 * no-internet dialog; only a confirmed dialog calls the view model. The fragment also acts as the
 * LogOutView during logout, exposing progress, error, Google sign-out and login-navigation hooks.
 */
package app.account.view

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager

import app.common.Event
import app.common.base.BaseFragment
import app.databinding.FragmentUserAccountBinding

import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions

import es.odilo.emadrid.R

import odilo.reader.logOut.view.LogOutView
import odilo.reader.logOut.view.LogOutViewFragment
import odilo.reader.main.view.MainActivity
import odilo.reader.main.view.MainView
import odilo.reader.utils.analytics.AnalyticsManager
import odilo.reader.utils.network.NetworkUtils
import odilo.reader_kotlin.ui.user.viewmodels.UserAccountViewModel

import org.koin.androidx.viewmodel.ext.android.viewModel

class AccountFragment : BaseFragment(), LogOutView {
    /**
     * Set in onAttach from the host context, so any call that uses it before attach throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mainView :MainView
    /**
     * Created in onCreateView and unbound in onDestroyView; the helpers that touch views only work
     * between those two calls.
     */
    private lateinit var binding : FragmentUserAccountBinding
    private lateinit var _rootView: View
    private val viewModel: UserAccountViewModel by viewModel()
    companion object {
        @JvmStatic
        fun newInstance(): AccountFragment {
            return AccountFragment()
        }
    }
    /**
     * The binding gets this fragment as lifecycle owner and the shared view model, so its layout
     * expressions can observe LiveData. The root is kept for getRootView, and observers are
     * registered before the super result is returned.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = FragmentUserAccountBinding.inflate(inflater, container, false).apply {
            lifecycleOwner = this@AccountFragment
            viewModel = this@AccountFragment.viewModel
        }
        _rootView = binding.root
        observeViewModel()
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onDestroyView() {
        binding.unbind()
        super.onDestroyView()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cast throws ClassCastException if the hosting activity does not implement MainView.
        mainView =  context as MainView

    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val associated = getString(R.string.ASSOCIATED)
        setupToolbar(associated, true)
        setupRecyclerView()
        binding.loadingView.hide()
    }

    private fun observeViewModel() {
        // Both observers are tied to the view lifecycle, so they stop when the view is destroyed
        // and are registered again on the next onCreateView.
        viewModel.navigateToInvitations.observe(viewLifecycleOwner, Observer { handleNavigation(this@AccountFragment,it) })
        viewModel.viewState.observe(viewLifecycleOwner, Observer { state: UserAccountViewModel.ViewState -> handleViewState(this@AccountFragment,state) })
    }
    private fun handleNavigation(accountFragmentHandleNavigation:AccountFragment,event: Event<Int>) {
        // A null result skips every branch, so an event that was already consumed (for example,
        // replayed after recreation) does not navigate twice.
        val value = event.getContentIfNotHandled()
        value?.let {
            when (value) {
                // The ids 3, 4 and 1 all open the same LogOutViewFragment, which receives the
                // chosen option right after it is added. Ids with no branch, such as RESET_PASS
                // (2) or DEFAULT (0), do nothing.
                AccountOption.CHANGE_PASS.id, AccountOption.VIRTUAL_CARD.id, AccountOption.EDIT_PROFILE.id -> {
                    val logOutViewFragment = LogOutViewFragment.newInstance()
                    if (!logOutViewFragment.isAdded) {
                        accountFragmentHandleNavigation.addFragment(logOutViewFragment, "javaClass")
                        logOutViewFragment.setAccountOption(AccountOption.fromId(value))
                    }
                }
                AccountOption.CHANGE_PROFILE_PICTURE.id -> {
                    AnalyticsManager.getInstance().trackEvent("ACCOUNT_BUTTON_USER_PHOTO")
                    accountFragmentHandleNavigation.openProfilePictureChooser()
                }
                AccountOption.INVITATIONS.id -> {
                    AnalyticsManager.getInstance().trackEvent("EVENT_GUESTS_SECTION")
                    accountFragmentHandleNavigation.addFragment(InvitationsFragment.newInstance(), "javaClass")
                }
                AccountOption.LOGOUT.id -> {
                    accountFragmentHandleNavigation.logOut()
                }
                AccountOption.DELETE_ACCOUNT.id -> {
                    accountFragmentHandleNavigation.requestDeleteAccount()
                }
            }
        }
    }

    /**
     * Every state sets the progress bar, so a Loading that is followed by Idle or Error always
     * ends with the bar hidden.
     */
    private fun handleViewState( accountFragmentHandleViewState:AccountFragment,viewState: UserAccountViewModel.ViewState) {
        when (viewState) {
            is UserAccountViewModel.ViewState.Error -> {
                accountFragmentHandleViewState.binding.progressBar.visibility = View.INVISIBLE
                // A forced logout takes priority over any message. A server message is shown next,
                // and the generic string is used only when the message is null.
                if (viewState.shouldLogOut) accountFragmentHandleViewState.navigateToLogin()
                else if (viewState.errorMessage != null) accountFragmentHandleViewState.showError(viewState.errorMessage)
                else accountFragmentHandleViewState.showErrorResource(R.string.REUSABLE_KEY_GENERIC_ERROR)
            }
            UserAccountViewModel.ViewState.Loading -> accountFragmentHandleViewState.binding.progressBar.visibility = View.VISIBLE
            UserAccountViewModel.ViewState.Idle -> accountFragmentHandleViewState.binding.progressBar.visibility = View.INVISIBLE
        }
    }

    private fun setupRecyclerView() {
        binding.recyclerView.layoutManager = LinearLayoutManager(requireContext())
    }
    enum class AccountOption(val id: Int) {
        /**
         * The ids are not sequential or ordered like the constants, so the explicit id values must
         * stay unique for fromId to map them back correctly.
         */
        CHANGE_PASS(3), RESET_PASS(2), EDIT_PROFILE(1), VIRTUAL_CARD(4), LOGOUT(8), INVITATIONS(6), DELETE_ACCOUNT(9), CHANGE_PROFILE_PICTURE(10),DEFAULT(0);

        companion object {
            // Falls back to DEFAULT when the id is null or unknown
            fun fromId(id: Int?) =
                values().find { it.id == id } ?: DEFAULT
        }
    }
    override fun showLogoutNoInternetError() {
        showError(resources.getString(R.string.LOGOUT_ERROR_NO_INTERNET))
    }
    override fun showLogOutProgress() {
        val title = getString(R.string.LOGOUT_BUTTON)
        val msg = getString(R.string.LOGIN_CLOSING_SESSION)
        showProgressDialog(title, msg)
    }
     fun showLoading() { binding.loadingView.show()  }
     override fun hideLoading() { binding.loadingView.hide() }
    override fun onNavigateToLogin() = navigateToLogin()
    /**
     * This relies on MainActivity reacting to the action string; starting it without the action
     * would not trigger the logout handling.
     */
    fun navigateToLogin() {
        val intent = Intent(requireContext(), MainActivity::class.java)
        intent.action = "action_user_logout"
        startActivity(intent)
    }

    fun openProfilePictureChooser() = mainView.showProfilePictureChooser()
    override fun signOutGoogle() {
        // Does nothing unless the build enables Google OAuth and a Google account is currently
        // signed in on this activity.
        val hasOauthLoginWithGoogle = resources.getBoolean(R.bool.hasOauthLoginWithGoogle)
        if (hasOauthLoginWithGoogle) {
            val account = GoogleSignIn.getLastSignedInAccount(requireActivity())
            if (account != null) {
                val oauthClientId = getString(R.string.oauth_client_id)
                // The options request the email, an ID token and a server auth code, all bound to
                // the same client id, before the client's signOut is called.
                val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail().requestIdToken(oauthClientId)
                    .requestServerAuthCode(oauthClientId)
                    .build()
                GoogleSignIn.getClient(requireActivity(), gso).signOut()
            }
        }
    }
    /**
     * The network is checked once here. The dialog is then posted with runOnUiThread, so this can
     * be called from a non-UI thread.
     */
    private fun requestDeleteAccount() {
        if (NetworkUtils.isNetworkAvailable()) runOnUiThread {  showDeleteAccountDialog(this@AccountFragment) }
        else runOnUiThread {  showNoInternetDeleteError(this@AccountFragment) }
    }
    private fun showDeleteAccountDialog(accountFragmentDeleteAccountDialog:AccountFragment) {
        // Only the accept button reaches the view model; cancel just closes the dialog.
        accountFragmentDeleteAccountDialog.showConfirmDialog(
                -1,
                R.string.USER_DELETE_ACCOUNT_CONFIRMATION,
                R.string.REUSABLE_KEY_ACCEPT,
                {d,i -> onDeleteAccountConfirmed(accountFragmentDeleteAccountDialog,d,i)},
                R.string.REUSABLE_KEY_CANCEL,
                { d, i -> onDeleteAccountCancelled(d, i) })
    }
    /**
     * The dialog is dismissed before deleteAccount is called; the outcome comes back through
     * viewState as Loading, Error or Idle.
     */
    private fun onDeleteAccountConfirmed(accountFragment:AccountFragment,dialog: DialogInterface, i: Int) {
        dialog.dismiss()
        accountFragment.viewModel.deleteAccount()
    }
    private fun onDeleteAccountCancelled(dialog: DialogInterface, i: Int) = dialog.cancel()

    private fun showNoInternetDeleteError(accountFragmentNoInternetDeleteError:AccountFragment) {
            accountFragmentNoInternetDeleteError.showInfoDialog(
                R.string.STRING_ERROR_LABEL_NO_INTERNET_CONNECTION,
                R.string.STRING_ERROR_LABEL_NO_INTERNET_CONNECTION_FUNCTIONALITY, R.string.REUSABLE_KEY_ACCEPT,
                { dialog, i ->   onNoInternetDismissed(dialog, i) })
        }
    private fun onNoInternetDismissed(dialog: DialogInterface, i: Int) = dialog.cancel()
        /**
         * This follows the same network-gated pattern as requestDeleteAccount, with a log-out
         * confirmation instead.
         */
        fun logOut() {
            if (NetworkUtils.isNetworkAvailable()) runOnUiThread {showLogOutDialog(this) }
            else runOnUiThread { showNoInternetLogOutError(this)}
        }
    private fun showLogOutDialog( accountFragmentLogOut:AccountFragment) {
        accountFragmentLogOut.showConfirmDialog(
            R.string.LOGOUT_BUTTON,
            R.string.LOGOUT_DISCLAIMER,
            R.string.LOGOUT_BUTTON,
             {d,i ->onLogOutConfirmed(accountFragmentLogOut,d,i)} ,
            R.string.REUSABLE_KEY_CANCEL,
             { d, i -> onLogOutCancelled(d, i)}
        )
    }
    private fun onLogOutConfirmed(accountFragment:AccountFragment,dialog: DialogInterface, i: Int) {
        dialog.dismiss()
        // Passes this fragment, which implements LogOutView, so the logout flow can reach the
        // progress, no-internet, Google sign-out and login-navigation methods above.
        accountFragment.viewModel.logOut(accountFragment)
    }

        private fun onLogOutCancelled(dialog: DialogInterface, i: Int) {
            dialog.cancel()
        }
    private fun showNoInternetLogOutError( accountFragment:AccountFragment) {
        accountFragment.showInfoDialog(
                R.string.STRING_ERROR_LABEL_NO_INTERNET_CONNECTION,
                R.string.STRING_ERROR_LABEL_NO_INTERNET_CONNECTION_FUNCTIONALITY, R.string.REUSABLE_KEY_ACCEPT,
                {d,i-> onNoInternetAcknowledged(d, i)})
        }
    private fun onNoInternetAcknowledged(dialog: DialogInterface, i: Int) = dialog.cancel()

    fun requestDeactivateDevice() {
        // Also hands over this fragment as the view, like logOut does.
        viewModel.deactivateDevice(this)
    }
    override fun onBackPressed() { goBack() }
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Hides the main navigation while this fragment is hidden and shows it again when the
        // fragment becomes visible.
        mainView.setNavigationVisible(!hidden)
    }
    /**
     * Only valid after onCreateView has run; before that, the lateinit field throws.
     */
    override fun getRootView() = _rootView
}
