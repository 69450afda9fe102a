/*
 * Holds process-wide language state in static volatile fields and localizes texts, country and
 * category names, and whole datasets. German is the source language: when language is "de", texts
 * are returned as given. applyLocale must run first, because it stores the application context
 * that loadCatalog needs to open assets. It also picks the language and loads that language's
 * catalog from i18n/<lang>.json. Free text such as notes is translated through a separate, lazily
 * loaded English catalog, whatever the chosen language is.
 */
package app.ui;

import android.content.Context;

import b.r_2;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Currency;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public final class Localizer {
    /**
     * Chosen language code; applyLocale sets it to one of supportedLanguages.
     */
    public static volatile String language = "de";
    /**
     * Locale used for display names of countries and currencies.
     */
    public static volatile Locale locale = Locale.GERMAN;
    public static volatile Object catalog = r_2.a;
    /**
     * Language whose catalog is loaded; applyLocale reloads only when this differs from the new
     * language.
     */
    public static volatile String loadedLanguage = "";
    public static volatile Context appContext;
    /**
     * English catalog, loaded once on first use in translate.
     */
    public static volatile Object englishCache;
    public static final Localizer instance = new Localizer();

    /**
     * Any device language not in this list falls back to "en".
     */
    public static final List supportedLanguages = b.j_2.v(new String[]{
            "de", "bg", "cs", "da", "el", "en", "es", "et", "fi", "fr", "ga", "hr", "hu",
            "is", "it", "lt", "lv", "mt", "nb", "nl", "pl", "pt", "ro", "ru", "sk", "sl",
            "sq", "sr", "sv", "tr", "uk"});

    /**
     * Returns a map of the asset's JSON keys to their non-empty string values. If there is no
     * context yet, or opening, reading or parsing fails, the default r_2.a is returned instead.
     */
    public static Map loadCatalog(String name) {
        Map result = r_2.a;
        BufferedReader bufferedReader;
        try {
            Context ctx = appContext;
            if (ctx == null) return result;
            InputStream stream = ctx.getAssets().open(name);
            Charset charset = u.a_2.a;
            InputStreamReader isr = new InputStreamReader(stream, charset);
            bufferedReader = new BufferedReader(isr, 8192);
        } catch (Exception e) {
            return result;
        }
        String text;
        try {
            text = a.d_2.n(bufferedReader);
        } catch (Exception e) {
            // the reader is closed before giving up on the file
            a.d_2.b(bufferedReader, e);
            return result;
        } catch (Throwable t) {
            a.d_2.b(bufferedReader, t);
            throw t;
        }
        try {
            a.d_2.b(bufferedReader, null);
            JSONObject o = new JSONObject(text);
            HashMap map = new HashMap(o.length() * 2);
            Iterator<String> it = o.keys();
            while (it.hasNext()) {
                String k = it.next();
                String v = o.optString(k);
                // Empty values are left out, so lookups for them miss and callers fall back to the
                // key.
                if (v.length() > 0) {
                    map.put(k, v);
                }
            }
            result = map;
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * The key is the German text itself. Other languages look it up in catalog and keep the key
     * when it is missing. Placeholders are then filled by position, so format("{0} von {1}", 2, 5)
     * gives "2 von 5" in German.
     */
    public static String format(String key, Object... args) {
        String str = key;
        if (!"de".equals(language)) {
            str = (String) ((Map) catalog).get(key);
            if (str == null) str = key;
        }
        // replaces {0}, {1}, ... with the arguments
        int length = args.length;
        int i = 0;
        while (i < length) {
            Object arg = args[i];
            str = u.q_2.y(str, "{" + i + "}", String.valueOf(arg));
            i++;
        }
        return str;
    }

    /**
     * Returns s unchanged in German or when u.i_2.F(s) is true. Otherwise it looks s up in the
     * English catalog. The volatile read and the recheck under the lock load data_en.json once.
     * The result is cached and not retried, even when it is the default from a failed load.
     */
    public final String translate(String s) {
        if ("de".equals(language) || u.i_2.F(s)) return s;
        Object en = englishCache;
        if (en == null) {
            synchronized (this) {
                en = englishCache;
                if (en == null) {
                    en = loadCatalog("data_en.json");
                    englishCache = en;
                }
            }
        }
        String translated = (String) ((Map) en).get(s);
        return translated != null ? translated : s;
    }

    /**
     * Only the note and requirement are translated; every other field is copied into a new
     * AppEntry.
     */
    public static final AppEntry localizeItem(AppEntry appEntry) {
        String note = instance.translate(appEntry.note);
        String req = instance.translate(appEntry.requirement);
        String name = appEntry.name;
        String cat = appEntry.category;
        String use = appEntry.usage;
        String where = appEntry.location;
        List countries = appEntry.countries;
        List platforms = appEntry.platforms;
        String home = appEntry.homeUrl;
        return new AppEntry(name, appEntry.packageName, appEntry.url, cat, note, appEntry.owned, appEntry.source, appEntry.essential, use, req, where, countries, appEntry.noStore, appEntry.downloadUrl, appEntry.iosId, appEntry.iconUrl, home, platforms);
    }

    public static String countryName(String code, String fallback) {
        // The codes "WW" and "ALL" are translated even in German, before the language check.
        if (code.equals("WW")) return format("Weltweit");
        if (code.equals("ALL")) return format("Alle Länder");
        if ("de".equals(language)) return fallback;
        String name = "";
        try {
            name = new Locale("", code).getDisplayCountry(locale);
        } catch (Exception e) {
        }
        // A blank name, or one equal to the code itself, is treated as unknown, and the caller's
        // fallback is used.
        if (u.i_2.F(name) || name.equalsIgnoreCase(code)) return fallback;
        return name;
    }

    /**
     * Looks up "cat." plus the id first, then the fallback text as a key, then returns the
     * fallback. For id "food" the first key tried is "cat.food".
     */
    public static String translateCategory(String id, String fallback) {
        String str = fallback;
        if ("de".equals(language)) return str;
        String str2 = (String) ((Map) catalog).get("cat." + id);
        if (str2 == null) {
            str2 = (String) ((Map) catalog).get(fallback);
        }
        if (str2 == null) {
            return str;
        }
        return str2;
    }

    public final synchronized void applyLocale(Context ctx) {
        Context application = ctx.getApplicationContext();
        if (application == null) {
            application = ctx;
        }
        // The context is stored before any catalog load, because loadCatalog reads assets through
        // it.
        appContext = application;
        Locale locale2 = null;
        try {
            // If reading the configured locales fails, the JVM default locale is used.
            locale2 = ctx.getResources().getConfiguration().getLocales().get(0);
        } catch (Exception e) {
        }
        Locale loc = locale2;
        if (loc == null) {
            loc = Locale.getDefault();
        }
        String lang = loc.getLanguage();
        Locale locale4 = Locale.ROOT;
        String lang2 = lang.toLowerCase(locale4);
        // Norwegian variants use the Bokmål catalog
        String lang3 = lang2.equals("no") ? "nb" : lang2.equals("nn") ? "nb" : lang2;
        // For example, a Japanese device gets language "en". Because its own language is not "en",
        // the locale then becomes Locale.ENGLISH.
        if (!supportedLanguages.contains(lang3)) {
            lang3 = "en";
        }
        language = lang3;
        if (lang3.equals("sr")) {
            // Serbian display names use the Cyrillic script.
            locale = Locale.forLanguageTag("sr-Cyrl");
        } else if (lang3.equals("en") && !"en".equals(loc.getLanguage())) {
            locale = Locale.ENGLISH;
        } else {
            locale = loc;
        }
        if (!loadedLanguage.equals(lang3)) {
            // German uses the default r_2.a, because format returns keys unchanged in German
            // anyway.
            catalog = lang3.equals("de") ? r_2.a : loadCatalog("i18n/" + lang3 + ".json");
            loadedLanguage = lang3;
        }
    }

    /**
     * Returns the dataset unchanged in German. Otherwise it builds a copy with translated category
     * names, country names, app notes (country- and city-level), country notes and warnings, tip
     * and currency names. The version, prides and regionRef are passed through.
     */
    public static Dataset localizeTemplate(Dataset d) {
        CountryInfo countryInfo;
        if ("de".equals(language)) return d;
        Iterable<Category> iterable = d.categories;
        Collection arrayList = new ArrayList(b.k.z(iterable, 10));
        for (Category cat : iterable) {
            arrayList.add(new Category(cat.id, translateCategory(cat.id, cat.name), cat.icon));
        }
        List categories = (List) arrayList;
        Iterable<Country> iterable2 = d.countries;
        Collection arrayList2 = new ArrayList(b.k.z(iterable2, 10));
        for (Country country : iterable2) {
            String name = countryName(country.code, country.name);
            Iterable<AppEntry> iterable3 = country.apps;
            Collection arrayList3 = new ArrayList(b.k.z(iterable3, 10));
            for (AppEntry item : iterable3) {
                AppEntry localizeItem = localizeItem(item);
                arrayList3.add(localizeItem);
            }
            List apps = (List) arrayList3;
            Iterable<City> iterable4 = country.cities;
            Collection arrayList4 = new ArrayList(b.k.z(iterable4, 10));
            for (City city : iterable4) {
                Iterable<AppEntry> iterable5 = city.apps;
                Collection arrayList5 = new ArrayList(b.k.z(iterable5, 10));
                for (AppEntry item2 : iterable5) {
                    AppEntry localizeItem2 = localizeItem(item2);
                    arrayList5.add(localizeItem2);
                }
                List localizeItem3 = (List) arrayList5;
                City localizeItem4 = new City(city.name, city.match, localizeItem3, city.kunde, city.eu, city.klima);
                arrayList4.add(localizeItem4);
            }
            List cities = (List) arrayList4;
            String note = instance.translate(country.note);
            String warning = instance.translate(country.warning);
            CountryInfo info = country.info;
            if (info != null) {
                CountryInfo info2 = info;
                String tip = instance.translate(info2.tip);
                Iterable<a.b_2> iterable6 = info2.currency;
                Collection arrayList6 = new ArrayList(b.k.z(iterable6, 10));
                for (a.b_2 pair : iterable6) {
                    String first = (String) pair.a;
                    String second = (String) pair.b;
                    String displayName = second;
                    if (!"de".equals(language)) {
                        try {
                            // An unknown currency code makes Currency.getInstance throw, and the
                            // stored name is kept.
                            displayName = Currency.getInstance(first).getDisplayName(locale);
                        } catch (Exception e) {
                        }
                    }
                    a.b_2 localizeCurrency = new a.b_2(first, displayName);
                    arrayList6.add(localizeCurrency);
                }
                List currency = (List) arrayList6;
                countryInfo = new CountryInfo(info2.emergencyNumbers, info2.plugs, info2.voltage, info2.frequency, currency, info2.drivingSide, info2.callingCodes, tip, info2.tipSource, info2.holidays, info2.euMember, info2.customers, info2.climate);
            } else {
                countryInfo = null;
            }
            String str3 = country.code;
            String str4 = country.flag;
            String str5 = country.checked;
            String str6 = country.continent;
            Country localizeTemplate = new Country(str3, name, str4, apps, cities, note, str5, warning, str6, countryInfo);
            arrayList2.add(localizeTemplate);
        }
        return new Dataset(d.version, categories, (List) arrayList2, d.prides, d.regionRef);
    }
}
