package callfilter.billing

/**
 * True while AutoUpdateService is running an update.
 */
object DbUpdateState {
    var isUpdating = false
}
