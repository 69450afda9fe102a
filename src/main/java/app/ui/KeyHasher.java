/*
 * Builds a 16-character lowercase hex key for a Pride from its name, country code and start.
 * Results are memoized in a static ConcurrentHashMap keyed by the joined input string. Entries are
 * never removed from the map.
 */
package app.ui;

import java.security.MessageDigest;
import java.util.concurrent.ConcurrentHashMap;

public final class KeyHasher {

    public static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();
    public static final ConcurrentHashMap cache = new ConcurrentHashMap();

    // Short hex key: the first 8 bytes of SHA-256 over name, country code and start, cached per input.
    public static String hashKey(Pride p) {
        try {
            m.g_2.e(p, "p");
            StringBuilder sb = new StringBuilder();
            sb.append(p.name);
            sb.append('|');
            sb.append(p.countryCode);
            sb.append('|');
            sb.append(p.start);
            // For example, name "A", code "DE" and start "X" give the lookup key "A|DE|X".
            String key = sb.toString();
            String cached = (String) cache.get(key);
            if (cached != null) {
                return cached;
            }
            // Two threads that miss at the same time each compute the digest and put the same
            // value, so callers see one result either way.
            MessageDigest instance = MessageDigest.getInstance("SHA-256");
            byte[] bytes = key.getBytes(u.a_2.a);
            m.g_2.d(bytes, "getBytes(...)");
            byte[] digest = instance.digest(bytes);
            char[] chars = new char[16];
            // Each of the 8 bytes becomes two hex digits, high nibble first. A byte of -93 masks
            // with 255 to 163, which gives hex[10] = 'a' and hex[3] = '3', so "a3".
            for (int i = 0; i < 8; i++) {
                int value = digest[i] & 255;
                int offset = i * 2;
                char[] hex = HEX_DIGITS;
                chars[offset] = hex[value >>> 4];
                chars[offset + 1] = hex[value & 15];
            }
            String result = new String(chars);
            cache.put(key, result);
            return result;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions unchanged without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable propagates. The method
        // never returns; its RuntimeException return type only lets callers write throw.
        throw (T) thrown;
    }
}
