package filter.core.helper

/**
 * True while AlertService shows its floating window.
 */
object AlertState {
    var isAlertShown = false
}
