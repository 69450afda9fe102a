/*
 * Builds the app-list screen. buildResults filters (AppEntry, Boolean) pairs by the activity's
 * search query and its selected category keys, groups the survivors by category, orders the groups
 * and flattens them into header, note and row items for an ItemListAdapter. createAppPicker
 * assembles the whole screen (back button, search field, category chips) and fills the adapter.
 * refreshResults rebuilds the items with a temporary query and key set, then puts the activity's
 * own values back. createAppRowHolder builds a row's views once, and bindAppRow fills them, using
 * loadIcon to pick the installed icon, a bundled logo, a downloaded image or a colored letter,
 * with the static logoCache and the ImageCache maps shared across all calls.
 */
package app.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import arrays.HashUtil;
import arrays.Intrinsics;
import arrays.ObjectHolder;
import base.Compare;
import base.Pair;
import collections.CollectionUtil;
import collections.EmptyList;
import collections.Iterables;
import collections.ListBuilder;
import functions.ActionCallback;
import holders.IconHolder;
import regex.StringUtils;

/**
 * Every member is static and the class is abstract, so the helpers are called on the class and no
 * instance is made.
 */
public abstract class ButtonFactory {
    // Packages whose logo is bundled under assets/logos
    public static final Set<String> logoPackages = Compare.setOf(new String[]{"app.roamrate", "de.brivoto.nahbar", "org.fdroid.fdroid",
            "com.aurora.store"});
    /**
     * Keyed by package name and filled lazily by loadIcon, which stores the decode result even
     * when it is null; nothing in this class removes entries.
     */
    public static final HashMap<String, Bitmap> logoCache = new HashMap<>();

