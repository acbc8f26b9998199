package tv.athena.platform.components

import android.app.Activity

/**
 * Base activity of the platform's screens.
 */
open class AeFragmentActivity : Activity()
