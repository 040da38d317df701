/*
 * Drives Main under Robolectric and checks it through the page's own channels. A WebView shadow
 * records every script Main runs, and the AndroidVideo interface is called directly, as the page
 * would call it. Each test calls start first, which clears the record and sets controller, main
 * and web. The helpers reach the page and the player overlay by their positions inside the content
 * view. Tests fire the VideoView shadow's listeners by hand and idle the main looper so that timed
 * progress reports run.
 */
package play.drama;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.VideoView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainTest.Scripts.class)
public class MainTest {
	/**
	 * The bundled page Main loads on launch, also given as the URL when a page load finish is
	 * simulated.
	 */
	static final String PAGE = "file:///android_asset/index.html";
	/**
	 * An address that show accepts, used by play for every player it opens.
	 */
	static final String VIDEO = "https://v3.goodshort.com/1.mp4";

	// Keeps every script that Main runs in the page, in order
	@Implements(WebView.class)
	public static class Scripts extends ShadowWebView {
		/**
		 * Static, so it outlives each Main; start clears it, which keeps one test's scripts out of
		 * the next.
		 */
		static List<String> run = new ArrayList<>();

		@Implementation
		protected void evaluateJavascript(String script, ValueCallback<String> callback) {
			run.add(script);
			// Delegating keeps the shadow's own record, so getLastEvaluatedJavascript and its
			// callback still work.
			super.evaluateJavascript(script, callback);
		}
	}

	ActivityController<Main> controller;
	Main main;
	WebView web;