    /**
     * The caller passes str as the message shown when nothing matches, and z as permission to use
     * collapsible CategoryFilter headers. An entry passes when expandedKeys is empty or contains
     * its category key from MainActivity.nameOf. When the trimmed query is non-empty, the entry
     * must also contain the query in its name, its note or its category's name. All three are
     * compared in lower case.
     */
    public static final ArrayList buildResults(MainActivity mainActivity, List list, String str, boolean z) {
        ArrayList arrayList = new ArrayList<>();
        // The query is trimmed and lower-cased with Locale.ROOT, like the fields it is compared
        // with, so matching does not depend on the device locale.
        String string = StringUtils.trim(mainActivity.searchQuery).toString();
        Locale locale = Locale.ROOT;
        Intrinsics.checkNotNullExpressionValue(locale, "ROOT");
        String lowerCase = string.toLowerCase(locale);
        Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
        // Maps each filtered category id to its lower-case name, so a search can match through the
        // category. For example, the query "bank" keeps an entry filed under a category named
        // "Banking" even when its own name and note lack the word.
        HashMap hashMap = new HashMap();
        Iterator it = mainActivity.getFilteredPlaces().iterator();
        while (it.hasNext()) {
            Category category = (Category) it.next();
            String str2 = category.id;
            String lowerCase2 = category.name.toLowerCase(locale);
            Intrinsics.checkNotNullExpressionValue(lowerCase2, "toLowerCase(...)");
            hashMap.put(str2, lowerCase2);
        }
        ArrayList arrayList2 = new ArrayList();
        for (Object next : list) {
            Pair pair = (Pair) next;
            AppEntry appEntry = (AppEntry) pair.first;
            // The category filter comes first: with no keys selected, every category passes.
            if (mainActivity.expandedKeys.isEmpty() || mainActivity.expandedKeys.contains(MainActivity.nameOf(appEntry))) {
                // With an empty query, every entry that passed the category filter is kept.
                if (lowerCase.length() == 0) {
                    arrayList2.add(next);
                } else {
                    String lowerCase3 = appEntry.name.toLowerCase(locale);
                    Intrinsics.checkNotNullExpressionValue(lowerCase3, "toLowerCase(...)");
                    if (StringUtils.contains(lowerCase3, lowerCase, false)) {
                        arrayList2.add(next);
                    } else {
                        String lowerCase4 = appEntry.note.toLowerCase(locale);
                        Intrinsics.checkNotNullExpressionValue(lowerCase4, "toLowerCase(...)");
                        if (StringUtils.contains(lowerCase4, lowerCase, false)) {
                            arrayList2.add(next);
                        } else {
                            // Looked up by the entry's category key; a key that is not among the
                            // filtered places gives null, and the entry is dropped.
                            String str3 = (String) hashMap.get(MainActivity.nameOf(appEntry));
                            if (str3 != null && StringUtils.contains(str3, lowerCase, false)) {
                                arrayList2.add(next);
                            }
                        }
                    }
                }
            }
        }
        // With no matches, the result is the single TextBlock carrying str, with no headers or
        // rows.
        if (arrayList2.isEmpty()) {
            arrayList.add(new TextBlock(str));
            return arrayList;
        }
        // Category ids in filtered-places order, handed to SortComparator to order the group keys;
        // sizeOrDefault only sizes the new list.
        ArrayList<Category> filteredPlaces = mainActivity.getFilteredPlaces();
        ArrayList arrayList3 = new ArrayList(Iterables.sizeOrDefault(filteredPlaces, 10));
        for (Category category2 : filteredPlaces) {
            arrayList3.add(category2.id);
        }
        // The LinkedHashMap keeps group keys in first-seen order, and each group's list keeps the
        // input order of its pairs until the sort further down.
        LinkedHashMap linkedHashMap = new LinkedHashMap();
        for (Object next2 : arrayList2) {
            String nameOf = MainActivity.nameOf(((AppEntry) ((Pair) next2).first));
            Object obj = linkedHashMap.get(nameOf);
            if (obj == null) {
                obj = new ArrayList();
                linkedHashMap.put(nameOf, obj);
            }
            ((List) obj).add(next2);
        }
        List<String> sortedKeys = CollectionUtil.sortedWith(linkedHashMap.keySet(), new SortComparator(6, arrayList3));
        City city = mainActivity.selectedCity;
        String str4 = city != null ? city.name : null;
        // Collapsible headers are used only when the caller allows them, no category is selected,
        // the query is empty and there are at least two groups. A single group, or any search,
        // gets plain TextNote headers instead.
        boolean z2 = z && mainActivity.expandedKeys.isEmpty() && lowerCase.length() == 0 && sortedKeys.size() > 1;
        for (String str5 : sortedKeys) {
            List list2 = (List) linkedHashMap.get(str5);
            if (list2 != null) {
                // Linear search for the Category whose id equals the group key; obj2 stays null
                // when the key names no filtered place.
                Iterator it2 = mainActivity.getFilteredPlaces().iterator();
                Object obj2 = null;
                while (true) {
                    if (!it2.hasNext()) {
                        break;
                    }
                    Object next3 = it2.next();
                    if (Intrinsics.areEqual(((Category) next3).id, str5)) {
                        obj2 = next3;
                        break;
                    }
                }
                Category category3 = (Category) obj2;
                // Only the selected city applies when every entry in the group is flagged
                boolean z3;
                // The loop stops at the first pair whose Boolean is false. Without a selected
                // city, z3 is false whatever the flags say.
                if (str4 != null) {
                    z3 = true;
                    for (Object entry : list2) {
                        if (!((Boolean) ((Pair) entry).second)) {
                            z3 = false;
                            break;
                        }
                    }
                } else {
                    z3 = false;
                }
                // In collapsible mode each group gets a CategoryFilter header. A key missing from
                // seenItems skips straight to the next group, so only groups in seenItems show
                // their notes and rows.
                if (z2) {
                    boolean contains = mainActivity.seenItems.contains(str5);
                    arrayList.add(new CategoryFilter(str5, category3, list2, z3, contains));
                    if (!contains) {
                        continue;
                    }
                } else {
                    // Without a matching Category, the header falls back to the phone emoji and
                    // the raw key. For example, key "maps" gives "📱 MAPS".
                    String icon = category3 != null ? category3.icon : "📱";
                    String name;
                    if (category3 == null || (name = category3.name) == null) {
                        name = str5;
                    }
                    // The header is upper-cased with Localizer.locale, unlike the matching above,
                    // which uses Locale.ROOT.
                    String upperName = name.toUpperCase(Localizer.locale);
                    Intrinsics.checkNotNullExpressionValue(upperName, "toUpperCase(...)");
                    String str6 = icon + " " + upperName;
                    // When every entry in the group is flagged, the formatted "nur {0}" text with
                    // the selected city's name is appended after " · ", also upper-cased.
                    if (z3) {
                        String upperCase = EventHelper.formatText("nur {0}", str4).toUpperCase(Localizer.locale);
                        Intrinsics.checkNotNullExpressionValue(upperCase, "toUpperCase(...)");
                        str6 = str6 + " · " + upperCase;
                    }
                    arrayList.add(new TextNote(str6));
                }
                // str has served its purpose once the empty-result case is past, so it is reused
                // for the country description, or "" when the country or its description is
                // missing.
                Country country = mainActivity.selectedCountry;
                if (country == null || (str = country.description) == null) {
                    str = "";
                }
                // Only the "lgbtq" group gets these extras: a DetailText when the description is
                // not blank, and then the FallbackStore item in every case.
                if (Intrinsics.areEqual(str5, "lgbtq") && !StringUtils.isBlank(str)) {
                    arrayList.add(new DetailText(str));
                }
                if (Intrinsics.areEqual(str5, "lgbtq")) {
                    arrayList.add(FallbackStore.INSTANCE);
                }
                // Rows follow ListOrderComparator order. Each row gets its flag plus first and
                // last markers: three entries give (first, -), (-, -), (-, last), and a single
                // entry is both first and last.
                List sortedEntries = CollectionUtil.sortedWith(list2, new ListOrderComparator());
                int size = sortedEntries.size();
                int i = 0;
                while (i < size) {
                    AppEntry appEntry2 = (AppEntry) ((Pair) sortedEntries.get(i)).first;
                    boolean booleanValue = ((Boolean) ((Pair) sortedEntries.get(i)).second).booleanValue();
                    boolean z4 = i == 0;
                    boolean z5 = i == sortedEntries.size() - 1;
                    arrayList.add(new AppResultRow(appEntry2, booleanValue, z4, z5));
                    i++;
                }
            }
        }
        return arrayList;
    }

