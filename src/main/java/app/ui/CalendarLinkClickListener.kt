/*
 * Acts on a button chosen in a calendar dialog. For action 0, button 0 opens the web calendar with
 * the URL as its cid parameter, button 1 hands the URL to any app that can view it, and any other
 * button copies linkText. Any other action passes the URL to an ICalDownloadTask run on
 * Background.executor.
 */
package app.ui

class CalendarLinkClickListener(val activity: MainActivity, val url: String, val linkText: String, val action: Int) : android.content.DialogInterface.OnClickListener {
    override fun onClick(dialog: android.content.DialogInterface, which: Int) {
        when (action) {
            0/*CALENDAR*/ -> when (which) {
                // Uri.encode keeps characters such as & and ? in the URL from ending the cid query
                // parameter early.
                0 -> activity.openLink("https://calendar.google.com/calendar/r?cid=" + android.net.Uri.encode(url))
                // If no app takes the view intent, the catch copies linkText to the clipboard so
                // the user still keeps the link.
                1 -> try { activity.startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(url))) }
                catch (e: Exception) {
                    (activity.getSystemService(android.content.Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager).setPrimaryClip(android.content.ClipData.newPlainText("Kalender", linkText))
                    activity.showToast("Keine Kalender-App gefunden. Der Link ist kopiert.".formatText())
                }
                else -> { (activity.getSystemService(android.content.Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager).setPrimaryClip(android.content.ClipData.newPlainText("Kalender", linkText)); activity.showToast("Link kopiert".formatText()) }
            }
            else -> Background.executor.execute(kotlin.run { val iCalDownload = ICalDownloadTask(activity.applicationContext, url, linkText, activity, 0); iCalDownload })
        }
    }
}
