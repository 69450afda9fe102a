/*
 * Holds one catalog app's eighteen values in public final fields set once by the constructor.
 * Equality compares every field, hashCode folds every field into one number, and toString prints
 * them all. Any field added or removed must be reflected in all three methods, so that equal
 * entries keep equal hashes.
 */
package app.ui;

import java.util.List;

/**
 * An app catalog entry: name, package, URLs, category, note, flags, usage, requirement, location,
 * countries, download URL, iOS id, icon URL, home URL and platforms.
 */
public final class AppEntry {
    public final String note;
    public final String packageName;
    public final String source;
    public final String requirement;
    public final List countries;
    public final boolean essential;
    public final String category;
    public final String downloadUrl;
    public final String url;
    public final String usage;
    public final List platforms;
    public final long iosId;
    public final boolean noStore;
    public final String iconUrl;
    public final String name;
    public final boolean owned;
    public final String location;
    public final String homeUrl;

    public AppEntry(String name, String packageName, String url, String category, String note, boolean owned, String source, boolean essential, String usage, String requirement, String location, List countries, boolean noStore, String downloadUrl, long iosId, String iconUrl, String homeUrl, List platforms) {
        // Of all the arguments, only homeUrl is passed to m.g_2.e, with the label "home", and this
        // happens before any field is assigned.
        m.g_2.e(homeUrl, "home");
        this.name = name;
        this.packageName = packageName;
        this.url = url;
        this.category = category;
        this.note = note;
        this.owned = owned;
        this.source = source;
        this.essential = essential;
        this.usage = usage;
        this.requirement = requirement;
        this.location = location;
        this.countries = countries;
        this.noStore = noStore;
        this.downloadUrl = downloadUrl;
        this.iosId = iosId;
        this.iconUrl = iconUrl;
        this.homeUrl = homeUrl;
        this.platforms = platforms;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof AppEntry)) {
            return false;
        }
        AppEntry appEntry = (AppEntry) obj;
        // Booleans and iosId are compared with ==, and every other field goes through m.g_2.a. The
        // result is true only when all eighteen pairs match.
        return m.g_2.a(this.name, appEntry.name) && m.g_2.a(this.packageName, appEntry.packageName) && m.g_2.a(this.url, appEntry.url) && m.g_2.a(this.category, appEntry.category) && m.g_2.a(this.note, appEntry.note) && this.owned == appEntry.owned && m.g_2.a(this.source, appEntry.source) && this.essential == appEntry.essential && m.g_2.a(this.usage, appEntry.usage) && m.g_2.a(this.requirement, appEntry.requirement) && m.g_2.a(this.location, appEntry.location) && m.g_2.a(this.countries, appEntry.countries) && this.noStore == appEntry.noStore && m.g_2.a(this.downloadUrl, appEntry.downloadUrl) && this.iosId == appEntry.iosId && m.g_2.a(this.iconUrl, appEntry.iconUrl) && m.g_2.a(this.homeUrl, appEntry.homeUrl) && m.g_2.a(this.platforms, appEntry.platforms);
    }

    @Override
    public final int hashCode() {
        // The name is dereferenced without a null guard, so a null name throws
        // NullPointerException here. A null packageName, url, source, downloadUrl or iconUrl
        // simply contributes 0.
        int hashCode = this.name.hashCode() * 31;
        String pkg = this.packageName;
        // Each step adds one field's hash to the running value and then multiplies by 31. For
        // example, a name hash of 5 with a null packageName gives (5 * 31 + 0) * 31 = 4805.
        int hash = (hashCode + (pkg == null ? 0 : pkg.hashCode())) * 31;
        String link = this.url;
        // The category and the note are each folded in by m.d_2.a, which is handed the running
        // value and 31.
        hash = m.d_2.a(m.d_2.a((hash + (link == null ? 0 : link.hashCode())) * 31, 31, this.category), 31, this.note);
        hash = (Boolean.hashCode(this.owned) + hash) * 31;
        String src = this.source;
        hash = (hash + (src == null ? 0 : src.hashCode())) * 31;
        hash = m.d_2.a(m.d_2.a(m.d_2.a((Boolean.hashCode(this.essential) + hash) * 31, 31, this.usage), 31, this.requirement), 31, this.location);
        // The countries list goes through m.d_2.b rather than the inline null check used for the
        // strings.
        hash = m.d_2.b(this.countries, hash, 31);
        hash = (Boolean.hashCode(this.noStore) + hash) * 31;
        String download = this.downloadUrl;
        hash = (hash + (download == null ? 0 : download.hashCode())) * 31;
        hash = (Long.hashCode(this.iosId) + hash) * 31;
        String icon = this.iconUrl;
        hash = m.d_2.a((hash + (icon != null ? icon.hashCode() : 0)) * 31, 31, this.homeUrl);
        // Platforms is added last with no trailing multiply, and a null list throws
        // NullPointerException here.
        return this.platforms.hashCode() + hash;
    }

    @Override
    public final String toString() {
        // The printed labels are shorter than the field names: pkg, cat, mine for owned, ess, use,
        // req, where, nostore, dl, ios, ic and pn.
        return "AppEntry(name=" + this.name + ", pkg=" + this.packageName + ", url=" + this.url + ", cat=" + this.category + ", note=" + this.note + ", mine=" + this.owned + ", source=" + this.source + ", ess=" + this.essential + ", use=" + this.usage + ", req=" + this.requirement + ", where=" + this.location + ", countries=" + this.countries + ", nostore=" + this.noStore + ", dl=" + this.downloadUrl + ", ios=" + this.iosId + ", ic=" + this.iconUrl + ", home=" + this.homeUrl + ", pn=" + this.platforms + ")";
    }
}
