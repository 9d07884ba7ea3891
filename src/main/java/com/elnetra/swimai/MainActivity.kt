/*
 * Hosts the Compose UI and supplies its SwimViewModel with an HTTP API client, an encrypted
 * account session store and two SharedPreferences stores. The view model is created through a
 * custom factory, and the app content is then drawn with that view model inside the app theme.
 */
package com.elnetra.swimai

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.elnetra.swimai.network.HttpSwimApi
import com.elnetra.swimai.ui.EncryptedAccountSessionStore
import com.elnetra.swimai.ui.SharedPreferencesWorkoutCacheStore
import com.elnetra.swimai.ui.SharedPreferencesWorkoutReportStore
import com.elnetra.swimai.ui.SwimAiApp
import com.elnetra.swimai.ui.SwimAiTheme
import com.elnetra.swimai.ui.SwimViewModel

class MainActivity : ComponentActivity() {
    /**
     * The by viewModels delegate calls this factory only when no view model exists yet, so the
     * same instance survives configuration changes such as rotation.
     */
    private val viewModel: SwimViewModel by viewModels {
        object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                // Throws IllegalArgumentException if any class other than SwimViewModel is
                // requested, which makes the unchecked cast below hold.
                require(modelClass.isAssignableFrom(SwimViewModel::class.java))
                // Uses applicationContext rather than the activity so that the stores do not keep
                // a destroyed activity alive.
                return SwimViewModel(
                    HttpSwimApi(BuildConfig.SWIM_API_BASE_URL),
                    EncryptedAccountSessionStore(applicationContext),
                    SharedPreferencesWorkoutCacheStore(applicationContext),
                    SharedPreferencesWorkoutReportStore(applicationContext),
                    emptyList(),
                ) as T
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { SwimAiTheme { SwimAiApp(viewModel) } }
    }
}
