package sequences

import collections.GeneratorSequence

// Liefert zuerst den Startwert der GeneratorSequence, danach jeweils den Folgewert des vorigen, bis null kommt.
class GeneratorIterator<T : Any>(val generator: GeneratorSequence<T>) : Iterator<T> {
    var nextValue: T? = null
    var state = -2 // -2 vor dem Start, -1 unbekannt, 0 fertig, 1 Wert bereit

    fun computeNext() {
        // Only state -2 calls start(). Later values come from the previous one, which is never
        // null here.
        nextValue = if (state == -2) generator.start() else generator.generate(nextValue!!)
        state = if (nextValue == null) 0 else 1
    }

    override fun hasNext(): Boolean {
        if (state < 0) computeNext()
        return state == 1
    }

    override fun next(): T {
        if (state < 0) computeNext()
        if (state == 0) throw NoSuchElementException()
        val result = nextValue!!
        // nextValue stays set, because the following computeNext() derives from it.
        state = -1
        return result
    }
}
