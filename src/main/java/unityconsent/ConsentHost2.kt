package unityconsent

import android.content.Context

/** Holds the context for the Unity consent call; reading it throws while it is unset. */
class ConsentHost2 {
    lateinit var context: Context
}
