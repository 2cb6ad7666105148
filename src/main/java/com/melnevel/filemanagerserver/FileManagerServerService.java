/*
 * Service that owns the file server and turns its output into broadcasts. An activity binds
 * locally, gets this instance through the binder, and sets the configuration before calling
 * start(). Each start() builds a new FileManagerServer for the executable in internal storage,
 * attaches the broadcast callback, makes the file executable, and launches it. Output lines go out
 * as MESSAGE_OUTPUT broadcasts with a "message" extra. Errors go out as MESSAGE_ERROR broadcasts
 * with an "error" extra. getPid reports the pid of the most recently started server.
 */
package com.melnevel.filemanagerserver;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.Nullable;

import java.io.File;

public class FileManagerServerService extends Service
{
    /**
     * Broadcast actions a receiver must filter for; the two actions carry their text under
     * different extra keys, "message" and "error".
     */
    public static final String MESSAGE_OUTPUT = "FileManagerServerService.MESSAGE_OUTPUT";
    public static final String MESSAGE_ERROR = "FileManagerServerService.MESSAGE_ERROR";

    private FileManagerServer fileManagerServer;
    private FileManagerConfiguration fileManagerConfiguration;
    private FileManagerServerServiceBinder fileManagerServerServiceBinder
            = new FileManagerServerServiceBinder();

    /**
     * Must be called before start(), since FileManagerServer.start reads the configuration at
     * launch. The object is shared, so later edits by the caller apply to the next start.
     */
    public void setFileManagerConfiguration(FileManagerConfiguration fileManagerConfiguration)
    {
        this.fileManagerConfiguration = fileManagerConfiguration;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent)
    {
        return fileManagerServerServiceBinder;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Local binder that returns this service instance. The caller's cast works only when the
     * client runs in the same process.
     */
    public class FileManagerServerServiceBinder extends Binder
    {
        public FileManagerServerService getService()
        {
            return FileManagerServerService.this;
        }
    }

    /**
     * Runs on the main thread, since FileManagerServer's handler is created there in start(), and
     * sends an app-wide broadcast for each line.
     */
    private FileManagerServer.FileServerEventsCallback fileServerEventsCallback
            = new FileManagerServer.FileServerEventsCallback()
    {
        @Override
        public void onOutput(String line)
        {
            Intent intent = new Intent(FileManagerServerService.MESSAGE_OUTPUT);
            intent.putExtra("message", line);
            sendBroadcast(intent);
        }

        @Override
        public void onError(String line)
        {
            Intent intent = new Intent(FileManagerServerService.MESSAGE_ERROR);
            intent.putExtra("error", line);
            sendBroadcast(intent);
        }
    };

    /**
     * Each call builds a fresh FileManagerServer and replaces the reference, so getPid reports
     * only the newest process. The order matters: configuration and callback are set before chmod
     * and launch, so both reach a launch failure.
     */
    public void start()
    {
        File filemanager = new File(getFilesDir(), FileManagerServer.BINARY_NAME);
        fileManagerServer = new FileManagerServer(getApplicationContext(), filemanager);
        fileManagerServer.setFileManagerConfiguration(fileManagerConfiguration);
        fileManagerServer.setFileServerEventsCallback(fileServerEventsCallback);
        fileManagerServer.setRunablePermission();
        fileManagerServer.start();
    }

    /**
     * Gets file server process id
     * @return process id, otherwise less than 0
     */
    public int getPid()
    {
        // Returns -1 before the first start(); after it, 0 until the worker reads the pid, or -1
        // if that read failed.
        return fileManagerServer != null  ? fileManagerServer.getPid() : -1;
    }
}
