/*
 * Sends one command string to a TCP endpoint on a background thread. The constructor fixes the
 * host and port, and execute(command) connects within the timeout, writes the command as ASCII,
 * and closes the socket through try-with-resources. Failures are logged rather than thrown, so the
 * task ends normally either way.
 */
package com.evletor.floathead.tool;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Sends one command, such as #9024$, to the control server over TCP and closes the connection.
 */
public class CtrTask extends AsyncTask<String, Void, Void> {
    /**
     * Milliseconds; this limits only the connect step, not the write.
     */
    private static final int CONNECT_TIMEOUT = 5000;
    private final String host;
    private final int port;

    public CtrTask(String host, int port) {
        this.host = host;
        this.port = port;
    }

    @Override
    protected Void doInBackground(String... commands) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
            OutputStream out = socket.getOutputStream();
            // Only the first argument is sent; any further arguments are ignored.
            out.write(commands[0].getBytes(StandardCharsets.US_ASCII));
            out.flush();
        } catch (IOException e) {
            // Errors are logged and not rethrown, so execute().get() returns normally even when no
            // server listens.
            Log.e("CtrTask", "cannot send " + commands[0] + " to " + host + ":" + port, e);
        }
        return null;
    }
}
