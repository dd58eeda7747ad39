/*
 * A screen made of a single TextView, whose text is the account-option label for INVITATIONS,
 * looked up through UserAccountViewModel.label.
 */
package app.account.view

import android.widget.TextView
import app.common.base.BaseFragment
import odilo.reader_kotlin.ui.user.viewmodels.UserAccountViewModel.Companion.label

class InvitationsFragment : BaseFragment() {
    override fun getRootView() = TextView(requireContext()).apply { text = label(resources, AccountFragment.AccountOption.INVITATIONS) }

    companion object {
        fun newInstance() = InvitationsFragment()
    }
}
