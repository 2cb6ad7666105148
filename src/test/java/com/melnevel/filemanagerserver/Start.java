package com.melnevel.filemanagerserver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The app's host, as a device would be: it reports Wi-Fi, binds the service as the system does,
 * launches MainActivity, taps the toolbar's menu items named in -Dtap (comma-separated ids such as
 * action_switch) and shows what the app then shows. Run it with `mvn -q test -Dtest=Start`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start
{
    static MainActivity launch(boolean wifi)
    {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setActiveNetworkInfo(wifi ? ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED) : null);
        FileManagerServerService service = Robolectric.setupService(FileManagerServerService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, FileManagerServerService.class), service.onBind(null));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle(0);
        return activity;
    }

    /** Taps a menu item through the toolbar's own menu, then lets the app work for a while. */
    static void tap(MainActivity activity, int id, long millis)
    {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        settle(millis);
    }

    /** Runs the paused main looper alongside real time, so that other threads' messages arrive. */
    static void settle(long millis)
    {
        long end = System.currentTimeMillis() + millis;
        do
        {
            try
            {
                Thread.sleep(50);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        while (System.currentTimeMillis() < end);
    }

    static String log(MainActivity activity)
    {
        return ((TextView) activity.findViewById(R.id.logView)).getText().toString();
    }

    /** Ends the processes that the app started, as the system does with an app's process group. */
    static void endProcesses()
    {
        ProcessHandle.current().descendants().forEach(process -> {
            process.destroyForcibly();
            process.onExit().join();
        });
    }

    @Test
    public void run() throws Exception
    {
        MainActivity activity = launch(true);
        for (String name : System.getProperty("tap", "").split(","))
        {
            if (!name.isEmpty())
            {
                tap(activity, R.id.class.getField(name).getInt(null), 5000);
            }
        }
        System.out.println("Log:\n" + log(activity));
        System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        Intent started = null;
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
        {
            started = next;
        }
        System.out.println("Started activity: " + (started == null ? null : started.getAction() + " " + started.getData()));

        Dialog dialog = ShadowDialog.getLatestDialog();
        View top = (dialog != null && dialog.isShowing() ? dialog.getWindow() : activity.getWindow()).getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(top.getWidth(), top.getHeight(), Bitmap.Config.ARGB_8888);
        top.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png"))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        endProcesses();
    }
}
