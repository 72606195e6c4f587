package callfilter.app.data

import android.content.Context

/**
 * Finds a number on the user's lists. code is 1 for the black list, 2 for the white list and 0
 * when the number is on neither.
 */
class NumberLookup(context: Context) {
    private val helper = CallsCacheHelper(context)

    class Result(val code: Int, val name: String)

    /**
     * With useMasks and the "useMasks" setting on, an entry ending in '*' matches every number
     * starting with the part before it. Exact entries win over masks.
     */
    fun lookup(phone: String, context: Context, useMasks: Boolean): Result {
        val masks = useMasks && context.getSharedPreferences("Settings", Context.MODE_PRIVATE)
                .getBoolean("useMasks", false)
        var maskResult: Result? = null
        for (type in 1..2) {
            for ((entry, name) in helper.getList(type)) {
                if (entry == phone) {
                    return Result(type, name)
                }
                if (masks && maskResult == null && entry.endsWith("*") && phone.startsWith(entry.dropLast(1))) {
                    maskResult = Result(type, name)
                }
            }
        }
        return maskResult ?: Result(0, "")
    }
}
