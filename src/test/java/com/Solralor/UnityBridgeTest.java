/*
 * Robolectric tests that call the game-facing methods of SolraLorUnityActivity and check the
 * results through shadows and the Device helper. They cover the storage permission flow, the
 * messages sent to Unity, device utilities, voice recording and playback, and the notification
 * cache with its services. Most tests begin with startGame from SdkTestBase. Permission prompts
 * are answered with Device.answer, and the clock is advanced with Device.pass or waited on with
 * waitFor. The small helpers read the last started intent, count visible float buttons, reach the
 * private recorder by reflection and build the JSON argument strings the game expects.
 */
package com.Solralor;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import com.Solralor.SolralorSDK.SolraLorUnityActivity;
import com.Solralor.service.KeepLiveService;
import com.Solralor.service.MyJobService;
import com.Solralor.service.OnLineService;
import com.quatetia.SdkTestBase;
import com.quatetia.sdk.QuatetiaSDK;
import com.quatetia.sdk.billing.GameMenu;
import com.quatetia.sdk.interf.AccountListener;
import com.quatetia.sdk.ui.floating.FloatButton;
import com.unity3d.host.Device;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The game's calls on SolraLorUnityActivity for the bridge's own utilities and services. */
public class UnityBridgeTest extends SdkTestBase {
    /**
     * This is the action expected once a permission is refused for good and the app details page
     * opens.
     */
    private static final String SETTINGS = Settings.ACTION_APPLICATION_DETAILS_SETTINGS;

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Takes the last element of Device.started(); with an empty list, get(-1) throws
     * IndexOutOfBoundsException.
     */
    private static Intent lastStarted() {
        List<Intent> started = Device.started();
        return started.get(started.size() - 1);
    }

