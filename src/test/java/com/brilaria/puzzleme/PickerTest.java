/*
 * Tests the calendar picker and list picker pages, along with their follow-up calls that fetch
 * another month or page. Data is stored through sync, then platformLoadPicker opens a page and its
 * JSON is read back from the last script. ids joins a set's puzzle ids in order so whole results
 * compare as one string. handed parses the JSON that the script assigns to a named window variable
 * through JSON.stringify.
 */
package com.brilaria.puzzleme;

import static com.brilaria.puzzleme.HomeTest.between;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;

import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 10 (Calendar picker) and 11 (List picker). */
public class PickerTest extends AppTest {

    private static String ids(JSONArray metadata) throws Exception {
        StringBuilder ids = new StringBuilder();
        // A null array or an empty one gives "". Ids are comma-separated, with no leading comma.
        for (int i = 0; metadata != null && i < metadata.length(); i++) {
            ids.append(ids.length() == 0 ? "" : ",").append(metadata.getJSONObject(i).getString("id"));
        }
        return ids.toString();
    }

    private JSONObject handed(String variable) throws Exception {
        return new JSONObject(between(script(), "window." + variable + " = JSON.stringify(", ");"));
    }

    @Test
    public void theCalendarShowsThisMonthUpToNowAndAPickedMonth() throws Exception {
        launchAccepted();
        // The start of the current month in UTC, at midnight with zero milliseconds.
        Calendar month = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        month.set(month.get(Calendar.YEAR), month.get(Calendar.MONTH), 1, 0, 0, 0);
        month.set(Calendar.MILLISECOND, 0);
        long monthStart = month.getTimeInMillis();
        String uid = PMUtils.getUid();
        // Four puzzles: one at the month start in the picked set, one a day ahead, one on the last
        // day of the previous month, and one in another set. Only "first" should show for this
        // month.
        sync(new JSONArray().put(metadata("guardian-quick", "first", monthStart, "A"))
                .put(metadata("guardian-quick", "future", System.currentTimeMillis() + DAY, "A"))
                .put(metadata("guardian-quick", "lastMonth", monthStart - DAY, "A"))
                .put(metadata("guardian-cryptic", "otherSet", monthStart, "A")),
                new JSONObject(), new JSONObject().put("guardian-quick", new JSONObject()
                        .put("first", base64(play(uid, "guardian-quick", "first", 2, 1000)))), null);

        host.call("platformLoadPicker", "{\"set\":\"guardian-quick\"}", "calendar-picker");
        // The month in the URL is zero-based, as Calendar.MONTH gives it.
        assertEquals("file:///android_asset/guardian/calendar-picker.html?uid=" + uid + "&set=guardian-quick&month="
                + month.get(Calendar.MONTH) + "&year=" + month.get(Calendar.YEAR), page());
        assertEquals("first", ids(handed("metadataJson").getJSONArray("guardian-quick")));
        assertTrue(handed("playsJson").getJSONObject("guardian-quick").has("first"));

        // Opens a native date picker dialog. The "date" event below stands in for the user
        // choosing a month in it.
        host.call("platformLoadCalendarPickerWidget", "guardian-quick", "" + month.get(Calendar.YEAR),
                "" + month.get(Calendar.MONTH));
        assertTrue(ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
        // Moves back one month. In January Calendar also rolls the year back, so year and month
        // stay consistent.
        month.add(Calendar.MONTH, -1);
        host.run("date", new JSONArray().put(month.get(Calendar.YEAR)).put(month.get(Calendar.MONTH)));
        assertTrue(script().endsWith("window.updateCalendarCallback();"));
        // The response names the month it answered for, as a string.
        JSONObject response = new JSONObject(handed("responseJson").toString());
        assertEquals("lastMonth", ids(response.getJSONObject("metadata").getJSONArray("guardian-quick")));
        assertEquals("" + month.get(Calendar.MONTH), response.getString("month"));
    }

    @Test
    public void listsPageThroughASettersPuzzlesAndShowRecentPlaysAndAMonth() throws Exception {
        launchAccepted();
        long now = System.currentTimeMillis();
        String uid = PMUtils.getUid();
        JSONArray metadata = new JSONArray();
        // Five puzzles by the same setter, p1 to p5, each i days old, with odd ones in cryptic and
        // even ones in quick. One newer puzzle by another setter is added.
        for (int i = 1; i <= 5; i++) {
            metadata.put(metadata(i % 2 == 0 ? "guardian-quick" : "guardian-cryptic", "p" + i, now - i * DAY, "Vlad"));
        }
        metadata.put(metadata("guardian-quick", "other", now, "Paul"));
        sync(metadata, new JSONObject(), new JSONObject().put("guardian-quick", new JSONObject()
                .put("p2", base64(play(uid, "guardian-quick", "p2", 3, 3000)))
                .put("p4", base64(play(uid, "guardian-quick", "p4", 1, 4000)))
                .put("other", base64(play(uid, "guardian-quick", "other", 4, 5000)))), null);

        // Two results per page split the five puzzles into three pages, since 5 / 2 rounds up to
        // 3. Page 2 holds the third and fourth newest, p3 and p4, which fall in different sets.
        host.call("platformLoadPicker",
                "{\"listPickerFor\":\"searchBySetter\",\"setterName\":\"Vlad\",\"nResultsInPage\":\"2\",\"pageIdx\":\"2\"}",
                "list-picker");
        assertTrue(script().contains("window.pageIdx = 2;window.nTotalPages = 3;"));
        assertEquals("p3", ids(handed("metadataJson").getJSONArray("guardian-cryptic")));
        assertEquals("p4", ids(handed("metadataJson").getJSONArray("guardian-quick")));

        // Page 3 holds only p5. Here the numbers are JSON numbers rather than strings.
        host.call("platformFetchDataAndRenderList", "{\"setterName\":\"Vlad\",\"nResultsInPage\":2,\"pageIdx\":3}");
        assertTrue(script().endsWith("window.updateListCallback();"));
        JSONObject response = handed("responseJson");
        assertEquals(3, response.getInt("pageIdx"));
        assertEquals("p5", ids(response.getJSONObject("metadata").getJSONArray("guardian-cryptic")));

        // Recently solved lists plays newest first by update time: other (5000), then p4 (4000),
        // then p2 (3000). With one per page only other appears.
        host.call("platformLoadPicker", "{\"listPickerFor\":\"recentlySolved\",\"nResultsInPage\":\"1\"}", "list-picker");
        assertEquals("the newest play of at least some filled", "other",
                ids(handed("metadataJson").getJSONArray("guardian-quick")));
        host.call("platformLoadPicker", "{\"listPickerFor\":\"recentlySolved\",\"nResultsInPage\":\"5\"}", "list-picker");
        // p4's playState 1 leaves it out, while p2 (state 3) and other (state 4) are kept, in time
        // order.
        assertEquals("a started play is left out", "other,p2", ids(handed("metadataJson").getJSONArray("guardian-quick")));

        // The UTC month and year of p1's publish time, a day ago, so p1 always falls in the listed
        // month.
        Calendar month = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        month.setTimeInMillis(now - DAY);
        host.call("platformLoadPicker", new JSONObject().put("listPickerFor", "calendarList").put("set", "guardian-cryptic")
                .put("year", "" + month.get(Calendar.YEAR)).put("month", "" + month.get(Calendar.MONTH)).toString(), "list-picker");
        // Only checks that p1 comes first, since which other puzzles share that month depends on
        // the day of the month.
        assertTrue(ids(handed("metadataJson").getJSONArray("guardian-cryptic")).startsWith("p1"));
    }
}
