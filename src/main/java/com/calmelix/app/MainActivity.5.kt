package com.calmelix.app

import android.app.Activity
import android.net.Uri
import android.view.View
import android.webkit.WebView

class MainActivity : Activity() {

    @Volatile private var videoId = ""
    @Volatile private var title = ""
    private lateinit var webView: WebView
    private var metered = false
    private var sleepAt = 0L
    private var sleepEnd = false
    private var loop = false; private val SPEEDS = listOf("0.25","0.5","0.75","1.0","1.25","1.5","1.75","2.0")

    // ---------- Main menu sheet ----------
    private fun showMenu(anchor: View) {
        val u = Uri.parse(currentUrl())
        // rich means a video is open. Download, Popup, Save and Channel need one, so they appear
        // only then.
        val list = u.getQueryParameter("list"); val rich = videoId.isNotEmpty()
        // Quality is stored separately for mobile data and WiFi, so this picks the key for the
        // current network.
        val q = if (metered) "quality_data" else "quality_wifi"
        // If the stored value matches no QS entry, this shows "Auto".
        val qa = QS.firstOrNull { it.first == Prefs.s(q) }?.second ?: "Auto"
        // Minutes left are rounded up so a running timer never shows 0. For example, 90,000 ms
        // left gives 1 + 1 = 2 min. A timer with no deadline set shows "Video shesh" when stopping
        // at the video's end, otherwise "Bondho".
        val sl = if (sleepAt > 0) "${((sleepAt - System.currentTimeMillis())/60000)+1} min" else if (sleepEnd) "Video shesh" else "Bondho"
        val sh = Sheet(this)
        val who = accountName()
        sh.header("CalmeLix",
            if (who != null) "👤 $who · Ad-free" else "Ad-free · Background play · Premium",
            if (Prefs.b("incognito")) "Incognito" else if (Prefs.islamic()) "☪ Islamic" else "Premium")
        val tiles = mutableListOf<Sheet.Tile>()
        if (rich) tiles.add(Sheet.Tile("⬇","Download",onClick={startDownload()}))
        if (rich) tiles.add(Sheet.Tile("▣","Popup",onClick={enterPip(true)}))
        tiles.add(Sheet.Tile("🎧","Audio mode",Prefs.b("audio_only"),onClick={menuAction(20)}))
        tiles.add(Sheet.Tile("🔁","Loop",loop,onClick={menuAction(4)}))
        tiles.add(Sheet.Tile("🎤","Voice",onClick={startVoice()}))
        tiles.add(Sheet.Tile("😴","Sleep",(sleepAt>0||sleepEnd),onClick={sleepSheet()}))
        tiles.add(Sheet.Tile("🔒","Lock",onClick={lockScreen()}))
        if (rich) tiles.add(Sheet.Tile("➕","Save",onClick={saveSheet()}))
        if (!rich) tiles.add(Sheet.Tile("📚","Library",onClick={openLocal("library")}))
        sh.grid(tiles)
        // --- playback ---
        sh.section("Playback")
        sh.row("⏩","Speed",Prefs.s("speed")+"x") { speedSheet() }
        sh.row("🎞","Quality (${if (metered) "data" else "WiFi"})",qa) { qualitySheet(q) }
        sh.row("⏱","Sleep timer",sl) { sleepSheet() }
        val qc = Prefs.queue().length
        if (qc>0) sh.row("⏭","Queue-r porer video","$qc ta",onClick={playNextInQueue()})
        // This row is offered only when the URL carries a non-empty list parameter.
        if (!list.isNullOrEmpty()) sh.row("⬇","Pura playlist download",onClick={playlistDownload(currentUrl())})
        if (rich) sh.row("📺","Channel","Subscribe / Block",onClick={channelSheet()})
        // --- library & app ---
        sh.section("Library").newCard()
        if (Prefs.islamic()) sh.row("☪","Namaz · Tasbih · Qibla") { openLocal("islamic") }
        sh.row("📚","Library","History · Playlist") { openLocal("library") }
        sh.row("📰","Subscriptions feed") { openLocal("subs") }
        sh.row("📁","Downloads") { openLocal("downloads") }
        sh.section("App").newCard()
        val pu = Updater.pending(); if (pu!=null) sh.row("⬆","Update ache: ${pu.name}","Update",onClick={updateSheet()})
        sh.row("👤",if (who != null) "Google account" else "Google account diye login","${if (who != null) who else "Login"}") { accountSheet() }
        sh.row("⚙","Settings") { openLocal("settings") }
        sh.row("🌐","CalmeLix website","maker-site.example") { openSite() }
        sh.row("⟳","Reload") { webView.reload() }
        sh.footer("CalmeLix 7.4 · maker-site.example-er ekta free product") { openSite() }
        sh.show()
    }
    /**
     * Only ids 20 and 4 are handled; any other id does nothing.
     */
    private fun menuAction(id:Int){ when(id){
        // The flag is saved before applyCfg runs, so the config is applied with the new value.
        20 -> { val on=!Prefs.b("audio_only"); Prefs.set("audio_only",on.toString()); applyCfg(); toast(if(on)"Audio mode chalu: video lukano, 144p — data prai 80-90% kom" else "Audio mode bondho") }
        // Loop lives only in this field and is not written to Prefs.
        4 -> { loop=!loop; applyCfg(); toast(if(loop)"Loop chalu" else "Loop bondho") } } }
    private fun speedSheet(){
        val sh=Sheet(this).header("Speed","Protiti video-te mone thakbe")
        // Speed is matched as exact text, so a row is marked only when the stored string equals
        // it, such as "1.0".
        for(s in SPEEDS) sh.row("⏩","${s}x",selected=Prefs.s("speed")==s,onClick={Prefs.set("speed",s);toast("Speed "+s+"x");applyCfg()})
        sh.show() }
    private fun qualitySheet(key:String){
        val sh=Sheet(this).header("Quality",if(metered)"Mobile data-r jonno" else "WiFi-r jonno")
        for((v,label) in QS) sh.row("🎞",label,selected=Prefs.s(key)==v,onClick={Prefs.set(key,v);toast("Quality: $label");applyCfg()})
        sh.show() }
    // sleep codes: 300 = off, 301.. = preset minutes by index, 310 = end of current video
    private fun sleepSheet(){
        val sh=Sheet(this).header("Sleep timer","Shomoy hole video theme jabe")
        sh.row("⏹","Bondho",selected=(sleepAt==0L&&!sleepEnd),onClick={setSleep(300)})
        // The index maps to codes 301..305, matching the sleep code scheme above. For example, 45
        // minute is index 2, which gives 303.
        for((i,m) in listOf(15,30,45,60,90).withIndex()) sh.row("⏱","$m minute",onClick={setSleep(i+301)})
        sh.row("🎬","Ei video shesh hole",selected=sleepEnd,onClick={setSleep(310)})
        sh.show() }
    private fun saveSheet(){
        Sheet(this).header("Save",if(title.isEmpty())"Ei video" else title)
            .row("🕒","Watch later-e rakho",onClick={saveCurrent(500)})
            .row("📂","Playlist-e add koro",onClick={saveCurrent(501)})
            .row("⏭","Er pore cholbe (play next)",onClick={saveCurrent(502)})
            .row("📋","Queue-r shesh-e add koro",onClick={saveCurrent(503)})
            .show() }
    private fun channelSheet(){
        Sheet(this).header("Channel","Account chhara subscribe")
            .row("🔔","Subscribe",onClick={channelAction(true)})
            .row("🚫","Ei channel block koro",onClick={channelAction(false)})
            .show() }

}
