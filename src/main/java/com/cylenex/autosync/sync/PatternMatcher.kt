package com.cylenex.autosync.sync

// Matches paths against the name patterns of folder pairs and settings, ignoring case: a double
// star stands for any run of folders (a double star and a slash also for none), a star for any run
// of characters within a name and "?" for one character within a name.
object PatternMatcher {
    private val cache = HashMap<String, Regex>()

    @JvmStatic
    fun matches(pattern: String, path: String): Boolean {
        val regex = synchronized(cache) { cache.getOrPut(pattern) { toRegex(pattern) } }
        return regex.matches(path)
    }

    private fun toRegex(pattern: String): Regex {
        val sb = StringBuilder()
        var i = 0
        while (i < pattern.length) {
            val c = pattern[i]
            when {
                pattern.startsWith("**/", i) -> { sb.append("(.*/)?"); i += 2 }
                pattern.startsWith("**", i) -> { sb.append(".*"); i++ }
                c == '*' -> sb.append("[^/]*")
                c == '?' -> sb.append("[^/]")
                else -> sb.append(Regex.escape(c.toString()))
            }
            i++
        }
        return Regex(sb.toString(), RegexOption.IGNORE_CASE)
    }
}
