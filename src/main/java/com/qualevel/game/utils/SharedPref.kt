/*
 * A Kotlin property delegate. Reading the property reads the named string from the private
 * preferences file game_pref, and writing stores it with apply, so a read right after a write
 * already sees the new value. A stored null falls back to the default.
 */
package com.qualevel.game.utils

import android.content.Context
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * A String property kept in the app's SharedPreferences under the key name.
 */
class SharedPref(context: Context, private val name: String, private val default: String) :
    ReadWriteProperty<Any?, String> {

    private val prefs = context.getSharedPreferences("game_pref", Context.MODE_PRIVATE)

    override fun getValue(thisRef: Any?, property: KProperty<*>): String {
        return prefs.getString(name, default) ?: default
    }

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: String) {
        prefs.edit().putString(name, value).apply()
    }

}
