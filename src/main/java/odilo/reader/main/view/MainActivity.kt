/*
 * Hosts the account screens. It adds AccountFragment to the container once, routes back presses to
 * the visible fragment, and serves MainView calls for the image chooser and the navigation view.
 */
package odilo.reader.main.view

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.fragment.app.FragmentActivity
import app.account.view.AccountFragment
import app.common.base.BaseFragment
import es.odilo.emadrid.R

class MainActivity : FragmentActivity(), MainView {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // An intent with the action action_user_logout closes this task's activities at once,
        // before any layout is set.
        if (intent.action == "action_user_logout") return finishAffinity()
        setContentView(R.layout.activity_main)
        // This runs only on a fresh start; after recreation the fragment manager restores the
        // fragment itself.
        if (savedInstanceState == null) supportFragmentManager.beginTransaction().add(R.id.container, AccountFragment.newInstance()).commit()
    }

    override fun onBackPressed() {
        (supportFragmentManager.fragments.last { !it.isHidden } as BaseFragment).onBackPressed()
    }

    override fun showProfilePictureChooser() = startActivity(Intent.createChooser(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), null))
    override fun setNavigationVisible(visible: Boolean) { findViewById<View>(R.id.navigation).visibility = if (visible) View.VISIBLE else View.GONE }
}
