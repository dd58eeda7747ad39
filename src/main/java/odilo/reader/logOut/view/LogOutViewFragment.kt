/*
 * A screen that shows the label of the option passed to setAccountOption before its view is made.
 */
package odilo.reader.logOut.view

import android.widget.TextView
import app.account.view.AccountFragment.AccountOption
import app.common.base.BaseFragment
import odilo.reader_kotlin.ui.user.viewmodels.UserAccountViewModel.Companion.label

class LogOutViewFragment : BaseFragment() {
    /**
     * DEFAULT is excluded from options, so label gives null and the text stays empty unless
     * another option is set.
     */
    private var option = AccountOption.DEFAULT

    fun setAccountOption(option: AccountOption) { this.option = option }

    override fun getRootView() = TextView(requireContext()).apply { text = label(resources, option) }

    companion object {
        fun newInstance() = LogOutViewFragment()
    }
}
