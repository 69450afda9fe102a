/*
 * Splits input.input into the ranges between matches, working out each range only when it is
 * needed. hasNext and next call calcNext only while nextState is -1, and next sets it back to -1
 * after returning a range. A negative nextSearchIndex means the final range has already been
 * produced.
 */
package regex

// Liefert nacheinander die Bereiche von input.input zwischen den Treffern von input.matcher.
class MatchRangeIterator(val input: MatchSequence) : Iterator<IntRange> {
    var nextState: Int = -1 // -1 for unknown, 0 for done, 1 for continue
    var nextItem: IntRange? = null
    var currentStartIndex: Int = input.startIndex.coerceIn(0, input.input.length)
    var nextSearchIndex: Int = currentStartIndex
    var counter: Int = 0

    fun calcNext() {
        if (nextSearchIndex < 0) {
            nextState = 0
            nextItem = null
        } else {
            val length = input.input.length
            // With a positive limit, the rest of the input becomes the last range once counter
            // reaches it. For example, limit 2 gives one range before the first match, then the
            // tail.
            if (input.limit > 0 && ++counter >= input.limit || nextSearchIndex > length) {
                nextItem = IntRange(currentStartIndex, input.input.lastIndex)
                nextSearchIndex = -1
            } else {
                val match = input.matcher.find(input.input, nextSearchIndex)
                if (match == null) {
                    nextItem = IntRange(currentStartIndex, input.input.lastIndex)
                    nextSearchIndex = -1
                } else {
                    val index = match.first
                    val length = match.second
                    nextItem = currentStartIndex until index
                    currentStartIndex = index + length
                    // An empty match would be found again at the same index, so the search moves
                    // one character on, while the next range still starts at the match end.
                    nextSearchIndex = if (length == 0) currentStartIndex + 1 else currentStartIndex
                }
            }
            nextState = 1
        }
    }

    override fun hasNext(): Boolean {
        if (nextState == -1)
            calcNext()
        return nextState == 1
    }

    override fun next(): IntRange {
        if (nextState == -1)
            calcNext()
        if (nextState == 0)
            throw NoSuchElementException()
        val result = nextItem as IntRange
        nextItem = null
        nextState = -1
        return result
    }
}