    /**
     * Tries icon sources in a fixed order and returns as soon as one sets an image. First comes
     * the installed app's own icon (only when z is true and a package name exists). Then a bundled
     * logo for packages in logoPackages, then the image at iconUrl from cache or download, and
     * last a colored letter.
     */
    public static final void loadIcon(final MainActivity mainActivity, final IconHolder iconHolder, final AppEntry appEntry, boolean z) {
        Bitmap bitmap;
        Intrinsics.checkNotNullParameter(mainActivity, "<this>");
        Intrinsics.checkNotNullParameter(appEntry, "a");
        if (z && appEntry.packageName != null) {
            Drawable drawable = null;
            // PackageManager.getApplicationIcon throws NameNotFoundException for a package that is
            // not installed; any exception is swallowed, and the next source is tried.
            try {
                Drawable applicationIcon = mainActivity.getPackageManager().getApplicationIcon(appEntry.packageName);
                if (applicationIcon != null) {
                    drawable = applicationIcon;
                }
            } catch (Exception unused) {
            }
            if (drawable != null) {
                BitmapCache bitmapCache = ImageCache.bitmapCache;
                ImageCache.clearTag((ImageView) iconHolder.image);
                // The system icon is shown with false: FIT_CENTER, no rounded card background and
                // no clipping.
                showIconView(iconHolder, mainActivity, false);
                ((ImageView) iconHolder.image).setImageDrawable(drawable);
                return;
            }
        }
        String str = appEntry.packageName;
        if (str != null && logoPackages.contains(str)) {
            HashMap<String, Bitmap> hashMap = logoCache;
            bitmap = hashMap.get(str);
            if (bitmap == null) {
                try {
                    // The asset path is built from the package name, for example
                    // "logos/org.fdroid.fdroid.png".
                    InputStream open = mainActivity.getAssets().open("logos/" + str + ".png");
                    // Compare.closeFinally closes the stream on both the success and the failure
                    // path. An exception from open or decode leaves bitmap null, and
                    // BitmapFactory.decodeStream also returns null for data it cannot decode.
                    try {
                        bitmap = BitmapFactory.decodeStream(open);
                    } catch (Throwable th) {
                        Compare.closeFinally(open, th);
                        throw th;
                    }
                    Compare.closeFinally(open, null);
                } catch (Exception unused2) {
                    bitmap = null;
                }
                // The result is cached even when null; a later get then returns null again, and
                // the asset is opened once more.
                hashMap.put(str, bitmap);
            }
            if (bitmap != null) {
                BitmapCache bitmapCache2 = ImageCache.bitmapCache;
                ImageCache.clearTag((ImageView) iconHolder.image);
                showIconView(iconHolder, mainActivity, true);
                ((ImageView) iconHolder.image).setImageBitmap(bitmap);
                return;
            }
        }
        String str2 = appEntry.iconUrl;
        if (str2 != null) {
            // The image view is shown in its rounded, cropped form before any image arrives, so
            // the slot keeps its place while loading.
            showIconView(iconHolder, mainActivity, true);
            BitmapCache bitmapCache3 = ImageCache.bitmapCache;
            Bitmap bitmap3 = (Bitmap) bitmapCache3.get(str2);
            if (bitmap3 != null) {
                ImageCache.clearTag((ImageView) iconHolder.image);
                ((ImageView) iconHolder.image).setImageBitmap(bitmap3);
                return;
            }
            ((ImageView) iconHolder.image).setImageDrawable(null);
            File cacheDir = mainActivity.getCacheDir();
            Intrinsics.checkNotNullExpressionValue(cacheDir, "getCacheDir(...)");
            // Target size for the downloaded image, the same 42 dp that createIconHolder gives the
            // icon view.
            int dpToPx = AppUtils.dpToPx(mainActivity, 42);
            ImageView imageView = (ImageView) iconHolder.image;
            // Run instead of a download when the URL is known to have failed, and kept with the
            // pending request otherwise.
            IconLoadCallback fallback = new IconLoadCallback(iconHolder, mainActivity, appEntry, 3);
            imageView.setTag(str2);
            Bitmap cached = (Bitmap) bitmapCache3.get(str2);
            if (cached != null) {
                synchronized (ImageCache.viewUrls) {
                    ImageCache.viewUrls.remove(imageView);
                }
                imageView.setImageBitmap(cached);
                return;
            }
            // A URL that failed before is not fetched again
            synchronized (ImageCache.failedUrls) {
                if (ImageCache.failedUrls.contains(str2)) {
                    synchronized (ImageCache.viewUrls) {
                        ImageCache.viewUrls.remove(imageView);
                    }
                    fallback.invoke();
                    return;
                }
            }
            // Records the URL this view now waits for; a put replaces any URL the view waited for
            // before.
            synchronized (ImageCache.viewUrls) {
                ImageCache.viewUrls.put(imageView, str2);
            }
            Boolean wasListened;
            // put returns the previous value, so null means the view has not been seen before. The
            // DetachListener is then attached only once per view, however many times it is
            // rebound.
            synchronized (ImageCache.listenedViews) {
                wasListened = (Boolean) ImageCache.listenedViews.put(imageView, Boolean.TRUE);
            }
            if (wasListened == null) {
                imageView.addOnAttachStateChangeListener(new DetachListener(imageView));
            }
            // Requests for a URL already being downloaded wait for that download
            synchronized (ImageCache.pendingRequests) {
                ArrayList requests = (ArrayList) ImageCache.pendingRequests.get(str2);
                if (requests != null) {
                    requests.add(new PendingRequest(imageView, fallback));
                    return;
                }
                // The first request for a URL creates the waiting list and goes on to start the
                // one download. Later requests only append. For example, two rows with the same
                // iconUrl bound before the image arrives give one ImageDownloadTask and two
                // PendingRequests.
                ImageCache.pendingRequests.put(str2, ListBuilder.arrayListOf(new PendingRequest[]{new PendingRequest(imageView, fallback)}));
            }
            // The download runs on ImageCache.executor, after the pendingRequests lock has been
            // released.
            ImageCache.executor.execute(new ImageDownloadTask(cacheDir, str2, dpToPx));
            return;
        }
        BitmapCache bitmapCache5 = ImageCache.bitmapCache;
        ImageCache.clearTag((ImageView) iconHolder.image);
        // With no package icon, logo or URL, the entry gets the letter placeholder.
        showLetterIcon(iconHolder, mainActivity, appEntry);
    }

