// Shared script of the bundled pages; each page sets PAGE first.
var pageName = window.PAGE || '', FREE_SET = 'free-puzzles-of-day';
function byId(id) { return document.getElementById(id); }
function addText(text, parent) { parent.appendChild(document.createTextNode(text)); }
function addElement(tag, text, parent) {
  var element = document.createElement(tag);
  if (text != null) addText(text, element);
  if (parent) parent.appendChild(element);
  return element;
}
function addButton(text, onClick, parent) { var button = addElement('button', text, parent); button.onclick = onClick; return button; }
function addCheckbox(text, parent) {
  var label = addElement('label', null, parent), checkbox = addElement('input', null, label);
  checkbox.type = 'checkbox'; addText(text, label); return checkbox;
}
function showStatus(text) { byId('status').textContent = text; }
function queryParam(name) {
  var match = location.search.match(new RegExp('[?&]' + name + '=([^&]*)'));
  try { return match ? decodeURIComponent(match[1].replace(/\+/g, ' ')) : null; } catch (error) { return match[1]; }
}
function parseJson(json, fallback) {
  try { var value = typeof json == 'string' ? JSON.parse(json) : json; return value == null ? fallback : value; } catch (error) { return fallback; }
}
function decodeBase64(text) {
  try { return text ? decodeURIComponent(escape(atob(String(text).replace(/\s/g, '')))) : null; } catch (error) { return null; }
}
function callBridge(method) {
  var bridge = window.JSInterface, args = [].slice.call(arguments, 1);
  if (!bridge || !bridge[method]) return showStatus('No bridge: ' + method);
  try { return bridge[method].apply(bridge, args); } catch (error) { showErrorNotification(method, String(error)); }
}
function forEachItem(list, action) { for (var i = 0; i < list.length; i++) action(list[i]); }
var body = document.body, mainArea = byId('main') || body;
body.insertBefore(addElement('p'), body.firstChild).id = 'status';
body.insertBefore(addElement('p'), body.firstChild).id = 'error';
var gotoSubscribe = queryParam('gotoSubscribe') == '1';
if (gotoSubscribe && byId('signUpLink')) byId('signUpLink').href += '?gotoSubscribe=1';

function openPuzzle(metadata) {
  callBridge('platformLoadPuzzle', String(metadata.set), String(metadata.id), String(metadata.puzzleType || '').toLowerCase());
}
// Lists {set: [metadata]} with plays {set: {id: base64 play}}.
function listPuzzles(setToMetadata, setToPlays, parent, withCalendar) {
  setToMetadata = parseJson(setToMetadata, {}); setToPlays = parseJson(setToPlays, {}); parent.innerHTML = '';
  for (var set in setToMetadata) {
    var metadataList = setToMetadata[set] || [];
    if (set == FREE_SET && !metadataList.length) continue;
    addElement('h3', set == FREE_SET ? 'Free puzzles of the day' : set, parent);
    if (withCalendar && set != FREE_SET) addButton('Calendar', calendarOpener(set), parent);
    var list = addElement('ul', null, parent);
    if (!metadataList.length) addElement('li', 'No puzzles', list);
    forEachItem(metadataList, function (metadata) {
      var item = addElement('li', null, list), plays = setToPlays[metadata.set || set],
        play = plays && plays[metadata.id] && parseJson(decodeBase64(plays[metadata.id]), null);
      addButton(metadata.title || metadata.id, function () { openPuzzle(metadata); }, item);
      addText(' ' + (metadata.author || '') + ', ' + (metadata.formattedPublishTime || '') + ' - ' +
        (play ? 'playState ' + play.playState : 'not played'), item);
    });
  }
}
function loadPicker(params, pickerType) { callBridge('platformLoadPicker', JSON.stringify(params), pickerType); }
function calendarOpener(set) { return function () { loadPicker({ set: set }, 'calendar-picker'); }; }
function showRecentlySolved() { loadPicker({ listPickerFor: 'recentlySolved', nResultsInPage: '20' }, 'list-picker'); }
function socialSignIn(platform) { callBridge('platformSocialSignIn', platform, gotoSubscribe); }
function credentials() { return JSON.stringify({ email: byId('email').value, password: byId('password').value }); }
function acceptPrivacy() {
  callBridge('platformAcceptPrivacyTOS', JSON.stringify({ 'gameplay-data': byId('gameplayData').checked, ga: byId('analytics').checked }));
}

