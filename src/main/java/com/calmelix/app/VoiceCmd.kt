/*
 * Turns one recognised phrase into an Action. parse folds Bangla digits and punctuation,
 * lowercases and NFC-normalises the text, then tests keyword lists through hasIn in a fixed order,
 * and the first branch that matches wins. Words that no list claims, found by strip, become a
 * search query or a spoken surah name. A surah name is folded by key and looked up in TABLE, which
 * is built once from SURAHS on the first surah call.
 */
package com.calmelix.app

import java.text.Normalizer

/**
 * One recognised phrase (Bangla or English, as the prompt teaches: "থামো", "পরের ভিডিও",
 * "সূরা রহমান চালাও", "Surah Yasin chalao", "pause", "next video") -> the action handleVoice runs.
 * Checks go from the most specific to the most general: "১০ মিনিট পর বন্ধ" is a sleep timer before
 * "বন্ধ" can be a pause, and only what no command claims becomes a search.
 */
object VoiceCmd {
    /**
     * The result of parse: Seek holds signed seconds (negative goes back), Sleep holds minutes,
     * Surah holds the standard name (null when the table has none) beside the words as said, and
     * Search says whether the results should start playing.
     */
    sealed class Action {
        data object Pause : Action(); data object Play : Action(); data object Next : Action(); data object Prev : Action()
        data class Seek(val sec: Int) : Action()
        data object VolUp : Action(); data object VolDown : Action(); data object Mute : Action()
        data class Speed(val v: Float) : Action()
        data class Mode(val islamic: Boolean) : Action()
        data class Surah(val canonical: String?, val spoken: String) : Action()
        data object Prayer : Action()
        data class Search(val q: String, val play: Boolean) : Action()
        data object Download : Action()
        data class Sleep(val min: Int) : Action()
        data object Popup : Action(); data object Home : Action()
        data class Open(val page: String) : Action()
        data object Unknown : Action()
    }

    // Recognisers write ড়/য় either composed or with a nukta; NFC makes both one form.
    private fun nfc(s: String) = Normalizer.normalize(s, Normalizer.Form.NFC)
    private fun k(s: String) = nfc(s).split('|')

