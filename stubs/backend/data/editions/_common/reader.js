// Shared script of the stand-in editions (served as editions/IDENT/reader.js): a back button and
// page bookmarks that the backend keeps per user and edition. The Player activity passes
// {action:"app.edition_user_bookmarks", data, callbackId} on to the SOAP method EditionUserBookmarks
// and answers through window.webapp.appActionComplete(callbackId, {"error":0,"edition":..,"bookmarks":[..]}).
(function () {
  var callbacks = {}, next = 1, marks = [];
  window.webapp = window.webapp || {};
  window.webapp.appActionComplete = function (id, data) {
    var cb = callbacks[id];
    delete callbacks[id];
    if (cb) cb(typeof data === 'string' ? JSON.parse(data) : data);
  };
  function call(action, extra, cb) {
    if (!window.Android) return false;
    var msg = extra || {};
    msg.action = action;
    if (cb) { msg.callbackId = String(next); callbacks[next++] = cb; }
    window.Android.callNativeApp(JSON.stringify(msg));
    return true;
  }
  function edition() { return document.body.getAttribute('data-edition'); }
  function currentPage() {
    var pages = document.querySelectorAll('.page'), n = 1;
    for (var i = 0; i < pages.length; i++) if (pages[i].getBoundingClientRect().top < window.innerHeight / 2) n = i + 1;
    return n;
  }
  function show(answer) {
    if (answer && answer.error === 0) marks = answer.bookmarks || [];
    var text = marks.length ? 'Bookmarks: ' + marks.map(function (m) { return 'page ' + m.page; }).join(', ') : 'No bookmarks yet';
    document.getElementById('bookmarks').textContent = text;
  }
  function bookmarks(list) {
    var data = { edition: edition() };
    if (list) data.bookmarks = list;
    if (!call('app.edition_user_bookmarks', { data: JSON.stringify(data) }, show)) {
      document.getElementById('bookmarks').textContent = 'Bookmarks are kept by the app (log in to use them).';
    }
  }
  document.addEventListener('DOMContentLoaded', function () {
    document.getElementById('back').onclick = function () { if (!call('app.goBack')) history.back(); };
    document.getElementById('bookmark').onclick = function () {
      var page = currentPage(), list = marks.filter(function (m) { return m.page !== page; });
      if (list.length === marks.length) list.push({ page: page, created: new Date().toISOString() });
      bookmarks(list);
    };
    bookmarks(null);
  });
})();