// Calendar picker; month is 0-based.
var today = new Date(), calendar = { set: queryParam('set'), year: parseInt(queryParam('year'), 10), month: parseInt(queryParam('month'), 10) };
if (isNaN(calendar.year) || isNaN(calendar.month)) { calendar.year = today.getFullYear(); calendar.month = today.getMonth(); }
function showCalendar(setToMetadata, setToPlays) {
  byId('month').textContent = calendar.set + ' ' + calendar.year + '-' + (calendar.month + 1);
  listPuzzles(setToMetadata, setToPlays, mainArea);
}
function moveCalendarMonth(months) {
  var month = calendar.month + months;
  callBridge('platformFetchMetadataAndRenderCalendar', calendar.set, String(calendar.year + Math.floor(month / 12)), String((month + 12) % 12));
}
function pickCalendarMonth() { callBridge('platformLoadCalendarPickerWidget', calendar.set, String(calendar.year), String(calendar.month)); }
function showCalendarAsList() {
  loadPicker({ listPickerFor: 'calendarList', set: calendar.set, year: String(calendar.year), month: String(calendar.month) }, 'list-picker');
}

// List picker; paging for searchBySetter only.
var pageIdx = 1;
function nextPage() {
  callBridge('platformFetchDataAndRenderList', JSON.stringify({
    setterName: queryParam('setterName'), nResultsInPage: +queryParam('nResultsInPage') || 10, pageIdx: pageIdx + 1
  }));
}
function showList(setToMetadata, setToPlays) {
  var totalPages = window.nTotalPages, listPickerFor = queryParam('listPickerFor'), bySetter = listPickerFor == 'searchBySetter';
  byId('pages').textContent = bySetter ? queryParam('setterName') + ': page ' + pageIdx + ' of ' + totalPages : listPickerFor;
  byId('next').style.display = bySetter && pageIdx < totalPages ? '' : 'none';
  listPuzzles(setToMetadata, setToPlays, mainArea);
}

// Player pages: PAGE is the lowercase puzzle type.
var puzzle = { set: queryParam('set'), id: queryParam('id') }, savedPlay = {}, openedAt = Date.now(), printCount = 0,
  playChanged = false, answersField, solvedBox, withAnswersBox, includeLogBox, settingsField;
var PLAY_COUNTERS = ['score', 'nHintClicks', 'nWordSelects', 'nClueClicks', 'nBoxClicks', 'nKeyPresses', 'nBackspacePresses',
  'nDotPresses', 'nArrowPresses', 'nLetterEntered', 'term', 'nPrints', 'timeTaken', 'timeOnPage'];