    private val SURAH_W = k("surah|sura|surat|সূরা|সুরা|ছুরা|সূরাহ|সুরাহ")
    private val RECITE = k("tilawat|tilawah|recitation|recite|তিলাওয়াত|তেলাওয়াত|শরীফ")
    private val SEARCH = k("search|find|khojo|khujo|khuje|সার্চ|খুঁজো|খুঁজুন|খুঁজে|খোঁজো|খোঁজ|খোঁজা")
    private val SHOW = k("show|dekhao|দেখাও|দেখান")
    private val PLAY = k("play|resume|continue|start|chalao|chalan|chalu|bajao|shunao|shonao|চালাও|চালান|চালু|চালিয়ে|চলো|বাজাও|বাজান|শোনাও|শোনান|শুনাও|প্লে|রিজিউম")
    private val FILL = k("youtube|ইউটিউবে|please|plz|koro|korun|dao|now|again|abar|ekhon|ektu|করো|করুন|দাও|দিন|এখন|আবার|একটু")
    private val VIDEO = k("video|it|this|the|এই|ভিডিও|ভিডিওটা|গানটা")
    private val SLEEP = k("sleep|ghum|ঘুম|স্লিপ")
    private val MIN = k("minute|minutes|min|mins|মিনিট")
    private val HOUR = k("hour|hours|ghonta|ঘণ্টা|ঘন্টা")
    private val SEC = k("second|seconds|sec|secs|সেকেন্ড|সেকেণ্ড")
    /**
     * "stop", "bondho", "thamo", "বন্ধ" and "থাম" are also in PAUSE; as OFF they only count beside
     * a minute or hour word, which makes a sleep timer, or in a mode phrase, and otherwise the
     * Pause branch takes them.
     */
    private val OFF = k("off|stop|bondho|bondo|thamo|বন্ধ|থাম")
    private val PRAYER = k("prayer|namaz|namaj|salah|salat|azan|নামাজ|নামায|সালাত|ওয়াক্ত|আজান")
    private val MODE = k("mode|মোড")
    private val ISLAMIC = k("islamic|ইসলামিক|ইসলামী")
    private val GENERAL = k("general|normal|জেনারেল|নরমাল|সাধারণ")
    private val OPEN = k("open|go to|kholo|dekhao|jao|খোলো|খুলো|খোল|খুলুন|দেখাও|যাও")
    /**
     * The lists are tried in this order and the first one with a hit names the page, so a phrase
     * naming two pages gets the earlier one.
     */
    private val PAGES = listOf("islamic" to ISLAMIC, "library" to k("library|history|লাইব্রেরি|লাইব্রেরী|হিস্ট্রি"),
        "settings" to k("settings|setting|সেটিং"), "downloads" to k("downloads|download|ডাউনলোড"),
        "subs" to k("subscriptions|subscription|subs|সাবস্ক্রিপশন"))
    // Pages that a bare name opens; "islamic" and "download" alone mean the mode and the action.
    private val BARE = k("library|history|settings|setting|subscriptions|subs|downloads|লাইব্রেরি|লাইব্রেরী|সেটিং|সাবস্ক্রিপশন|ডাউনলোডগুলো|ডাউনলোডস")
    private val DOWNLOAD = k("download|namao|ডাউনলোড|নামাও")
    private val POPUP = k("popup|pop up|mini player|pip|picture in picture|পপআপ|পপ আপ|মিনি প্লেয়ার|ছোট করো")
    private val HOME = k("home|homepage|হোম")
    private val MUTE = k("mute|unmute|silent|chup|মিউট|চুপ")
    private val VOL = k("volume|sound|awaj|আওয়াজ|ভলিউম|সাউন্ড|শব্দ")
    private val UP = k("up|increase|more|barao|beshi|বাড়া|বেশি")
    private val DOWN = k("down|decrease|less|lower|komao|কমা|কম")
    private val LOUD = k("louder|jore|জোরে")
    private val QUIET = k("quieter|aste|আস্তে")
    private val SPEED = k("speed|স্পিড|গতি")
    private val FWD = k("forward|ahead|skip|samne|egiye|সামনে|এগিয়ে|এগাও|আগাও|ফরোয়ার্ড")
    private val BACK = k("back|backward|rewind|pichone|pichhe|পিছনে|পেছনে|পিছে|পিছিয়ে|পিছাও|পেছাও|ব্যাক")
    private val PREV = k("previous|prev|last video|go back|ager|purber|আগের|পূর্বের|আগেরটা")
    /**
     * "skip" is also in FWD: with a number it seeks ("skip 30" gives Seek(30)), and alone it is
     * Next, because Next is tested before the bare forward seek.
     */
    private val NEXT = k("next|skip|porer|পরের|পরবর্তী|নেক্সট")
    private val PAUSE = k("pause|stop|hold|thamo|thamao|bondho|থাম|বন্ধ|পজ")
    /**
     * The words from zero to ten, English and Bangla, take their list index as value ("তিন" is
     * 3f); each zipped word takes the value at its own position, so "দেড়" is 1.5f and "আড়াই" is
     * 2.5f.
     */
    private val NUMS = (k("zero|one|two|three|four|five|six|seven|eight|nine|ten").withIndex() +
        k("শূন্য|এক|দুই|তিন|চার|পাঁচ|ছয়|সাত|আট|নয়|দশ").withIndex()).associate { it.value to it.index.toFloat() } +
        k("fifteen|twenty|thirty|sixty|পনেরো|বিশ|পঁচিশ|ত্রিশ|চল্লিশ|পঞ্চাশ|ষাট").zip(listOf(15f, 20f, 30f, 60f, 15f, 20f, 25f, 30f, 40f, 50f, 60f)) +
        k("half|double|ডাবল|দেড়|আড়াই").zip(listOf(0.5f, 2f, 2f, 1.5f, 2.5f))

    // Latin keys match whole words ("stop" is not in "stopwatch"); Bangla ones also match with a
    // suffix attached ("থামো", "ভিডিওটা").
    private fun hasIn(l: String, keys: List<String>) = keys.any { key ->
        if (key[0] >= '\u0980') key in l else Regex("(?<![a-z])${Regex.escape(key)}(?![a-z])").containsMatchIn(l)
    }

    // The words of t that none of the key lists names: what is left is the query or the surah name.
    private fun strip(t: String, vararg lists: List<String>) =
        t.split(' ').filter { w -> nfc(w.lowercase()).let { x -> lists.none { x in it } } }.joinToString(" ")

    /**
     * Digits win over words, so "speed 1.5" gives 1.5f; otherwise the first word found in NUMS
     * counts ("half hour" gives 0.5f), and the result is null when neither is present.
     */
    private fun num(t: String): Float? = Regex("""\d+(?:\.\d+)?""").find(t)?.value?.toFloat()
        ?: t.split(' ').firstNotNullOfOrNull { NUMS[nfc(it.lowercase())] }

