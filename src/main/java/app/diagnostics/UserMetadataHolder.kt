package app.diagnostics

import a6.l_2

class UserMetadataHolder(
    private val userMetadata: l_2
)
