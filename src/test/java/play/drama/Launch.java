/*
 * The start: runs the app under Robolectric, which stands in for the device, as the launcher or a
 * link given with -Duri starts it, and prints what the WebView shows and the last script it ran.
 */
package play.drama;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Launch {
	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		String uri = System.getProperty("uri");
		Intent intent = uri == null
			? context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
			: new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		String name = context.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
		Main main = Robolectric.buildActivity(Class.forName(name).asSubclass(Main.class), intent).setup().get();
		shadowOf(main.web).getWebViewClient().onPageFinished(main.web, main.web.getUrl());
		System.out.println(main.getClass().getName());
		System.out.println(main.web.getUrl());
		System.out.println(shadowOf(main.web).getLastEvaluatedJavascript());
	}
}
