/*
 * Holds bitmaps under Integer keys in a LinkedHashMap. Its overrides turn a lookup or removal with
 * a key or value of the wrong type into null, false or the given default rather than a
 * ClassCastException. Its eviction hook recycles each dropped bitmap, so a caller still holding an
 * evicted bitmap must not draw it afterwards.
 */
package app.ui;

import android.graphics.Bitmap;

import java.util.LinkedHashMap;
import java.util.Map;

// Bitmap cache keyed by Integer that keeps at most nine entries and recycles the evicted bitmap.
public final class BitmapLruCache extends LinkedHashMap {
   public final Object remove(Object key) {
      return !(key instanceof Integer) ? null : (Bitmap)super.remove((Integer)key);
   }

   public final boolean remove(Object key, Object value) {
      return !(key instanceof Integer) ? false : (!(value instanceof Bitmap) ? false : super.remove((Integer)key, (Bitmap)value));
   }

   public final boolean containsKey(Object key) {
      return !(key instanceof Integer) ? false : super.containsKey((Integer)key);
   }

   public final boolean containsValue(Object value) {
      return !(value instanceof Bitmap) ? false : super.containsValue((Bitmap)value);
   }

   public final Object get(Object key) {
      return !(key instanceof Integer) ? null : (Bitmap)super.get((Integer)key);
   }

   public final Object getOrDefault(Object key, Object defaultValue) {
      return !(key instanceof Integer) ? defaultValue : (Bitmap)super.getOrDefault((Integer)key, (Bitmap)defaultValue);
   }

   /**
    * LinkedHashMap calls this after every insertion. When the tenth entry arrives, the size is 10,
    * so the eldest entry is removed and its pixels are freed.
    */
   public final boolean removeEldestEntry(Map.Entry eldest) {
      if (super.size() <= 9) {
         return false;
      } else {
         Bitmap bitmap;
         if (eldest != null && (bitmap = (Bitmap)eldest.getValue()) != null) {
            bitmap.recycle();
         }

         return true;
      }
   }

   /**
    * With accessOrder true, the eldest entry is the one least recently read or written, which
    * gives least-recently-used eviction; with false, eviction follows insertion order.
    */
   public BitmapLruCache(int initialCapacity, float loadFactor, boolean accessOrder) {
      super(initialCapacity, loadFactor, accessOrder);
   }
}
