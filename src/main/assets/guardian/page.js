// Shared script of the bundled pages; each page sets PAGE first.
var W = window, PG = W.PAGE || '', FREE = 'free-puzzles-of-day', D = document;
function $(i) { return D.getElementById(i); }
function tx(s, p) { p.appendChild(D.createTextNode(s)); }
function el(t, x, p) { var e = D.createElement(t); if (x != null) tx(x, e); if (p) p.appendChild(e); return e; }
function btn(x, f, p) { var b = el('button', x, p); b.onclick = f; return b; }
function box(x, p) { var l = el('label', null, p), c = el('input', null, l); c.type = 'checkbox'; tx(x, l); return c; }
function note(t) { $('status').textContent = t; }
function Q(k) {
  var m = location.search.match(new RegExp('[?&]' + k + '=([^&]*)'));
  try { return m ? decodeURIComponent(m[1].replace(/\+/g, ' ')) : null; } catch (e) { return m[1]; }
}
function P(s, d) { try { var v = typeof s == 'string' ? JSON.parse(s) : s; return v == null ? d : v; } catch (e) { return d; } }
function b64(s) { try { return s ? decodeURIComponent(escape(atob(String(s).replace(/\s/g, '')))) : null; } catch (e) { return null; } }
function B(n) { // calls a bridge method
  var j = W.JSInterface, a = [].slice.call(arguments, 1);
  if (!j || !j[n]) return note('No bridge: ' + n);
  try { return j[n].apply(j, a); } catch (e) { showErrorNotification(n, String(e)); }
}
function each(a, f) { for (var i = 0; i < a.length; i++) f(a[i]); }
var bd = D.body, M = $('main') || bd;
bd.insertBefore(el('p'), bd.firstChild).id = 'status';
bd.insertBefore(el('p'), bd.firstChild).id = 'err';
var goSub = Q('gotoSubscribe') == '1';
if (goSub && $('up')) $('up').href += '?gotoSubscribe=1';

function openPz(m) { B('platformLoadPuzzle', String(m.set), String(m.id), String(m.puzzleType || '').toLowerCase()); }
// Lists {set: [metadata]} with plays {set: {id: base64 play}}.
function puzzles(meta, plays, p, cal) {
  meta = P(meta, {}); plays = P(plays, {}); p.innerHTML = '';
  for (var set in meta) {
    var a = meta[set] || [];
    if (set == FREE && !a.length) continue;
    el('h3', set == FREE ? 'Free puzzles of the day' : set, p);
    if (cal && set != FREE) btn('Calendar', calBtn(set), p);
    var ul = el('ul', null, p);
    if (!a.length) el('li', 'No puzzles', ul);
    each(a, function (m) {
      var li = el('li', null, ul), s = plays[m.set || set], pl = s && s[m.id] && P(b64(s[m.id]), null);
      btn(m.title || m.id, function () { openPz(m); }, li);
      tx(' ' + (m.author || '') + ', ' + (m.formattedPublishTime || '') + ' - ' + (pl ? 'playState ' + pl.playState : 'not played'), li);
    });
  }
}
function picker(o, t) { B('platformLoadPicker', JSON.stringify(o), t); }
function calBtn(set) { return function () { picker({ set: set }, 'calendar-picker'); }; }
function recent() { picker({ listPickerFor: 'recentlySolved', nResultsInPage: '20' }, 'list-picker'); }
function social(n) { B('platformSocialSignIn', n, goSub); }
function creds() { return JSON.stringify({ email: $('email').value, password: $('password').value }); }
function acceptPrivacy() { B('platformAcceptPrivacyTOS', JSON.stringify({ 'gameplay-data': $('gd').checked, ga: $('ga').checked })); }

// Calendar picker; month is 0-based.
var now = new Date(), cal = { set: Q('set'), year: parseInt(Q('year'), 10), month: parseInt(Q('month'), 10) };
if (isNaN(cal.year) || isNaN(cal.month)) { cal.year = now.getFullYear(); cal.month = now.getMonth(); }
function calShow(meta, plays) { $('month').textContent = cal.set + ' ' + cal.year + '-' + (cal.month + 1); puzzles(meta, plays, M); }
function calMove(d) {
  var m = cal.month + d;
  B('platformFetchMetadataAndRenderCalendar', cal.set, String(cal.year + Math.floor(m / 12)), String((m + 12) % 12));
}
function calPick() { B('platformLoadCalendarPickerWidget', cal.set, String(cal.year), String(cal.month)); }
function calList() { picker({ listPickerFor: 'calendarList', set: cal.set, year: String(cal.year), month: String(cal.month) }, 'list-picker'); }