    /**
     * Example: "Speed 1.5x!" becomes "Speed 1.5x"; the point stays because a digit follows it, and
     * the "!" becomes a space that trim removes.
     */
    fun parse(text: String): Action {
        // Bangla digits become ASCII; punctuation (a decimal point aside) becomes a space.
        val t = text.map { if (it in '০'..'৯') '0' + (it - '০') else it }.joinToString("")
            .replace(Regex("""\.(?!\d)|[^\p{L}\p{M}\p{N}.]+"""), " ").trim().replace(Regex(" +"), " ")
        if (t.isEmpty()) return Action.Unknown
        // l feeds every keyword test, while t keeps the caller's case, so a search query or surah
        // name comes back as it was said.
        val l = nfc(t.lowercase())
        fun has(keys: List<String>) = hasIn(l, keys)
        val n = num(t)
        // Surah phrases are settled before any other command: "সূরা রহমান চালাও" loses সূরা and
        // চালাও, and the remaining "রহমান" maps to Ar-Rahman.
        if (has(SURAH_W)) {
            val spoken = strip(t, SURAH_W, RECITE, PLAY, FILL)
            if (spoken.isNotEmpty()) return Action.Surah(surah(spoken), spoken)
        }
        // strip removes only whole words equal to a key, unlike hasIn, so a Bangla word with a
        // suffix attached stays in the query.
        val query = strip(t, SEARCH, SHOW, PLAY, FILL)
        val page = PAGES.firstOrNull { has(it.second) }?.first
        val dir = if (has(BACK)) -1 else 1
        return when {
            // Example: "khojo naat" leaves the query "naat" and gives Search("naat", false); a
            // search word with nothing else falls through.
            has(SEARCH) && query.isNotEmpty() -> Action.Search(query, false)
            // && binds tighter than ||, so this needs a sleep word alone, or a minute or hour word
            // with an off word. "১০ মিনিট পর বন্ধ" gives 10, "half hour bondho" gives 0.5 × 60 =
            // 30, and "sleep" alone defaults to 30.
            has(SLEEP) || (has(MIN) || has(HOUR)) && has(OFF) -> Action.Sleep(((n ?: 30f) * if (has(HOUR)) 60 else 1).toInt())
            has(PRAYER) -> Action.Prayer
            has(MODE) && (has(ISLAMIC) || has(GENERAL)) -> Action.Mode(has(ISLAMIC) && !has(OFF))
            // An open word or a bare page name is needed, so "library" and "open islamic" open
            // pages, while "islamic" alone does not.
            page != null && (has(OPEN) || has(BARE)) -> Action.Open(page)
            has(DOWNLOAD) -> Action.Download
            has(POPUP) -> Action.Popup
            has(HOME) -> Action.Home
            has(MUTE) -> Action.Mute
            has(VOL) && has(UP) || has(LOUD) -> Action.VolUp
            has(VOL) && has(DOWN) || has(QUIET) -> Action.VolDown
            // Without a number, a general word gives 1f, an up word 1.5f and a down word 0.75f;
            // with none of these, the return leaves parse at once with Unknown.
            has(SPEED) -> Action.Speed(n ?: when { has(GENERAL) -> 1f; has(UP) -> 1.5f; has(DOWN) -> 0.75f; else -> return Action.Unknown })
            // Example: "2 minute pichone" has no off word, so it is not a sleep timer; n = 2, the
            // minute word multiplies it by 60 and BACK makes it negative, giving Seek(-120). A
            // seconds word without a number seeks 10.
            has(SEC) || n != null && (has(FWD) || has(BACK)) -> Action.Seek(dir * ((n ?: 10f) * if (has(MIN)) 60 else 1).toInt())
            // Prev and Next are tested before the bare seek, so "go back" gives Prev and "skip"
            // gives Next, while "back" alone seeks 10 seconds back.
            has(PREV) -> Action.Prev
            has(NEXT) -> Action.Next
            has(FWD) || has(BACK) -> Action.Seek(dir * 10)
            has(PAUSE) -> Action.Pause
            // Example: "এই ভিডিও চালাও" leaves "এই ভিডিও", which VIDEO empties, so the result is
            // Play; "nasheed chalao" gives Search("nasheed", true).
            has(PLAY) -> if (strip(query, VIDEO).isEmpty()) Action.Play else Action.Search(query, true)
            has(SHOW) && query.isNotEmpty() -> Action.Search(query, false)
            else -> Action.Unknown
        }
    }

