/*
 * Starts the executable at a given path as a child process and forwards each output line to a
 * callback. start() builds the argument list from the configuration on the calling thread. A new
 * worker thread then launches the process, tries to read its pid, and blocks reading output until
 * the process closes it. Lines and exception messages go through sendStringMessage to the handler,
 * so the callback runs on the thread whose Looper the handler bound to, not on the worker. Callers
 * set the configuration, the callback and execute permission before start, as the service does.
 */
package com.melnevel.filemanagerserver;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;

/**
 * Runs the filebrowser executable as a child process. Each stdout or stderr line, or a startup
 * exception message, is relayed to the callback through the handler.
 */
public class FileManagerServer
{
    /**
     * Message codes sent to the handler; handleMessage picks the callback method by comparing
     * msg.what against these two values.
     */
    private static final int _H_ERROR = 623;
    private static final int _H_OUTPUT = 626;
    public static final String BINARY_NAME = "filebrowser";

    public interface FileServerEventsCallback
    {
        public void onOutput(String line);

        public void onError(String line);
    }

    /**
     * Written by the worker thread and read from the UI thread, hence volatile. It is 0 before
     * start, -1 when the pid could not be read, and the child's pid otherwise.
     */
    private volatile int pid;
    private Context context;
    private File fileManager;
    private FileManagerConfiguration fileManagerConfiguration;
    private FileServerEventsCallback fileServerEventsCallback;

    public int getPid()
    {
        return pid;
    }

    public FileManagerConfiguration getFileManagerConfiguration()
    {
        return fileManagerConfiguration;
    }

    public void setFileManagerConfiguration(FileManagerConfiguration fileManagerConfiguration)
    {
        this.fileManagerConfiguration = fileManagerConfiguration;
    }

    public void setFileServerEventsCallback(FileServerEventsCallback fileServerEventsCallback)
    {
        this.fileServerEventsCallback = fileServerEventsCallback;
    }

    public FileManagerServer(Context context, File fileManagerExecuteablePath)
    {
        this.context = context;
        this.fileManager = fileManagerExecuteablePath;
    }

    /**
     * The no-argument Handler constructor binds to the Looper of the thread that creates this
     * object. Constructing FileManagerServer on the main thread therefore makes every callback run
     * there.
     */
    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);

            // Guards against a message without a Bundle; every message from sendStringMessage
            // carries one, with the text under "message".
            if (msg == null || msg.getData() == null)
            {
                return;
            }

            int what = msg.what;
            String message = msg.getData().getString("message");

            if (what == _H_ERROR && fileServerEventsCallback != null)
            {
                fileServerEventsCallback.onError(message);

            }
            else if (what == _H_OUTPUT && fileServerEventsCallback != null)
            {
                fileServerEventsCallback.onOutput(message);
            }
        }
    };

    /**
     * Sets mode 777 on the executable and waits for chmod to exit so start() does not race it. A
     * failure is reported straight to onError on the calling thread, not through the handler.
     */
    public void setRunablePermission()
    {
        try
        {
            Runtime.getRuntime().exec("chmod 777 " + fileManager.getAbsolutePath()).waitFor();
        }
        catch (Exception e)
        {
            if (fileServerEventsCallback != null)
            {
                fileServerEventsCallback.onError(e.getMessage());
            }
        }
    }

    /**
     * Requires setFileManagerConfiguration first, because the configuration is read here, and a
     * null one throws on the caller's thread. Values are copied into the argument array now, so
     * later edits affect only the next start.
     */
    public void start()
    {
        File dbPath = new File(context.getFilesDir(), "fm.db");
        String db = dbPath.getAbsolutePath();
        // One argument each, so a scope or path containing spaces stays whole. Example:
        // <files>/filebrowser --database <files>/fm.db --port 27149 --allow-edit true
        // --allow-new true --scope <files>/data.
        final String fmPath = fileManager.getAbsolutePath();
        final String[] paras = {fmPath, "--database", db,
                "--port", String.valueOf(fileManagerConfiguration.getPort()),
                "--allow-edit", String.valueOf(fileManagerConfiguration.isAllowEdit()).toLowerCase(),
                "--allow-new", String.valueOf(fileManagerConfiguration.isAllowNew()).toLowerCase(),
                "--scope", fileManagerConfiguration.getScope()};
        // Runs off the calling thread, because the read loop below blocks for the whole life of
        // the server process.
        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    Process process = new ProcessBuilder(paras).redirectErrorStream(true).start();

                    // Reset before the reflective read, so getPid reports -1 rather than a stale
                    // value when reading fails.
                    pid = -1;
                    try
                    {
                        // Reads the private "pid" field of the platform's Process implementation;
                        // any failure, including a missing field or denied access, leaves pid at
                        // -1.
                        Field f = process.getClass().getDeclaredField("pid");
                        f.setAccessible(true);
                        pid = f.getInt(process);
                        f.setAccessible(false);
                    }
                    catch (Throwable e)
                    {
                        pid = -1;
                    }

                    InputStream outs = process.getInputStream();
                    InputStreamReader isrout = new InputStreamReader(outs);
                    BufferedReader brout = new BufferedReader(isrout);
                    String line;
                    // Blocks until the process closes stdout, so this thread lives as long as the
                    // server. stderr is merged into stdout, so both are relayed and drained.
                    while ((line = brout.readLine()) != null)
                    {
                        sendStringMessage(_H_OUTPUT, line);
                    }
                }
                catch (Exception e)
                {
                    // Covers a failed launch, such as a missing or non-executable file, and read
                    // errors. The message may be null and is forwarded unchanged.
                    sendStringMessage(_H_ERROR, e.getMessage());
                }
            }
        });

        thread.start();
    }

    /**
     * Wraps text in a Bundle under "message", the key handleMessage reads, and queues it on the
     * handler so the callback runs on the handler's thread.
     */
    private void sendStringMessage(int type, String text)
    {
        Message message = new Message();
        message.what = type;
        Bundle bundle = new Bundle();
        bundle.putString("message", text);
        message.setData(bundle);
        handler.sendMessage(message);
    }
}
