package uk.brivoto.reiseapps

/** Registrierungsstand je Anbieter: Haken, Konto und Notiz. */
data class Reg(
    var name: String,
    var pkg: String?,
    var registered: Boolean = false,
    var account: String = "",
    var notes: String = "",
    var updated: Long = System.currentTimeMillis(),
) {
    /**
     * Name, pkg and updated are ignored here.
     */
    fun isEmpty() = !registered && account.isBlank() && notes.isBlank()
}
