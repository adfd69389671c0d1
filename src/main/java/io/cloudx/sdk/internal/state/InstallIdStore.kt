package io.cloudx.sdk.internal.state

/**
 * Recovery tier for the install ID: a copy kept outside the app's own storage, so the ID can be
 * recovered after a reinstall or a device restore.
 */
internal interface InstallIdStore {
    /** The stored ID, or null when there is none or the store cannot be read. */
    suspend fun retrieve(): String?

    suspend fun store(id: String)
}