    /**
     * The color index uses floorMod, so the same name always gets the same color and a negative
     * hashCode still gives a valid index. For example, hash -7 with 5 colors gives 3, where %
     * would give -2. colors must be non-empty, since floorMod by zero throws ArithmeticException.
     */
    public static final void showLetterIcon(IconHolder iconHolder, MainActivity mainActivity, AppEntry appEntry) {
        ImageView imageView = (ImageView) iconHolder.image;
        // 8 is View.GONE and 0 is View.VISIBLE, here and in the other visibility calls.
        imageView.setVisibility(8);
        imageView.setImageDrawable(null);
        int i = mainActivity.colors[Math.floorMod(appEntry.name.hashCode(), mainActivity.colors.length)];
        // The first character of the trimmed name, upper-cased with Locale.ROOT.
        String firstLetter = StringUtils.take(StringUtils.trim(appEntry.name).toString(), 1);
        Locale locale = Locale.ROOT;
        Intrinsics.checkNotNullExpressionValue(locale, "ROOT");
        String upperCase = firstLetter.toUpperCase(locale);
        Intrinsics.checkNotNullExpressionValue(upperCase, "toUpperCase(...)");
        TextView letter = (TextView) iconHolder.letter;
        letter.setText(upperCase);
        letter.setBackground(AppUtils.roundedBackground(mainActivity, i, 12.0f, null));
        letter.setVisibility(0);
    }

