// CalmeLix prune script. Runs before the site's own scripts where the WebView supports document-start
// scripts, else from inject() on page start and finish; so it must be harmless to run twice.
(function () {
  if (window.__ytcPrune) return;
  window.__ytcPrune = 1;

  // Ad data rides inside the player data; without these keys the player has no ads to play.
  var AD_KEYS = ['adPlacements', 'playerAds', 'adSlots'];
  function prune(o) {
    if (o && typeof o == 'object') {
      AD_KEYS.forEach(function (k) { delete o[k]; });
      if (o.playerResponse) prune(o.playerResponse); // the same data, nested in navigation replies
    }
    return o;
  }

  // The player data arrives three ways: parsed JSON text, fetch().json(), and the page's first
  // ytInitialPlayerResponse.
  var parse = JSON.parse;
  JSON.parse = function () { return prune(parse.apply(this, arguments)); };
  var json = Response.prototype.json;
  Response.prototype.json = function () { return json.apply(this, arguments).then(prune); };
  var first = prune(window.ytInitialPlayerResponse);
  try {
    Object.defineProperty(window, 'ytInitialPlayerResponse', {
      configurable: true,
      get: function () { return first; },
      set: function (v) { first = prune(v); }
    });
  } catch (e) {} // already declared by the page (late inject): pruned above

  // The site pauses when it sees the page hidden; it always looks visible, so playback goes on in
  // the background (BgWebView keeps the WebView itself running).
  try {
    Object.defineProperty(Document.prototype, 'hidden', { configurable: true, get: function () { return false; } });
    Object.defineProperty(Document.prototype, 'visibilityState', { configurable: true, get: function () { return 'visible'; } });
  } catch (e) {}
  ['visibilitychange', 'webkitvisibilitychange'].forEach(function (n) {
    window.addEventListener(n, function (e) { e.stopImmediatePropagation(); }, true);
  });
})();