function currentPlay() { // every field DBUtil.addOrUpdatePlaySnapshot reads
  var answers = answersField.value, seconds = Math.round((Date.now() - openedAt) / 1000), play = {
    userId: queryParam('uid') || savedPlay.userId || '', series: puzzle.set, id: puzzle.id,
    timestamp: +savedPlay.timestamp || Date.now(), updatedTimestamp: Date.now(),
    playState: solvedBox.checked ? 4 : answers ? 2 : 1, boxVal: answers, boxState: savedPlay.boxState || '',
    playLog: savedPlay.playLog || '', haveCRMId: savedPlay.haveCRMId === true, dirty: 1
  };
  forEachItem(PLAY_COUNTERS, function (counter) { play[counter] = +savedPlay[counter] || 0; });
  play.timeTaken += seconds; play.timeOnPage += seconds; play.nPrints += printCount;
  playChanged = false;
  return JSON.stringify(play);
}
function savePlay() { callBridge('platformPostPlayState', currentPlay()); }
function buildPlayer() {
  var title = puzzle.set + ' ' + puzzle.id, row = addElement('p', 'Puzzle ' + title, mainArea);
  addElement('pre', null, mainArea).id = 'puzzleData';
  addElement('p', 'Answers:', mainArea);
  answersField = addElement('textarea', null, mainArea); answersField.rows = 4; answersField.cols = 40;
  answersField.oninput = function () { playChanged = true; };
  solvedBox = addCheckbox('Solved', addElement('p', null, mainArea)); solvedBox.onchange = answersField.oninput;
  row = addElement('p', null, mainArea);
  addButton('Save', function () { savePlay(); callBridge('platformToast', 'Saved'); }, row);
  addButton('Save and back', function () { callBridge('platformPostPlayStateAndGoBack', currentPlay()); }, row);
  addButton('Back', function () { callBridge('platformGoBack'); }, row);
  row = addElement('p', null, mainArea); withAnswersBox = addCheckbox('with answers', row);
  addButton('Print', function () {
    printCount++; playChanged = true;
    callBridge('platformPrintPuzzle', JSON.stringify({
      puzzleType: pageName, set: puzzle.set, id: puzzle.id, answers: withAnswersBox.checked ? 1 : 0, boxVal: answersField.value
    }));
  }, row);
  addButton('Share', function () { callBridge('platformShare', puzzle.title || 'Puzzle ' + title, 'I am solving ' + pageName + ' ' + title); }, row);
  row = addElement('p', null, mainArea); includeLogBox = addCheckbox('include log', row);
  addButton('Email feedback', function () {
    callBridge('platformEmail', 'feedback@puzzles.example', 'Feedback', 'Puzzle ' + title, includeLogBox.checked);
  }, row);
  addElement('p', 'Settings (JSON):', mainArea);
  settingsField = addElement('textarea', null, mainArea); settingsField.rows = 2; settingsField.cols = 40;
  row = addElement('p', null, mainArea);
  addButton('Save setting', function () {
    if (parseJson(settingsField.value, null) == null) return showErrorNotification('Settings', 'not valid JSON');
    callBridge('platformSaveSettings', pageName, settingsField.value);
  }, row);
}
function showPlayer() {
  var puzzleData = parseJson(window.rawc, null);
  if (puzzleData && puzzleData.title) puzzle.title = puzzleData.title;
  byId('puzzleData').textContent = window.rawc == null ? '(no puzzle data)' : window.rawc;
  savedPlay = parseJson(decodeBase64(window.rawp), {});
  answersField.value = savedPlay.boxVal || '';
  solvedBox.checked = savedPlay.playState == 4;
  settingsField.value = decodeBase64(window.raws) || '{"showTimer":true}';
  showStatus((window.rawp ? 'Saved play loaded' : 'No saved play') + (window.initiateSocialPlay ? ', social play' : ''));
}
var printRequested = false;
function showPrintPage() {
  mainArea.innerHTML = '';
  addElement('p', 'Puzzle ' + queryParam('set') + ' ' + queryParam('id'), mainArea);
  addElement('pre', window.rawc == null ? '' : window.rawc, mainArea);
  if (queryParam('answers') == '1') addElement('pre', 'Answers: ' + (queryParam('boxVal') || ''), mainArea);
  if (!printRequested) { printRequested = true; callBridge('platformPrintPage'); }
}

