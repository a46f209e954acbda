// Stand-in for LocalActivity's App bridge: records each call, answers with sample data; then CHECKS[page] clicks through and
// writes "ok" or what was missing into #out.
var calls = [], S = JSON.stringify;
function rec(n, ret) { return function () { calls.push(n + "(" + [].join.call(arguments, ",") + ")"); return typeof ret == "function" ? ret() : ret; }; }
var v1 = {id: "aqz-KE-bpKQ", title: "Surah Rahman Tilawat", channel: "Quran Recitations"}, v2 = {id: "M7lc1UVf-VE", title: "Nature Walk", channel: "Calm Nature"};
window.App = {};
("set backup restore updateFilters checkUpdate login open removeHistory clearHistory removeFromPlaylist deletePlaylist createPlaylist " +
 "removeQueue clearQueue playPlaylist playQueue openExternal deleteDownload kvSet vibrate removeSub").split(" ").forEach(function (n) { App[n] = rec(n); });
Object.assign(App, {
  getSettings: rec("getSettings", S({hide_shorts: true, amoled: false, quality_wifi: "hd720", speed: "1.5", prayer_city: "Sylhet", mode: "islamic", daily_limit: "30", watched_today_min: 12})),
  prayerInfo: rec("prayerInfo", S({city: "Sylhet", qibla: 277.4, cities: ["Dhaka", "Sylhet"], next: {id: 1, name: "Dhuhr", text: "12:01 PM", min: 721, left: 95},
    times: ["Fajr", "Dhuhr", "Asr", "Maghrib", "Isha"].map(function (n, i) { return {id: i, name: n, text: (i + 5) + ":00", min: 300 + i * 60}; })})),
  account: rec("account", "Rahim"), version: rec("version", "7.4"), filterInfo: rec("filterInfo", S({version: 5, time: 0})),
  getLibrary: rec("getLibrary", S({history: [v1], queue: [v2], playlists: [{name: "Watch later", items: []}, {name: "Calm", items: [v2]}]})),
  getDownloads: rec("getDownloads", S([{title: "Nature Walk", name: "Nature Walk.mp4", size: 3145728, uri: "file:///x", mime: "video/mp4", date: 1}])),
  kvGet: rec("kvGet", "7"), compass: rec("compass", true),
  getSubs: rec("getSubs", S([{name: "Calm Nature", url: "https://www.youtube.com/channel/UCzyxwvutsrqponmlkjihgfe", id: "UCzyxwvutsrqponmlkjihgfe"}])),
  loadFeed: function () { calls.push("loadFeed()"); setTimeout(function () { onFeed([v2]); }, 10); }
});
window.confirm = function () { return true; };
function tap(label, n) {
  var b = [].filter.call(document.querySelectorAll("button,.t"), function (e) { return e.textContent.indexOf(label) == 0; })[n || 0];
  b ? b.click() : calls.push("NO BUTTON " + label);
}
function pick(id, v) { var e = document.getElementById(id); e.value = v; e.dispatchEvent(new Event("change")); }
function text() { return document.body.innerText; }
var CHECKS = {
  settings: function () {
    document.getElementById("s_hide_shorts").click(); pick("s_speed", "2"); pick("s_prayer_city", "Dhaka"); pick("s_block_keywords", "gaan");
    ["Backup save", "Restore", "Filter update", "Update check", "Account"].forEach(function (b) { tap(b); });
    return [text(), "12 min", "Rahim", "Filter version 5", "CalmeLix 7.4", "set(hide_shorts,false)", "set(speed,2)", "set(prayer_city,Dhaka)",
      "set(block_keywords,gaan)", "backup()", "restore()", "updateFilters()", "checkUpdate()", "login()", [document.getElementById("s_quality_wifi").value, "hd720"],
      [document.querySelectorAll("#s_speed option").length, 9], [document.querySelectorAll("#main .sw").length, 2]];
  },
  library: function () {
    var t0 = text();
    tap("Surah"); tap("✕", 0); tap("✕", 1); tap("▶ Porer"); tap("Khali"); tap("▶", 2); tap("🗑"); tap("History muche"); tap("Calm");
    var t1 = text(); tap("✕"); calls.push("back " + onBack() + " " + onBack());
    document.getElementById("plname").value = "Nasheed"; tap("Banao");
    return [t0 + t1, "Surah Rahman Tilawat", "Up next (1)", "Watch later", "1 ta video", "← Playlist", "open(https://m.youtube.com/watch?v=aqz-KE-bpKQ)",
      "removeQueue(0)", "removeHistory(0)", "playQueue()", "clearQueue()", "playPlaylist(1)", "deletePlaylist(1)", "clearHistory()",
      "removeFromPlaylist(1,0)", "back true false", "createPlaylist(Nasheed)"];
  },
  downloads: function () { tap("Kholo"); tap("🗑"); return [text(), "Nature Walk.mp4", "3.0 MB", "openExternal(0)", "deleteDownload(0)"]; },
  islamic: function () {
    tap("7"); tap("Compass chalu"); onHeading(90); var r = document.getElementById("needle").style.transform + " " + document.getElementById("cmsg").textContent; onCompassLow();
    return [text(), "Namaz · Sylhet", "Porer waqt: Dhuhr 12:01 PM", "Baki 1 ghonta 35 min", "Qibla 277.4°", "Maghrib", "Compass thik nei",
      "kvSet(tasbih,8)", "vibrate(30)", "compass(true)", [r, "rotate(187.4deg) Phone-er dik 90°"], [document.querySelector(".next").textContent, "Dhuhr6:00"]];
  },
  subs: function () { tap("Nature"); tap("✕"); return [text(), "Calm Nature", "loadFeed()", "open(https://m.youtube.com/watch?v=M7lc1UVf-VE)", "removeSub(0)"]; }
};
addEventListener("load", function () {
  setTimeout(function () {
    var w = CHECKS[location.hash.slice(1)](), got = w.shift() + "\n" + calls.join("\n"), miss = w.filter(function (s) {
      return s.map ? s[0] !== s[1] : got.toLowerCase().indexOf(s.toLowerCase()) < 0; });
    var o = document.createElement("pre"); o.id = "out"; o.textContent = miss.length ? "MISSING " + miss.join(" | ") + "\n" + got : "ok";
    document.body.appendChild(o);
  }, 200);
});
