// CalmeLix page script for m.youtube.com. inject() runs it (after window.__ytcCfg is set) on every
// page start and finish, so it installs once per page and afterwards only re-applies the config.
// window.YTC is MainActivity.Bridge; it is absent outside the app, so every call is guarded.
(function () {
  var W = window, D = document;
  if (W.__ytcOn) { W.__ytcApply(); return; }
  W.__ytcOn = 1;

  var C = {};                       // the config in force (window.__ytcCfg)
  var S = { id: '', key: '', want: 0, bg: 0, ticks: 0, seg: {}, brand: {}, asked: {}, dis: null };
  var TILE = 'ytm-video-with-context-renderer,ytm-rich-item-renderer,ytm-compact-video-renderer';
  var WATCH = 'a[href*="/watch?v="]';
  var ISLAMIC = /quran|qur'an|islam|allah|surah|tilawat|tafsir|hadith|sunnah|nasheed|naat|dua |namaz|salah|ramadan|masjid|azan|adhan|waz|mahfil/i;

  function call(m) {
    var y = W.YTC, a = [].slice.call(arguments, 1);
    try { return y && y[m] ? y[m].apply(y, a) : undefined; } catch (e) {}
  }
  function $(s, r) { return (r || D).querySelector(s); }
  function $$(s, r) { return [].slice.call((r || D).querySelectorAll(s)); }
  function txt(s, r) { var e = $(s, r); return e ? e.textContent.trim() : ''; }
  function vid() { return $('video'); }
  function path() { return location.pathname; }
  function idOf(u) { var m = /[?&]v=([\w-]{11})/.exec(u) || /\/shorts\/([\w-]{11})/.exec(u); return m ? m[1] : ''; }
  function curId() { return idOf(location.href); }
  function title() { return txt('.slim-video-information-title') || txt('ytm-slim-video-metadata-section-renderer h2') || D.title.replace(/ - YouTube$/, ''); }
  function author() { return txt('.slim-owner-channel-name') || txt('ytm-slim-owner-renderer a'); }
  // text is only written when it differs: each write is a DOM change that would re-run scan()
  function put(e, s) { if (e.textContent != s) e.textContent = s; }
  function has(list, s) { s = s.toLowerCase(); return (list || []).some(function (n) { return n && n.toLowerCase() == s; }); }

  // ---- the page's own pause is kept aside: while the user wants playback in the background or
  // in the PiP/mini look, the site's pauses are ignored; native commands use the real one ----
  var realPause = HTMLMediaElement.prototype.pause;
  W.__ytcRealPause = function (v) { realPause.call(v); };
  HTMLMediaElement.prototype.pause = function () {
    if (S.want && (S.bg || D.documentElement.classList.contains('ytc-pip'))) return;
    return realPause.apply(this, arguments);
  };
  W.__ytcBgMode = function (m) { S.bg = +m; };

  // ---- state to the native side: on every change, and once a second while playing ----
  function report(tick) {
    var v = vid(), id = curId(), p = !!(v && id && !v.paused && !v.ended);
    var t = id ? title() : '', a = id ? author() : '';
    var key = [p, t, a, id].join('|');
    if (key == S.key && !(tick && p)) return;
    S.key = key;
    call('onState', p, t, a, id, v ? v.currentTime : 0, v && isFinite(v.duration) ? v.duration : 0);
  }

  function newVideo(id) {
    S.id = id; S.added = 0; S.resumed = 0;
    if (C.sb) call('getSegments', id);
    if (C.dislike) call('getDislikes', id);
    if (C.dearrow) ask(id);
  }
  function ask(id) { if (!S.asked[id]) { S.asked[id] = 1; call('getBranding', id); } }
  function keepHistory() { return C.history && !C.incognito; }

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

  // settings that live on the video element itself
  function videoCfg(v) {
    if (!v) return;
    v.loop = !!C.loop;
    if (+C.speed > 0 && v.playbackRate != +C.speed) v.playbackRate = +C.speed;
    var id = curId();
    if (C.resume && id && !S.resumed && v.duration > 0) {
      S.resumed = 1;
      var at = +(localStorage['ytc.pos.' + id] || 0);
      if (at > 5 && at < v.duration - 10) v.currentTime = at;
    }
  }
  function quality() {
    var q = C.audioOnly || C.bgLow ? 'tiny' : C.quality, p = D.getElementById('movie_player');
    try { if (q && p && p.setPlaybackQualityRange) p.setPlaybackQualityRange(q, q); } catch (e) {}
  }

  function hook(v) {
    if (!v || v.__ytc) return;
    v.__ytc = 1;
    ['play', 'playing', 'pause', 'loadedmetadata'].forEach(function (n) {
      v.addEventListener(n, function () {
        if (n == 'play' || n == 'pause') S.want = n == 'play'; // what the user last asked for
        if (n == 'playing' && S.stopAt > Date.now()) { S.stopAt = 0; realPause.call(v); } // sleep after video end
        if (curId() != S.id && curId()) newVideo(curId());
        videoCfg(v); report(0);
      });
    });
    v.addEventListener('timeupdate', function () { skipSpans(v); });
    v.addEventListener('ended', function () { report(0); ended(); });
    v.addEventListener('ratechange', function () {
      if (P) P.rate.push(v.playbackRate);
      // a rate other than the configured one came from the user: keep it as the new speed
      if (v.playbackRate != +C.speed) { C.speed = String(v.playbackRate); call('setSpeed', C.speed); }
    });
    ['waiting', 'stalled', 'pause', 'seeking'].forEach(function (n) {
      v.addEventListener(n, function () { if (P) P[n == 'waiting' ? 'wait' : n == 'stalled' ? 'stall' : n == 'seeking' ? 'seek' : 'pause']++; });
    });
  }

  function ended() {
    if (C.sleepEnd) {
      // the sleep timer ends here: no queue, and the site's autoplay of the next video is paused
      C.sleepEnd = false; S.stopAt = Date.now() + 15000;
      call('sleepDone');
    } else if (C.queueLen > 0) call('queueNext');
  }

  // ---- SponsorBlock: spans come from the native fetch, skipped as playback enters them ----
  W.__ytcSB = function (id, spans) { S.seg[id] = spans || []; };
  function skipSpans(v) {
    (S.seg[curId()] || []).forEach(function (s) {
      if (v.currentTime >= s[0] && v.currentTime < s[1] - 0.3) {
        v.currentTime = s[1];
        call('toast', 'Skip kora holo: ' + s[2]);
      }
    });
  }

  // ---- Return YouTube Dislike: the count goes into the dislike (second) button ----
  W.__ytcDislike = function (id, n) { S.dis = [id, n]; showDislike(); };
  function showDislike() {
    var b = $$('ytm-segmented-like-dislike-button-renderer button')[1];
    if (!S.dis || S.dis[0] != curId() || !b) return;
    var n = S.dis[1], s = $('.ytc-dis', b) || b.appendChild(D.createElement('span'));
    s.className = 'ytc-dis';
    put(s, ' ' + (n >= 1e6 ? (n / 1e6).toFixed(1) + 'M' : n >= 1e3 ? (n / 1e3).toFixed(1) + 'K' : n));
  }

  // ---- DeArrow: community title and thumbnail on that video's tiles ----
  W.__ytcBrand = function (id, t, thumb) { S.brand[id] = [t, thumb]; scan(); };
  function brand(tile, id) {
    var b = S.brand[id], h = $('h3,h4', tile), img = $('img', tile);
    if (!b) return;
    if (b[0] && h) put(h, b[0]);
    if (b[1] && img && img.src != b[1]) img.src = b[1];
  }

  // ---- the channel of the open video or channel page, for subscribe/block ----
  W.__ytcChannel = function () {
    var a = $('ytm-slim-owner-renderer a'), name = author(), url = a ? a.href : '';
    if (!name && /^\/(@|channel\/|c\/|user\/)/.test(path())) {
      name = txt('h1') || D.title.replace(/ - YouTube$/, '');
      url = location.origin + path().split('/').slice(0, path()[1] == '@' ? 2 : 3).join('/');
    }
    return JSON.stringify({ name: name, url: url });
  };

  // ---- commands from the native side (menu, notification, voice, PiP buttons) ----
  W.__ytcCmd = function (c) {
    var v = vid();
    c = String(c);
    if (c == 'pause') { S.want = 0; if (v) realPause.call(v); }
    else if (c == 'play') { S.want = 1; if (v) v.play().catch(function () {}); }
    else if (c == 'toggle') W.__ytcCmd(v && !v.paused ? 'pause' : 'play');
    else if (c == 'next') { var a = $('ytm-single-column-watch-next-results-renderer ' + WATCH); if (a) a.click(); }
    else if (c.indexOf('seekrel:') == 0) { if (v) v.currentTime = Math.max(0, v.currentTime + parseFloat(c.slice(8))); }
    else if (c.indexOf('want:') == 0) S.want = c.slice(5) == '1';
  };

  // ---- PiP report: how playback went while the PiP look was on (pipDiagEnd judges it) ----
  var P = null;
  function frames() { var v = vid(), q = v && v.getVideoPlaybackQuality ? v.getVideoPlaybackQuality() : {}; return [q.totalVideoFrames || 0, q.droppedVideoFrames || 0]; }
  W.__ytcPipStart = function () { P = { t: Date.now(), f: frames(), wait: 0, stall: 0, pause: 0, seek: 0, rate: [] }; };
  W.__ytcPipEnd = function () {
    if (!P) return '';
    var f = frames(), r = { s: Math.round((Date.now() - P.t) / 1000), frames: f[0] - P.f[0], drop: f[1] - P.f[1],
      wait: P.wait, stall: P.stall, pause: P.pause, seek: P.seek, rate: P.rate };
    P = null;
    return JSON.stringify(r);
  };
  W.__ytcPipExit = function () { D.documentElement.classList.remove('ytc-pip'); };

  // ---- look: one style element rebuilt from the config ----
  var HIDE = '{display:none!important}';
  function css() {
    var r = [
      '.ytc-hide' + HIDE,
      // PiP / mini player: only the video, filling the view
      'html.ytc-pip,html.ytc-pip body{overflow:hidden!important;background:#000!important}',
      'html.ytc-pip body{visibility:hidden}',
      'html.ytc-pip video{visibility:visible;position:fixed!important;left:0!important;top:0!important;width:100vw!important;height:100vh!important;z-index:2147483647!important;object-fit:contain!important;background:#000}',
      'html.ytc-pip #ytc-pray,html.ytc-pip #ytc-badge' + HIDE,
      '#ytc-badge{position:fixed;left:50%;top:30%;transform:translateX(-50%);z-index:2147483647;background:#000c;color:#fff;padding:8px 14px;border-radius:18px;font:16px sans-serif;pointer-events:none}',
      '#ytc-pray{position:fixed;left:8px;bottom:60px;z-index:9999;background:#065f46;color:#fff;padding:6px 12px;border-radius:16px;font:13px sans-serif}',
      '.ytc-allow{margin:6px 12px;padding:6px 12px;border-radius:16px;border:0;background:#34d399;color:#000;font:13px sans-serif}'
    ];
    if (C.shorts) r.push('ytm-reel-shelf-renderer,ytm-shorts-lockup-view-model' + HIDE);
    if (C.hideComments) r.push('ytm-comment-section-renderer,ytm-item-section-renderer[section-identifier="comments-entry-point"]' + HIDE);
    if (C.hideRelated) r.push('ytm-single-column-watch-next-results-renderer ytm-item-section-renderer' + HIDE);
    if (C.hideHome) r.push('html.ytc-home ytm-rich-item-renderer' + HIDE);
    if (C.amoled) r.push('html,body,ytm-app,ytm-mobile-topbar-renderer,ytm-pivot-bar-renderer{background:#000!important}');
    if (C.grid) r.push('@media (min-width:600px){ytm-rich-item-renderer:not(.ytc-hide){display:inline-block!important;width:calc(50% - 8px);margin:4px;vertical-align:top}}');
    if (C.audioOnly) r.push('video{opacity:0!important}');
    (C.css || []).forEach(function (s) { r.push(s + HIDE); }); // Filters' hide list; a bad selector drops only its rule
    var st = D.getElementById('ytc-style');
    if (!st) { st = D.createElement('style'); st.id = 'ytc-style'; (D.head || D.documentElement).appendChild(st); }
    st.textContent = r.join('\n');
  }

  function chOf(tile) {
    var b = txt('.YtmBadgeAndBylineRendererItemByline', tile) || txt('ytm-badge-and-byline-renderer', tile);
    return b.split('·')[0].trim();
  }
  function hideTile(t) {
    var x = t.textContent.toLowerCase(), ch = chOf(t);
    if (C.shorts && $('a[href^="/shorts/"]', t)) return true;
    if (has(C.blockCh, ch)) return true;
    if ((C.blockKw || []).some(function (k) { return k && x.indexOf(k.toLowerCase()) >= 0; })) return true;
    // Islamic mode: only allowed channels, or videos whose title/channel says they are Islamic
    return !!C.islamic && !has(C.allowCh, ch) && !ISLAMIC.test(x);
  }

  // ---- the DOM pass: run on apply and whenever the page changes ----
  function scan() {
    if (!D.body) return;
    D.documentElement.classList.toggle('ytc-home', path() == '/');
    $$(TILE).forEach(function (t) {
      t.classList.toggle('ytc-hide', hideTile(t));
      var id = idOf(($(WATCH, t) || {}).href || '');
      if (id && C.dearrow) { ask(id); brand(t, id); }
    });
    $$('a[href^="/shorts/"]').forEach(function (a) { if (!a.closest(TILE)) a.classList.toggle('ytc-hide', !!C.shorts); });
    (C.skip || []).forEach(function (s) { try { $$(s).forEach(function (e) { e.click(); }); } catch (e) {} }); // Filters' click list
    showDislike();
    islamic();
    autoPlay();
  }

  function islamic() {
    var pr = D.getElementById('ytc-pray'), nx = C.islamic && C.prayer && C.prayer.next;
    if (!nx) { if (pr) pr.remove(); }
    else {
      if (!pr) {
        pr = D.body.appendChild(D.createElement('div')); pr.id = 'ytc-pray';
        pr.onclick = function () { call('openLocal', 'islamic'); }; // into the app's Islamic page
      }
      put(pr, '🕌 ' + nx.name + ' ' + nx.text + (nx.left >= 0 ? ' (' + nx.left + ' min)' : ''));
    }
    // a watch page from a channel not yet allowed offers to allow it
    var btn = $('.ytc-allow'), own = $('ytm-slim-owner-renderer'), name = author();
    var want = C.islamic && own && name && !has(C.allowCh, name);
    if (!want) { if (btn) btn.remove(); return; }
    if (!btn) {
      btn = D.createElement('button'); btn.className = 'ytc-allow';
      own.parentNode.insertBefore(btn, own.nextSibling);
    }
    put(btn, '☪ Allow: ' + name);
    btn.onclick = function () { call('allowChannel', name); };
  }

  // voice search: the first result opens by itself, once
  function autoPlay() {
    if (!C.autoPlay || path() != '/results') return;
    var a = $$(TILE).filter(function (t) { return !t.classList.contains('ytc-hide'); }).map(function (t) { return $(WATCH, t); })[0];
    if (!a) return;
    C.autoPlay = false;
    call('autoPlayDone');
    a.click();
  }

  // ---- touches ----
  // two-pane: a watch link tapped on the home page opens in the app's own player
  W.addEventListener('click', function (e) {
    var a = e.target.closest && e.target.closest(WATCH), t = a && a.closest(TILE);
    if (!a || !C.twoPane || path() != '/') return;
    if (call('openVideo', a.href, t ? txt('h3,h4', t) : a.textContent.trim()) === true) { e.preventDefault(); e.stopPropagation(); }
  }, true);

  // long press on a tile: the app's item menu (save, queue…) instead of the site's
  W.addEventListener('contextmenu', function (e) {
    var t = e.target.closest && e.target.closest(TILE), a = t && $(WATCH, t);
    if (!a) return;
    e.preventDefault();
    call('itemMenu', idOf(a.href), txt('h3,h4', t), chOf(t));
  }, true);

  // vertical swipe on the player: left half brightness, right half volume
  var G = null;
  W.addEventListener('touchstart', function (e) {
    var v = vid(), p = e.touches[0], r = v && v.getBoundingClientRect();
    G = null;
    if (!C.gestures || !r || e.touches.length != 1 || p.clientX < r.left || p.clientX > r.right || p.clientY < r.top || p.clientY > r.bottom) return;
    G = { x: p.clientX, y: p.clientY, h: r.height || 1, type: p.clientX < r.left + r.width / 2 ? 'bright' : 'vol', on: 0 };
  }, { passive: true, capture: true });
  W.addEventListener('touchmove', function (e) {
    if (!G) return;
    var p = e.touches[0], dy = G.y - p.clientY;
    if (!G.on) {
      if (Math.abs(p.clientX - G.x) > Math.abs(dy)) { G = null; return; } // sideways: the site's seek
      if (Math.abs(dy) < 12) return; // still a tap
      G.on = 1;
    }
    e.preventDefault();
    G.y = p.clientY;
    var pct = call('gesture', G.type, dy / G.h); // up = more; the bridge answers the new percent
    badge((G.type == 'vol' ? '🔊 ' : '☀ ') + (pct || 0) + '%');
  }, { passive: false, capture: true });
  function badge(s) {
    var b = D.getElementById('ytc-badge');
    if (!b) { b = D.body.appendChild(D.createElement('div')); b.id = 'ytc-badge'; }
    b.textContent = s; b.style.display = '';
    clearTimeout(S.badge);
    S.badge = setTimeout(function () { b.style.display = 'none'; }, 900);
  }

  // ---- apply: on install and whenever the native side re-sends the config ----
  W.__ytcApply = function () {
    C = W.__ytcCfg || {};
    css(); scan(); videoCfg(vid()); quality();
  };
  W.__ytcApply();
  tick();
  setInterval(tick, 1000);
  // the site builds its pages late and on the fly: re-scan soon after changes
  new MutationObserver(function () {
    if (S.q) return;
    S.q = setTimeout(function () { S.q = 0; scan(); hook(vid()); }, 100);
  }).observe(D.documentElement, { childList: true, subtree: true });
})();
