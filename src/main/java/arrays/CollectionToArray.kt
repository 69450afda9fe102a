/*
 * Copies a collection into an array, treating size only as a first guess. Both functions fill the
 * array from the iterator, grow it by about half when more elements arrive, and trim it when fewer
 * do. The second function reuses the caller's array when it is large enough, otherwise it creates
 * a new array with the same component type.
 */
package arrays

@JvmField
val EMPTY_ARRAY: Array<Any?> = arrayOfNulls(0)

// Wie Collection.toArray(): wächst mit, falls der Iterator mehr Elemente liefert als size angibt.
@Suppress("UNCHECKED_CAST")
fun Collection<*>.toArray(): Array<Any?> {
    val size = size
    if (size == 0) {
        return EMPTY_ARRAY
    }
    val it = iterator()
    if (!it.hasNext()) {
        return EMPTY_ARRAY
    }
    var r: Array<Any?> = arrayOfNulls(size)
    var i = 0
    while (true) {
        r[i++] = it.next()
        if (i >= r.size) {
            if (!it.hasNext()) return r
            // Growth is i times 1.5 rounded up, so 10 becomes 15. If the result overflows or fails
            // to exceed i, the cap becomes Int.MAX_VALUE - 2, and an OutOfMemoryError is thrown
            // once i is already that large.
            var cap = ((i * 3) + 1).ushr(1)
            if (cap <= i) {
                if (i >= Int.MAX_VALUE - 2) {
                    throw OutOfMemoryError()
                }
                cap = Int.MAX_VALUE - 2
            }
            r = java.util.Arrays.copyOf(r, cap)
        } else if (!it.hasNext()) {
            // When the iterator runs out early, the result is trimmed; for example, size 5 with 3
            // elements gives an array of length 3.
            return java.util.Arrays.copyOf(r, i)
        }
    }
}

// Wie Collection.toArray(T[]): nutzt das übergebene Array, wenn es groß genug ist,
// sonst ein neues mit demselben Elementtyp.
@Suppress("UNCHECKED_CAST")
fun Collection<*>.toArray(array: Array<Any?>): Array<Any?> {
    val size = size
    if (size == 0) {
        if (array.isNotEmpty()) {
            array[0] = null
        }
        return array
    }
    val it = iterator()
    if (!it.hasNext()) {
        if (array.isNotEmpty()) {
            array[0] = null
        }
        return array
    }
    var r: Array<Any?> = if (size <= array.size) array else java.lang.reflect.Array.newInstance(array.javaClass.componentType, size) as Array<Any?>
    var i = 0
    while (true) {
        r[i++] = it.next()
        if (i >= r.size) {
            if (!it.hasNext()) return r
            var cap = ((i * 3) + 1).ushr(1)
            if (cap <= i) {
                if (i >= Int.MAX_VALUE - 2) {
                    throw OutOfMemoryError()
                }
                cap = Int.MAX_VALUE - 2
            }
            r = java.util.Arrays.copyOf(r, cap)
        } else if (!it.hasNext()) {
            // When the caller's array is returned, the null written after the last element marks
            // where the collection's elements end.
            if (r === array) {
                array[i] = null
                return array
            }
            return java.util.Arrays.copyOf(r, i)
        }
    }
}
