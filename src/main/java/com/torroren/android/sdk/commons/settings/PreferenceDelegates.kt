package com.torroren.android.sdk.commons.settings

import android.content.SharedPreferences
import org.json.JSONArray
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/*
 * Properties backed by a SharedPreferences entry: reading returns the stored value or the default,
 * writing stores the value (apply()).
 */

private class PreferenceProperty<T>(
    private val read: (SharedPreferences) -> T,
    private val write: SharedPreferences.Editor.(T) -> Unit,
    private val pref: SharedPreferences,
) : ReadWriteProperty<Any, T> {
    override fun getValue(thisRef: Any, property: KProperty<*>): T = read(pref)

    override fun setValue(thisRef: Any, property: KProperty<*>, value: T) {
        pref.edit().apply { write(value) }.apply()
    }
}

internal fun int(pref: SharedPreferences, key: String, default: Int): ReadWriteProperty<Any, Int> =
    PreferenceProperty({ it.getInt(key, default) }, { putInt(key, it) }, pref)

internal fun long(pref: SharedPreferences, key: String, default: Long): ReadWriteProperty<Any, Long> =
    PreferenceProperty({ it.getLong(key, default) }, { putLong(key, it) }, pref)

internal fun bool(pref: SharedPreferences, key: String, default: Boolean): ReadWriteProperty<Any, Boolean> =
    PreferenceProperty({ it.getBoolean(key, default) }, { putBoolean(key, it) }, pref)

/** A string that may be absent: null removes the entry. */
internal fun stringOpt(pref: SharedPreferences, key: String): ReadWriteProperty<Any, String?> =
    PreferenceProperty({ it.getString(key, null) }, { if (it == null) remove(key) else putString(key, it) }, pref)

/** An ordered list of strings, stored as a JSON array. */
internal fun stringList(pref: SharedPreferences, key: String, default: List<String>): ReadWriteProperty<Any, List<String>> =
    PreferenceProperty(
        { p ->
            p.getString(key, null)?.let { stored ->
                val array = JSONArray(stored)
                List(array.length()) { array.getString(it) }
            } ?: default
        },
        { putString(key, JSONArray(it).toString()) },
        pref,
    )
