/*
 * Keeps one session token in encrypted shared preferences behind a nullable property.
 */
package com.obdafen.app

import android.content.Context
import android.content.SharedPreferences

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

class SessionStore(context: Context) {
	/**
	 * Encrypts preference keys with AES256-SIV and values with AES256-GCM.
	 */
	private val prefs: SharedPreferences = EncryptedSharedPreferences.create(
		context,
		"obdafen.secure",
		MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
		EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
		EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
	)
	/**
	 * Assigning null removes the "session" entry, and any other value overwrites it; apply() saves
	 * either change asynchronously.
	 */
	var token: String?
		get() = prefs.getString("session", null)
		set(v) { if (v == null) prefs.edit().remove("session").apply() else prefs.edit().putString("session", v).apply() }
}