// List picker; paging for searchBySetter only.
var pageIdx = 1;
function nextPage() {
  B('platformFetchDataAndRenderList', JSON.stringify({ setterName: Q('setterName'), nResultsInPage: +Q('nResultsInPage') || 10, pageIdx: pageIdx + 1 }));
}
function listShow(meta, plays) {
  var n = W.nTotalPages, f = Q('listPickerFor'), s = f == 'searchBySetter';
  $('pages').textContent = s ? Q('setterName') + ': page ' + pageIdx + ' of ' + n : f;
  $('next').style.display = s && pageIdx < n ? '' : 'none';
  puzzles(meta, plays, M);
}

// Player pages: PAGE is the lowercase puzzle type.
var pz = { set: Q('set'), id: Q('id') }, prev = {}, t0 = Date.now(), prints = 0, changed = false, A, S, WA, LG, CF;
var C = ['score', 'nHintClicks', 'nWordSelects', 'nClueClicks', 'nBoxClicks', 'nKeyPresses', 'nBackspacePresses',
  'nDotPresses', 'nArrowPresses', 'nLetterEntered', 'term', 'nPrints', 'timeTaken', 'timeOnPage'];
function play() { // every field DBUtil.addOrUpdatePlaySnapshot reads
  var v = A.value, s = Math.round((Date.now() - t0) / 1000), p = {
    userId: Q('uid') || prev.userId || '', series: pz.set, id: pz.id, timestamp: +prev.timestamp || Date.now(),
    updatedTimestamp: Date.now(), playState: S.checked ? 4 : v ? 2 : 1, boxVal: v, boxState: prev.boxState || '',
    playLog: prev.playLog || '', haveCRMId: prev.haveCRMId === true, dirty: 1
  };
  each(C, function (k) { p[k] = +prev[k] || 0; });
  p.timeTaken += s; p.timeOnPage += s; p.nPrints += prints;
  changed = false;
  return JSON.stringify(p);
}
function save() { B('platformPostPlayState', play()); }
function player() {
  var t = pz.set + ' ' + pz.id, p = el('p', 'Puzzle ' + t, M);
  el('pre', null, M).id = 'rawc';
  el('p', 'Answers:', M);
  A = el('textarea', null, M); A.rows = 4; A.cols = 40;
  A.oninput = function () { changed = true; };
  S = box('Solved', el('p', null, M)); S.onchange = A.oninput;
  p = el('p', null, M);
  btn('Save', save, p);
  btn('Save and back', function () { B('platformPostPlayStateAndGoBack', play()); }, p);
  btn('Back', function () { B('platformGoBack'); }, p);
  p = el('p', null, M); WA = box('with answers', p);
  btn('Print', function () {
    prints++; changed = true;
    B('platformPrintPuzzle', JSON.stringify({ puzzleType: PG, set: pz.set, id: pz.id, answers: WA.checked ? 1 : 0, boxVal: A.value }));
  }, p);
  btn('Share', function () { B('platformShare', pz.title || 'Puzzle ' + t, 'I am solving ' + PG + ' ' + t); }, p);
  p = el('p', null, M); LG = box('include log', p);
  btn('Email feedback', function () { B('platformEmail', 'feedback@puzzles.example', 'Feedback', 'Puzzle ' + t, LG.checked); }, p);
  el('p', 'Settings (JSON):', M);
  CF = el('textarea', null, M); CF.rows = 2; CF.cols = 40;
  p = el('p', null, M);
  btn('Save setting', function () {
    if (P(CF.value, null) == null) return showErrorNotification('Settings', 'not valid JSON');
    B('platformSaveSettings', PG, CF.value);
  }, p);
  btn('Toast test', function () { B('platformToast', 'Saved'); }, p);
}
function playerReady() {
  var c = P(W.rawc, null);
  if (c && c.title) pz.title = c.title;
  $('rawc').textContent = W.rawc == null ? '(no puzzle data)' : W.rawc;
  prev = P(b64(W.rawp), {});
  A.value = prev.boxVal || '';
  S.checked = prev.playState == 4;
  CF.value = b64(W.raws) || '{"showTimer":true}';
  note((W.rawp ? 'Saved play loaded' : 'No saved play') + (W.initiateSocialPlay ? ', social play' : ''));
}
var printed = false;
function printReady() {
  M.innerHTML = '';
  el('p', 'Puzzle ' + Q('set') + ' ' + Q('id'), M);
  el('pre', W.rawc == null ? '' : W.rawc, M);
  if (Q('answers') == '1') el('pre', 'Answers: ' + (Q('boxVal') || ''), M);
  if (!printed) { printed = true; B('platformPrintPage'); }
}