// Per-page renderers of the data the Java side hands over.
var renderers = {
  home: function () {
    var signedIn = window.isSignedIn, setToMetadata = parseJson(window.metadataJson, {}), free = {};
    byId('accountStatus').textContent = 'Signed in: ' + !!signedIn + ', subscribed: ' + !!window.isSubscribed +
      ', in trial: ' + !!window.isInTrialPeriod + (window.since ? ', synced ' + new Date(+window.since).toUTCString() : '');
    byId('signInButton').style.display = signedIn ? 'none' : '';
    byId('signOutButton').style.display = signedIn ? '' : 'none';
    free[FREE_SET] = setToMetadata[FREE_SET] || [];
    listPuzzles(free, window.playsJson, byId('freePuzzles'));
    delete setToMetadata[FREE_SET];
    listPuzzles(setToMetadata, window.playsJson, mainArea, true);
  },
  search: function () {
    var setters = parseJson(window.settersList, []), list = addElement('ul', null, mainArea);
    setters.sort();
    forEachItem(setters, function (setterName) {
      addButton(setterName, function () {
        loadPicker({ listPickerFor: 'searchBySetter', setterName: setterName, nResultsInPage: '10', pageIdx: '1' }, 'list-picker');
      }, addElement('li', null, list));
    });
    if (!setters.length) addElement('li', 'No setters', list);
  },
  'calendar-picker': function () { showCalendar(window.metadataJson, window.playsJson); },
  'list-picker': function () { pageIdx = +window.pageIdx || 1; showList(window.metadataJson, window.playsJson); },
  'sign-in': function () { // plans, only when handed
    var status = parseJson(window.subscriptionStatusJson, {});
    forEachItem(status.plans || [], function (plan) { addElement('p', plan.title + ' ' + plan.price + ' ' + (plan.description || ''), mainArea); });
  },
  subscribe: function () {
    var status = parseJson(window.subscriptionStatusJson, {}), plans = status.plans || [];
    addElement('p', status.currentStatus == 2 ? 'You have subscribed before.' : 'Not subscribed yet.', mainArea);
    forEachItem(plans, function (plan) {
      addButton(plan.title + ' ' + plan.price, function () { callBridge('platformSubscribeToPlan', plan.id); },
        addElement('p', plan.description || '', mainArea));
    });
    if (!plans.length) addElement('p', 'No plans available', mainArea);
  },
  'privacy-tos': function () {
    var settings = parseJson(window.privacySettingsJson, {});
    byId('gameplayData').checked = !!settings['gameplay-data']; byId('analytics').checked = !!settings.ga;
    showStatus('Terms accepted: ' + !!window.tosAccepted);
  }
};
renderers['sign-up'] = renderers['sign-in'];
renderers['privacy-settings'] = renderers['privacy-tos'];
renderers.crossword = renderers.sudoku = renderers.codeword = showPlayer;
if (renderers[pageName] == showPlayer) buildPlayer();
if (/-print$/.test(pageName)) renderers[pageName] = showPrintPage;

// Hooks the Java side calls.
function onReady() { if (renderers[pageName]) renderers[pageName](); else showStatus('Ready'); }
function updateHomeCallback() { if (pageName == 'home') renderers.home(); showStatus('Updated'); }
function updateCalendarCallback() {
  var response = parseJson(window.responseJson, {}), year = parseInt(response.year, 10), month = parseInt(response.month, 10);
  calendar.set = response.set || calendar.set;
  if (!isNaN(year) && !isNaN(month)) { calendar.year = year; calendar.month = month; }
  showCalendar(response.metadata, response.plays);
}
function updateListCallback() {
  var response = parseJson(window.responseJson, {});
  pageIdx = +response.pageIdx || pageIdx;
  showList(response.metadata, response.plays);
}
function refreshHandler() { callBridge('platformLoadHome', null); }
function foregroundEventHandler() { showStatus('Foreground ' + new Date().toTimeString()); }
function backgroundEventHandler() { showStatus('Background'); if (answersField && playChanged) savePlay(); }
function triggerBackOrCloseClick() { callBridge('platformGoBack'); }
function showErrorNotification(title, message) { byId('error').textContent = (title ? title + ': ' : '') + (message || ''); }
