/*
 * Main screen that loads saved settings and, only when Wi-Fi is connected at launch, registers for
 * server broadcasts, starts and binds FileManagerServerService, and copies the bundled executable
 * into internal storage. The toolbar switch starts the server through the bound service and later
 * kills it by pid; the running flag decides which of the two the next tap does. Broadcast output
 * and errors are appended to the log view. The settings dialog mutates the same configuration
 * object the service received, then persists it, so edits take effect on the next server start.
 */
package com.melnevel.filemanagerserver;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.blankj.utilcode.util.FileIOUtils;
import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.NetworkUtils;

import java.io.File;
import java.io.InputStream;

public class MainActivity extends AppCompatActivity
{
    /**
     * Flipped only by the switch handler, not by process exit; it selects start or stop for the
     * next tap.
     */
    private boolean running = false;
    private Toolbar toolbar;
    private LogView3 logView;

    private FileManagerConfiguration fileManagerConfiguration;
    /**
     * Null until onServiceConnected runs, and stays null when Wi-Fi was off at launch because no
     * bind is made.
     */
    private FileManagerServerService fileManagerServerService;

    private void initUIViews()
    {
        toolbar = findViewById(R.id.toolbar);
        logView = findViewById(R.id.logView);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initUIViews();

        toolbar.setTitleTextColor(Color.WHITE);
        setSupportActionBar(toolbar);

        // Loaded before binding, because onServiceConnected hands this object to the service and
        // it must not be null then.
        fileManagerConfiguration = readFileManagerConfiguration();

        // Without Wi-Fi all server setup is skipped; the switch handler then finds a null service
        // and logs the same message.
        if (!NetworkUtils.isWifiConnected())
        {
            logView.e(getString(R.string.app_inner_wifi_not_connected));
        }
        else
        {
            String ip = NetworkUtils.getIPAddress(true);
            logView.i(getString(R.string.app_inner_ip_address) + ip);

            // Registered before the service can start broadcasting; onDestroy unregisters it.
            registerReceiver(broadcastReceiver, getIntentFilter());

            Intent serverService = new Intent(MainActivity.this, FileManagerServerService.class);
            // Starting as well as binding keeps the service alive after onDestroy unbinds. Binding
            // delivers the instance asynchronously through serviceConnection.
            startService(serverService);
            bindService(serverService, serviceConnection, Context.BIND_AUTO_CREATE);

            // The bundled executable is copied only when absent, so an existing file is never
            // overwritten. The copy runs synchronously on the main thread, before the user can tap
            // start.
            File filemanager = new File(getFilesDir(), FileManagerServer.BINARY_NAME);
            if (!filemanager.exists())
            {
                InputStream ins = getResources().openRawResource(R.raw.filebrowser);
                FileIOUtils.writeFileFromIS(filemanager.getAbsolutePath(), ins);
            }
        }
    }

