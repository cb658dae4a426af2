/*
 * An ad slot's load state, held in an enum whose single constant is None.
 */
package app.adcommon

/**
 * Load state of an ad slot; nothing sets any other state yet.
 */
enum class LoadState {
    None
}
