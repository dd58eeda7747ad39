/*
 * Common base for the app's fragments. Each subclass supplies its view through getRootView, and
 * the helpers cover navigation on the parent fragment manager, dialogs, toasts and the toolbar.
 * addFragment and goBack work as a pair: adding hides this fragment and pushes the new one onto
 * the back stack, so a later pop removes it and shows this one again. showError closes any
 * progress dialog that showProgressDialog opened.
 */
package app.common.base

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.DialogInterface.OnClickListener
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment

abstract class BaseFragment : Fragment() {
    private var progressDialog: ProgressDialog? = null

    abstract fun getRootView(): View
    /**
     * The inflater and container are ignored; the view comes wholly from getRootView.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = getRootView()
    open fun onBackPressed() = goBack()
    /**
     * With back-stack entries this pops one; with none it finishes the activity, so back on the
     * first screen leaves it.
     */
    fun goBack() = if (parentFragmentManager.backStackEntryCount > 0) parentFragmentManager.popBackStack() else requireActivity().finish()
    fun runOnUiThread(action: Runnable) = requireActivity().runOnUiThread(action)
    fun addFragment(fragment: Fragment, tag: String) = parentFragmentManager.beginTransaction().hide(this).add(id, fragment, tag).addToBackStack(tag).commit()
    fun showProgressDialog(title: String, message: String) { progressDialog = ProgressDialog.show(requireContext(), title, message, true) }
    fun showErrorResource(message: Int) = showError(getString(message))

    fun showError(message: String) {
        progressDialog?.dismiss()
        Toast.makeText(requireContext(), message, Toast.LENGTH_LONG).show()
    }

    fun setupToolbar(title: String, showBack: Boolean) {
        requireActivity().title = title
        requireActivity().actionBar?.setDisplayHomeAsUpEnabled(showBack)
    }

    fun showConfirmDialog(title: Int, message: Int, accept: Int, onAccept: OnClickListener, cancel: Int, onCancel: OnClickListener) =
        showInfoDialog(title, message, accept, onAccept, AlertDialog.Builder(requireContext()).setNegativeButton(cancel, onCancel))

    fun showInfoDialog(title: Int, message: Int, accept: Int, onAccept: OnClickListener, dialog: AlertDialog.Builder = AlertDialog.Builder(requireContext())) {
        // A title of -1 means no title is set.
        dialog.setMessage(message).setPositiveButton(accept, onAccept).apply { if (title != -1) setTitle(title) }.show()
    }
}
