package com.alnolix.lar.bc

/**
 * Versions that GIN reports.
 */
object Config {
    /** Version of the shared-pinpad specification that the library follows (4 characters). */
    const val specVersion = "1.08"

    /** Version of this library (up to 16 characters). */
    const val bcLibVersion = "1.0.0"
}
