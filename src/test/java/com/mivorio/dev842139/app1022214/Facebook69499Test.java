/*
 * Checks how the Facebook69499 screen's WebViewClient, download listener and back key handle
 * links, downloads and page failures, and how IntentFactory.toFallbackUri reads intent links.
 * JUnit makes a new test instance per test, so each test gets a freshly set-up activity, its
 * WebView and the client it installed. Links the screen handles itself make
 * shouldOverrideUrlLoading return true and start an activity or show a toast; a plain web link
 * returns false so the WebView loads it.
 */
package com.mivorio.dev842139.app1022214;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Facebook69499Test
{
	/**
	 * The page the activity loads into its WebView when it starts.
	 */
	private static final String PAGE = "file:///android_asset/Facebook69499/index.html";

	private final Facebook69499 activity = Robolectric.buildActivity(Facebook69499.class).setup().get();
	private final WebView webView = (WebView) activity.findViewById(R.id.webView1);
	private final WebViewClient client = shadowOf(webView).getWebViewClient();

	@Test
	public void telLinkStartsDialerWithCleanNumber()
	{
		assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
		// Spaces, parentheses and hyphens are removed from the number: "+1 (555) 010-0100" becomes
		// "+15550100100" in the dial intent.
		assertTrue(client.shouldOverrideUrlLoading(webView, "tel:+1 (555) 010-0100"));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, intent.getAction());
		assertEquals("+15550100100", intent.getData().getSchemeSpecificPart());
	}

	@Test
	public void linkWithNoAppShowsToastOfItsKind()
	{
		// With activity checking on, starting an intent that no activity resolves fails, so the
		// mailto link takes the no-app path.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:someone@example.com"));
		assertEquals("No email clients configured", ShadowToast.getTextOfLatestToast());
		// An http link is left to the WebView, so the client returns false.
		assertFalse(client.shouldOverrideUrlLoading(webView, "http://localhost:18080/7.html"));
	}

	@Test
	public void failedPageShowsDialogAndRetryLoadsItAgain()
	{
		String url = "http://localhost:1/page.html";
		client.onPageStarted(webView, url, null);
		// onPageStarted expands the refresh item's action view, and onPageFinished collapses it
		// again.
		assertTrue(activity.refreshItem.isActionViewExpanded());
		client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "unreachable", url);
		// On the error the client loads about:blank in place of the failed page; the dialog
		// appears once that blank page has finished.
		assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
		client.onPageFinished(webView, "about:blank");
		assertFalse(activity.refreshItem.isActionViewExpanded());
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("No Internet connection", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
		// The positive button loads the failed url again, after the main looper runs the posted
		// work.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(url, shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void backGoesThroughWebHistoryFirst()
	{
		shadowOf(webView).setCanGoBack(true);
		// While the WebView can go back, the back key is consumed by one goBack call.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(1, shadowOf(webView).getGoBackInvocations());
		// Once the renderer is gone the WebView is dropped, and back is the screen's own.
		assertTrue(client.onRenderProcessGone(webView, null));
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		// The count staying at 1 shows the second back never reached the WebView.
		assertEquals(1, shadowOf(webView).getGoBackInvocations());
	}

	@Test
	public void downloadIsOfferedWithItsMimeType()
	{
		// Called with empty user agent and content disposition and a length of 0; only the mime
		// type is carried into the view intent.
		shadowOf(webView).getDownloadListener().onDownloadStart("http://localhost:18080/audio/track2.wav", "", "", "audio/x-wav", 0);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("audio/x-wav", intent.getType());
	}

	@Test
	public void appLinkOpensTheAppItNamesOrShowsFailure()
	{
		String link = "android-app://com.example.app/https/example.com/page";
		assertTrue(client.shouldOverrideUrlLoading(webView, link));
		// No activity resolves the converted intent yet, so nothing starts and a toast names the
		// link.
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals("Failed to open " + link, ShadowToast.getTextOfLatestToast());

		ResolveInfo app = new ResolveInfo();
		app.activityInfo = new ActivityInfo();
		app.activityInfo.packageName = "com.example.app";
		app.activityInfo.name = "com.example.app.Main";
		// A ResolveInfo for exactly this view intent, package included, lets the second attempt
		// start it.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/page")).setPackage("com.example.app"), app);
		assertTrue(client.shouldOverrideUrlLoading(webView, link));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("com.example.app", intent.getPackage());
		assertEquals("https://example.com/page", intent.getDataString());
	}

	@Test
	public void intentLinkOpensItsBrowserFallbackOrFails() throws Exception
	{
		assertEquals("http://localhost:18080/7.html", IntentFactory.toFallbackUri(Uri.parse(
				"intent://scan/#Intent;scheme=zxing;S.browser_fallback_url=http%3A%2F%2Flocalhost%3A18080%2F7.html;end")).toString());
		try
		{
			// An intent link without a browser_fallback_url extra makes toFallbackUri throw
			// URISyntaxException, which the test expects.
			IntentFactory.toFallbackUri(Uri.parse("intent://scan/#Intent;scheme=zxing;package=com.example;end"));
			fail();
		} catch (java.net.URISyntaxException expected)
		{
		}
	}
}
