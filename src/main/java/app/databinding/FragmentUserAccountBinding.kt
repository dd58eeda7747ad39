/*
 * Holds the views of the user-account layout and fills its list from a UserAccountViewModel.
 * Setting viewModel installs an adapter with one TextView row per entry of
 * UserAccountViewModel.options. Each row is labelled through label and wired to the model's
 * onOptionClick. Setting viewModel to null, as unbind does, drops the adapter.
 */
package app.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.widget.ContentLoadingProgressBar
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import es.odilo.emadrid.R
import odilo.reader_kotlin.ui.user.viewmodels.UserAccountViewModel
import odilo.reader_kotlin.ui.user.viewmodels.UserAccountViewModel.Companion.options

// Hand-written: no data binding compiler here.
class FragmentUserAccountBinding(val root: View) {
    val loadingView: ContentLoadingProgressBar = root.findViewById(R.id.loadingView)
    val progressBar: ProgressBar = root.findViewById(R.id.progressBar)
    val recyclerView: RecyclerView = root.findViewById(R.id.recyclerView)
    var lifecycleOwner: LifecycleOwner? = null
    var viewModel: UserAccountViewModel? = null
        set(model) {
            field = model
            // A null model gives a null adapter, so the list shows no rows.
            recyclerView.adapter = model?.let {
                object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
                    override fun getItemCount() = options.size
                    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
                        object : RecyclerView.ViewHolder(TextView(parent.context).apply { setPadding(32, 24, 32, 24) }) {}

                    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                        (holder.itemView as TextView).text = UserAccountViewModel.label(root.resources, options[position])
                        // The click sends the option at this row's position, so row 0 sends
                        // options[0].
                        holder.itemView.setOnClickListener { model.onOptionClick(options[position]) }
                    }
                }
            }
        }

    fun unbind() { viewModel = null }

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attach: Boolean) =
            FragmentUserAccountBinding(inflater.inflate(R.layout.fragment_user_account, parent, attach))
    }
}