    /**
     * Swaps the letter out for the image view. With z true the image is center-cropped inside a
     * rounded card background and clipped to that outline. With z false it is fit-centered with no
     * background or clipping.
     */
    public static final void showIconView(IconHolder iconHolder, MainActivity mainActivity, boolean z) {
        ((TextView) iconHolder.letter).setVisibility(8);
        ImageView imageView = (ImageView) iconHolder.image;
        imageView.setVisibility(0);
        imageView.setScaleType(z ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
        imageView.setBackground(z ? AppUtils.roundedBackground(mainActivity, mainActivity.getStyles().card, 12.0f, null) : null);
        imageView.setClipToOutline(z);
    }

    /**
     * installed is computed once and drives the icon source, the details text and color, and the
     * button's label, colors and click action. z shows the city badge and is passed to the row's
     * click and long-click handlers.
     */
    public static final void bindAppRow(final MainActivity mainActivity, final AppRowHolder appRowHolder, AppEntry appEntry, final boolean z) {
        String countriesText;
        Intrinsics.checkNotNullParameter(mainActivity, "<this>");
        Intrinsics.checkNotNullParameter(appEntry, "a");
        boolean installed = EventHelper.isInstalled(mainActivity, appEntry.packageName);
        loadIcon(mainActivity, appRowHolder.iconHolder, appEntry, installed);
        appRowHolder.titleView.setText(appEntry.name);
        // The essential badge shows only for entries that are essential and not owned.
        appRowHolder.essentialBadge.setVisibility((appEntry.essential && !appEntry.owned) ? 0 : 8);
        Set set = mainActivity.hiddenCategories;
        AppStore store = AppStore.INSTANCE;
        // The worldwide badge is shown when the entry's AppStore key is in hiddenCategories.
        appRowHolder.worldwideBadge.setVisibility(set.contains(AppStore.keyOf(appEntry)) ? 0 : 8);
        if (z) {
            TextView textView = appRowHolder.cityText;
            City city = mainActivity.selectedCity;
            // Shows the selected city's name, or the formatted "Stadt" text when no city is
            // selected.
            textView.setText("🏙️ ".concat(city != null ? city.name : EventHelper.formatText("Stadt")));
            textView.setVisibility(0);
        } else {
            appRowHolder.cityText.setVisibility(8);
        }
        Country country = mainActivity.selectedCountry;
        // A countries line appears only when the selected country's code is "ALL"; in any other
        // case it is hidden.
        if (country != null && Intrinsics.areEqual(country.code, "ALL")) {
            Map map = (Map) mainActivity.routeMap;
            List list = (List) map.get(AppStore.keyOf(appEntry));
            if (list == null) {
                list = EmptyList.INSTANCE;
            }
            List list2 = list;
            // Location "all" shows the worldwide label. An empty route list hides the line. Up to
            // three countries are joined with three spaces. For more, the first two are shown plus
            // "+{0} weitere" with size minus two, so five countries show two names and a count of
            // 3.
            if (appEntry.location.equals("all")) {
                countriesText = EventHelper.formatText("🌍 Weltweit");
            } else if (list2.isEmpty()) {
                countriesText = null;
            } else {
                if (list2.size() <= 3) {
                    countriesText = CollectionUtil.joinToString(list2, "   ", null, null, null, 62);
                } else {
                    countriesText = HashUtil.concat(CollectionUtil.joinToString(CollectionUtil.take(list2, 2), "   ", null, null, null, 62), "   ", EventHelper.formatText("+{0} weitere", Integer.valueOf(list2.size() - 2)));
                }
            }
        } else {
            countriesText = null;
        }
        setTextOrHide(appRowHolder.countriesView, countriesText);
        // Details combine the installed marker and a non-blank note with " · ", and show in the
        // success color when the app is installed.
        ArrayList arrayList = new ArrayList();
        if (installed) {
            arrayList.add(EventHelper.formatText("✓ installiert"));
        }
        String str2 = appEntry.note;
        if (!StringUtils.isBlank(str2)) {
            arrayList.add(str2);
        }
        setTextOrHide(appRowHolder.detailsView, !arrayList.isEmpty() ? CollectionUtil.joinToString(arrayList, " · ", null, null, null, 62) : null);
        appRowHolder.detailsView.setTextColor(installed ? mainActivity.getStyles().success : mainActivity.getStyles().textSecondary);
        // The account line is built only from a stored Registration that has a username, the
        // registered flag or a note. Parts are username, registered mark and a note emoji, in that
        // order. For example, a registered user "x" without a note gives "👤 x  ·  ✓ registriert".
        Registration entry = store.getEntry(appEntry);
        String accountText;
        if (entry != null) {
            String note = entry.note;
            boolean registered = entry.registered;
            String username = entry.username;
            if (registered || !StringUtils.isBlank(username) || !StringUtils.isBlank(note)) {
                ArrayList parts = new ArrayList();
                if (!StringUtils.isBlank(username)) {
                    parts.add(username);
                }
                if (registered) {
                    parts.add(EventHelper.formatText("✓ registriert"));
                }
                if (!StringUtils.isBlank(note)) {
                    parts.add("📝");
                }
                accountText = "👤 ".concat(CollectionUtil.joinToString(parts, "  ·  ", null, null, null, 62));
            } else {
                accountText = null;
            }
        } else {
            accountText = null;
        }
        setTextOrHide(appRowHolder.accountView, accountText);
        String usage = appEntry.usage;
        // Hidden when usage is not "no" and the requirement is blank. Usage "no" gets the lock
        // prefix, with a default text when the requirement is blank. Any other usage gets the
        // warning prefix, so usage "yes" with requirement "SIM" gives "⚠ SIM".
        boolean notUsable = usage.equals("no");
        String requirement = appEntry.requirement;
        String requirementText;
        if (!notUsable && StringUtils.isBlank(requirement)) {
            requirementText = null;
        } else {
            String prefix;
            if (usage.equals("no")) {
                if (StringUtils.isBlank(requirement)) {
                    requirement = EventHelper.formatText("Nur mit lokalen Voraussetzungen");
                }
                prefix = "🔒 ";
            } else {
                prefix = "⚠ ";
            }
            requirementText = prefix.concat(requirement);
        }
        setTextOrHide(appRowHolder.requirementView, requirementText);
        String resolveCountryCode = EventHelper.resolveCountryCode(mainActivity, appEntry);
        // The source line is shown only when resolveCountryCode yields a code, and its text comes
        // from googleAccountNotice.
        setTextOrHide(appRowHolder.sourceView, resolveCountryCode != null ? EventHelper.googleAccountNotice(mainActivity, resolveCountryCode) : null);
        // Label precedence: installed gives "Öffnen", then a downloadUrl gives "APK", then isReady
        // gives "Web", and otherwise the store name.
        appRowHolder.actionButton.setText(installed ? EventHelper.formatText("Öffnen") : appEntry.downloadUrl != null ? "APK" : EventHelper.isReady(mainActivity, appEntry) ? "Web" : AppUtils.getStoreName(mainActivity));
        float f = 16.0f;
        // An installed app's button is filled with the accent color and onAccent text; otherwise
        // it is a card background with accent text, at a 16 dp corner radius.
        appRowHolder.actionButton.setTextColor(installed ? mainActivity.getStyles().onAccent : mainActivity.getStyles().accent);
        appRowHolder.actionButton.setBackground(AppUtils.roundedBackground(mainActivity, installed ? mainActivity.getStyles().accent : mainActivity.getStyles().card, f, null));
        // The button handler gets the installed flag, while the row's click and long-click
        // handlers get z.
        appRowHolder.actionButton.setOnClickListener(new AppClickAction(mainActivity, appEntry, installed, 0));
        appRowHolder.root.setOnClickListener(new AppClickAction(mainActivity, appEntry, z, 1));
        appRowHolder.root.setOnLongClickListener(new TripLongClickHandler(mainActivity, appEntry, z));
    }

    /**
     * A selected chip (z true) is filled with the accent color and uses onAccent text. An
     * unselected chip uses chipBackground with a border. Both have an 18 dp radius and 12/7 dp
     * padding, and taps go to actionCallback through ActionClickListener.
     */
    public static final TextView createChip(MainActivity mainActivity, String str, boolean z, ActionCallback actionCallback) {
        Intrinsics.checkNotNullParameter(mainActivity, "<this>");
        Intrinsics.checkNotNullParameter(str, "text");
        ThemeColors styles = mainActivity.getStyles();
        TextView createTextView = AppUtils.createTextView(mainActivity, str, 13.0f, z ? styles.onAccent : styles.text, z);
        if (z) {
            createTextView.setBackground(AppUtils.roundedBackground(mainActivity, mainActivity.getStyles().accent, 18.0f, null));
        } else {
            createTextView.setBackground(AppUtils.roundedBackground(mainActivity, mainActivity.getStyles().chipBackground, 18.0f, mainActivity.getStyles().border));
        }
        createTextView.setPadding(AppUtils.dpToPx(mainActivity, 12), AppUtils.dpToPx(mainActivity, 7), AppUtils.dpToPx(mainActivity, 12), AppUtils.dpToPx(mainActivity, 7));
        createTextView.setOnClickListener(new ActionClickListener(actionCallback, 3));
        return createTextView;
    }

    /**
     * buildResults reads the query and keys from the activity, so they are swapped in, used and
     * restored before any view is added. Every item is then created through getView with no
     * recycled view and appended to linearLayout, rather than shown in a ListView.
     */
    public static final void refreshResults(MainActivity mainActivity, String str, ArrayList<String> arrayList, ItemListAdapter itemListAdapter, ArrayList<Pair<AppEntry, Boolean>> arrayList2, String str2, boolean z, LinearLayout linearLayout) {
        String str3 = mainActivity.searchQuery;
        // A copy is needed because expandedKeys is cleared in place below; keeping the same
        // reference would lose the activity's own keys.
        ArrayList arrayList3 = new ArrayList(mainActivity.expandedKeys);
        // Build with the given query and keys, then restore the activity's own
        Intrinsics.checkNotNullParameter(str, "<set-?>");
        mainActivity.searchQuery = str;
        mainActivity.expandedKeys.clear();
        mainActivity.expandedKeys.addAll(arrayList);
        itemListAdapter.items = buildResults(mainActivity, arrayList2, str2, z);
        Intrinsics.checkNotNullParameter(str3, "<set-?>");
        mainActivity.searchQuery = str3;
        mainActivity.expandedKeys.clear();
        mainActivity.expandedKeys.addAll(arrayList3);
        linearLayout.removeAllViews();
        int count = ((List) itemListAdapter.items).size();
        for (int i = 0; i < count; i++) {
            linearLayout.addView(itemListAdapter.getView(i, null, linearLayout), AppUtils.marginParams(mainActivity, 0, 0, 0, 0, 0, 0, 63));
        }
    }

    public static final boolean isOnlyMissing(MainActivity mainActivity) {
        Intrinsics.checkNotNullParameter(mainActivity, "<this>");
        // The "onlyMissing" preference defaults to false when it was never stored.
        return mainActivity.getPrefs().getBoolean("onlyMissing", false);
    }

    /**
     * Builds the full picker: header with a back button and title, a search field, a scrolling
     * chip row, a hint banner and the result list. The title depends on how many keys are
     * selected: none gives "Alle Apps", one gives that category's name (or "Apps" if it is not
     * found or unnamed), and more give "Auswahl".
     */
    public static final ListView createAppPicker(final MainActivity mainActivity) {
        String title;
        Intrinsics.checkNotNullParameter(mainActivity, "<this>");
        LinearLayout createVerticalLayout = AppUtils.createVerticalLayout(mainActivity);
        TextView createActionButton = AppUtils.createActionButton(mainActivity, "‹  " + mainActivity.getLocationLabel(), new SettingsAction(mainActivity, 7));
        AbstractCollection abstractCollection = mainActivity.expandedKeys;
        int size = abstractCollection.size();
        if (size != 0) {
            if (size != 1) {
                title = EventHelper.formatText("Auswahl");
            } else {
                Iterator it = mainActivity.getFilteredPlaces().iterator();
                Object obj = null;
                while (true) {
                    if (!it.hasNext()) {
                        break;
                    }
                    Object next = it.next();
                    if (Intrinsics.areEqual(((Category) next).id, CollectionUtil.first(abstractCollection))) {
                        obj = next;
                        break;
                    }
                }
                Category category = (Category) obj;
                if (category != null) {
                    title = category.name;
                    if (title == null) {
                        title = EventHelper.formatText("Apps");
                    }
                } else {
                    title = EventHelper.formatText("Apps");
                }
            }
        } else {
            title = EventHelper.formatText("Alle Apps");
        }
        createVerticalLayout.addView(AppUtils.buildSectionHeader(mainActivity, createActionButton, title, null, 28.0f));
        List computeList = mainActivity.computeList();
        List arrayList;
        // With the only-missing preference on, entries whose package is installed are dropped
        // before any filtering.
        if (isOnlyMissing(mainActivity)) {
            ArrayList missing = new ArrayList();
            for (Object obj2 : computeList) {
                if (!EventHelper.isInstalled(mainActivity, ((AppEntry) ((Pair) obj2).first).packageName)) {
                    missing.add(obj2);
                }
            }
            arrayList = missing;
        } else {
            arrayList = computeList;
        }
        // The empty-state message lives in a shared holder that the adapter listener and the
        // search callback can both read. It says every app is installed only when the only-missing
        // filter emptied a list that was not empty; otherwise it is the plain no-match text.
        final ObjectHolder objectHolder = new ObjectHolder();
        if (isOnlyMissing(mainActivity) && !computeList.isEmpty() && arrayList.isEmpty()) {
            objectHolder.value = EventHelper.formatText("Alle Apps sind schon installiert.");
        } else {
            objectHolder.value = EventHelper.formatText("Keine Treffer.");
        }
        final ItemListAdapter itemListAdapter = new ItemListAdapter(mainActivity);
        itemListAdapter.listener = new DeferredResultsAction(itemListAdapter, mainActivity, arrayList, objectHolder, 2);
        LinearLayout linearLayout = createVerticalLayout;
        String locationLabel = mainActivity.getLocationLabel();
        linearLayout.addView(AppUtils.createEditText(mainActivity, EventHelper.formatText("In {0} suchen", locationLabel), mainActivity.searchQuery, mainActivity.hasFooter, new StringMapper(mainActivity, 8), new DeviceListCallback(objectHolder, itemListAdapter, mainActivity, arrayList)));
        // hasFooter is passed to this search field and then cleared, so it applies only to the
        // next build after it was set.
        mainActivity.hasFooter = false;
        ArrayList<Category> filteredPlaces = mainActivity.getFilteredPlaces();
        ArrayList arrayList2 = new ArrayList();
        // Only categories that have at least one listed app get a chip
        for (Object obj3 : filteredPlaces) {
            Category category2 = (Category) obj3;
            // With an empty list, no category gets a chip.
            if (arrayList != null && arrayList.isEmpty()) {
                continue;
            }
            Iterator it2 = arrayList.iterator();
            while (it2.hasNext()) {
                if (MainActivity.nameOf((AppEntry) ((Pair) it2.next()).first).equals(category2.id)) {
                    arrayList2.add(obj3);
                    break;
                }
            }
        }
        LinearLayout createRow = AppUtils.createRow(mainActivity);
        createRow.setPadding(AppUtils.dpToPx(mainActivity, 18), 0, AppUtils.dpToPx(mainActivity, 18), AppUtils.dpToPx(mainActivity, 6));
        // "Alle" is shown selected when no keys are chosen, and "Nur fehlende" follows the
        // preference. Each category chip is selected when its id is in expandedKeys, and its
        // CategoryChipAction receives that current state.
        TextView createChip = createChip(mainActivity, EventHelper.formatText("Alle"), abstractCollection.isEmpty(), new SettingsAction(mainActivity, 8));
        ViewGroup viewGroup = createRow;
        viewGroup.addView(createChip, AppUtils.marginParams(mainActivity, -2, 0, 0, 0, 8, 0, 46));
        viewGroup.addView(createChip(mainActivity, EventHelper.formatText("Nur fehlende"), isOnlyMissing(mainActivity), new SettingsAction(mainActivity, 9)), AppUtils.marginParams(mainActivity, -2, 0, 0, 0, 8, 0, 46));
        Iterator it3 = arrayList2.iterator();
        while (it3.hasNext()) {
            Category category3 = (Category) it3.next();
            boolean contains = abstractCollection.contains(category3.id);
            viewGroup.addView(createChip(mainActivity, category3.icon + " " + category3.name, contains, new CategoryChipAction(contains, mainActivity, category3)), AppUtils.marginParams(mainActivity, -2, 0, 0, 0, 8, 0, 46));
        }
        // The chip row scrolls sideways with its scrollbar hidden, so many categories do not wrap.
        HorizontalScrollView horizontalScrollView = new HorizontalScrollView(mainActivity);
        horizontalScrollView.setHorizontalScrollBarEnabled(false);
        horizontalScrollView.addView(viewGroup);
        linearLayout.addView(horizontalScrollView);
        EventHelper.addHintBanner(mainActivity, linearLayout);
        // The first build passes true, so collapsible headers can appear when nothing is selected
        // or searched.
        itemListAdapter.items = buildResults(mainActivity, arrayList, (String) objectHolder.value, true);
        return AppUtils.createListView(mainActivity, linearLayout, itemListAdapter, null);
    }

    /**
     * Stacks an image view and a letter view, each 42 dp square, in a 42 dp frame. The letter is
     * white (-1) and centered (17 is Gravity.CENTER). loadIcon later decides which of the two is
     * visible.
     */
    public static final IconHolder createIconHolder(MainActivity mainActivity) {
        Intrinsics.checkNotNullParameter(mainActivity, "<this>");
        FrameLayout frameLayout = new FrameLayout(mainActivity);
        frameLayout.setLayoutParams(new LinearLayout.LayoutParams(AppUtils.dpToPx(mainActivity, 42), AppUtils.dpToPx(mainActivity, 42)));
        ImageView imageView = new ImageView(mainActivity);
        frameLayout.addView(imageView, new FrameLayout.LayoutParams(AppUtils.dpToPx(mainActivity, 42), AppUtils.dpToPx(mainActivity, 42)));
        TextView createTextView = AppUtils.createTextView(mainActivity, "", 17.0f, -1, true);
        createTextView.setGravity(17);
        frameLayout.addView(createTextView, new FrameLayout.LayoutParams(AppUtils.dpToPx(mainActivity, 42), AppUtils.dpToPx(mainActivity, 42)));
        return new IconHolder(frameLayout, imageView, createTextView);
    }

    /**
     * Creates the row's views empty; bindAppRow fills or hides each of them. Layout: icon, then a
     * column with the title line (title plus three badges) over the countries, details, account,
     * requirement and source lines, then the action button.
     */
    public static final AppRowHolder createAppRowHolder(MainActivity mainActivity) {
        Intrinsics.checkNotNullParameter(mainActivity, "<this>");
        LinearLayout createRow = AppUtils.createRow(mainActivity);
        createRow.setPadding(AppUtils.dpToPx(mainActivity, 14), AppUtils.dpToPx(mainActivity, 10), AppUtils.dpToPx(mainActivity, 14), AppUtils.dpToPx(mainActivity, 10));
        createRow.setClickable(true);
        TypedValue typedValue = new TypedValue();
        // Resolves the theme's selectableItemBackground so the clickable row shows the standard
        // touch feedback.
        mainActivity.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true);
        createRow.setBackgroundResource(typedValue.resourceId);
        IconHolder createIconHolder = createIconHolder(mainActivity);
        createRow.addView((FrameLayout) createIconHolder.root);
        LinearLayout createVerticalLayout = AppUtils.createVerticalLayout(mainActivity);
        createVerticalLayout.setPadding(AppUtils.dpToPx(mainActivity, 12), 0, AppUtils.dpToPx(mainActivity, 8), 0);
        LinearLayout createRow2 = AppUtils.createRow(mainActivity);
        TextView titleView = AppUtils.createTextView(mainActivity, "", 15.0f, mainActivity.getStyles().text, true);
        titleView.setMaxLines(1);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        createRow2.addView(titleView);
        ViewGroup viewGroup = createRow2;
        TextView essentialBadge = AppUtils.createTextView(mainActivity, EventHelper.formatText("Wichtig"), 11.0f, mainActivity.getStyles().accent, true);
        essentialBadge.setBackground(AppUtils.roundedBackground(mainActivity, mainActivity.getStyles().card, 8.0f, null));
        essentialBadge.setPadding(AppUtils.dpToPx(mainActivity, 6), AppUtils.dpToPx(mainActivity, 1), AppUtils.dpToPx(mainActivity, 6), AppUtils.dpToPx(mainActivity, 1));
        viewGroup.addView(essentialBadge, AppUtils.marginParams(mainActivity, -2, 0, 6, 0, 0, 0, 58));
        TextView worldwideBadge = AppUtils.createTextView(mainActivity, EventHelper.formatText("Weltweit"), 11.0f, mainActivity.getStyles().textSecondary, true);
        worldwideBadge.setBackground(AppUtils.roundedBackground(mainActivity, mainActivity.getStyles().surface, 8.0f, mainActivity.getStyles().border));
        worldwideBadge.setPadding(AppUtils.dpToPx(mainActivity, 6), AppUtils.dpToPx(mainActivity, 1), AppUtils.dpToPx(mainActivity, 6), AppUtils.dpToPx(mainActivity, 1));
        viewGroup.addView(worldwideBadge, AppUtils.marginParams(mainActivity, -2, 0, 6, 0, 0, 0, 58));
        TextView cityText = AppUtils.createTextView(mainActivity, "", 11.0f, mainActivity.getStyles().highlight, true);
        cityText.setMaxLines(1);
        cityText.setBackground(AppUtils.roundedBackground(mainActivity, mainActivity.getStyles().highlightBackground, 8.0f, null));
        cityText.setPadding(AppUtils.dpToPx(mainActivity, 6), AppUtils.dpToPx(mainActivity, 1), AppUtils.dpToPx(mainActivity, 6), AppUtils.dpToPx(mainActivity, 1));
        viewGroup.addView(cityText, AppUtils.marginParams(mainActivity, -2, 0, 6, 0, 0, 0, 58));
        createVerticalLayout.addView(createRow2);
        TextView countriesView = AppUtils.createTextView(mainActivity, "", 13.0f, mainActivity.getStyles().text, false);
        countriesView.setMaxLines(2);
        countriesView.setEllipsize(TextUtils.TruncateAt.END);
        createVerticalLayout.addView(countriesView, AppUtils.marginParams(mainActivity, 0, 0, 0, 3, 0, 0, 55));
        TextView detailsView = AppUtils.createTextView(mainActivity, "", 12.0f, mainActivity.getStyles().textSecondary, false);
        detailsView.setMaxLines(2);
        detailsView.setEllipsize(TextUtils.TruncateAt.END);
        createVerticalLayout.addView(detailsView, AppUtils.marginParams(mainActivity, 0, 0, 0, 2, 0, 0, 55));
        TextView accountView = AppUtils.createTextView(mainActivity, "", 12.0f, mainActivity.getStyles().accent, true);
        accountView.setBackground(AppUtils.roundedBackground(mainActivity, mainActivity.getStyles().card, 8.0f, null));
        accountView.setPadding(AppUtils.dpToPx(mainActivity, 8), AppUtils.dpToPx(mainActivity, 3), AppUtils.dpToPx(mainActivity, 8), AppUtils.dpToPx(mainActivity, 3));
        accountView.setMaxLines(1);
        accountView.setEllipsize(TextUtils.TruncateAt.END);
        createVerticalLayout.addView(accountView, AppUtils.marginParams(mainActivity, -2, 0, 0, 4, 0, 0, 54));
        TextView requirementView = AppUtils.createTextView(mainActivity, "", 12.0f, mainActivity.getStyles().highlight, true);
        requirementView.setMaxLines(2);
        requirementView.setEllipsize(TextUtils.TruncateAt.END);
        createVerticalLayout.addView(requirementView, AppUtils.marginParams(mainActivity, 0, 0, 0, 2, 0, 0, 55));
        TextView sourceView = AppUtils.createTextView(mainActivity, "", 12.0f, mainActivity.getStyles().highlight, true);
        sourceView.setMaxLines(1);
        sourceView.setEllipsize(TextUtils.TruncateAt.END);
        createVerticalLayout.addView(sourceView, AppUtils.marginParams(mainActivity, 0, 0, 0, 2, 0, 0, 55));
        // Width 0 with weight 1 gives the text column all space the icon and button leave.
        createRow.addView(createVerticalLayout, new LinearLayout.LayoutParams(0, -2, 1.0f));
        TextView actionButton = AppUtils.createTextView(mainActivity, "", 12.0f, mainActivity.getStyles().accent, true);
        actionButton.setPadding(AppUtils.dpToPx(mainActivity, 12), AppUtils.dpToPx(mainActivity, 7), AppUtils.dpToPx(mainActivity, 12), AppUtils.dpToPx(mainActivity, 7));
        createRow.addView(actionButton);
        return new AppRowHolder(createRow, createIconHolder, titleView, essentialBadge, worldwideBadge, cityText, countriesView, detailsView, accountView, requirementView, sourceView, actionButton);
    }

