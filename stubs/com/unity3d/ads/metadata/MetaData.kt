// Stand-in for the Unity Ads SDK's MetaData, which no registry here serves: it keeps only the
// members this project calls and writes the entries to the context's SharedPreferences.
package com.unity3d.ads.metadata

import android.content.Context

class MetaData(
    private val context: Context,
) {
    private val entries = LinkedHashMap<String, Any?>()

    fun set(
        key: String,
        value: Any?,
    ) {
        entries[key] = value
    }

    fun commit() {
        val editor = context.getSharedPreferences("unityads-metadata", Context.MODE_PRIVATE).edit()
        for ((key, value) in entries) {
            if (value is Boolean) editor.putBoolean(key, value) else editor.putString(key, value?.toString())
        }
        editor.commit()
    }
}