    /**
     * Routes by action, reading the extra key each action uses. Broadcasts arrive on the main
     * thread, so the log view is updated directly.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (action != null)
            {
                if (action.equals(FileManagerServerService.MESSAGE_ERROR))
                {
                    String error = intent.getStringExtra("error");
                    logView.e(error);
                }
                else if (action.equals(FileManagerServerService.MESSAGE_OUTPUT))
                {
                    String message = intent.getStringExtra("message");
                    logView.i(message);
                }
            }
        }
    };

    /**
     * Hands the activity's configuration object to the service as soon as the bind completes.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            FileManagerServerService.FileManagerServerServiceBinder fileManagerServerServiceBinder
                    = (FileManagerServerService.FileManagerServerServiceBinder) service;
            fileManagerServerService = fileManagerServerServiceBinder.getService();
            fileManagerServerService.setFileManagerConfiguration(fileManagerConfiguration);
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        if (id == R.id.action_explorer)
        {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            // Uses the current configured port, which differs from the running server's port if
            // settings changed since it started.
            Uri content_url = Uri.parse("http://127.0.0.1:" + fileManagerConfiguration.getPort());
            intent.setData(content_url);
            startActivity(intent);
        }
        else if (id == R.id.action_switch)
        {
            if (fileManagerServerService == null)
            {
                // Not bound, as Wi-Fi was not connected at launch.
                logView.e(getString(R.string.app_inner_wifi_not_connected));
            }
            else if (!running)
            {
                // Start happens before the flag and menu item change; a launch failure arrives
                // later as an error broadcast and does not reset them.
                fileManagerServerService.start();
                running = true;
                item.setIcon(R.drawable.ic_action_stop);
                item.setTitle(getString(R.string.app_inner_stop));

                AlertDialog dialog = new AlertDialog.Builder(MainActivity.this)
                        .setMessage(getString(R.string.app_inner_starting))
                        .setCancelable(false)
                        .create();

                dialog.show();

                // Waits 2000 ms so the worker thread has likely read the pid; if it has not, the
                // logged value is 0, or -1 when reading failed.
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        dialog.dismiss();
                        logView.s(getString(R.string.app_inner_server_pid,
                                fileManagerServerService.getPid()));

                        // Fills the user-and-password string with the fixed values given here.
                        logView.w(getString(R.string.app_inner_current_user_and_passwd,
                                "admin", "admin"));
                    }
                }, 2000);
            }
            else
            {
                // Positive pids only: 0 means not yet read and -1 means unknown, and neither may
                // be passed to kill. Killing the process closes its output, which ends the
                // server's reader thread.
                int pid = fileManagerServerService.getPid();
                if (pid > 0)
                {
                    try
                    {
                        Runtime.getRuntime().exec("kill -9 " + pid);
                    }
                    catch (Exception ignore)
                    {
                    }
                }

                // The state flips to stopped even when no kill was sent or the kill failed.
                running = false;
                item.setIcon(R.drawable.ic_action_start);
                item.setTitle(getString(R.string.app_toobar_start));

                AlertDialog dialog = new AlertDialog.Builder(MainActivity.this)
                        .setMessage(getString(R.string.app_inner_stoping))
                        .setCancelable(false)
                        .create();

                dialog.show();

                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        dialog.dismiss();
                    }
                }, 2000);
            }
        }
        else if (id == R.id.action_license)
        {
            // Shows the license layout in a plain dialog with no buttons; tapping outside
            // dismisses it.
            View view = getLayoutInflater().inflate(R.layout.dlg_licence, null);
            AlertDialog dialog = new AlertDialog.Builder(MainActivity.this)
                    .setView(view)
                    .create();

            dialog.show();
        }
        else if (id == R.id.action_settings)
        {
            showSettingsDialog();
        }
        else if (id == R.id.action_reset)
        {
            // Deletes the file start() passes as --database; the next launch points at the same
            // path.
            File db = new File(getFilesDir(), "fm.db");
            FileUtils.delete(db);
            Toast.makeText(getApplicationContext(),
                    getString(R.string.app_inner_status_reset_ok), Toast.LENGTH_SHORT).show();
        }
        else if (id == R.id.action_about)
        {
            View view = getLayoutInflater().inflate(R.layout.dlg_about, null);
            AlertDialog dialog = new AlertDialog.Builder(MainActivity.this)
                    .setTitle(getString(R.string.app_toobar_about))
                    .setIcon(R.mipmap.ic_launcher)
                    .setView(view)
                    .create();

            dialog.show();
        }
        else if (id == R.id.action_rate)
        {
            try
            {
                Intent i = new Intent(Intent.ACTION_VIEW);
                // Opens the store page for this package; when no app handles the market scheme,
                // startActivity throws and a toast explains why.
                i.setData(Uri.parse("market://details?id=" + getPackageName()));
                startActivity(i);
            }
            catch (Exception ex)
            {
                Toast.makeText(getApplicationContext(),
                        getString(R.string.app_inner_you_dont_have_googleplay),
                        Toast.LENGTH_SHORT).show();
            }
        }

        return true;
    }

    /**
     * Fields are pre-filled from fileManagerConfiguration. Nothing changes until Accept, and
     * Cancel discards the edits.
     */
    private void showSettingsDialog()
    {
        View viewSettings = getLayoutInflater().inflate(R.layout.dlg_settings, null);
        final EditText edt_port_dlg_settings
                = viewSettings.findViewById(R.id.edt_port_dlg_settings);
        final TextView tv_use_sdcard_dlg_settings
                = viewSettings.findViewById(R.id.tv_use_sdcard_dlg_settings);
        final TextView tv_use_default_dlg_settings
                = viewSettings.findViewById(R.id.tv_use_default_dlg_settings);
        final EditText edt_scope_dlg_settings
                = viewSettings.findViewById(R.id.edt_scope_dlg_settings);
        final Switch sw_allow_edit_dlg_settings
                = viewSettings.findViewById(R.id.sw_allow_edit_dlg_settings);
        final Switch sw_allow_new_dlg_settings
                = viewSettings.findViewById(R.id.sw_allow_new_dlg_settings);

        edt_port_dlg_settings.setText(String.valueOf(fileManagerConfiguration.getPort()));
        edt_scope_dlg_settings.setText(fileManagerConfiguration.getScope());
        sw_allow_edit_dlg_settings.setChecked(fileManagerConfiguration.isAllowEdit());
        sw_allow_new_dlg_settings.setChecked(fileManagerConfiguration.isAllowNew());

        tv_use_default_dlg_settings.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Same path readFileManagerConfiguration uses as the default scope, <files>/data.
                File file = new File(MainActivity.this.getFilesDir(), "data");
                edt_scope_dlg_settings.setText(file.getAbsolutePath());
            }
        });
        tv_use_sdcard_dlg_settings.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Uses the primary external storage root as the scope.
                edt_scope_dlg_settings.setText(Environment.getExternalStorageDirectory().getAbsolutePath());
            }
        });

        AlertDialog dialog = new AlertDialog.Builder(MainActivity.this)
                .setTitle(getString(R.string.app_toobar_settings))
                .setIcon(R.mipmap.ic_launcher)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.app_inner_accept), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        // Switches and scope are applied even when the port text fails to parse,
                        // so a bad port does not block the other changes.
                        dialogInterface.dismiss();
                        fileManagerConfiguration.setAllowEdit(sw_allow_edit_dlg_settings.isChecked());
                        fileManagerConfiguration.setAllowNew(sw_allow_new_dlg_settings.isChecked());
                        fileManagerConfiguration.setScope(edt_scope_dlg_settings.getText().toString());
                        try
                        {
                            fileManagerConfiguration.setPort(Integer.parseInt(edt_port_dlg_settings.getText().toString()));
                        }
                        catch (NumberFormatException e)
                        {
                            // Port text that is not a number keeps the current port.
                        }

                        // Persists the updated object; the service already holds it, so the next
                        // start uses these values.
                        writeFileManagerConfiguration(fileManagerConfiguration);
                    }
                })
                .setNegativeButton(getString(R.string.app_inner_cancel), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        dialogInterface.dismiss();
                    }
                })
                .setView(viewSettings)
                .create();

        dialog.show();
    }

    /**
     * Matches the two actions FileManagerServerService broadcasts.
     */
    private IntentFilter getIntentFilter()
    {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(FileManagerServerService.MESSAGE_ERROR);
        intentFilter.addAction(FileManagerServerService.MESSAGE_OUTPUT);

        return intentFilter;
    }

    @Override
    protected void onDestroy()
    {
        try
        {
            // The receiver is registered and the service bound only when Wi-Fi was connected in
            // onCreate. Otherwise unregistering throws, so the exception is swallowed.
            unregisterReceiver(broadcastReceiver);
            // Unbinding does not stop the started service or kill the server process, so a running
            // server outlives this activity.
            unbindService(serviceConnection);
        }
        catch (Exception ignore)
        {
        }


        super.onDestroy();
    }

    /**
     * Uses commit, which writes synchronously before returning. The key names must match those in
     * readFileManagerConfiguration.
     */
    private void writeFileManagerConfiguration(FileManagerConfiguration fc)
    {
        SharedPreferences sharedPreferences = getSharedPreferences("settings", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("port", fc.getPort());
        editor.putString("scope", fc.getScope());
        editor.putBoolean("editable", fc.isAllowEdit());
        editor.putBoolean("newable", fc.isAllowNew());
        editor.commit();
    }

    /**
     * Missing keys fall back to defaults. On first launch this gives port 27149, scope
     * <files>/data, and both edit and create allowed.
     */
    private FileManagerConfiguration readFileManagerConfiguration()
    {
        File file = new File(getFilesDir(), "data");
        FileManagerConfiguration fmc = new FileManagerConfiguration();
        SharedPreferences sharedPreferences = getSharedPreferences("settings", MODE_PRIVATE);
        fmc.setPort(sharedPreferences.getInt("port", 27149));
        fmc.setScope(sharedPreferences.getString("scope", file.getAbsolutePath()));
        fmc.setAllowEdit(sharedPreferences.getBoolean("editable", true));
        fmc.setAllowNew(sharedPreferences.getBoolean("newable", true));

        return fmc;
    }
}
