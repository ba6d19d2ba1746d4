/*
 * Every SDK module reads and writes its settings here, under fixed keys in one private file. These
 * include the app key that MainActivity stores at start and EventInAppRequest puts into event
 * bodies, the external id Inbox needs before fetching, the server base URLs and the tokens. Reads
 * return null for a key never written. Writes go through apply.
 */
package com.oblazo.android.commons.utils

import android.content.Context
import android.content.SharedPreferences
import com.oblazo.android.commons.models.LayoutBasic

/**
 * The SDK settings, kept in its own SharedPreferences file. A null context reads null and writes
 * nothing; a null value removes the key.
 */
object PreferenceUtils {
    private const val PREFERENCES_NAME = "oblazo_preferences"
    private const val KEY_DEFAULT_ACTIVITY = "defaultActivity"
    private const val KEY_INAPP_API_URL = "inAppApiURL"
    private const val KEY_INBOX_API_URL = "inBoxApiURL"
    private const val KEY_PUSH_API_URL = "pushApiURL"
    private const val KEY_EXTERNAL_ID = "externalId"
    private const val KEY_INBOX_AUTH_MODE = "inboxAuthMode"
    private const val KEY_AUTH_TOKEN = "authToken"
    private const val KEY_APP_KEY = "appKey"
    private const val KEY_PUSH_TOKEN = "pushToken"
    private const val KEY_LAYOUT_BASIC = "layoutBasic"

    /**
     * MODE_PRIVATE keeps the file readable only by this app. Each call fetches it by name, and the
     * framework hands back the same instance.
     */
    private fun preferences(context: Context?): SharedPreferences? =
        context?.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    private fun getString(context: Context?, key: String): String? =
        preferences(context)?.getString(key, null)

    private fun putString(context: Context?, key: String, value: String?) {
        // apply updates the in-memory values at once and writes the file in the background, so a
        // get right after a set sees the new value before it reaches disk.
        preferences(context)?.edit()?.putString(key, value)?.apply()
    }

    /**
     * Class name of the activity that APP actions open.
     */
    @JvmStatic
    fun getDefaultActivity(context: Context?): String? = getString(context, KEY_DEFAULT_ACTIVITY)

    @JvmStatic
    fun setDefaultActivity(context: Context?, defaultActivity: String?) {
        putString(context, KEY_DEFAULT_ACTIVITY, defaultActivity)
    }

    /**
     * Base URL of the in-app server; null means the client's default.
     */
    @JvmStatic
    fun getInAppApiURL(context: Context?): String? = getString(context, KEY_INAPP_API_URL)

    @JvmStatic
    fun setInAppApiURL(context: Context?, url: String?) {
        // Null until set, because nothing here supplies a default URL.
        putString(context, KEY_INAPP_API_URL, url)
    }

    /**
     * Base URL of the inbox server; null means the client's default.
     */
    @JvmStatic
    fun getInBoxApiURL(context: Context?): String? = getString(context, KEY_INBOX_API_URL)

    @JvmStatic
    fun setInBoxApiURL(context: Context?, url: String?) {
        putString(context, KEY_INBOX_API_URL, url)
    }

    /**
     * Base URL of the push server (device registration and click events).
     */
    @JvmStatic
    fun getPushApiURL(context: Context?): String? = getString(context, KEY_PUSH_API_URL)

    @JvmStatic
    fun setPushApiURL(context: Context?, url: String?) {
        putString(context, KEY_PUSH_API_URL, url)
    }

    @JvmStatic
    fun getExternalId(context: Context?): String? = getString(context, KEY_EXTERNAL_ID)

    @JvmStatic
    fun setExternalId(context: Context?, externalId: String?) {
        // Inbox.getInbox fails at once while this is null, so set it before the inbox is
        // requested.
        putString(context, KEY_EXTERNAL_ID, externalId)
    }

    /**
     * One of the InboxAuthMode mode strings.
     */
    @JvmStatic
    fun getInboxAuthMode(context: Context?): String? = getString(context, KEY_INBOX_AUTH_MODE)

    @JvmStatic
    fun setInboxAuthMode(context: Context?, mode: String?) {
        // Stored as free text, and nothing here checks it against the InboxAuthMode strings.
        putString(context, KEY_INBOX_AUTH_MODE, mode)
    }

    /**
     * Token from the inbox webhook authentication, sent as Bearer in webhook mode.
     */
    @JvmStatic
    fun getAuthToken(context: Context?): String? = getString(context, KEY_AUTH_TOKEN)

    @JvmStatic
    fun setAuthToken(context: Context?, token: String?) {
        putString(context, KEY_AUTH_TOKEN, token)
    }

    @JvmStatic
    fun getAppKey(context: Context?): String? = getString(context, KEY_APP_KEY)

    @JvmStatic
    fun setAppKey(context: Context?, appKey: String?) {
        // MainActivity calls this on every onCreate, so the value from config.xml replaces
        // whatever was stored.
        putString(context, KEY_APP_KEY, appKey)
    }

    @JvmStatic
    fun getPushToken(context: Context?): String? = getString(context, KEY_PUSH_TOKEN)

    @JvmStatic
    fun setPushToken(context: Context?, pushToken: String?) {
        putString(context, KEY_PUSH_TOKEN, pushToken)
    }

    /**
     * Stored by constant name; basic_native when none is stored.
     */
    @JvmStatic
    fun getLayoutBasic(context: Context?): LayoutBasic =
        LayoutBasic.valueOf(getString(context, KEY_LAYOUT_BASIC) ?: LayoutBasic.basic_native.name)

    @JvmStatic
    fun setLayoutBasic(context: Context?, layoutBasic: LayoutBasic) {
        // getLayoutBasic turns this name back with valueOf, which throws IllegalArgumentException
        // for a stored name that matches no LayoutBasic constant.
        putString(context, KEY_LAYOUT_BASIC, layoutBasic.name)
    }
}
