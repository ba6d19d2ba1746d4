/*
 * Each builder returns an Intent for one action type, and the caller starts it. Arguments go into
 * the URI or the extra unchecked, so a null number gives "tel:null" and a null package gives
 * "id=null". Wallet passes are simply opened as URLs, and the context argument is unused wherever
 * the body does not read it.
 */
package com.oblazo.android.commons.utils

import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * Builds the intents of the action types. Each carries FLAG_ACTIVITY_NEW_TASK, since callers may
 * start them from a non-activity context.
 */
object IntentUtils {

    /**
     * Opens the wallet pass URL.
     */
    @JvmStatic
    fun getWalletIntent(context: Context, wallet: String): Intent = getOpenURLIntent(wallet)

    /**
     * Opens the given activity class of the app, or the app's launch intent when the class name is
     * null; null when the app has no launch activity.
     */
    @JvmStatic
    fun getAppIntent(context: Context, defaultActivity: String?): Intent? {
        val intent = if (defaultActivity != null) {
            // setClassName with a context takes the package from that context, so the class must
            // belong to this app.
            Intent().setClassName(context, defaultActivity)
        } else {
            context.packageManager.getLaunchIntentForPackage(context.packageName)
        }
        // The ?. call returns null for a missing launch intent instead of throwing.
        return intent?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    /**
     * Opens the dialer with the number.
     */
    @JvmStatic
    fun getCallIntent(call: String?): Intent =
        Intent(Intent.ACTION_DIAL, Uri.parse("tel:$call")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    /**
     * Opens the store page of the package name.
     */
    @JvmStatic
    fun getMarketIntent(context: Context, market: String?): Intent =
        Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$market")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    /**
     * Shares the text through a chooser.
     */
    @JvmStatic
    fun getShareIntent(context: Context, share: String?): Intent {
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, share)
        // The flag goes on the chooser intent, which is the one actually started, and the chooser
        // has no title.
        return Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    /**
     * Opens the URL, or app deep link, in whatever handles it.
     */
    @JvmStatic
    fun getOpenURLIntent(url: String): Intent =
        Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
}
