// Injected by PartyActivity into the watched page (possibly more than once per page). Reports the
// page and the user's own play / pause / seek through window.RivuParty.post(JSON), and defines
// window.rivuApply(state) to follow the room without echoing that change back.
(function () {
  if (window.__rivuSync || !window.RivuParty) return;
  window.__rivuSync = true;
  var last = "";
  var suppressUntil = 0; // media events before this time come from rivuApply, not the user

  function post(msg) {
    try { window.RivuParty.post(JSON.stringify(msg)); } catch (e) {}
  }

  // The page's main video: the largest one.
  function video() {
    var best = null, area = -1;
    Array.prototype.forEach.call(document.querySelectorAll("video"), function (v) {
      var r = v.getBoundingClientRect();
      if (r.width * r.height > area) { best = v; area = r.width * r.height; }
    });
    return best;
  }

  function bind(v) {
    if (v.__rivuBound) return;
    v.__rivuBound = true;
    ["play", "pause", "seeked"].forEach(function (name) {
      v.addEventListener(name, function () {
        if (Date.now() < suppressUntil || v !== video()) return;
        post({ type: "control", action: name === "seeked" ? "seek" : name, positionSeconds: v.currentTime });
      });
    });
  }

  function report() {
    var v = video();
    if (v) bind(v);
    var now = location.href + "|" + !!v;
    if (now === last) return;
    last = now;
    post({ type: "page", href: location.href, hasVideo: !!v });
  }

  window.rivuApply = function (state) {
    var v = video();
    if (!v || !state) return;
    suppressUntil = Date.now() + 1000;
    var at = Number(state.positionSeconds);
    if (!isNaN(at) && Math.abs(v.currentTime - at) > 1.5) v.currentTime = at;
    if (state.playing && v.paused) {
      var started = v.play();
      if (started && started.catch) started.catch(function () {
        post({ type: "notice", text: "Tap play to catch up with the room." });
      });
    } else if (!state.playing && !v.paused) {
      v.pause();
    }
  };

  // Single-page sites change the address through history; the poll catches videos added later.
  ["pushState", "replaceState"].forEach(function (name) {
    var original = history[name];
    history[name] = function () {
      var result = original.apply(this, arguments);
      setTimeout(report, 0);
      return result;
    };
  });
  window.addEventListener("popstate", report);
  setInterval(report, 1000);
  report();
})();
