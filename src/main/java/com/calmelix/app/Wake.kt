package com.calmelix.app

/** Hands-free: the command inside one recognised phrase, said after the wake word ("ইউটিউব, ... চালাও"). */
object Wake {
    // Recognisers split or respell the wake word ("you tube", "ইউ টিউব", "ইউটুব"); the locative
    // "ইউটিউবে" still counts, but a longer word ("youtuber") does not. The separator after it
    // (comma, dash, danda) is not part of the command.
    private val wake = Regex("""^\s*(?:(?:hey|ok|okay)\s+)?(?:you\s*tube|u\s*tube|ইউ\s*টিউব|ইউ\s*টুব)ে?(?![\p{L}\p{M}])[\s\p{P}]*""",
        RegexOption.IGNORE_CASE)

    /** The command, or null when there is none: no wake word (unless [noWake]), or the wake word alone. */
    fun extract(text: String, noWake: Boolean): String? {
        val m = wake.find(text) ?: return text.trim().takeIf { noWake && it.isNotEmpty() }
        return text.substring(m.range.last + 1).trim().ifEmpty { null }
    }
}
