package adconsent

import android.content.Context

/** Holds the context for the AppLovin consent call; reading it throws while it is unset. */
class ConsentHost {
    lateinit var context: Context
}
