package callfilter.app.ui.settings

import androidx.lifecycle.ViewModel

/** ViewModel of SettingsFragment; it holds nothing. */
class SettingsViewModel : ViewModel()