	void start(String uri) {
		Intent intent = uri == null
			? RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("play.drama")
			: new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		// Checks that the manifest routes both the launcher intent and the view link to Main, so a
		// wrong intent filter fails here.
		assertEquals(Main.class.getName(), RuntimeEnvironment.getApplication()
			.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
		// Cleared before setup, so anything Main runs while it is created and resumed is counted.
		Scripts.run.clear();
		controller = Robolectric.buildActivity(Main.class, intent).setup();
		main = controller.get();
		// The WebView is the first child of content's first child; overlay relies on the player
		// being content's second child.
		web = (WebView) ((ViewGroup) content().getChildAt(0)).getChildAt(0);
	}

	ViewGroup content() {
		return main.findViewById(android.R.id.content);
	}

	void pageLoaded() {
		// Simulates the page finishing loading; a login code reaches the page only after this.
		shadowOf(web).getWebViewClient().onPageFinished(web, PAGE);
	}

	// Opens the player as the page does and prepares a 60 s video
	VideoView play(int position, int id) {
		((Main.Playback) shadowOf(web).getJavascriptInterface("AndroidVideo"))
			.show(VIDEO, position, id, id > 0, id < 9);
		// The overlay's first child is the VideoView; prev is enabled only for id above 0 and next
		// only below 9, so id 0 leaves only Anterior disabled.
		VideoView video = (VideoView) overlay().getChildAt(0);
		shadowOf(video).setDuration(60000);
		shadowOf(video).getOnPreparedListener().onPrepared(null);
		return video;
	}

	ViewGroup overlay() {
		// Null when content holds only the page, meaning no player is open.
		return content().getChildCount() > 1 ? (ViewGroup) content().getChildAt(1) : null;
	}

	String last() {
		return Scripts.run.get(Scripts.run.size() - 1);
	}

	@Test
	public void launchShowsThePage() throws Exception {
		start(null);
		assertEquals(PAGE, web.getUrl());
		WebSettings settings = web.getSettings();
		assertTrue(settings.getJavaScriptEnabled() && settings.getDomStorageEnabled());
		assertFalse(settings.getAllowFileAccess() || settings.getAllowContentAccess());
		assertEquals(0xff09090d, shadowOf(web).getBackgroundColor());
		assertNotNull(shadowOf(web).getJavascriptInterface("AndroidVideo"));
		assertTrue(new String(main.getAssets().open("index.html").readAllBytes()).contains("AndroidVideo.show("));
	}

	@Test
	public void loginCodeReachesThePageOnce() {
		start("dramaplay://login?code=abc");
		// Nothing runs before the page has loaded, though the link carried a code.
		assertEquals(List.of(), Scripts.run);
		pageLoaded();
		pageLoaded();
		// A second load finish does not send the code again.
		assertEquals(List.of("if(window.exchange)exchange(\"abc\")"), Scripts.run);
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("dramaplay://login?code=x")));
		// With the page already loaded, a new login link runs at once, but a link with another
		// host is ignored, so the list ends with two scripts.
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("dramaplay://other?code=y")));
		assertEquals("if(window.exchange)exchange(\"x\")", last());
		assertEquals(2, Scripts.run.size());
	}

	@Test
	public void showOpensOneOverlayForAllowedAddressesOverThePage() {
		start(null);
		Main.Playback page = (Main.Playback) shadowOf(web).getJavascriptInterface("AndroidVideo");
		// Each is refused: plain http, an explicit port, a user part, the bare parent domain and a
		// blank host.
		for (String url : Arrays.asList("http://v3.goodshort.com/1.mp4", "https://v3.goodshort.com:443/1.mp4",
				"https://a@v3.goodshort.com/1.mp4", "https://goodshort.com/1.mp4", "https:// ")) {
			page.show(url, 0, 1, true, true);
		}
		assertNull(overlay());
		VideoView video = play(30000, 0);
		// While a player is open, a second show is ignored: content keeps two children and the
		// first video stays.
		page.show("https://v-mps.crazymaplestudios.com/2.mp4", 0, 8, true, true);
		assertEquals(2, content().getChildCount());
		assertEquals(VIDEO, shadowOf(video).getVideoURIString());
		// The prepared video seeks to the position given to show, here 30 s.
		assertEquals(30000, video.getCurrentPosition());
		assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
		ViewGroup buttons = (ViewGroup) overlay().getChildAt(1);
		boolean[] enabled = {true, false, true};
		for (int i = 0; i < 3; i++) {
			Button button = (Button) buttons.getChildAt(i);
			assertEquals(new String[] {"Voltar", "Anterior", "Próximo"}[i], button.getText());
			assertEquals(enabled[i], button.isEnabled());
		}
		// After 4 s idle, one progress report with ended false has run; the next 4 s add exactly
		// one more script.
		ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
		assertEquals("window.nativeProgress&&window.nativeProgress(0,30000,60000,false)", last());
		int reports = Scripts.run.size();
		ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
		assertEquals(reports + 1, Scripts.run.size());

		main.onBackPressed();
		// A start 1 s before the 60 s end plays from 0 instead.
		assertEquals(0, play(59000, 9).getCurrentPosition());
		main.onBackPressed();
		// Once the WebView has left the bundled page, show opens nothing, even for the allowed
		// address.
		web.loadUrl("https://v3.goodshort.com/");
		page.show(VIDEO, 0, 1, true, true);
		assertNull(overlay());
	}

	@Test
	public void everyWayOutClosesWithItsAction() {
		start(null);
		String[] actions = {"back", "prev", "next"};
		for (int i = 0; i < 3; i++) {
			play(1000, i);
			((ViewGroup) overlay().getChildAt(1)).getChildAt(i).performClick();
			assertEquals("window.nativeAction&&window.nativeAction(" + i + ",\"" + actions[i] + "\")", last());
			assertNull(overlay());
		}
		// The finished player's shadow is kept so that its listeners can fire again after another
		// player has opened.
		ShadowVideoView ended = shadowOf(play(1000, 4));
		ended.getOnCompletionListener().onCompletion(null);
		// Completion reports the full position with ended true before it sends the end action.
		assertEquals(Arrays.asList(
			"window.nativeProgress&&window.nativeProgress(4,1000,60000,true)",
			"window.nativeAction&&window.nativeAction(4,\"end\")"
		), Scripts.run.subList(Scripts.run.size() - 2, Scripts.run.size()));
		shadowOf(play(0, 5)).getOnErrorListener().onError(null, 1, 0);
		assertEquals("window.nativeAction&&window.nativeAction(5,\"error\")", last());
		play(0, 6);
		main.onBackPressed();
		assertEquals("window.nativeAction&&window.nativeAction(6,\"back\")", last());
		assertNull(overlay());
		// Stale completion and error events from the closed player neither close the new one nor
		// send a script; the only new script in 4 s is the progress report.
		int count = Scripts.run.size();
		play(0, 7);
		ended.getOnCompletionListener().onCompletion(null);
		ended.getOnErrorListener().onError(null, 1, 0);
		ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
		assertNotNull(overlay());
		assertEquals(count + 1, Scripts.run.size());
	}

	@Test
	public void backWithoutThePlayerAsksThePage() {
		start(null);
		main.onBackPressed();
		// Back with no player open asks the page instead.
		assertEquals("window.back?back():false", last());
		shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
		assertFalse(shadowOf(main).isTaskMovedToBack());
		main.onBackPressed();
		// The callback gets a JSON value: the boolean true keeps the app in front, while the
		// string "true" does not, so the task moves to back.
		shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"true\"");
		assertTrue(shadowOf(main).isTaskMovedToBack());
	}

	@Test
	public void pauseReportsAndPausesBothPlayers() {
		start(null);
		ShadowVideoView player = shadowOf(play(2000, 3));
		controller.pause();
		// Pausing sends the last progress before it pauses any video in the page, in that order.
		assertEquals(Arrays.asList(
			"window.nativeProgress&&window.nativeProgress(3,2000,60000,false)",
			"document.querySelector('video')?.pause()"
		), Scripts.run.subList(Scripts.run.size() - 2, Scripts.run.size()));
		assertEquals(ShadowVideoView.PAUSE, player.getCurrentVideoState());
		assertTrue(shadowOf(web).wasOnPauseCalled());
	}

	@Test
	public void onlyMainFrameHttpsLinksOpenElsewhere() {
		start(null);
		for (String url : Arrays.asList("https://site.example/a", "http://site.example/b", "https://frame.example/")) {
			assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, new WebResourceRequest() {
				public Uri getUrl() { return Uri.parse(url); }
				// Any URL containing "frame" is posed as a subframe request.
				public boolean isForMainFrame() { return !url.contains("frame"); }
				public boolean isRedirect() { return false; }
				public boolean hasGesture() { return true; }
				public String getMethod() { return "GET"; }
				public Map<String, String> getRequestHeaders() { return Map.of(); }
			}));
		}
		// All three loads are kept from the WebView, yet only the main-frame https link starts an
		// activity; the http link and the subframe open nothing.
		Intent opened = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("https://site.example/a", opened.getDataString());
		assertNull(shadowOf(main).getNextStartedActivity());
	}
}
