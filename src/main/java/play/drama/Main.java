/*
 * Hosts a local HTML page in a full-screen WebView and lays a native video player over it when the
 * page asks. Page script calls AndroidVideo.show, which builds the overlay, and progress,
 * completion and close actions flow back through window.nativeProgress and window.nativeAction,
 * tagged with the page's playback id. Login codes from deep links wait in pending until the page
 * can take them through exchange. nativeRoot, nativeVideo and controls are set together while an
 * overlay is open and cleared together by closeVideo.
 */
package play.drama;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import java.net.URI;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class Main extends Activity {
	WebView web;
	/**
	 * Login code not yet handed to the page; deliver clears it so each code is sent at most once.
	 */
	String pending;
	FrameLayout nativeRoot;
	VideoView nativeVideo;
	MediaController controls;
	/**
	 * Id the page gave for the open overlay, echoed back in every progress and action callback.
	 */
	int playbackId;

	@SuppressWarnings("deprecation")
	void fitSystemBars(View view) {
		view.setOnApplyWindowInsetsListener((v, windowInsets) -> {
			// On API 30 and later the padding also covers the keyboard and display cutout, and
			// returning CONSUMED keeps child views from applying the same insets again.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				Insets bars = windowInsets.getInsets(
					WindowInsets.Type.systemBars()
					| WindowInsets.Type.displayCutout()
					| WindowInsets.Type.ime()
				);
				v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
				return WindowInsets.CONSUMED;
			}
			// The older path reads the inset sizes from the original windowInsets, so the padding
			// uses real values even though a consumed copy is returned.
			WindowInsets consumed = windowInsets.consumeSystemWindowInsets();
			v.setPadding(
				windowInsets.getSystemWindowInsetLeft(),
				windowInsets.getSystemWindowInsetTop(),
				windowInsets.getSystemWindowInsetRight(),
				windowInsets.getSystemWindowInsetBottom()
			);
			return consumed;
		});
	}

	void report(boolean completed) {
		if (nativeVideo == null) return;
		int duration = nativeVideo.getDuration();
		int progress = nativeVideo.getCurrentPosition();
		// Duration is not positive before the media is prepared, so nothing is reported until a
		// real length is known.
		if (duration > 0) {
			web.evaluateJavascript(
				"window.nativeProgress&&window.nativeProgress(" +
				playbackId + "," + progress + "," + duration + "," + completed + ")",
				null
			);
		}
	}

	void closeVideo(String action) {
		if (nativeRoot == null) return;
		// Must run before nativeVideo is cleared, since report returns early when nativeVideo is
		// null.
		report(action.equals("end"));
		if (controls != null) controls.hide();
		VideoView video = nativeVideo;
		// Clearing nativeVideo first stops the periodic progress task and makes any late error or
		// completion callback for this view do nothing.
		nativeVideo = null;
		video.stopPlayback();
		ViewGroup parent = (ViewGroup) nativeRoot.getParent();
		parent.removeView(nativeRoot);
		nativeRoot = null;
		controls = null;
		web.evaluateJavascript(
			"window.nativeAction&&window.nativeAction(" + playbackId +
			"," + JSONObject.quote(action) + ")",
			null
		);
	}

	// Picks up the login code from a dramaplay://login deep link
	void callback(Intent intent) {
		Uri data = intent.getData();
		if (data != null
				&& "dramaplay".equals(data.getScheme())
				&& "login".equals(data.getHost())) {
			pending = data.getQueryParameter("code");
		}
		if (web != null) deliver();
	}

	void deliver() {
		if (pending == null) return;
		String code = pending;
		pending = null;
		web.evaluateJavascript(
			"if(window.exchange)exchange(" + JSONObject.quote(code) + ")",
			null
		);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// web is still null here, so callback only stores the code and onPageFinished delivers it
		// once the page has loaded.
		callback(getIntent());
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			getWindow().setDecorFitsSystemWindows(false);
		}
		FrameLayout root = new FrameLayout(this);
		root.setBackgroundColor(0xff09090d);
		fitSystemBars(root);
		web = new WebView(this);
		root.addView(web, new FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.MATCH_PARENT
		));
		setContentView(root);
		// Asked after setContentView so the listener set by fitSystemBars runs against the
		// attached view.
		root.requestApplyInsets();
		web.setBackgroundColor(0xff09090d);
		WebSettings settings = web.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setAllowFileAccess(false);
		settings.setAllowContentAccess(false);
		settings.setMediaPlaybackRequiresUserGesture(false);
		web.setWebChromeClient(new WebChromeClient());
		web.setWebViewClient(new WebViewClient() {
			// Navigation never happens inside the WebView; https links open externally
			@Override
			public boolean shouldOverrideUrlLoading(
				WebView view,
				WebResourceRequest request
			) {
				if (request.isForMainFrame()
						&& "https".equals(request.getUrl().getScheme())) {
					try {
						startActivity(new Intent(Intent.ACTION_VIEW, request.getUrl()));
					} catch (Exception ignore) {
					}
				}
				// Returning true cancels every navigation, so non-https and subframe requests are
				// dropped without opening anything.
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				deliver();
				pending = null;
			}
		});
		web.addJavascriptInterface(new Playback(), "AndroidVideo");
		web.loadUrl("file:///android_asset/index.html");
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		callback(intent);
	}

	@Override
	protected void onPause() {
		if (nativeVideo != null) {
			report(false);
			nativeVideo.pause();
		}
		web.evaluateJavascript(
			"document.querySelector('video')?.pause()",
			null
		);
		web.onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		web.onResume();
	}

	@Override
	public void onBackPressed() {
		// An open overlay takes the back press and closes with the action "back" instead of
		// reaching the page.
		if (nativeVideo != null) {
			closeVideo("back");
			return;
		}
		web.evaluateJavascript(
			"window.back?back():false",
			result -> {
				// The callback gets the script result as JSON text, so only a literal true from
				// back() keeps the app in front; anything else sends the task to the background.
				if (!"true".equals(result)) {
					moveTaskToBack(true);
				}
			}
		);
	}

	public class Playback {
		@JavascriptInterface
		public void show(String url, int position, int id, boolean prev, boolean next) {
			// The URL must be https, with no user info, no explicit port and an allowed host; a
			// URL that cannot be parsed is ignored too.
			try {
				URI source = new URI(url);
				if (!"https".equals(source.getScheme())
						|| source.getUserInfo() != null
						|| source.getPort() != -1) {
					return;
				}
				// Only these video hosts may be played natively
				List<String> hosts = Arrays.asList(
					"v-mps.crazymaplestudios.com",
					"zshipricf.farsunpteltd.net",
					"v3.goodshort.com"
				);
				if (!hosts.contains(source.getHost())) return;
			} catch (Exception ignore) {
				return;
			}
			// JavascriptInterface methods run on a WebView background thread, so all view work is
			// moved to the UI thread.
			runOnUiThread(() -> {
				// Only one overlay at a time, and only while the activity is alive and the WebView
				// still shows the local page.
				if (nativeRoot != null
						|| isFinishing()
						|| !"file:///android_asset/index.html".equals(web.getUrl())) {
					return;
				}
				playbackId = id;
				nativeRoot = new FrameLayout(Main.this);
				fitSystemBars(nativeRoot);
				nativeRoot.setBackgroundColor(Color.BLACK);
				VideoView video = new VideoView(Main.this);
				nativeVideo = video;
				nativeRoot.addView(video, new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT,
					Gravity.CENTER
				));
				LinearLayout actions = new LinearLayout(Main.this);
				actions.setGravity(Gravity.CENTER);
				// Six density-independent pixels converted to pixels; at density 2.0 this gives
				// 12.
				int topSpace = (int) (6 * getResources().getDisplayMetrics().density);
				actions.setPadding(0, topSpace, 0, 0);
				String[] labels = new String[] {"Voltar", "Anterior", "Próximo"};
				for (String label : labels) {
					Button button = new Button(Main.this);
					button.setText(label);
					button.setAllCaps(false);
					// Voltar is always enabled, Anterior follows prev and Próximo follows next; a
					// click closes the overlay with back, prev or next.
					button.setEnabled(
						label.equals("Voltar")
						|| (label.equals("Anterior") ? prev : next)
					);
					button.setOnClickListener(ignore -> closeVideo(
						label.equals("Voltar")
						? "back"
						: label.equals("Anterior") ? "prev" : "next"
					));
					actions.addView(button);
				}
				nativeRoot.addView(actions, new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT,
					Gravity.TOP
				));
				addContentView(nativeRoot, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT
				));
				nativeRoot.requestApplyInsets();
				controls = new MediaController(Main.this);
				controls.setAnchorView(video);
				video.setMediaController(controls);
				video.setOnErrorListener((player, what, extra) -> {
					// Compared to the current view so a callback from an overlay that is already
					// closed cannot close a newer one.
					if (nativeVideo == video) closeVideo("error");
					return true;
				});
				video.setOnCompletionListener(player -> {
					if (nativeVideo == video) closeVideo("end");
				});
				video.setOnPreparedListener(player -> {
					if (nativeVideo != video) return;
					// Resume from the saved position unless it is at the very end
					if (position > 0 && position < video.getDuration() - 1200) {
						video.seekTo(position);
					}
					video.start();
					// Report progress periodically while this video is active
					video.postDelayed(new Runnable() {
						@Override
						public void run() {
							// The loop ends by itself once this video is no longer the active one.
							if (nativeVideo == video) {
								report(false);
								video.postDelayed(this, 4000);
							}
						}
					}, 4000);
				});
				video.setVideoURI(Uri.parse(url));
				video.requestFocus();
			});
		}
	}
}