// Per-page renderers of the data the Java side hands over.
var R = {
  home: function () {
    var i = W.isSignedIn, m = P(W.metadataJson, {}), f = {};
    $('who').textContent = 'Signed in: ' + !!i + ', subscribed: ' + !!W.isSubscribed + ', in trial: ' + !!W.isInTrialPeriod +
      (W.since ? ', synced ' + new Date(+W.since).toUTCString() : '');
    $('si').style.display = i ? 'none' : '';
    $('so').style.display = i ? '' : 'none';
    f[FREE] = m[FREE] || [];
    puzzles(f, W.playsJson, $('free'));
    delete m[FREE];
    puzzles(m, W.playsJson, M, true);
  },
  search: function () {
    var a = P(W.settersList, []), ul = el('ul', null, M);
    a.sort();
    each(a, function (n) {
      btn(n, function () { picker({ listPickerFor: 'searchBySetter', setterName: n, nResultsInPage: '10', pageIdx: '1' }, 'list-picker'); }, el('li', null, ul));
    });
    if (!a.length) el('li', 'No setters', ul);
  },
  'calendar-picker': function () { calShow(W.metadataJson, W.playsJson); },
  'list-picker': function () { pageIdx = +W.pageIdx || 1; listShow(W.metadataJson, W.playsJson); },
  'sign-in': function () { // plans, only when handed
    var s = P(W.subscriptionStatusJson, {});
    each(s.plans || [], function (a) { el('p', a.title + ' ' + a.price + ' ' + (a.description || ''), M); });
  },
  subscribe: function () {
    var s = P(W.subscriptionStatusJson, {}), a = s.plans || [];
    el('p', s.currentStatus == 2 ? 'You have subscribed before.' : 'Not subscribed yet.', M);
    each(a, function (p) { btn(p.title + ' ' + p.price, function () { B('platformSubscribeToPlan', p.id); }, el('p', p.description || '', M)); });
    if (!a.length) el('p', 'No plans available', M);
  },
  'privacy-tos': function () {
    var s = P(W.privacySettingsJson, {});
    $('gd').checked = !!s['gameplay-data']; $('ga').checked = !!s.ga;
    note('Terms accepted: ' + !!W.tosAccepted);
  }
};
R['sign-up'] = R['sign-in'];
R['privacy-settings'] = R['privacy-tos'];
R.crossword = R.sudoku = R.codeword = playerReady;
if (R[PG] == playerReady) player();
if (/-print$/.test(PG)) R[PG] = printReady;

// Hooks the Java side calls.
function onReady() { if (R[PG]) R[PG](); else note('Ready'); }
function updateHomeCallback() { if (PG == 'home') R.home(); note('Updated'); }
function updateCalendarCallback() {
  var r = P(W.responseJson, {}), y = parseInt(r.year, 10), m = parseInt(r.month, 10);
  cal.set = r.set || cal.set;
  if (!isNaN(y) && !isNaN(m)) { cal.year = y; cal.month = m; }
  calShow(r.metadata, r.plays);
}
function updateListCallback() { var r = P(W.responseJson, {}); pageIdx = +r.pageIdx || pageIdx; listShow(r.metadata, r.plays); }
function refreshHandler() { B('platformLoadHome', null); }
function foregroundEventHandler() { note('Foreground ' + new Date().toTimeString()); }
function backgroundEventHandler() { note('Background'); if (A && changed) save(); }
function triggerBackOrCloseClick() { B('platformGoBack'); }
function showErrorNotification(t, m) { $('err').textContent = (t ? t + ': ' : '') + (m || ''); }
