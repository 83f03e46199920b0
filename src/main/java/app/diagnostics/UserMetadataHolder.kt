/*
 * Wraps a Crashlytics UserMetadata instance in a private property and exposes nothing else.
 */
package app.diagnostics

import com.google.firebase.crashlytics.internal.metadata.UserMetadata

class UserMetadataHolder(
    private val userMetadata: UserMetadata
)
