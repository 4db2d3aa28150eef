/*
 * Robolectric tests of setting a playlist track as the device's ringtone, notification or alarm
 * sound from Audio600804, through SetRingtoneService's broadcast replies. The setup mounts
 * storage, sets a GSM phone, listens for replies and launches the screen through Host. Each test
 * then walks the app's steps in the order it asks for them: pick, then confirm a dialog, then the
 * write-settings screen, then grantStorage. assertDefault reads the newest reply and the media
 * store row that the new default sound points at, and compares that row's file byte for byte with
 * the source track.
 */
package com.bellaria.laguevietamala;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest
{
	/**
	 * Every action and extra the tests exchange with SetRingtoneService starts with this, such as
	 * RINGTONE_SET, ERROR, AUDIO_ITEM and RINGTONE_TYPE.
	 */
	static final String PREFIX = "com.bellaria.laguevietamala.SetRingtoneService.";
	static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
	/**
	 * Row 1's track on port 18080. The tests open it again themselves to get the bytes the saved
	 * file must hold.
	 */
	static final String TONE = "http://localhost:18080/tracks/evening_tone.wav";
	/**
	 * Passed as pick's second argument to choose the entry for a sound type. ScreenTest passes 4
	 * and 6 to choose share and track info.
	 */
	static final int RINGTONE = 1, NOTIFICATION = 2, ALARM = 3;

	Host host;
	Audio600804 activity;
	/**
	 * This list is filled as broadcasts arrive, so tests read its newest element or check that it
	 * is still empty.
	 */
	List<Intent> replies;

	@Before
	public void launch()
	{
		// Every test starts with storage mounted; the refusal test unmounts it later to reach the
		// no-storage toast.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		host = new Host();
		// With a GSM phone the ringtone entry is available; after PHONE_TYPE_NONE, pick(0,
		// RINGTONE) returns false.
		shadowOf((TelephonyManager)host.app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
		// The listeners are registered before the launch, so no reply sent during or after
		// start-up is missed.
		replies = host.heard(PREFIX + "RINGTONE_SET", PREFIX + "ERROR");
		activity = host.launch().get();
		RecyclerView recycler = activity.findViewById(R.id.recycler);
		// Tests pick rows 0 to 2, and row 2 is the live stream, so at least three rows must be
		// loaded.
		assertTrue(host.until(() -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() > 2));
	}

	/**
	 * Returns whether the chosen entry could be picked; false is expected only for a ringtone on a
	 * device with no phone.
	 */
	boolean pick(int position, int group)
	{
		return host.pick(activity, position, group);
	}

	/**
	 * Accepts whichever alert the app showed last, such as the write-settings or storage
	 * explanation, and then settles so the work that follows runs.
	 */
	void confirm()
	{
		((AlertDialog)ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.settle();
	}

	/**
	 * Lets the app write system settings, or not (Robolectric's app ops allow it by default).
	 */
	void writeSettings(boolean allowed)
	{
		AppOpsManager ops = (AppOpsManager)host.app.getSystemService(Context.APP_OPS_SERVICE);
		shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	/**
	 * Answers the pending storage permission request with a grant.
	 */
	void grantStorage()
	{
		// Only valid once the app has asked; the assert fails if it asked for anything but exactly
		// WRITE_EXTERNAL_STORAGE.
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertArrayEquals(new String[] { STORAGE }, request.requestedPermissions);
		// The grant is recorded before the result is delivered, so checks made in the callback see
		// the permission as held. It also stays held for later picks in the same test.
		shadowOf(host.app).grantPermissions(STORAGE);
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
		host.settle();
	}

	/**
	 * The default sound of the type is a media store entry so flagged, whose file in the type's directory holds the track.
	 */
	void assertDefault(int type, String directory, String flag, InputStream track) throws IOException
	{
		// The newest reply must be a success, so an earlier success followed by an ERROR still
		// fails.
		assertEquals(PREFIX + "RINGTONE_SET", replies.get(replies.size() - 1).getAction());
		// Resolves the current default for the type through the system settings; the media store
		// is queried with that uri.
		Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
		// The caller hands over the track stream and it is closed here along with the cursor.
		try (Cursor c = host.app.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA, flag }, null, null, null); InputStream in = track)
		{
			assertTrue(c.moveToFirst());
			File file = new File(c.getString(0));
			// Robolectric's media store keeps its files under getExternalStorageDirectory().
			assertEquals(new File(Environment.getExternalStorageDirectory(), directory), file.getParentFile());
			// The type's flag column (IS_RINGTONE, IS_NOTIFICATION or IS_ALARM) must be 1 for the
			// entry.
			assertEquals(1, c.getInt(1));
			assertArrayEquals(in.readAllBytes(), Files.readAllBytes(file.toPath()));
		}
	}

	@Test
	public void setsTheRingtoneThroughBothPermissionSteps() throws Exception
	{
		// Write-settings is refused first, so picking leads to the system's manage-write-settings
		// screen.
		writeSettings(false);
		assertTrue(pick(0, RINGTONE));
		confirm();
		// The app opens the settings screen for a result, aimed at its own package.
		Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		assertEquals("package:com.bellaria.laguevietamala", settings.getDataString());

		writeSettings(true);
		// With a rationale due, the app explains before asking, so right after the settings result
		// no permission request exists yet.
		shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
		shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
		host.settle();
		assertNull(shadowOf(activity).getLastRequestedPermission());
		confirm();
		grantStorage();

		// Row 0 is the app's own asset, so the saved ringtone must equal the bundled
		// morning_bell.wav.
		assertDefault(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, MediaStore.Audio.AudioColumns.IS_RINGTONE,
				host.app.getAssets().open("Audio600804/morning_bell.wav"));
	}

	@Test
	public void setsARemoteTrackAsNotificationThenAlarm() throws IOException
	{
		// Write-settings allowed and no rationale set: the pick goes straight to the storage
		// request, with no dialog to confirm.
		writeSettings(true);
		assertTrue(pick(1, NOTIFICATION));
		grantStorage();
		assertDefault(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, new URL(TONE).openStream());

		// Storage permission now held: the alarm is set at once.
		assertTrue(pick(1, ALARM));
		assertDefault(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, MediaStore.Audio.AudioColumns.IS_ALARM, new URL(TONE).openStream());
	}

	@Test
	public void refusesWithoutWriteSettingsLiveStreamsMissingStorageAndRingtonesWithoutPhone()
	{
		// Storage is held from the start, so only the write-settings step can stop the first pick.
		shadowOf(host.app).grantPermissions(STORAGE);
		writeSettings(false);
		assertTrue(pick(0, ALARM));
		confirm();
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		host.settle();

		writeSettings(true);
		// Row 2 is the live stream, which is refused with a toast for any sound type.
		assertTrue(pick(2, NOTIFICATION));
		assertEquals("A live stream cannot be set as notification sound", ShadowToast.getTextOfLatestToast());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		assertTrue(pick(0, ALARM));
		assertEquals("No external storage: unable to set the alarm sound", ShadowToast.getTextOfLatestToast());
		// None of the refused picks reached the service, so no RINGTONE_SET or ERROR was
		// broadcast.
		assertTrue(replies.isEmpty());

		shadowOf((TelephonyManager)host.app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		assertFalse(pick(0, RINGTONE));
	}

	@Test
	public void reportsATrackItCannotFetch()
	{
		// The service is started directly, without the screen. The path /gone.wav is not under
		// /tracks/, so the server at port 18080 answers it with 404.
		AudioItem item = new AudioItem();
		item.title = "Gone";
		item.url = "http://localhost:18080/gone.wav";
		item.type = AudioItem.Type.REMOTE;
		Intent intent = new Intent(host.app, SetRingtoneService.class);
		intent.putExtra(PREFIX + "AUDIO_ITEM", item);
		intent.putExtra(PREFIX + "AUDIO_FOLDER", "Audio600804");
		intent.putExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_ALARM);
		host.app.startService(intent);
		host.settle();

		// Index 0 is safe because nothing else in this test sends a reply.
		assertEquals(PREFIX + "ERROR", replies.get(0).getAction());
		assertNotNull(replies.get(0).getStringExtra("com.bellaria.laguevietamala.extra.ERROR_MESSAGE"));
		// A failed fetch leaves no alarm default and adds no row to the external audio store.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
		try (Cursor c = host.app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null))
		{
			assertEquals(0, c.getCount());
		}
	}
}