    /**
     * Restyles an existing chip the same way createChip styles a new one, and also makes the text
     * bold (style 1 is Typeface.BOLD) when selected.
     */
    public static final void styleChip(MainActivity mainActivity, TextView textView, String str, boolean z) {
        Intrinsics.checkNotNullParameter(mainActivity, "<this>");
        Intrinsics.checkNotNullParameter(str, "text");
        textView.setText(str);
        ThemeColors styles = mainActivity.getStyles();
        textView.setTextColor(z ? styles.onAccent : styles.text);
        textView.setTypeface(z ? Typeface.create(Typeface.DEFAULT, 1) : Typeface.DEFAULT);
        if (z) {
            textView.setBackground(AppUtils.roundedBackground(mainActivity, mainActivity.getStyles().accent, 18.0f, null));
        } else {
            textView.setBackground(AppUtils.roundedBackground(mainActivity, mainActivity.getStyles().chipBackground, 18.0f, mainActivity.getStyles().border));
        }
        textView.setPadding(AppUtils.dpToPx(mainActivity, 12), AppUtils.dpToPx(mainActivity, 7), AppUtils.dpToPx(mainActivity, 12), AppUtils.dpToPx(mainActivity, 7));
    }

    /**
     * null hides the view as GONE; any other string, even an empty one, is set and shown.
     */
    public static final void setTextOrHide(TextView textView, String str) {
        if (str == null) {
            textView.setVisibility(8);
        } else {
            textView.setText(str);
            textView.setVisibility(0);
        }
    }
}