    // Folds the usual spelling drift so variants meet: q/k, ee/i, oo/u, doubled letters, a final
    // "ah", ী/ি, ূ/ু, ছ-শ-ষ/স, ণ/ন, য/জ, and the ্ব and hasant of conjuncts (ত্বহা, ইব্রাহিম).
    private fun key(s: String): String = nfc(s.lowercase()).replace('q', 'k').replace("ee", "i").replace("oo", "u")
        .replace("্ব", "").map { when (it) { 'ী' -> 'ি'; 'ূ' -> 'ু'; 'ছ', 'শ', 'ষ' -> 'স'; 'ণ' -> 'ন'; 'য' -> 'জ'; else -> it } }
        .filter { it != '্' && (it.isLetterOrDigit() || Character.getType(it).toByte().let { t -> t == Character.NON_SPACING_MARK || t == Character.COMBINING_SPACING_MARK }) }
        .joinToString("").replace(Regex("(.)\\1+"), "$1").replace(Regex("a?h$|াহ$"), { if (it.value == "াহ") "া" else "a" })

    /** The standard transliteration of a spoken surah name, or null when it names none of the 114. */
    fun surah(spoken: String): String? {
        val words = spoken.split(' ')
        // A leading article ("al", "ar", "আর") may be said apart from the name.
        val bare = if (words.size > 1 && nfc(words[0].lowercase()) in ARTICLES) words.drop(1).joinToString("") else null
        // The whole phrase is tried first. Only when that misses is the article dropped and the
        // rest joined without spaces, so "al rahman", whose folded key is in no entry, finds
        // Ar-Rahman through "rahman".
        return TABLE[key(spoken)] ?: bare?.let { TABLE[key(it)] }
    }

    private val ARTICLES = k("al|an|ar|as|at|ad|az|ash|adh|el|আল|আর|আন|আস|আত|আদ|আজ|আয|আশ")

    private val TABLE: Map<String, String> by lazy {
        val m = HashMap<String, String>()
        // trim drops the blank first and last lines, so i is the surah number minus one; "surah
        // 36" therefore finds the 36th line, Ya-Sin.
        SURAHS.trim().lines().forEachIndexed { i, line ->
            val name = line.substringBefore('|')
            val keys = listOf(name, name.replace(Regex("^A[a-z]{1,2}-"), ""), "${i + 1}") + line.substringAfter('|').split('|', ',')
            // Empty fields, such as a line with no extra spellings, are skipped; putIfAbsent lets
            // the earlier line keep any key that two lines fold to the same form.
            keys.filter { it.isNotBlank() }.forEach { m.putIfAbsent(key(it), name) }
        }
        m
    }

