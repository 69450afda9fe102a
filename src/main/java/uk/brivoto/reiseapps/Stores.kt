/*
 * Decides which app store opens the app entries and builds store intents and share links for it.
 * store() returns the saved "store" preference; without one it falls back to a device default
 * cached in defaultStore. chooseStore() writes that preference and then calls show(). openStore()
 * tries store intents in an order that depends on store() and falls back to a web page from
 * storeWebLink(). askSharePlatform() passes a chosen platform key to a caller that can feed
 * storeWebLink().
 */
package uk.brivoto.reiseapps

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri

/**
 * Device default, computed at most once per process and used only while no preference is saved.
 */
private var defaultStore: String? = null
// Apps öffnen sich im Store des Nutzers. Standard: Android -> Google Play,
// Huawei-Geräte (kein Google Play) -> Huawei AppGallery. Wahlweise auch
// der Aurora Store.
const val STORE_PLAY = "play"
const val STORE_HUAWEI = "huawei"
const val STORE_AURORA = "aurora"
const val STORE_IOS = "ios" // Links nur zum Teilen (kein installierbarer iPhone-Store auf Android)
const val PKG_AURORA = "com.aurora.store"
private const val PKG_HUAWEI = "com.huawei.appmarket"
private const val PKG_PLAY = "com.android.vending"
const val AURORA_SEITE = "https://f-droid.org/packages/com.aurora.store/"

// Anzeigenamen der Store-Optionen (für Menüs und Bedienhilfe).
fun storeName(s: String) = when (s) {
    STORE_HUAWEI -> "Huawei AppGallery"
    STORE_AURORA -> "Aurora Store"
    STORE_IOS -> "iPhone (App Store)"
    else -> "Google Play"
}

/**
 * Gives true when getPackageInfo finds the package; any exception, such as the package not being
 * found, gives false.
 */
fun MainActivity.hasPkg(p: String) = try {
    @Suppress("DEPRECATION") packageManager.getPackageInfo(p, 0); true
} catch (e: Exception) { false }

fun MainActivity.store(): String {
    prefs.getString("store", null)?.let { return it }
    // Huawei becomes the default only when Play is absent and AppGallery is present; with both
    // installed the result is play.
    if (defaultStore == null) defaultStore = if (!hasPkg(PKG_PLAY) && hasPkg(PKG_HUAWEI)) STORE_HUAWEI else STORE_PLAY
    return defaultStore!!
}

fun MainActivity.chooseStore() {
    // Only these three can be saved here, so STORE_IOS is never written by this dialog. If store()
    // is not among them, indexOf gives -1 and no item starts checked.
    val keys = arrayOf(STORE_PLAY, STORE_AURORA, STORE_HUAWEI)
    val labels = keys.map { storeName(it) }.toTypedArray()
    AlertDialog.Builder(this)
        .setTitle(t("Apps öffnen in"))
        .setSingleChoiceItems(labels, keys.indexOf(store())) { dlg, which ->
            dlg.dismiss()
            // Picking Aurora while it is not installed saves nothing and instead offers the
            // F-Droid download page.
            if (keys[which] == STORE_AURORA && !hasPkg(PKG_AURORA)) {
                AlertDialog.Builder(this)
                    .setTitle("Aurora Store")
                    .setMessage(t("Der Aurora Store ist noch nicht installiert. Er ist eine freie App, die Apps als Originaldatei direkt von Google Play lädt."))
                    .setPositiveButton(t("Herunterladen")) { _, _ -> openUrl(AURORA_SEITE) }
                    .setNegativeButton(t("Abbrechen"), null).show()
                return@setSingleChoiceItems
            }
            prefs.edit().putString("store", keys[which]).apply(); show()
        }
        .setNegativeButton(t("Abbrechen"), null).show()
}

fun MainActivity.openStore(a: AppEntry) {
    val q = Uri.encode(a.name)
    // With a package name the intent opens its details page, otherwise a search for the encoded
    // name; for example "Bahn App" becomes "Bahn%20App".
    val content = Intent(Intent.ACTION_VIEW, Uri.parse(if (a.pkg != null) "market://details?id=${a.pkg}" else "market://search?q=$q&c=apps")).setPackage(PKG_PLAY)
    val huawei = Intent(Intent.ACTION_VIEW, Uri.parse(if (a.pkg != null) "appmarket://details?id=${a.pkg}" else "appmarket://search?q=$q")).setPackage(PKG_HUAWEI)
    val aurora = Intent(Intent.ACTION_VIEW, Uri.parse(if (a.pkg != null) "market://details?id=${a.pkg}" else "market://search?q=$q")).setPackage(PKG_AURORA)
    val order = when (store()) {
        STORE_HUAWEI -> listOf(huawei, content)   // AppGallery bevorzugt
        STORE_AURORA -> listOf(aurora, content, huawei) // Fallback-Kette
        else -> listOf(content, huawei)
    }
    // startActivity throws when the package is missing or cannot handle the URI, so the loop moves
    // on to the next intent; the first one that starts ends the method.
    for (intent in order) try { startActivity(intent); return } catch (e: Exception) {} // nächster Store als Fallback
    // storeWebLink returns null only for STORE_IOS without an ID, and then nothing is opened.
    openUrl(storeWebLink(a, store()) ?: return) // letzte Rettung: Webseite
}

// Diese App gezielt im Aurora Store öffnen; sonst die Aurora-Seite zum Herunterladen.
fun MainActivity.openInAurora(a: AppEntry) {
    // Aurora is targeted only with a package name and an installed Aurora; otherwise, or if the
    // start fails, the download page opens.
    if (a.pkg != null && hasPkg(PKG_AURORA)) try {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${a.pkg}")).setPackage(PKG_AURORA))
    } catch (e: Exception) { openUrl(AURORA_SEITE) }
    else openUrl(AURORA_SEITE)
}

// Reine https-Seite im gewählten Store — zum Verschicken (plattformübergreifend: Google Play, iPhone-App-Store, Huawei AppGallery).
fun storeWebLink(a: AppEntry, s: String): String? = when {
    // An ios value of 0 or less counts as having no App Store ID.
    s == STORE_IOS -> if (a.ios > 0) "https://apps.apple.com/app/id${a.ios}" else null // nur mit App-Store-ID sinnvoll
    s == STORE_HUAWEI -> "https://appgallery.huawei.com/search/${Uri.encode(a.name)}"
    a.pkg != null -> "https://play.google.com/store/apps/details?id=${a.pkg}"
    else -> "https://play.google.com/store/search?q=${Uri.encode(a.name)}&c=apps"
}

// Fragt bei App-Links nach der Plattform.
fun MainActivity.askSharePlatform(go: (String) -> Unit) {
    // Keys and labels match by index, so both arrays must keep the same order.
    val keys = arrayOf(STORE_PLAY, STORE_IOS, STORE_HUAWEI)
    val items = arrayOf("🤖  Android (Google Play)", "🍎  iPhone (App Store)", "📱  Huawei (AppGallery)")
    AlertDialog.Builder(this)
        .setTitle(t("Links für welches Handy?"))
        .setItems(items) { _, which -> go(keys[which]) }
        .setNegativeButton(t("Abbrechen"), null).show()
}

fun MainActivity.storeShort() =
    when (store()) { STORE_HUAWEI -> "AppGallery"; STORE_AURORA -> "Aurora Store"; else -> "Play Store" }
