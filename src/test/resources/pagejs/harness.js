// Runs the page scripts on the stand-in page as MainActivity.inject() does: one case per job, each
// writing <li id=name>ok|fail: why</li>; /done then lets the page finish loading.
var calls = [], links = []; // the stand-in Bridge records every call
window.YTC = new Proxy({}, { get: (_, m) => (...a) => (calls.push([m, ...a]), { openVideo: true, gesture: 42 }[m]) });
var got = m => calls.filter(c => c[0] == m), last = m => got(m).pop() || [], $ = s => document.querySelector(s), v = $('video');
var sleep = ms => new Promise(r => setTimeout(r, ms)), go = p => history.replaceState(null, '', p);
var R = document.documentElement, ok = (c, m) => { if (!c) throw Error(m); }, hidden = s => getComputedStyle($(s)).display == 'none';
var src, ID = 'aqz-KE-bpKQ', NW = 'M7lc1UVf-VE', w = id => '/watch?v=' + id, TQ = ',Surah Rahman Tilawat,Quran Recitations', base = { sb: 1, dislike: 1, gestures: 1, resume: 1, history: 1, speed: '1' };
var cfg = o => Object.assign({}, base, o), apply = o => { window.__ytcCfg = cfg(o); __ytcApply(); };
var inject = o => (0, eval)(src[0] + 'window.__ytcCfg=' + JSON.stringify(cfg(o)) + ';' + src[1]);
document.addEventListener('click', e => { var a = e.target.closest('a'); if (a) { e.preventDefault(); links.push(a.getAttribute('href')); } });
// 30 s of silent 8 kHz 8-bit mono WAV (this header, then 240000 bytes of 128): the <video> plays it as a sound track
var wav = () => URL.createObjectURL(new Blob([Uint8Array.from(atob('UklGRqSpAwBXQVZFZm10IBAAAAABAAEAQB8AAEAfAAABAAgAZGF0YYCpAwA='), c => c.charCodeAt(0)), new Uint8Array(240000).fill(128)], { type: 'audio/wav' }));
async function end() { v.currentTime = v.duration - 0.3; await v.play(); await sleep(800); }
var cases = {
  async emptyFirst() { // the page-start inject can meet a new document that has no <html> yet; the page-finish one installs
    document.removeChild(R); try { inject({}); } finally { document.appendChild(R); } inject({});
    ok(got('onState').length && last('getSegments')[1] == ID, 'not installed');
  },
  async prune() {
    var o = JSON.parse('{"adPlacements":1,"playerAds":1,"adSlots":1,"playerResponse":{"adSlots":1},"x":1}'), j = await new Response('{"playerAds":1}').json(), n = 0;
    window.ytInitialPlayerResponse = { adPlacements: 1 };
    document.addEventListener('visibilitychange', () => n++); document.dispatchEvent(new Event('visibilitychange'));
    ok(JSON.stringify([o, j, ytInitialPlayerResponse]) == '[{"playerResponse":{},"x":1},{},{}]', 'ads left');
    ok(!document.hidden && document.visibilityState == 'visible' && !n, 'seen hidden');
  },
  async state() {
    await v.play(); await sleep(2300);
    var p = got('onState').filter(c => c.slice(1, 5).join() == 'true' + TQ + ',' + ID);
    ok(p.length >= 2 && p.pop()[5] > 1, 'each second: ' + p.length); v.pause(); await sleep(50); ok(last('onState')[1] === false, 'pause');
  },
  async sponsor() {
    ok(last('getSegments')[1] == ID, 'asked'); __ytcSB(ID, [[1, 6, 'sponsor']]);
    v.currentTime = 0.5; await v.play(); await sleep(1000); ok(v.currentTime >= 6 && got('toast').length, 'at ' + v.currentTime);
  },
  async commands() {
    var c = __ytcCmd; c('pause'); ok(v.paused, 'pause'); c('play'); await sleep(100); ok(!v.paused, 'play');
    c('toggle'); ok(v.paused, 'toggle'); c('toggle'); await sleep(100); ok(!v.paused, 'toggle back');
    var t = v.currentTime; c('seekrel:10'); ok(v.currentTime - t > 9, 'seekrel:10'); c('seekrel:-100'); ok(v.currentTime == 0, 'seekrel:-100');
    c('want:1'); __ytcBgMode(1); v.pause(); ok(!v.paused, 'site pause in background'); __ytcRealPause(v); ok(v.paused, 'real pause'); __ytcBgMode(0);
    c('next'); ok(links.pop() == '/watch?v=dQw4w9WgXcQ', 'next');
  },
  async dislike() {
    ok(last('getDislikes')[1] == ID, 'asked'); __ytcDislike('zzzzzzzzzzz', 5); __ytcDislike(ID, 1234);
    ok($('ytm-segmented-like-dislike-button-renderer button+button').textContent == 'Dislike 1.2K', 'shown');
  },
  async channel() { ok(__ytcChannel() == JSON.stringify({ name: 'Quran Recitations', url: location.origin + '/@quranrecitations' }), __ytcChannel()); },
  async end() {
    apply({ sleepEnd: 1, queueLen: 2 }); await end(); ok(got('sleepDone').length == 1 && !got('queueNext').length, 'sleep first');
    apply({ queueLen: 2 }); await end(); ok(got('queueNext').length == 1, 'queue next');
  },
  async history() {
    v.currentTime = 0; await v.play(); await sleep(1500); localStorage['ytc.pos.' + NW] = 12;
    ok(got('addHistory').join() == 'addHistory,' + ID + TQ && last('histPos')[1] == ID, 'kept');
    apply({ incognito: 1 }); go(w(NW)); v.src = wav(); await v.play(); await sleep(1200);
    ok(got('addHistory').length == 1, 'incognito'); ok(v.currentTime >= 12, 'resume at ' + v.currentTime);
  },
  async gesture() {
    var r = v.getBoundingClientRect(), t = (x, y) => ({ touches: [new Touch({ identifier: 1, target: v, clientX: x, clientY: y })], bubbles: true, cancelable: true });
    for (var x of [r.right - 20, r.left + 20]) ['touchstart', 'touchmove'].forEach((n, i) => v.dispatchEvent(new TouchEvent(n, t(x, r.bottom - 10 - 90 * i))));
    var g = got('gesture'); ok(g[0][1] == 'vol' && g[0][2] > 0 && g.pop()[1] == 'bright' && $('#ytc-badge').textContent == '☀ 42%', JSON.stringify(g));
  },
  async speed() {
    v.playbackRate = 1.5; await sleep(50); ok(last('setSpeed')[1] == '1.5', 'kept');
    apply({ speed: '2' }); await sleep(50); ok(v.playbackRate == 2 && got('setSpeed').length == 1, 'applied');
  },
  async openVideo() {
    go('/'); apply({ twoPane: 1 }); $('#t2 h3').click(); ok(last('openVideo').join() == 'openVideo,' + location.origin + w(NW) + ',Nature Walk' && !links.length, 'opened');
    apply({}); $('#t2 h3').click(); ok(links.pop() == w(NW) && got('openVideo').length == 1, 'site link when off');
  },
  async itemMenu() {
    $('#t2 h3').dispatchEvent(new MouseEvent('contextmenu', { bubbles: true })); ok(last('itemMenu').join() == 'itemMenu,' + NW + ',Nature Walk,Calm Nature', 'menu');
  },
  async shortsBlock() { apply({ shorts: 1, blockCh: ['calm nature'] }); ok(hidden('#reel') && hidden('#t2') && !hidden('#t1'), 'hidden'); },
  async islamic() {
    go(w(ID)); apply({ islamic: 1, prayer: { next: { name: 'Dhuhr', text: '12:01 PM', left: 95 } } }); ok(!hidden('#t1') && hidden('#t2'), 'filter');
    $('#ytc-pray').click(); ok($('#ytc-pray').textContent.includes('Dhuhr') && last('openLocal')[1] == 'islamic', 'prayer');
    $('.ytc-allow').click(); ok(last('allowChannel')[1] == 'Quran Recitations', 'allow');
    apply({ islamic: 1, allowCh: ['Quran Recitations', 'Calm Nature'] }); ok(!hidden('#t2') && !$('.ytc-allow') && !$('#ytc-pray'), 'allowed');
  },
  async reapply() {
    apply({ hideComments: 1 }); ok(hidden('ytm-comment-section-renderer'), 'on'); apply({ twoPane: 1 }); ok(!hidden('ytm-comment-section-renderer'), 'off');
    inject({ twoPane: 1, blockCh: ['Quran Recitations'] }); ok(hidden('#t1'), 're-inject');
    go('/'); var n = got('openVideo').length; $('#t2 h3').click(); ok(got('openVideo').length == n + 1, 'installed once');
  },
  async autoPlay() { go('/results?search_query=x'); apply({ autoPlay: 1 }); ok(got('autoPlayDone').length && links.pop() == w(ID), 'first result'); },
  async pip() {
    go(w(ID)); ok(__ytcPipEnd() === '', 'not started'); R.classList.add('ytc-pip'); __ytcPipStart();
    await v.play(); await sleep(1100); __ytcCmd('seekrel:5'); __ytcCmd('pause'); await sleep(100);
    var r = JSON.parse(__ytcPipEnd()); ok(r.s >= 1 && r.pause == 1 && r.seek == 1 && Object.keys(r).join() == 's,frames,drop,wait,stall,pause,seek,rate', JSON.stringify(r));
    ok(getComputedStyle(v).position == 'fixed' && getComputedStyle($('#t1')).visibility == 'hidden', 'player only');
    __ytcPipExit(); ok(!R.classList.contains('ytc-pip'), 'exit');
  },
};
(async () => {
  src = await Promise.all(['calmelix_prune.js', 'calmelix.js'].map(f => fetch('/assets/' + f).then(r => r.text())));
  go(w(ID)); v.src = wav();
  for (var n in cases) {
    var r = 'ok';
    try { await cases[n](); } catch (e) { r = 'fail: ' + e.message; }
    $('#results').appendChild(Object.assign(document.createElement('li'), { id: n, textContent: r }));
  }
  fetch('/done');
})();
