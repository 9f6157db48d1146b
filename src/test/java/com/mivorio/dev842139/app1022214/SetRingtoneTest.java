/*
 * Drives the ringtone, notification, alarm and share actions of the Audio583473 screen and
 * SetRingtoneService under Robolectric, with a StubStreamServer on port 18080 started before each
 * test and stopped after it. setUp registers a local broadcast receiver that records the bare name
 * of every RINGTONE_SET or ERROR action the service sends, and awaitResult waits on that list.
 * setUp also grants storage permission, mounts external storage and makes the phone GSM, and some
 * tests take these away to reach the refusals. Each test either picks a menu group on a track
 * through choose, or starts the service directly with the AUDIO_ITEM, AUDIO_FOLDER and
 * RINGTONE_TYPE extras. It then reads the chosen default sound back from the system settings and
 * the media store.
 */
package com.mivorio.dev842139.app1022214;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubStreamServer;

/**
 * Setting a track as ringtone, notification or alarm sound, and sharing it.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest
{
	/**
	 * Prefix of the service's actions and extras; the receiver cuts it off, so results holds names
	 * such as RINGTONE_SET.
	 */
	private static final String PREFIX = "com.mivorio.dev842139.app1022214.SetRingtoneService.";
	/**
	 * Filled as broadcasts are delivered; awaitResult reads only the first entry, so each test
	 * expects a single outcome.
	 */
	private final List<String> results = new ArrayList<>();
	private StubStreamServer server;
	private Host host;

	@Before
	public void setUp() throws Exception
	{
		// Port 18080 is the one the sample web track's URL names, so the service's download
		// reaches this server; tearDown frees the port for the next test.
		server = StubStreamServer.start(18080);
		host = new Host();
		IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
		filter.addAction(PREFIX + "ERROR");
		// A filter must hold every category an intent carries, so with DEFAULT added, broadcasts
		// sent with that category still match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				results.add(intent.getAction().substring(PREFIX.length()));
			}
		}, filter);
		// Permission, mounted storage and a phone that can ring are what the screen checks before
		// setting a sound; the refusal test takes the last two away one at a time.
		shadowOf(host.app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
	}

	@After
	public void tearDown()
	{
		server.stop();
	}

	/**
	 * Returns the screen once its playlist is usable: track 0 is the silence asset, 1 the web
	 * track on this server and 2 the live stream, and the tests below rely on that order.
	 */
	private Audio583473 startScreen() throws Exception
	{
		host.service(AudioService.class);
		final Audio583473 activity = Robolectric.buildActivity(Audio583473.class).setup().get();
		// With no saved file the start ends once the expanded list is saved; the idle hands it to the screen.
		assertTrue(host.await(() -> Audio583473_PlaylistManager.readStatus(activity) == LoadStatus.SAVED && menu(activity, 0).size() > 0, 15000));
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** Builds the track's context menu and chooses the item of that group, as a long press would. */
	private static ContextMenuBuilder menu(Audio583473 activity, int track)
	{
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		activity.onCreateTrackContextMenu(menu, track);
		return menu;
	}

	/**
	 * Returns false when the menu holds no item of that group, otherwise what
	 * onContextItemSelected returns; as the tests use them, groups 1 to 4 are ringtone,
	 * notification, alarm and share.
	 */
	private static boolean choose(Audio583473 activity, int track, int group)
	{
		ContextMenuBuilder menu = menu(activity, track);
		for (int i = 0; i < menu.size(); i++)
		{
			if (menu.getItem(i).getGroupId() == group)
			{
				return activity.onContextItemSelected(menu.getItem(i));
			}
		}
		return false;
	}

	/**
	 * Waits up to 10 s for the first broadcast; on timeout the assert fails, so a name is always
	 * returned.
	 */
	private String awaitResult() throws Exception
	{
		assertTrue(host.await(() -> !results.isEmpty(), 10000));
		return results.get(0);
	}

	/** The file of the media entry that the default sound setting names, checked to be that kind of sound. */
	private File soundFile(String setting, String directory, String kindColumn)
	{
		Uri uri = Uri.parse(Settings.System.getString(host.app.getContentResolver(), setting));
		try (Cursor cursor = host.app.getContentResolver().query(uri, new String[] {MediaStore.MediaColumns.DATA, kindColumn}, null, null, null))
		{
			assertTrue(cursor.moveToFirst());
			assertEquals(1, cursor.getInt(1));
			File file = new File(cursor.getString(0));
			assertEquals(directory, file.getParentFile().getName());
			return file;
		}
	}

	/**
	 * Reads the packaged asset whole in 8 KB chunks, so it can be compared byte for byte with the
	 * file the service wrote.
	 */
	private byte[] asset(String name) throws Exception
	{
		try (InputStream in = host.app.getAssets().open(name))
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1; )
			{
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		}
	}

	@Test
	public void ringtoneFromContextMenu() throws Exception
	{
		Audio583473 activity = startScreen();
		assertTrue(choose(activity, 0, 1));
		assertEquals("RINGTONE_SET", awaitResult());
		File file = soundFile(Settings.System.RINGTONE, Environment.DIRECTORY_RINGTONES, MediaStore.Audio.AudioColumns.IS_RINGTONE);
		assertArrayEquals(asset("Audio583473_silence.wav"), Files.readAllBytes(file.toPath()));
	}

	@Test
	public void serviceFetchesWebTrackAsNotification() throws Exception
	{
		// A WEB item is downloaded from its URL; RINGTONE_TYPE 2 is the notification sound, as in
		// RingtoneManager.
		AudioItem item = new AudioItem(AudioItem.Type.WEB, "http://localhost:18080/audio/track2.wav", "Web track", "");
		host.app.startService(new Intent(host.app, SetRingtoneService.class).putExtra(PREFIX + "AUDIO_ITEM", item)
				.putExtra(PREFIX + "RINGTONE_TYPE", 2));
		assertEquals("RINGTONE_SET", awaitResult());
		File file = soundFile(Settings.System.NOTIFICATION_SOUND, Environment.DIRECTORY_NOTIFICATIONS, MediaStore.Audio.AudioColumns.IS_NOTIFICATION);
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/files/audio/track2.wav")), Files.readAllBytes(file.toPath()));
	}

	@Test
	public void copyFailureSendsError() throws Exception
	{
		// The folder is put before an asset's name, and this one does not hold the track.
		AudioItem item = new AudioItem(AudioItem.Type.ASSET, "Audio583473_silence.wav", "Silence", "");
		host.app.startService(new Intent(host.app, SetRingtoneService.class).putExtra(PREFIX + "AUDIO_ITEM", item)
				.putExtra(PREFIX + "AUDIO_FOLDER", "missing").putExtra(PREFIX + "RINGTONE_TYPE", 4));
		assertEquals("ERROR", awaitResult());
		assertNull(Settings.System.getString(host.app.getContentResolver(), Settings.System.ALARM_ALERT));
	}

	/**
	 * After a declined dialog, a result for request code 50 starts nothing even though writing is
	 * now allowed. After an accepted one, the system's write-settings page opens, and an OK result
	 * starts the service with alarm type 4.
	 */
	@Test
	public void writeSettingsConfirmResumesOrDrops() throws Exception
	{
		Audio583473 activity = startScreen();
		setCanWrite(false);
		choose(activity, 0, 3);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		setCanWrite(true);
		// 0 is RESULT_CANCELED, and the -1 below is RESULT_OK.
		activity.onActivityResult(50, 0, null);
		assertNull(shadowOf(host.app).getNextStartedService());

		setCanWrite(false);
		choose(activity, 0, 3);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		setCanWrite(true);
		activity.onActivityResult(50, -1, null);
		Intent start = shadowOf(host.app).getNextStartedService();
		assertEquals(SetRingtoneService.class.getName(), start.getComponent().getClassName());
		assertEquals(4, start.getIntExtra(PREFIX + "RINGTONE_TYPE", 0));
	}

	@Test
	public void refusedWithoutStorageForLiveStreamOrWithoutPhone() throws Exception
	{
		Audio583473 activity = startScreen();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		choose(activity, 0, 2);
		assertEquals("Unable to set the notification sound: no external storage", ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		choose(activity, 2, 3);
		assertEquals("Unable to set a live stream as the alarm sound", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(host.app).getNextStartedService());
		shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		assertFalse(choose(activity, 0, 1));
	}

	@Test
	public void shareText() throws Exception
	{
		Audio583473 activity = startScreen();
		// Artist and year are set on the loaded item so the shared text shows them in brackets;
		// the silence asset has neither, so its text is the title alone.
		AudioItem web = Audio583473_PlaylistManager.getCurrentPlaylist().getItem(1);
		web.artist = "Artist";
		web.year = "2001";
		choose(activity, 1, 4);
		Intent send = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Listening to Web track (Artist, 2001) http://localhost:18080/audio/track2.wav", send.getStringExtra(Intent.EXTRA_TEXT));
		choose(activity, 0, 4);
		assertEquals("Listening to Silence", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		// The options menu shares what the service plays, with a web track's address.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		activity.onTrackSelected(1);
		// The 60-second media info lets the shadow player prepare track 1, so the options menu has
		// a playing track to share.
		assertTrue(host.await(() -> host.service(AudioService.class).isPrepared(), 10000));
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
		assertEquals("Listening to Web track http://localhost:18080/audio/track2.wav",
				shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	/**
	 * Sets the WRITE_SETTINGS app op for this app's uid: ALLOWED lets the screen write system
	 * settings at once, and ERRORED makes it ask through the confirm dialog.
	 */
	private void setCanWrite(boolean allowed)
	{
		shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
				Process.myUid(), host.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}
}
