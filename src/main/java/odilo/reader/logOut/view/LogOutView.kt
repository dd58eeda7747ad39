/*
 * Callbacks through which ending a session reports progress, errors and the move to login.
 */
package odilo.reader.logOut.view

interface LogOutView {
    fun showLogoutNoInternetError()
    fun showLogOutProgress()
    fun hideLoading()
    fun onNavigateToLogin()
    fun signOutGoogle()
}
