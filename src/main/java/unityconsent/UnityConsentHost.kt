package unityconsent

import android.content.Context

/** Holds the context for the Unity consent call; reading it throws while it is unset. */
class UnityConsentHost {
    lateinit var context: Context
}