    /**
     * A view counts 1 when it is a FloatButton and isShown is true. The loop then adds the counts
     * of every child, and it runs only for a ViewGroup, so a plain view ends the recursion.
     */
    private static int floatButtons(View view) {
        int n = view instanceof FloatButton && view.isShown() ? 1 : 0;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            n += floatButtons(((ViewGroup) view).getChildAt(i));
        }
        return n;
    }

    private static Object field(Object o, String name) throws Exception {
        // getDeclaredField sees only fields declared on the runtime class itself, not inherited
        // ones, and throws NoSuchFieldException otherwise.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** The MediaRecorder of the game's recorder, or null. */
    private static MediaRecorder recorder(SolraLorUnityActivity game) throws Exception {
        // There are two hops: the game's mRecorder holds an object whose own mRecorder is the
        // MediaRecorder. The outer object must be non-null, or o.getClass() throws.
        return (MediaRecorder) field(field(game, "mRecorder"), "mRecorder");
    }

    private static String voice(File file, int maxS) {
        // The JSON is built by concatenation without escaping, so the path must not contain quotes
        // or backslashes. For files/voice/a.m4a with 60 it gives
        // {"rootPath":".../files/voice","fileName":"a.m4a","maxRecordLength":60}.
        return "{\"rootPath\":\"" + file.getParent() + "\",\"fileName\":\"" + file.getName() + "\",\"maxRecordLength\":" + maxS + "}";
    }

    /** With the audio permission, starts recording to files/voice/name for at most maxS seconds. */
    private static File recording(SolraLorUnityActivity game, String name, int maxS) throws Exception {
        // The permission is granted before the call, so StartRecording records at once instead of
        // asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        File file = new File(game.getFilesDir(), "voice/" + name);
        game.StartRecording(voice(file, maxS));
        // The file must exist right after the call, so StartRecording creates the output file
        // before returning.
        assertTrue(file.exists());
        return file;
    }

    private static Notification notification(int id) {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    private static String title(int id) {
        Notification n = notification(id);
        // Null when no notification with this id is posted.
        return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    private static String note(int id, String title, long dueS) {
        // dueS is in seconds and the content is "text <id>", which
        // notifyUserPostsOneThatOpensTheGame checks.
        return "{\"id\":" + id + ",\"title\":\"" + title + "\",\"content\":\"text " + id + "\",\"time\":" + dueS + "}";
    }

    @Test
    public void startWithStoragePermissionSetsUpTheGame() {
        SolraLorUnityActivity game = startGame();
        assertNotNull(QuatetiaSDK.getInstance().getAccountListener());
        // "0.0" is the amplitude reported while nothing is recording.
        assertEquals("0.0", game.GetCurAmplitude());
        // waitFor polls until exactly one first_open event is recorded.
        waitFor(() -> events("first_open").size() == 1);
    }

    @Test
    public void storagePermissionResultBranches() {
        String storage = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        SolraLorUnityActivity game = Device.launch(SolraLorUnityActivity.class, null);
        // Until it is granted the recorder is not made: its calls do nothing.
        game.StopRecording();
        game.CancelRecording();
        game.StopPlayRecord();
        assertEquals("0.0", game.GetCurAmplitude());
        // Refused while the system still asks: asked again.
        Device.answer(false, null);
        Device.settle();
        // After the first refusal, the rationale flag is true, so the system would still show its
        // prompt.
        assertTrue(game.shouldShowRequestPermissionRationale(storage));
        // Refused for good: the settings page, and again on each return while refused.
        Device.answer(false, null);
        Device.settle();
        assertEquals(SETTINGS, lastStarted().getAction());
        assertEquals("package:" + app().getPackageName(), lastStarted().getDataString());
        // The count taken here shows that coming back from settings starts exactly one more
        // intent.
        int started = Device.started().size();
        Device.back();
        Device.settle();
        assertEquals(started + 1, Device.started().size());
        assertEquals(SETTINGS, lastStarted().getAction());
        // With storage still refused, no account listener is set up yet.
        assertNull(QuatetiaSDK.getInstance().getAccountListener());
        // Granted in settings: the game starts once; later returns start nothing again.
        Device.answer(true, null);
        Device.settle();
        AccountListener listener = QuatetiaSDK.getInstance().getAccountListener();
        assertNotNull(listener);
        assertEquals("0.0", game.GetCurAmplitude());
        game.overInStallApk("file:///sdcard/Game/update.apk");
        Device.settle();
        Device.back();
        Device.settle();
        // assertSame checks identity, so a second setup that made a new listener after the later
        // return would fail here.
        assertSame(listener, QuatetiaSDK.getInstance().getAccountListener());
        waitFor(() -> events("first_open").size() == 1);
    }

    @Test
    public void logoutRemovesTheFloatButtonAndTellsUnity() {
        SolraLorUnityActivity game = startGame();
        GameMenu.getInstance().initMenu();
        GameMenu.getInstance().attachTo(null);
        // initMenu followed by attachTo(null) puts one visible float button in the game's window.
        assertEquals(1, floatButtons(game.getWindow().getDecorView()));
        game.logout("");
        Device.settle();
        assertEquals(0, floatButtons(game.getWindow().getDecorView()));
        // unity("LogOut") lists the messages sent to Unity under that name; logout must send
        // exactly one.
        assertEquals(1, unity("LogOut").size());
    }

    @Test
    public void exitAsksUnityForItsExitScreen() {
        startGame().exit("");
        assertEquals(1, unity("ShowExitUI").size());
    }

    @Test
    public void getSdkInfoGivesTheThreeIds() throws Exception {
        JSONObject info = new JSONObject(startGame().getSdkInfo("any"));
        // The reply is a JSON object string, and each id is read as a string field.
        assertEquals("channel1001", info.getString("channel_id"));
        assertEquals("gamechannel1001", info.getString("game_channel_id"));
        assertEquals("app1001", info.getString("game_id"));
    }

    @Test
    public void getKeyboardHeightIsTheCoveredFraction() throws Exception {
        SolraLorUnityActivity game = startGame();
        // With the whole display visible, the covered fraction is 0.
        assertEquals(0, new JSONObject(game.getKeyboardHeight("")).getDouble("height"), 1e-6);
        // The keyboard takes the lower quarter: the visible frame shrinks.
        int h = game.getResources().getDisplayMetrics().heightPixels;
        // For example, heightPixels of 2000 makes the display 1500, so the covered part is
        // 500/2000 = 0.25; the 0.01 tolerance absorbs integer rounding.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(h * 3 / 4);
        assertEquals(0.25, new JSONObject(game.getKeyboardHeight("")).getDouble("height"), 0.01);
    }

    @Test
    public void hideBottomUIMenuHidesTheBars() {
        SolraLorUnityActivity game = startGame();
        game.HideBottomUIMenu();
        int wanted = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        // Masking with wanted lets other flags be set without failing the check.
        assertEquals(wanted, game.getWindow().getDecorView().getSystemUiVisibility() & wanted);
    }

    @Test
    public void getFreeDiskSpaceGivesFreeMiBOfTheVolume() {
        SolraLorUnityActivity game = startGame();
        // mib is the number of blocks in one MiB; registerStats takes the path, then the total,
        // free and available block counts.
        int mib = 1024 * 1024 / ShadowStatFs.BLOCK_SIZE;
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100 * mib, 30 * mib, 30 * mib);
        // The data volume has 12 MiB plus 5 blocks available and still reports "12", so the result
        // is rounded down to whole MiB.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100 * mib, 12 * mib, 12 * mib + 5);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertEquals("30", game.GetFreeDiskSpace("/sdcard/Game"));
        assertEquals("12", game.GetFreeDiskSpace("/data/data/com.quatetia.newboss/files"));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // Once external storage is removed, an /sdcard path falls back to the data volume's
        // figure.
        assertEquals("12", game.GetFreeDiskSpace("/sdcard/Game"));
    }

    @Test
    public void overInStallApkStartsTheInstaller() throws Exception {
        SolraLorUnityActivity game = startGame();
        File apk = new File(game.getCacheDir(), "update.apk");
        // Four bytes that start like a zip archive are enough, since only the installer intent and
        // its Uri are checked.
        Files.write(apk.toPath(), new byte[]{'P', 'K', 3, 4});
        game.overInStallApk("file://" + apk.getPath());
        Device.settle();
        Intent install = lastStarted();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer gets a content Uri it may read, not the file:// Uri.
        assertEquals("content", install.getData().getScheme());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Reading through the content resolver proves the Uri is served: the first byte is 'P' and
        // 3 bytes remain.
        try (InputStream in = app().getContentResolver().openInputStream(install.getData())) {
            assertEquals('P', in.read());
            assertEquals(3, in.available());
        }
    }

    @Test
    public void doRestartSetsAnAlarmAndEnds() {
        SolraLorUnityActivity game = startGame();
        long before = System.currentTimeMillis();
        game.doRestart("{\"intTimeMs\":50}");
        ScheduledAlarm alarm = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        // 50 ms was asked, yet the check requires the alarm to be at least 200 ms after the time
        // taken before the call.
        assertTrue(alarm.triggerAtTime >= before + 200);
        Intent relaunch = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(SolraLorUnityActivity.class.getName(), relaunch.getComponent().getClassName());
        assertTrue(game.isFinishing());
        // ShadowProcess records the kill of this process id instead of ending the test JVM.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void clipboardGivesBackTheCopiedText() {
        SolraLorUnityActivity game = startGame();
        game.copyTextToClipboard("invite code 42");
        assertEquals("invite code 42", game.getTextFromClipboard(""));
    }

    @Test
    public void checkAndRequestAudioPower() {
        SolraLorUnityActivity game = startGame();
        // startGame does not grant RECORD_AUDIO, so the answer is the string "false".
        assertEquals("false", game.CheckAudioPower());
        game.requestAudioPower();
        Device.settle();
        Device.answer(true, null);
        assertEquals("true", game.CheckAudioPower());
    }

    @Test
    public void lazyCall() {
        SolraLorUnityActivity game = startGame();
        // LazyCall picks a method by its "method" name and returns the result as a string. An
        // unknown name gives "null", and so does a request without "params", even for a known
        // method.
        assertEquals("false", game.LazyCall("{\"method\":\"CheckAudioPower\",\"params\":\"\"}"));
        assertEquals("null", game.LazyCall("{\"method\":\"Other\",\"params\":\"\"}"));
        assertEquals("null", game.LazyCall("{\"method\":\"requestAudioPower\"}"));
        // requestAudioPower through LazyCall answers "1" and leaves a permission prompt that the
        // next lines grant.
        assertEquals("1", game.LazyCall("{\"method\":\"requestAudioPower\",\"params\":\"\"}"));
        Device.settle();
        Device.answer(true, null);
        assertEquals("true", game.LazyCall("{\"method\":\"CheckAudioPower\",\"params\":\"\"}"));
    }

    @Test
    public void startRecordingPermissionBranches() throws Exception {
        SolraLorUnityActivity game = startGame();
        String args = voice(new File(game.getFilesDir(), "voice/a.m4a"), 60);
        // Two refusals in a row each leave the recorder unset.
        for (int refusal = 1; refusal <= 2; refusal++) {
            game.StartRecording(args);
            Device.settle();
            Device.answer(false, null);
            assertNull(recorder(game));
        }
        // The third call gets no answer; it goes straight to the settings page.
        game.StartRecording(args);
        Device.settle();
        assertEquals(SETTINGS, lastStarted().getAction());
        assertNull(recorder(game));
    }

    @Test
    public void startRecordingRecordsTheMicrophoneUpToTheLimit() throws Exception {
        SolraLorUnityActivity game = startGame();
        File file = recording(game, "a.m4a", 1);
        ShadowMediaRecorder rec = shadowOf(recorder(game));
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, rec.getState());
        assertEquals(file.getPath(), rec.getOutputPath());
        assertEquals(MediaRecorder.AudioSource.MIC, rec.getAudioSource());
        assertEquals("0.0", game.GetCurAmplitude());
        // A limit of 1 second shows up as a max duration of 1000 ms.
        assertEquals(1000, rec.getMaxDuration());
        // Passing 1100 ms goes beyond the limit, so the recorder is released and the game's
        // reference is cleared.
        Device.pass(1100);
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, rec.getState());
        assertNull(recorder(game));
        assertTrue(file.length() > 0);
    }

    @Test
    public void stopRecordingKeepsTheFileThatPlayRecordPlays() throws Exception {
        SolraLorUnityActivity game = startGame();
        File file = recording(game, "a.m4a", 60);
        ShadowMediaRecorder rec = shadowOf(recorder(game));
        // Half a second of recording, so the stopped file has content.
        Device.pass(500);
        game.StopRecording();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, rec.getState());
        assertTrue(file.length() > 0);
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // The create listener collects the shadow of each MediaPlayer made from here on; index 0
        // is the one PlayRecord makes.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        game.PlayRecord(voice(file, 0));
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        game.StopPlayRecord();
        // END means the player was released, not just paused.
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
    }

    @Test
    public void cancelRecordingDeletesTheFile() throws Exception {
        SolraLorUnityActivity game = startGame();
        File file = recording(game, "b.m4a", 60);
        ShadowMediaRecorder rec = shadowOf(recorder(game));
        game.CancelRecording();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, rec.getState());
        // Unlike StopRecording, cancelling deletes the output file.
        assertFalse(file.exists());
    }

    @Test
    public void notificationContentIsCachedAndReadBack() throws Exception {
        SolraLorUnityActivity game = startGame();
        String list = "[" + note(7, "Energy full", 0) + "]";
        game.SetNotificationContent(list);
        JSONObject cached = new JSONObject(game.GetNotificationContent(""));
        // The cached list sits under "notifying"; both sides go through JSONArray.toString, so
        // formatting does not matter.
        assertEquals(new JSONArray(list).toString(), cached.getJSONArray("notifying").toString());
        // Setting the content also starts OnLineService with the CLEAR_DATA command.
        Intent clear = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(OnLineService.class.getName(), clear.getComponent().getClassName());
        assertEquals("CLEAR_DATA", clear.getStringExtra("CMD"));
    }

    @Test
    public void startServiceStartsTheServicesThatPostDueNotifications() throws Exception {
        SolraLorUnityActivity game = startGame();
        game.SetNotificationContent("[" + note(7, "Energy full", 0) + "]");
        game.StartService("");
        Device.settle();
        for (Class<? extends Service> cls : Arrays.asList(OnLineService.class, KeepLiveService.class, MyJobService.class)) {
            assertNotNull(cls.getName(), Device.service(cls));
        }
        // A time of 0 is already due, so the notification is posted when the service starts.
        assertEquals("Energy full", title(7));
        JobInfo job = ((JobScheduler) app().getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs().get(0);
        assertEquals(MyJobService.class.getName(), job.getService().getClassName());
        assertTrue(job.isPeriodic());
        Service keepLive = Device.service(KeepLiveService.class);
        // START_STICKY asks the system to recreate the service after it is killed.
        assertEquals(Service.START_STICKY, keepLive.onStartCommand(null, 0, 2));
        // The job, when it runs, starts OnLineService again.
        ((MyJobService) Device.service(MyJobService.class)).onStartJob(null);
        Intent again = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(OnLineService.class.getName(), again.getComponent().getClassName());
    }

    @Test
    public void notificationCacheRules() throws Exception {
        SolraLorUnityActivity game = startGame();
        game.SetNotificationContent("not json");
        // Input that is not a JSON array leaves the cache empty, and the read gives "".
        assertEquals("", game.GetNotificationContent(""));
        long now = System.currentTimeMillis() / 1000;
        // The times are in seconds: id 1 was due 5 s ago and id 2 is due 4 s from now.
        game.SetNotificationContent("[" + note(1, "due", now - 5) + "," + note(2, "later", now + 4) + "]");
        game.StartService("");
        Device.settle();
        assertEquals("due", title(1));
        assertNull(title(2));
        // Shown ones are not posted again when the service starts again; the later one comes when due.
        game.CancelNotification("1");
        game.StartService("");
        Device.settle();
        assertNull(title(1));
        // waitFor polls until id 2 is posted, about 4 s later.
        waitFor(() -> title(2) != null);
        // CLEAR_DATA drops the shown ones from the cache and keeps those not shown yet.
        game.SetNotificationContent("[" + note(1, "due", now - 5) + "," + note(3, "next", now + 3600) + "]");
        // This read's result is discarded; settling afterwards lets the started CLEAR_DATA command
        // run before the cache is read again.
        game.GetNotificationContent("");
        Device.settle();
        JSONArray left = new JSONObject(game.GetNotificationContent("")).getJSONArray("notifying");
        assertEquals(1, left.length());
        assertEquals(3, left.getJSONObject(0).getInt("id"));
    }

    @Test
    public void notifyUserPostsOneThatOpensTheGame() {
        // NotifyUser posts at once, and its content intent opens the game activity.
        startGame().NotifyUser(note(5, "Come back", 0));
        assertEquals("Come back", title(5));
        assertEquals("text 5", notification(5).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent open = shadowOf(notification(5).contentIntent).getSavedIntent();
        assertEquals(SolraLorUnityActivity.class.getName(), open.getComponent().getClassName());
    }

    @Test
    public void cancelNotificationRemovesIt() {
        SolraLorUnityActivity game = startGame();
        game.NotifyUser(note(5, "Come back", 0));
        game.NotifyUser(note(6, "Other", 0));
        // The id is passed as a string, and only that notification is removed.
        game.CancelNotification("5");
        assertNull(title(5));
        assertEquals("Other", title(6));
    }

    @Test
    public void jumpStartInterfaceOpensTheGame() {
        startGame().JumpStartInterface("");
        Device.settle();
        assertEquals(SolraLorUnityActivity.class.getName(), lastStarted().getComponent().getClassName());
        // REORDER_TO_FRONT brings an existing game activity forward instead of stacking a new one.
        assertTrue((lastStarted().getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
    }
}
