/*
 * Tests saving plays, sign-up, sign-in, social sign-in and sign-out through Host bridge calls and
 * host events against StubServers. Each test launches with the terms accepted, acts through
 * host.call or host.run, and then checks PMUtils' sign-in state and uid, DBUtil's play snapshots,
 * page() and script(). Most of them compare the guest uid from launch with the account uid, to
 * follow where saved plays go. Social sign-ins finish through an activity result (request code 101
 * or 64206) or through a redirect link passed to the web view client.
 */
package com.brilaria.puzzleme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import example.servers.StubServers;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import uk.co.albeno.puzzles.GuardianAuth;
import uk.co.albeno.puzzles.GuardianConfig;

/** Jobs 8 (Save progress), 17 (Sign up), 18 (Sign in), 19 (Social sign-in) and 20 (Sign out). */
public class AccountTest extends AppTest {
    /**
     * The uid is appended, so the expected home page for a user is HOME + uid.
     */
    static final String HOME = "file:///android_asset/guardian/home.html?uid=";
    static final String SUBSCRIBE = "file:///android_asset/guardian/subscribe.html";
    static final String QUICK = "guardian-quick";

    /** The stand-in account server lives as long as the JVM, so each test has its own email. */
    private final String email = "user" + System.nanoTime() + "@example.com";

    /**
     * JSON built by concatenation; the passwords used here contain no quotes.
     */
    String account(String password) {
        return "{\"email\":\"" + email + "\",\"password\":\"" + password + "\"}";
    }

    /**
     * The exact script text expected for an error shown to the user.
     */
    static String error(String message) {
        return "showErrorNotification('', \"" + message + "\");";
    }

    private void savePlay(String id) throws Exception {
        // Saved under whatever uid is current, guest or account, with play state 2.
        host.call("platformPostPlayState", play(PMUtils.getUid(), QUICK, id, 2, 1000).toString());
    }

    private void assertSignedInHomeWith(String platform, String guestUid) {
        assertTrue(PMUtils.isSignedIn());
        assertEquals(platform, PMUtils.getSignInPlatform());
        assertNotEquals(guestUid, PMUtils.getUid());
        // The home page must carry the new account's uid, not the guest's.
        assertEquals(HOME + PMUtils.getUid(), page());
    }

    @Test
    public void aSavedPlayIsStoredAndMarkedCleanOnceTheScoreServerHasIt() throws Exception {
        StubServers.start();
        launchAccepted();
        String uid = PMUtils.getUid();
        host.call("platformLoadPuzzle", QUICK, "q1", "crossword");
        savePlay("q1");
        assertEquals(2, DBUtil.getPlaySnapshot(uid, QUICK, "q1").getInt("playState"));
        // Storing marks the play dirty until the score server accepts it, so 0 shows the post went
        // through.
        assertEquals("posted, so no longer dirty", 0, DBUtil.getPlaySnapshot(uid, QUICK, "q1").getInt("dirty"));
        assertTrue(page().startsWith("file:///android_asset/guardian/crossword.html"));

        // State 4 replaces 2, and going back lands on the home page for the same uid.
        host.call("platformPostPlayStateAndGoBack", play(uid, QUICK, "q1", 4, 2000).toString());
        assertEquals(4, DBUtil.getPlaySnapshot(uid, QUICK, "q1").getInt("playState"));
        assertEquals(0, DBUtil.getPlaySnapshot(uid, QUICK, "q1").getInt("dirty"));
        assertEquals(HOME + uid, page());
    }

    @Test
    public void signUpMovesThePlaysToTheNewAccountAndATakenEmailIsRefused() throws Exception {
        StubServers.start();
        launchAccepted();
        String guestUid = PMUtils.getUid();
        savePlay("q1");
        host.call("platformSignUp", account("pw1"), false);
        assertSignedInHomeWith("guardian", guestUid);
        String uid = PMUtils.getUid();
        // The guest's play now belongs to the account and is gone from the guest uid.
        assertNotNull(DBUtil.getPlaySnapshot(uid, QUICK, "q1"));
        assertNull(DBUtil.getPlaySnapshot(guestUid, QUICK, "q1"));

        // The same email again is refused with the server's message, and the uid does not change.
        host.call("platformSignUp", account("pw2"), true);
        assertEquals(error("An account with this email already exists."), script());
        assertEquals(uid, PMUtils.getUid());
    }

