// CalmeLix page script for m.youtube.com. inject() runs it (after window.__ytcCfg is set) on every
// page start and finish, so it installs once per page and afterwards only re-applies the config.
// window.YTC is MainActivity.Bridge; it is absent outside the app, so every call is guarded.
(function () {
  var W = window, D = document;
  if (W.__ytcOn) { W.__ytcApply(); return; }
  if (!D.documentElement) return; // a new, still empty document: the next inject installs
  W.__ytcOn = 1;

  var C = {}; // the config in force (window.__ytcCfg)
  var S = { id: '', key: '', want: 0, bg: 0, ticks: 0, seg: {}, brand: {}, asked: {} };
  var TILE = 'ytm-video-with-context-renderer,ytm-rich-item-renderer,ytm-compact-video-renderer';
  var WATCH = 'a[href*="/watch?v="]', SHORT = 'a[href^="/shorts/"]';
  var ISLAMIC = /quran|qur'an|islam|allah|surah|tilawat|tafsir|hadith|sunnah|nasheed|naat|namaz|salah|ramadan|masjid|azan|adhan|waz|mahfil/i;

  var call = (m, ...a) => { var y = W.YTC; try { return y && y[m] ? y[m](...a) : undefined; } catch (e) {} };
  var $ = (s, r) => (r || D).querySelector(s);
  var $$ = (s, r) => [...(r || D).querySelectorAll(s)];
  var txt = (s, r) => { var e = $(s, r); return e ? e.textContent.trim() : ''; };
  var vid = () => $('video');
  var path = () => location.pathname;
  var idOf = u => { var m = /[?&]v=([\w-]{11})/.exec(u) || /\/shorts\/([\w-]{11})/.exec(u); return m ? m[1] : ''; };
  var curId = () => idOf(location.href);
  var title = () => txt('.slim-video-information-title') || txt('ytm-slim-video-metadata-section-renderer h2') || D.title.replace(/ - YouTube$/, '');
  var author = () => txt('.slim-owner-channel-name') || txt('ytm-slim-owner-renderer a');
  var has = (list, s) => (list || []).some(n => n && n.toLowerCase() == s.toLowerCase());
  var pip = () => D.documentElement.classList.contains('ytc-pip');
  // text is written only when it differs: every write is a DOM change that would re-run scan()
  var put = (e, s) => { if (e.textContent != s) e.textContent = s; };
  var el = (tag, id, where) => { var e = D.createElement(tag); if (id) e.id = id; (where || D.body).appendChild(e); return e; };

  // ---- the site's own pause is kept aside: while the user wants playback and the app is in the
  // background or shows the PiP/mini look, the site's pauses are ignored; native commands use the real one ----
  var realPause = HTMLMediaElement.prototype.pause;
  W.__ytcRealPause = v => realPause.call(v);
  HTMLMediaElement.prototype.pause = function () { if (!(S.want && (S.bg || pip()))) realPause.call(this); };
  W.__ytcBgMode = m => { S.bg = +m; };

  // ---- state to the native side: on every change, and once a second while playing ----
  function report(tick) {
    var v = vid(), id = curId(), p = !!(v && id && !v.paused && !v.ended);
    var t = id ? title() : '', a = id ? author() : '', key = [p, t, a, id].join('|');
    if (key == S.key && !(tick && p)) return;
    S.key = key;
    call('onState', p, t, a, id, v ? v.currentTime : 0, v && isFinite(v.duration) ? v.duration : 0);
  }

  function newVideo(id) {
    S.id = id; S.added = S.resumed = 0;
    if (C.sb) call('getSegments', id);
    if (C.dislike) call('getDislikes', id);
    if (C.dearrow) ask(id);
  }
  var ask = id => { if (!S.asked[id]) { S.asked[id] = 1; call('getBranding', id); } };
  var keepHistory = () => C.history && !C.incognito;

  function tick() {
    var v = vid(), id = curId();
    hook(v);
    if (id && id != S.id) newVideo(id);
    report(1);
    if (!v || !id || v.paused) return;
    if (!S.added && keepHistory()) { S.added = 1; call('addHistory', id, title(), author()); }
    if (++S.ticks % 5 == 0 && keepHistory()) {
      call('histPos', id, v.currentTime, v.duration || 0);
      try { localStorage['ytc.pos.' + id] = v.currentTime; } catch (e) {} // read back by resume
    }
  }

  // settings that live on the player, re-applied as each video loads
  function videoCfg(v) {
    quality();
    if (!v) return;
    v.loop = !!C.loop;
    if (+C.speed > 0 && v.playbackRate != +C.speed) v.playbackRate = +C.speed;
    if (C.resume && curId() && !S.resumed && v.duration > 0) {
      S.resumed = 1;
      var at = +(localStorage['ytc.pos.' + curId()] || 0);
      if (at > 5 && at < v.duration - 10) v.currentTime = at;
    }
  }
  function quality() {
    var q = C.audioOnly || C.bgLow ? 'tiny' : C.quality, p = D.getElementById('movie_player');
    try { if (q && p && p.setPlaybackQualityRange) p.setPlaybackQualityRange(q, q); } catch (e) {}
  }

  var PIPN = { waiting: 'wait', stalled: 'stall', pause: 'pause', seeking: 'seek' };
  function hook(v) {
    if (!v || v.__ytc) return;
    v.__ytc = 1;
    ['play', 'playing', 'pause', 'loadedmetadata'].forEach(n => v.addEventListener(n, () => {
      if (n == 'play' || n == 'pause') S.want = n == 'play'; // what the user last asked for
      // sleep timer at video end: the next video the site autoplays is stopped
      if (n == 'playing' && S.stopAt > Date.now() && curId() != S.stopId) { S.stopAt = 0; realPause.call(v); }
      if (curId() && curId() != S.id) newVideo(curId());
      videoCfg(v); report(0);
    }));
    v.addEventListener('timeupdate', () => skipSpans(v));
    v.addEventListener('ended', () => { report(0); ended(); });
    v.addEventListener('loadstart', () => { S.loadAt = Date.now(); });
    v.addEventListener('ratechange', () => {
      if (P) P.rate.push(v.playbackRate);
      // the site resets the rate as a video loads: the kept speed goes back on; later changes are the user's
      if (Date.now() - S.loadAt < 1000) videoCfg(v);
      else if (v.playbackRate != +C.speed) { C.speed = String(v.playbackRate); call('setSpeed', C.speed); }
    });
    Object.keys(PIPN).forEach(n => v.addEventListener(n, () => { if (P) P[PIPN[n]]++; }));
  }

  function ended() {
    if (C.sleepEnd) { // the sleep timer ends here, so no queue
      C.sleepEnd = false; S.stopAt = Date.now() + 15000; S.stopId = curId();
      call('sleepDone');
    } else if (C.queueLen > 0) call('queueNext');
  }

  // ---- SponsorBlock: spans come from the native fetch, skipped as playback enters them ----
  W.__ytcSB = (id, spans) => { S.seg[id] = spans || []; };
  var skipSpans = v => (S.seg[curId()] || []).forEach(s => {
    // the 0.3 s margin keeps a seek that lands just short of the end from skipping again
    if (v.currentTime >= s[0] && v.currentTime < s[1] - 0.3) { v.currentTime = s[1]; call('toast', 'Skip kora holo: ' + s[2]); }
  });

  // ---- Return YouTube Dislike: the count goes into the dislike (second) button ----
  W.__ytcDislike = (id, n) => { S.dis = [id, n]; showDislike(); };
  function showDislike() {
    var b = $$('ytm-segmented-like-dislike-button-renderer button')[1], n = S.dis && S.dis[1];
    if (!b || !S.dis || S.dis[0] != curId()) return;
    var s = $('.ytc-dis', b);
    if (!s) (s = el('span', '', b)).className = 'ytc-dis';
    put(s, ' ' + (n >= 1e6 ? (n / 1e6).toFixed(1) + 'M' : n >= 1e3 ? (n / 1e3).toFixed(1) + 'K' : n));
  }

  // ---- DeArrow: community title and thumbnail on that video's tiles ----
  W.__ytcBrand = (id, t, thumb) => { S.brand[id] = [t, thumb]; scan(); };
  function brand(tile, id) {
    var b = S.brand[id], h = $('h3,h4', tile), img = $('img', tile);
    if (b && b[0] && h) put(h, b[0]);
    if (b && b[1] && img && img.src != b[1]) img.src = b[1];
  }

  // ---- the channel of the open video or channel page, for subscribe/block ----
  W.__ytcChannel = () => {
    var a = $('ytm-slim-owner-renderer a'), name = author(), url = a ? a.href : '', p = path();
    if (!name && /^\/(@|channel\/|c\/|user\/)/.test(p)) {
      name = txt('h1') || D.title.replace(/ - YouTube$/, '');
      url = location.origin + p.split('/').slice(0, p[1] == '@' ? 2 : 3).join('/');
    }
    return JSON.stringify({ name: name, url: url });
  };

  // ---- commands from the native side (menu, notification, voice, PiP buttons) ----
  W.__ytcCmd = c => {
    var v = vid(), a;
    c = String(c);
    if (c == 'pause') { S.want = 0; if (v) realPause.call(v); }
    else if (c == 'play') { S.want = 1; if (v) v.play().catch(() => {}); }
    else if (c == 'toggle') W.__ytcCmd(v && !v.paused ? 'pause' : 'play');
    else if (c == 'next') { if ((a = $('ytm-single-column-watch-next-results-renderer ' + WATCH))) a.click(); }
    else if (c.startsWith('seekrel:')) { if (v) v.currentTime = Math.max(0, v.currentTime + parseFloat(c.slice(8))); }
    else if (c.startsWith('want:')) S.want = c.slice(5) == '1';
  };

  // ---- PiP report: how playback went while the PiP look was on (pipDiagEnd judges it) ----
  var P = null;
  var frames = () => { var v = vid(), q = v && v.getVideoPlaybackQuality ? v.getVideoPlaybackQuality() : {}; return [q.totalVideoFrames || 0, q.droppedVideoFrames || 0]; };
  W.__ytcPipStart = () => { P = { t: Date.now(), f: frames(), wait: 0, stall: 0, pause: 0, seek: 0, rate: [] }; };
  W.__ytcPipEnd = () => {
    if (!P) return '';
    var f = frames(), r = { s: Math.round((Date.now() - P.t) / 1000), frames: f[0] - P.f[0], drop: f[1] - P.f[1],
      wait: P.wait, stall: P.stall, pause: P.pause, seek: P.seek, rate: P.rate };
    P = null;
    return JSON.stringify(r);
  };
  W.__ytcPipExit = () => D.documentElement.classList.remove('ytc-pip');

  // ---- look: one style element rebuilt from the config ----
  var HIDE = '{display:none!important}';
  function css() {
    var r = ['.ytc-hide' + HIDE,
      // PiP / mini player: only the video, filling the view
      'html.ytc-pip,html.ytc-pip body{overflow:hidden!important;background:#000!important}html.ytc-pip body{visibility:hidden}',
      'html.ytc-pip video{visibility:visible;position:fixed!important;left:0!important;top:0!important;width:100vw!important;height:100vh!important;z-index:2147483647!important;object-fit:contain}',
      '#ytc-badge,#ytc-pray,.ytc-allow{position:fixed;z-index:9999;background:#000c;color:#fff;padding:6px 12px;border:0;border-radius:16px;font:14px sans-serif}',
      '#ytc-badge{left:40%;top:30%;pointer-events:none}#ytc-pray{left:8px;bottom:60px;background:#065f46}.ytc-allow{position:static;margin:6px 12px;background:#34d399;color:#000}'];
    if (C.shorts) r.push('ytm-reel-shelf-renderer,ytm-shorts-lockup-view-model' + HIDE);
    if (C.hideComments) r.push('ytm-comment-section-renderer,ytm-item-section-renderer[section-identifier="comments-entry-point"]' + HIDE);
    if (C.hideRelated) r.push('ytm-single-column-watch-next-results-renderer ytm-item-section-renderer' + HIDE);
    if (C.hideHome) r.push('html.ytc-home ytm-rich-item-renderer' + HIDE);
    if (C.amoled) r.push('html,body,ytm-app,ytm-mobile-topbar-renderer,ytm-pivot-bar-renderer{background:#000!important}');
    if (C.grid) r.push('@media (min-width:600px){ytm-rich-item-renderer:not(.ytc-hide){display:inline-block!important;width:calc(50% - 8px);margin:4px;vertical-align:top}}');
    if (C.audioOnly) r.push('video{opacity:0!important}');
    (C.css || []).forEach(s => r.push(s + HIDE)); // Filters' hide list: a bad selector drops only its own rule
    put($('#ytc-style') || el('style', 'ytc-style', D.head || D.documentElement), r.join('\n'));
  }

  var chOf = tile => (txt('.YtmBadgeAndBylineRendererItemByline', tile) || txt('ytm-badge-and-byline-renderer', tile)).split('·')[0].trim();
  function hideTile(t) {
    var x = t.textContent.toLowerCase(), ch = chOf(t);
    if (C.shorts && $(SHORT, t) || has(C.blockCh, ch)) return true;
    if ((C.blockKw || []).some(k => k && x.includes(k.toLowerCase()))) return true;
    // Islamic mode: only allowed channels, or videos whose title or channel says they are Islamic
    return !!C.islamic && !has(C.allowCh, ch) && !ISLAMIC.test(x);
  }

  // ---- the DOM pass: on apply and whenever the page changes ----
  function scan() {
    if (!D.body) return;
    D.documentElement.classList.toggle('ytc-home', path() == '/');
    $$(TILE).forEach(t => {
      var id = idOf(($(WATCH, t) || {}).href || '');
      t.classList.toggle('ytc-hide', hideTile(t));
      if (id && C.dearrow) { ask(id); brand(t, id); }
    });
    $$(SHORT).forEach(a => { if (!a.closest(TILE)) a.classList.toggle('ytc-hide', !!C.shorts); });
    (C.skip || []).forEach(s => { try { $$(s).forEach(e => e.click()); } catch (e) {} }); // Filters' click list
    showDislike(); islamic(); autoPlay();
  }

  function islamic() {
    var pr = $('#ytc-pray'), nx = C.islamic && C.prayer && C.prayer.next;
    if (!nx && pr) pr.remove();
    if (nx) {
      if (!pr) (pr = el('div', 'ytc-pray')).onclick = () => call('openLocal', 'islamic'); // into the app's Islamic page
      put(pr, '🕌 ' + nx.name + ' ' + nx.text + (nx.left >= 0 ? ' (' + nx.left + ' min)' : ''));
    }
    // a watch page from a channel not yet allowed offers to allow it
    var btn = $('.ytc-allow'), own = $('ytm-slim-owner-renderer'), name = author();
    if (!(C.islamic && own && name && !has(C.allowCh, name))) { if (btn) btn.remove(); return; }
    if (!btn) { btn = D.createElement('button'); btn.className = 'ytc-allow'; own.after(btn); }
    put(btn, '☪ Allow: ' + name);
    btn.onclick = () => call('allowChannel', name);
  }

  // voice search: the first result opens by itself, once
  function autoPlay() {
    var t = C.autoPlay && path() == '/results' && $$(TILE).find(t => !t.classList.contains('ytc-hide') && $(WATCH, t));
    if (!t) return;
    C.autoPlay = false;
    call('autoPlayDone');
    $(WATCH, t).click();
  }

  // ---- touches ----
  // two-pane: a watch link tapped on the home page opens in the app's own player
  W.addEventListener('click', e => {
    var a = e.target.closest && e.target.closest(WATCH), t = a && a.closest(TILE);
    if (a && C.twoPane && path() == '/' && call('openVideo', a.href, t ? txt('h3,h4', t) : a.textContent.trim()) === true) { e.preventDefault(); e.stopPropagation(); }
  }, true);

  // long press on a tile: the app's item menu (save, queue…) instead of the site's
  W.addEventListener('contextmenu', e => {
    var t = e.target.closest && e.target.closest(TILE), a = t && $(WATCH, t);
    if (!a) return;
    e.preventDefault();
    call('itemMenu', idOf(a.href), txt('h3,h4', t), chOf(t));
  }, true);

  // vertical swipe on the player: left half brightness, right half volume
  var G = null;
  W.addEventListener('touchstart', e => {
    var v = vid(), p = e.touches[0], r = v && v.getBoundingClientRect();
    G = C.gestures && r && e.touches.length == 1 && p.clientX >= r.left && p.clientX <= r.right && p.clientY >= r.top && p.clientY <= r.bottom
      ? { x: p.clientX, y: p.clientY, h: r.height || 1, type: p.clientX < r.left + r.width / 2 ? 'bright' : 'vol', on: 0 } : null;
  }, { passive: true, capture: true });
  W.addEventListener('touchmove', e => {
    if (!G) return;
    var p = e.touches[0], dy = G.y - p.clientY;
    if (!G.on) {
      if (Math.abs(p.clientX - G.x) > Math.abs(dy)) { G = null; return; } // sideways: the site's own seek
      if (Math.abs(dy) < 12) return; // still a tap
      G.on = 1;
    }
    e.preventDefault();
    G.y = p.clientY;
    var pct = call('gesture', G.type, dy / G.h), b = $('#ytc-badge') || el('div', 'ytc-badge'); // up = more; answers the new percent
    b.textContent = (G.type == 'vol' ? '🔊 ' : '☀ ') + (pct || 0) + '%'; b.hidden = false;
    clearTimeout(S.badge);
    S.badge = setTimeout(() => { b.hidden = true; }, 900);
  }, { passive: false, capture: true });

  // ---- apply: on install and whenever the native side re-sends the config ----
  W.__ytcApply = () => { C = W.__ytcCfg || {}; css(); scan(); videoCfg(vid()); };
  W.__ytcApply();
  tick();
  setInterval(tick, 1000);
  // the site builds its pages late and on the fly: re-scan shortly after changes
  new MutationObserver(() => {
    if (!S.q) S.q = setTimeout(() => { S.q = 0; scan(); hook(vid()); }, 100);
  }).observe(D.documentElement, { childList: true, subtree: true });
})();
