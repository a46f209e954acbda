package com.calmelix.app

import org.json.JSONArray
import org.json.JSONObject
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/**
 * Today's five prayers (Fajr, Dhuhr, Asr, Maghrib, Isha = id 0..4) at the chosen city, on top of
 * PrayerTimes.compute (which also returns Sunrise at index 1; it is left out here).
 */
object Prayer {
    /** name -> (latitude, longitude); "Dhaka" is the prayer_city default. */
    val CITIES: LinkedHashMap<String, Pair<Double, Double>> = linkedMapOf(
        "Dhaka" to Pair(23.8103, 90.4125),
        "Chattogram" to Pair(22.3569, 91.7832),
        "Sylhet" to Pair(24.8949, 91.8687),
        "Rajshahi" to Pair(24.3745, 88.6042),
        "Khulna" to Pair(22.8456, 89.5403),
        "Barishal" to Pair(22.7010, 90.3535),
        "Rangpur" to Pair(25.7439, 89.2752),
        "Mymensingh" to Pair(24.7471, 90.4203),
        "Cumilla" to Pair(23.4607, 91.1809),
        "Narayanganj" to Pair(23.6238, 90.4990),
        "Gazipur" to Pair(23.9999, 90.4203),
        "Bogura" to Pair(24.8465, 89.3773),
        "Jashore" to Pair(23.1664, 89.2081),
        "Cox's Bazar" to Pair(21.4272, 92.0058)
    )
    private val NAMES = arrayOf("Fajr", "Dhuhr", "Asr", "Maghrib", "Isha")

    /** Where "now" comes from; every time read here goes through it, so tests can move it. */
    internal var clock: () -> Long = { System.currentTimeMillis() }

    // Every city is in Bangladesh: "now", its date and the offset are Dhaka's, whatever the phone's zone.
    internal fun now(): Calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Dhaka")).apply { timeInMillis = clock() }

    // A stale or mistyped setting must not break LocalActivity's CITIES[city()]!!.
    fun city(): String = Prefs.s("prayer_city").takeIf { CITIES.containsKey(it) } ?: "Dhaka"

    /** Minutes from midnight of the five prayers on cal's date, with the zone's offset at that instant. */
    internal fun times(cal: Calendar = now()): IntArray {
        val (lat, lng) = CITIES.getValue(city())
        val tz = cal.timeZone.getOffset(cal.timeInMillis) / 3_600_000.0
        val t = PrayerTimes.compute(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1,
            cal.get(Calendar.DAY_OF_MONTH), lat, lng, tz)
        return intArrayOf(t[0], t[2], t[3], t[4], t[5])
    }

    private fun minuteOf(c: Calendar) = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE)

    /** (id, minutes from midnight, minutes until) of the next prayer; after Isha, tomorrow's Fajr. */
    fun nextInfo(c: Calendar = now()): Triple<Int, Int, Int> {
        val m = minuteOf(c); val t = times(c)
        for (i in 0..4) if (t[i] > m) return Triple(i, t[i], t[i] - m)
        val f = times((c.clone() as Calendar).apply { add(Calendar.DAY_OF_MONTH, 1) })[0]
        return Triple(0, f, f + 1440 - m)
    }

    fun name(id: Int): String = NAMES[id]

    /** 307 -> "5:07 AM", 721 -> "12:01 PM". */
    fun fmt(mins: Int): String {
        val h = mins / 60 % 24
        return String.format(Locale.US, "%d:%02d %s", (h + 11) % 12 + 1, mins % 60, if (h < 12) "AM" else "PM")
    }

    /** The prayer whose minute began 0..2 minutes ago, so a check that runs a little late still catches it. */
    fun startingNow(): String? {
        val c = now(); val m = minuteOf(c); val t = times(c)
        return (0..4).firstOrNull { m - t[it] in 0..2 }?.let { NAMES[it] }
    }

    /** Initial great-circle bearing (degrees from north) from city() to the Kaaba. */
    fun qibla(): Double {
        val (la, lo) = CITIES.getValue(city())
        val p1 = Math.toRadians(la); val p2 = Math.toRadians(21.4225)
        val dl = Math.toRadians(39.8262 - lo)
        val b = Math.toDegrees(atan2(sin(dl) * cos(p2), cos(p1) * sin(p2) - sin(p1) * cos(p2) * cos(dl)))
        return (b + 360) % 360
    }

    private fun entry(id: Int, min: Int) =
        JSONObject().put("id", id).put("name", NAMES[id]).put("text", fmt(min)).put("min", min)

    /** For the page config and the islamic page: times, next prayer, qibla and the city choices. */
    fun json(): JSONObject {
        val c = now(); val t = times(c); val (id, min, left) = nextInfo(c)
        return JSONObject().put("city", city())
            .put("times", JSONArray().apply { for (i in 0..4) put(entry(i, t[i])) })
            .put("next", entry(id, min).put("left", left))
            .put("qibla", Math.round(qibla() * 10) / 10.0)
            .put("cities", JSONArray(CITIES.keys.toList()))
    }
}