    // One line per surah in order: standard name | Bangla spellings | other Latin spellings. The
    // name, the name without its article and the surah's number always count.
    private const val SURAHS = """
Al-Fatiha|ফাতিহা,ফাতেহা|fatihah,fateha
Al-Baqarah|বাকারা,বাকারাহ|bakara
Ali Imran|আলে ইমরান,আল ইমরান,ইমরান|imran,aal e imran,al imran
An-Nisa|নিসা|nisaa
Al-Maidah|মায়িদা,মায়েদা,মাইদা|maida,maeda
Al-Anam|আনআম,আনাম|anaam
Al-Araf|আরাফ,আ'রাফ|aaraf
Al-Anfal|আনফাল|
At-Tawbah|তাওবা,তওবা|tauba,taubah,tawba
Yunus|ইউনুস|yunos
Hud|হুদ|hood
Yusuf|ইউসুফ|yousuf
Ar-Rad|রাদ,রা'দ|raad
Ibrahim|ইবরাহিম|ibraheem
Al-Hijr|হিজর|
An-Nahl|নাহল|
Al-Isra|ইসরা,বনি ইসরাইল|bani israil
Al-Kahf|কাহফ,কাহাফ|kahaf
Maryam|মারইয়াম,মরিয়ম,মারিয়াম|mariam,mariyam
Taha|তাহা,ত্বহা,ত্বা-হা|ta-ha
Al-Anbiya|আম্বিয়া,আনবিয়া|ambiya
Al-Hajj|হজ্জ,হজ|haj
Al-Muminun|মুমিনুন,মু'মিনুন|muminoon
An-Nur|নূর|noor
Al-Furqan|ফুরকান|forkan
Ash-Shuara|শুআরা,শুয়ারা|shuaraa
An-Naml|নামল|
Al-Qasas|কাসাস|
Al-Ankabut|আনকাবুত|ankaboot
Ar-Rum|রুম|room
Luqman|লুকমান,লোকমান|lokman
As-Sajdah|সাজদা,সিজদা|sijdah
Al-Ahzab|আহযাব|
Saba|সাবা|
Fatir|ফাতির|
Ya-Sin|ইয়াসিন,ইয়া-সীন|yasin,yaseen,yasiin
As-Saffat|সাফফাত|
Sad|সোয়াদ,সাদ|suad,swad
Az-Zumar|যুমার|
Ghafir|গাফির,মুমিন|mumin
Fussilat|ফুসসিলাত,হা-মীম সাজদা|
Ash-Shura|শূরা|shoora
Az-Zukhruf|যুখরুফ|
Ad-Dukhan|দুখান|
Al-Jathiyah|জাসিয়া|jasiya
Al-Ahqaf|আহকাফ|
Muhammad|মুহাম্মদ,মোহাম্মদ|mohammad
Al-Fath|ফাতহ,ফাতাহ|
Al-Hujurat|হুজুরাত|
Qaf|ক্বাফ,কাফ|
Adh-Dhariyat|যারিয়াত|zariyat
At-Tur|তূর|toor
An-Najm|নাজম|
Al-Qamar|কামার|
Ar-Rahman|রহমান,রাহমান|rahmaan
Al-Waqiah|ওয়াকিয়া,ওয়াকিআ|waqia,wakia
Al-Hadid|হাদিদ|hadeed
Al-Mujadila|মুজাদালা,মুজাদিলা|mujadala
Al-Hashr|হাশর|
Al-Mumtahanah|মুমতাহিনা,মুমতাহানা|mumtahina
As-Saff|ছফ|saf
Al-Jumuah|জুমুআ,জুমা,জুমআ|juma,jumma
Al-Munafiqun|মুনাফিকুন|munafikoon
At-Taghabun|তাগাবুন|
At-Talaq|তালাক|
At-Tahrim|তাহরিম|
Al-Mulk|মুলক|
Al-Qalam|কলম,কালাম|
Al-Haqqah|হাক্কাহ|
Al-Maarij|মাআরিজ,মায়ারিজ|
Nuh|নূহ|nooh
Al-Jinn|জ্বিন,জিন|
Al-Muzzammil|মুযযাম্মিল,মুজাম্মিল|
Al-Muddaththir|মুদ্দাসসির|muddassir,mudassir
Al-Qiyamah|কিয়ামাহ,কিয়ামত|
Al-Insan|ইনসান,দাহর|dahr
Al-Mursalat|মুরসালাত|
An-Naba|নাবা|
An-Naziat|নাযিয়াত|naziyat
Abasa|আবাসা|
At-Takwir|তাকভীর,তাকবির,তাকওয়ীর|takweer
Al-Infitar|ইনফিতার|
Al-Mutaffifin|মুতাফফিফিন|
Al-Inshiqaq|ইনশিকাক|
Al-Buruj|বুরুজ|burooj
At-Tariq|তারিক|
Al-Ala|আলা,আ'লা|
Al-Ghashiyah|গাশিয়া|
Al-Fajr|ফজর|
Al-Balad|বালাদ|
Ash-Shams|শামস|
Al-Layl|লাইল|lail
Ad-Duha|দুহা,দোহা,যোহা|dhuha,zuha
Ash-Sharh|ইনশিরাহ,শারহ,আলাম নাশরাহ|inshirah,alam nashrah
At-Tin|তীন,ত্বীন|teen
Al-Alaq|আলাক|
Al-Qadr|কদর,ক্বদর|
Al-Bayyinah|বাইয়্যিনাহ,বাইয়িনা|
Az-Zalzalah|যিলযাল,জিলজাল,যালযালাহ|zilzal
Al-Adiyat|আদিয়াত|
Al-Qariah|কারিআহ,কারিয়া|
At-Takathur|তাকাসুর|takasur
Al-Asr|আসর|
Al-Humazah|হুমাযাহ|
Al-Fil|ফীল|feel
Quraysh|কুরাইশ|quraish
Al-Maun|মাউন,মাঊন|
Al-Kawthar|কাওসার,কাউসার|kausar,kawsar
Al-Kafirun|কাফিরুন|kafiroon
An-Nasr|নাসর|
Al-Masad|লাহাব,মাসাদ|lahab
Al-Ikhlas|ইখলাস|
Al-Falaq|ফালাক|
An-Nas|নাস|naas
"""
}
