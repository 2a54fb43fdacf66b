/*
 * Runs shell commands on a remote host over SSH with JSch and streams their output to a
 * ConnectorCallbacks listener. start() opens the session on a background thread. Commands passed
 * to issueCommand are queued, and once the session is connected each one is polled off the queue
 * and run on its own thread over an exec channel. Sudo commands get the root password written to
 * their stdin, and stdout is polled once a second into the command's response buffer and the
 * callbacks. The exit status is reported when the channel closes.
 */
package com.velmetra.bradatia.management.installer;

import android.util.Log;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.UIKeyboardInteractive;
import com.jcraft.jsch.UserInfo;
import com.velmetra.bradatia.management.discovery.utils.HostBean;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class Connector {

    /**
     * A concurrent queue, because issueCommand may add to it from the caller's thread while
     * connect() drains it on the connection thread.
     */
    private Queue<ConnectorCommand> commandQueue;

    /**
     * Null until connect() runs, and unusable until its connect succeeds; canIssueCommands checks
     * both.
     */
    private Session session;
    private HostBean host;
    private String username;
    private String password;
    /**
     * Written to the stdin of sudo commands, which are built with 'sudo -S' and so read the
     * password from there.
     */
    private String rootPassword;

    private ConnectorCallbacks callbacks;
    private InputStream input;
    private OutputStream output;
    private byte[] inputBuffer;
    private StringWriter writer;
    private Thread connectionThread;

    /**
     * Base prompt handler: it logs each request and refuses it by returning false or null;
     * connect() subclasses it to supply the password and accept yes/no prompts.
     */
    private class MyUserInfo implements UserInfo,
            UIKeyboardInteractive {

        @Override
        public String getPassword() {
            Log.e("", "get password");
            return null;
        }

        @Override
        public boolean promptYesNo(String str) {
            Log.e("", "yes no");
            return false;
        }

        @Override
        public String getPassphrase() {
            Log.e("", "get pass");
            return null;
        }

        @Override
        public boolean promptPassphrase(String message) {
            Log.e("", message);
            return false;
        }

        @Override
        public boolean promptPassword(String message) {
            Log.e("", message);
            return false;
        }

        @Override
        public void showMessage(String message) {
            Log.e("", message);
        }

        @Override
        public String[] promptKeyboardInteractive(String destination,
                                                  String name,
                                                  String instruction, String[] prompt, boolean[] echo) {
            return null;
        }
    }


    /**
     * All three credentials fall back to fixed defaults if any one is null: a given username with
     * a null rootPassword still yields the default username.
     */
    public Connector(ConnectorCallbacks callbacks, HostBean host, String username, String password, String rootPassword) {
        commandQueue = new ConcurrentLinkedQueue<>();
        this.host = host;
        if (username != null && password != null && rootPassword != null) {
            this.username = username;
            this.password = password;
            this.rootPassword = rootPassword;
        } else {
            this.username = "pi";
            this.password = "raspberry";
            this.rootPassword = "raspberry";
        }
        this.callbacks = callbacks;
        inputBuffer = new byte[2048];
        input = new ByteArrayInputStream(inputBuffer);
        writer = new StringWriter();
    }

    public void close() {
        if (session != null && session.isConnected()) {
            session.disconnect();
        }
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public HostBean getHost() {
        return host;
    }

    /**
     * There is no null fallback here. The password is read only by a later connect(), while
     * rootPassword is read by each command thread as it runs, so commands started afterwards use
     * the new one.
     */
    public void setNewCredentials(String username, String password, String rootPassword) {
        this.username = username;
        this.password = password;
        this.rootPassword = rootPassword;
    }

    /**
     * Takes at most one command per call and does nothing on an empty queue. The work runs on a
     * new thread, so successive calls run commands in parallel, each on its own exec channel of
     * the shared session.
     */
    private void handleNextCommand() {
        final ConnectorCommand cmd = commandQueue.poll();
        if (cmd == null) return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                cmd.setCallbacks(callbacks);
                try {
                    ChannelExec shell = (ChannelExec) session.openChannel("exec");
                    shell.setCommand(cmd.getCommand());
                    shell.setErrStream(new OutputStream() {
                        @Override
                        public void write(byte[] b, int off, int len) throws IOException {
                            byte[] b2 = new byte[len];
                            System.arraycopy(b, off, b2, 0, len);
                            String msg = new String(b2, "UTF-8");
                            Log.e("", "msg: " + msg);
                        }

                        @Override
                        public void write(int b) throws IOException {

                        }
                    });
                    InputStream input = shell.getInputStream();
                    OutputStream output = shell.getOutputStream();
                    shell.setExtOutputStream(new OutputStream() {
                        @Override
                        public void write(byte[] b, int off, int len) throws IOException {
                            byte[] b2 = new byte[len];
                            System.arraycopy(b, off, b2, 0, len);
                            String msg = new String(b2, "UTF-8");
                            Log.e("", "msg: " + msg);
                        }

                        @Override
                        public void write(int b) throws IOException {
                        }
                    });
                    cmd.setOutput(output);
                    shell.connect(3 * 1000);
                    // doPutSudoPassword lets a command built without the sudo flag, such as one
                    // set through setCommand(String), still receive the password on stdin.
                    if (cmd.isSudo() || cmd.isDoPutSudoPassword()) {
                        cmd.getOutput().write((rootPassword + "\n").getBytes());
                        cmd.getOutput().flush();
                    }
                    byte[] tmp = new byte[4096];
                    while (true) {
                        // Reads only what is already buffered, up to 4096 bytes per read. Each
                        // chunk is appended to the response and forwarded to onCommandResponse as
                        // it arrives.
                        while (input.available() > 0) {
                            int i = input.read(tmp, 0, tmp.length);
                            if (i < 0) break;
                            String s = new String(tmp, 0, i, "UTF-8");
                            Log.e("", s);
                            cmd.getResponseBuilder().append(s);
                            callbacks.onCommandResponse(cmd, s);
                        }
                        // Checked after draining, so output read before the close is delivered
                        // before onCommandExit.
                        if (shell.isClosed()) {
                            int code = shell.getExitStatus();
                            System.out.println("exit-status: " + code);
                            callbacks.onCommandExit(cmd, code);
                            Thread.currentThread().interrupt();
                            break;
                        }
                        try {
                            // Polls once a second, so output reaches the callbacks in roughly
                            // one-second batches.
                            Thread.sleep(1000);
                        } catch (Exception ee) {
                            Log.e(getClass().getName(), ee.toString());
                            Thread.currentThread().interrupt();
                        }
                    }
                } // try
                catch (Exception e) {
                    // A channel or stream failure ends only this command and is reported together
                    // with it.
                    Log.e(getClass().getName(), e.toString());
                    callbacks.onCommandError(cmd, e);
                    Thread.currentThread().interrupt();
                }
            }
        }).start();
    }

    /**
     * Always queues. The command runs at once only on a connected session; otherwise it waits for
     * connect() to drain the queue.
     */
    public void issueCommand(ConnectorCommand c) {
        commandQueue.add(c);
        if (canIssueCommands()) {
            handleNextCommand();
        }
    }

    private boolean canIssueCommands() {
        return session != null && session.isConnected();
    }

    /**
     * connect() can block for up to 30 seconds, so it runs off the caller's thread.
     */
    public void start() {
        connectionThread = new Thread(() -> connect());
        connectionThread.start();
    }

    private void connect() {
        UserInfo ui = null;
        try {
            JSch jsch = new JSch();
            session = jsch.getSession(username, host.ipAddress, 22);
            session.setPassword(password);
            // Supplies the current password and answers yes to every yes/no prompt, so JSch's
            // confirmation requests do not stop the login.
            ui = new MyUserInfo() {
                public void showMessage(String message) {
                    Log.e("", message);
                }

                public boolean promptYesNo(String message) {
                    return true;
                }

                public String getPassword() {
                    return password;
                }

                public boolean promptPassphrase(String message) {
                    return super.promptPassphrase(message);
                }
            };
            session.setUserInfo(ui);
            // Host key checking is skipped so that unknown devices can be reached
            session.setConfig("StrictHostKeyChecking", "no");
            session.connect(30000); // making a connection with timeout.

        } catch (Exception e) {
            Log.e(getClass().getName(), e.toString());
            // A null command marks a connection failure, so onCommandError implementations must
            // accept null.
            callbacks.onCommandError(null, e);
        } finally {
            // Runs whether or not the connection succeeded. After a failure canIssueCommands is
            // false, so queued commands stay queued; otherwise each pass starts one command thread
            // until the queue is empty.
            while (canIssueCommands() && !commandQueue.isEmpty()) {
                handleNextCommand();
            }
        }
    }
}
