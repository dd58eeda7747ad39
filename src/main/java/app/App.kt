/*
 * Sets up the app at launch: it gives NetworkUtils the application context, then starts Koin with
 * one module that builds UserAccountViewModel from this application.
 */
package app

import android.app.Application
import odilo.reader.utils.network.NetworkUtils
import odilo.reader_kotlin.ui.user.viewmodels.UserAccountViewModel
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.context.startKoin
import org.koin.dsl.module

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        NetworkUtils.context = this
        startKoin { modules(module { viewModel { UserAccountViewModel(this@App) } }) }
    }
}