    @Test
    public void signOutForgetsTheAccountAndSignInComesBackToIt() throws Exception {
        StubServers.start();
        launchAccepted();
        host.call("platformSignUp", account("pw1"), false);
        String accountUid = PMUtils.getUid();
        savePlay("q1");

        host.call("platformSignOut");
        assertNull(GuardianAuth.getUserAccessToken());
        assertFalse(PMUtils.isSignedIn());
        String guestUid = PMUtils.getUid();
        assertNotEquals(accountUid, guestUid);
        // Signing out removes the account's plays from the device; q2 below shows that plays saved
        // as a guest go along on sign-in.
        assertNull(DBUtil.getPlaySnapshot(accountUid, QUICK, "q1"));
        assertEquals(HOME + guestUid, page());

        savePlay("q2");
        // A wrong password leaves the guest uid in place and shows the server's message.
        host.call("platformSignIn", account("wrong"), false);
        assertEquals(error("The email or password is wrong."), script());
        assertFalse(PMUtils.isSignedIn());
        assertEquals(guestUid, PMUtils.getUid());

        host.call("platformSignIn", account("pw1"), true);
        assertEquals(accountUid, PMUtils.getUid());
        assertTrue(PMUtils.isSignedIn());
        assertEquals("guardian", PMUtils.getSignInPlatform());
        assertNotNull(DBUtil.getPlaySnapshot(accountUid, QUICK, "q2"));
        // With true as the last argument, sign-in lands on SUBSCRIBE rather than HOME.
        assertEquals(SUBSCRIBE, page());
    }

    @Test
    public void signInWithTheServerDownShowsTheNetworkError() throws Exception {
        launchAccepted();
        // Stopped after launch so only the sign-in fails; finally restarts the server for the
        // tests that follow in the same JVM.
        StubServers.stop();
        try {
            host.call("platformSignIn", account("pw1"), false);
        } finally {
            StubServers.start();
        }
        // The network message comes from the IOException path in GuardianAuth.authenticate.
        assertEquals(error("We could not sign you into your Guardian account due to a network error. "
                + "Please try again later."), script());
        assertFalse(PMUtils.isSignedIn());
    }

    @Test
    public void googleSignInAsksForAnAccountAndACancelChangesNothing() throws Exception {
        StubServers.start();
        launchAccepted();
        String guestUid = PMUtils.getUid();
        // Taken before the attempt, so the check after the cancel shows that no new script ran.
        String script = script();
        host.call("platformSocialSignIn", "google", false);
        // Taking the request off the activity's queue also checks that Google sign-in started an
        // activity for result with code 101.
        assertEquals(101, shadowOf(host.activity).getNextStartedActivityForResult().requestCode);
        // A cancelled result with no data intent.
        host.run("result", new JSONArray().put(101).put(Activity.RESULT_CANCELED).put(JSONObject.NULL));
        assertFalse(PMUtils.isSignedIn());
        assertEquals(guestUid, PMUtils.getUid());
        assertEquals(HOME + guestUid, page());
        assertEquals(script, script());

        host.call("platformSocialSignIn", "google", false);
        host.run("result", new JSONArray().put(101).put(Activity.RESULT_OK)
                .put(new JSONObject().put("account", "ann@gmail.example")));
        assertSignedInHomeWith("google", guestUid);
    }

    @Test
    public void facebookSignInShowsItsErrorOrSignsInWithItsToken() throws Exception {
        StubServers.start();
        launchAccepted();
        String guestUid = PMUtils.getUid();
        host.call("platformSocialSignIn", "facebook", false);
        // Facebook's results use 64206; an "error" extra shows GuardianConfig's Facebook message
        // and leaves the user signed out.
        host.run("result", new JSONArray().put(64206).put(Activity.RESULT_OK)
                .put(new JSONObject().put("error", "denied")));
        assertEquals(error(GuardianConfig.FACEBOOK_SIGN_IN_ERROR), script());
        assertFalse(PMUtils.isSignedIn());

        host.call("platformSocialSignIn", "facebook", false);
        host.run("result", new JSONArray().put(64206).put(Activity.RESULT_OK)
                .put(new JSONObject().put("token", "fb1")));
        assertSignedInHomeWith("facebook", guestUid);
    }

    @Test
    public void appleSignInSignsInFromItsRedirect() throws Exception {
        StubServers.start();
        launchAccepted();
        String guestUid = PMUtils.getUid();
        host.call("platformSocialSignIn", "apple", false);
        String before = script();
        // The web view loaded last, which the sign-in dialog's page should be.
        WebView view = HostWebView.loaded.get(HostWebView.loaded.size() - 1);
        WebResourceRequest image = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("https://sign-in.example/logo.png"); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
        // A failed sub-resource load (not the main frame) must keep the dialog open and run no
        // script.
        shadowOf(view).getWebViewClient().onReceivedError(view, image, new WebResourceError() {
            public int getErrorCode() { return -2; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        });
        assertTrue("a failed image leaves the sign-in open", ShadowDialog.getLatestDialog().isShowing());
        assertEquals(before, script());
        // Passed to the web view client as a link; the sign-in should complete from the token in
        // this redirect.
        host.run("link", new JSONArray()
                .put("https://id.publisher.example/auth/apple/auth-redirect?apple-sign-in-token=t1"));
        assertSignedInHomeWith("apple", guestUid);
    }
}
