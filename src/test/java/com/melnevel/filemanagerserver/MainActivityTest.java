/*
 * Drives MainActivity end to end under Robolectric. Each test launches it through Start.launch,
 * with or without Wi-Fi, and taps toolbar items through Start.tap. It then checks the log text,
 * the shadow application's started activities and bound services, and the dialogs and toasts
 * shown. Server tests start the binary copied into the files directory at launch and wait for the
 * lines it logs. Start.settle lets real time pass, so output from other threads reaches the paused
 * main looper. After each test, endProcesses kills whatever processes the test started.
 */
package com.melnevel.filemanagerserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The app's files directory holds the server binary, the default "data" scope and the "fm.db"
     * database that the tests inspect.
     */
    private final File files = app.getFilesDir();

    @After
    public void endProcesses()
    {
        // Runs after every test, including failed ones, so a server started by one test does not
        // stay listening into the next.
        Start.endProcesses();
    }

    private static void awaitLog(MainActivity activity, String text)
    {
        // Each settle(100) takes about 100 ms of real time, so this waits roughly 30 seconds at
        // most before the assertion fails.
        for (int i = 0; i < 300 && !Start.log(activity).contains(text); i++)
        {
            Start.settle(100);
        }
        // The failure message is the whole log, so a timeout shows what was logged instead.
        assertTrue(Start.log(activity), Start.log(activity).contains(text));
    }

    /** Starts the server from the menu and returns its pid, once it listens. */
    private static int startServer(MainActivity activity)
    {
        // A millis of 0 still runs one 50 ms looper pass, because settle is a do-while loop.
        Start.tap(activity, R.id.action_switch, 0);
        awaitLog(activity, "User: admin, password: admin");
        awaitLog(activity, "Listening on port ");
        // The first "Server started, pid N" match is taken; for "Server started, pid 4312" the
        // method returns 4312.
        Matcher pid = Pattern.compile("Server started, pid (\\d+)").matcher(Start.log(activity));
        assertTrue(pid.find());
        return Integer.parseInt(pid.group(1));
    }

    private static MenuItem switchItem(MainActivity activity)
    {
        // The item is looked up afresh on each call, so its title and icon reflect the state after
        // the latest tap.
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_switch);
    }

    private static AlertDialog latestDialog()
    {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // This guards against asserting on a dialog that was already dismissed or never shown.
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void launchWithWifiLogsTheAddressCopiesTheBinaryAndBindsTheService()
    {
        MainActivity activity = Start.launch(true);

        assertTrue(Start.log(activity).startsWith("IP address: "));
        assertTrue(new File(files, FileManagerServer.BINARY_NAME).length() > 0);
        // Exactly one connection means that launch bound the service that Start.launch registered,
        // and bound it only once.
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
    }

    @Test
    public void launchWithoutWifiLogsTheErrorAndStartsNothing()
    {
        MainActivity activity = Start.launch(false);

        // Without Wi-Fi the log holds only this line: no address, no service start and no copied
        // binary.
        assertEquals("Wi-Fi not connected\n", Start.log(activity));
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(new File(files, FileManagerServer.BINARY_NAME).exists());

        Start.tap(activity, R.id.action_switch, 0);
        // Tapping Start again logs the same error once more, and the item stays on "Start".
        assertEquals("Wi-Fi not connected\nWi-Fi not connected\n", Start.log(activity));
        assertEquals("Start", switchItem(activity).getTitle());
    }

    @Test
    public void startRunsTheServerAndLogsItsPidAndLogin()
    {
        MainActivity activity = Start.launch(true);
        File binary = new File(files, FileManagerServer.BINARY_NAME);
        // A fresh FileManagerServer sets the execute bit on the copied binary, and canExecute
        // confirms it before starting.
        new FileManagerServer(app, binary).setRunablePermission();
        assertTrue(binary.canExecute());

        int pid = startServer(activity);

        // ProcessHandle checks that the pid belongs to a real process on the host, not just a
        // logged number.
        assertTrue(ProcessHandle.of(pid).isPresent());
        assertEquals("Stop", switchItem(activity).getTitle());
        assertEquals(R.drawable.ic_action_stop, shadowOf(switchItem(activity).getIcon()).getCreatedFromResId());
    }

    @Test
    public void aStartThatCannotRunLogsAnErrorLine()
    {
        MainActivity activity = Start.launch(true);
        // With the binary gone, starting the process fails with the JDK's "Cannot run program"
        // IOException message.
        assertTrue(new File(files, FileManagerServer.BINARY_NAME).delete());

        Start.tap(activity, R.id.action_switch, 0);
        awaitLog(activity, "Cannot run program");

        Spanned log = (Spanned) ((TextView) activity.findViewById(R.id.logView)).getText();
        int at = log.toString().indexOf("Cannot run program");
        // The colour at the first character of the error text is compared with LogView3's error
        // colour, so the failure went through e.
        assertEquals(0xFFC62828, log.getSpans(at, at + 1, ForegroundColorSpan.class)[0].getForegroundColor());
    }

    @Test
    public void stopEndsTheServerProcess()
    {
        MainActivity activity = Start.launch(true);
        int pid = startServer(activity);

        Start.tap(activity, R.id.action_switch, 0);
        // This polls for up to about 5 seconds; orElse(false) counts a pid that no longer exists
        // as ended.
        for (int i = 0; i < 50 && ProcessHandle.of(pid).map(ProcessHandle::isAlive).orElse(false); i++)
        {
            Start.settle(100);
        }

        assertFalse(ProcessHandle.of(pid).map(ProcessHandle::isAlive).orElse(false));
        assertEquals("Start", switchItem(activity).getTitle());
    }

    @Test
    public void openInBrowserViewsTheRunningServer() throws Exception
    {
        MainActivity activity = Start.launch(true);
        startServer(activity);

        Start.tap(activity, R.id.action_explorer, 0);

        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The default port 27149 on the loopback address is opened.
        assertEquals("http://127.0.0.1:27149", intent.getDataString());
        HttpURLConnection connection = (HttpURLConnection) new URL(intent.getDataString()).openConnection();
        // These are the admin/admin credentials that startServer waited for in the log, sent as
        // HTTP Basic authentication.
        connection.setRequestProperty("Authorization",
                "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes()));
        assertEquals(200, connection.getResponseCode());
        // The server reports each request back into the log view, so the request must show up
        // there as well.
        awaitLog(activity, "GET / 200");
    }

    @Test
    public void settingsAcceptSavesForTheNextStartAndCancelChangesNothing()
    {
        MainActivity activity = Start.launch(true);
        Start.tap(activity, R.id.action_settings, 0);
        AlertDialog dialog = latestDialog();
        EditText port = dialog.findViewById(R.id.edt_port_dlg_settings);
        EditText scope = dialog.findViewById(R.id.edt_scope_dlg_settings);
        Switch allowEdit = dialog.findViewById(R.id.sw_allow_edit_dlg_settings);
        String data = new File(files, "data").getAbsolutePath();
        // Defaults: port 27149, scope files/data, and both permission switches on.
        assertEquals("27149", port.getText().toString());
        assertEquals(data, scope.getText().toString());
        assertTrue(allowEdit.isChecked());
        assertTrue(((Switch) dialog.findViewById(R.id.sw_allow_new_dlg_settings)).isChecked());

        dialog.findViewById(R.id.tv_use_sdcard_dlg_settings).performClick();
        // The two text links replace the scope with external storage and then with the default
        // path.
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), scope.getText().toString());
        dialog.findViewById(R.id.tv_use_default_dlg_settings).performClick();
        assertEquals(data, scope.getText().toString());

        String shared = new File(files, "shared files").getAbsolutePath();
        port.setText("27150");
        scope.setText(shared);
        allowEdit.setChecked(false);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // One looper pass lets the dialog's click handling finish before the next tap.
        Start.settle(0);

        Start.tap(activity, R.id.action_settings, 0);
        dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.edt_port_dlg_settings)).setText("1");
        // Cancelling with port 1, and accepting with an empty port, both leave the saved port at
        // 27150.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Start.settle(0);
        Start.tap(activity, R.id.action_settings, 0);
        dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.edt_port_dlg_settings)).setText("");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Start.settle(0);
        Start.tap(activity, R.id.action_settings, 0);
        assertEquals("27150", ((EditText) latestDialog().findViewById(R.id.edt_port_dlg_settings)).getText().toString());

        SharedPreferences settings = app.getSharedPreferences("settings", 0);
        // The value is persisted in the "settings" preferences, and a newly launched activity
        // starts the server with the port, scope and switches saved earlier.
        assertEquals(27150, settings.getInt("port", 0));
        MainActivity next = Start.launch(true);
        startServer(next);
        awaitLog(next, "Listening on port 27150, scope " + shared + ", allow edit false, allow new true");
    }

    @Test
    public void resetDeletesTheDatabase() throws Exception
    {
        MainActivity activity = Start.launch(true);
        File db = new File(files, "fm.db");
        // An empty fm.db is enough to show that reset removes the file.
        assertTrue(db.createNewFile());

        Start.tap(activity, R.id.action_reset, 0);

        assertFalse(db.exists());
        assertEquals("Database reset", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void licenceShowsTheNotices()
    {
        Start.tap(Start.launch(true), R.id.action_license, 0);

        // The notices are read from the first child of the licence dialog's custom view.
        TextView notices = (TextView) ((ViewGroup) shadowOf(latestDialog()).getView()).getChildAt(0);
        assertTrue(notices.getText().toString().contains("AndroidUtilCode (utilcode)\nApache License 2.0"));
    }

    @Test
    public void aboutShowsTitleIconAndDescription()
    {
        Start.tap(Start.launch(true), R.id.action_about, 0);

        AlertDialog dialog = latestDialog();
        assertEquals("About", shadowOf(dialog).getTitle());
        ImageView icon = dialog.findViewById(android.R.id.icon);
        assertEquals(R.mipmap.ic_launcher, shadowOf(icon.getDrawable()).getCreatedFromResId());
        // The description is read from the third child of the about dialog's custom view.
        TextView description = (TextView) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(2);
        assertEquals(app.getString(R.string.app_description), description.getText().toString());
    }

    @Test
    public void rateOpensTheStoreOrToastsWithoutOne()
    {
        MainActivity activity = Start.launch(true);

        Start.tap(activity, R.id.action_rate, 0);
        assertEquals("market://details?id=com.melnevel.filemanagerserver",
                shadowOf(app).getNextStartedActivity().getDataString());

        // With checkActivities(true), Robolectric throws ActivityNotFoundException when no
        // activity resolves the store intent, so the second tap reaches the app's toast fallback.
        shadowOf(app).checkActivities(true);
        Start.tap(activity, R.id.action_rate, 0);
        assertEquals("You don't have Google Play", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aNullMessageIsLoggedAsText()
    {
        // The view is built directly with no attributes, outside any activity.
        LogView3 logView = new LogView3(app, null);
        logView.e(null);

        assertEquals("null\n", logView.getText().toString());
    }
}
