/*
 * Describes one remote shell command run by Connector and collects its results. Predefined static
 * instances cover the fixed install steps, and those built with a null command get their text
 * later through setCommand. Sudo commands are wrapped so that sudo reads the password from stdin,
 * which Connector writes through the output stream it sets on the command. Stdout text accumulates
 * in responseBuilder, which validateOS then reads.
 */
package com.velmetra.bradatia.management.installer;

import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Objects;

public class ConnectorCommand {

    public final static int ID_REBOOT = 1;
    public final static int ID_OS_CHECK = 2;
    public final static int ID_INSTALL = 3;
    public final static int ID_SU = 4;
    public final static int ID_WGET_SCRIPT = 5;
    public final static int ID_EXECUTE_SCRIPT = 6;
    public final static int ID_CLEANUP = 7;
    public final static int ID_UNAME = 8;


    /**
     * These are shared instances: reusing one keeps appending to the same responseBuilder and
     * replaces its output stream on each run.
     */
    public final static ConnectorCommand REBOOT =  new ConnectorCommand("reboot", true, ID_REBOOT);
    public final static ConnectorCommand OS_CHECK = new ConnectorCommand("cat /etc/os-release", false, ID_OS_CHECK);
    public final static ConnectorCommand INSTALL = new ConnectorCommand(null, false, ID_INSTALL);
    public final static ConnectorCommand SU = new ConnectorCommand("su", true, ID_SU);
    public final static ConnectorCommand WGET_SCRIPT = new ConnectorCommand(null, true, ID_WGET_SCRIPT);
    public final static ConnectorCommand EXECUTE_SCRIPT = new ConnectorCommand(null, true, ID_EXECUTE_SCRIPT);
    public final static ConnectorCommand CLEANUP = new ConnectorCommand(null, true, ID_CLEANUP);
    public final static ConnectorCommand UNAME = new ConnectorCommand("uname -a", false, ID_UNAME);

    private String command;
    private OutputStream output;
    private OutputStream extOutput;
    private ConnectorCallbacks callbacks;
    private boolean isSudo;
    private boolean doPutSudoPassword;
    private int id;
    private StringBuilder responseBuilder;

    /**
     * For example, ("reboot", true) stores "sudo -S -p 'root' reboot". A null command leaves the
     * text null until setCommand is called.
     */
    private ConnectorCommand(String command, boolean isSudo, int id) {
        this.isSudo = isSudo;
        this.id = id;
        responseBuilder = new StringBuilder();
        if (command != null) {
            if (isSudo) {
                this.command = sudoCommand(command);
            } else {
                this.command = command;
            }
        }
        // Forwards stderr text to callbacks.onCommandExtOutput, so setCallbacks must run before
        // anything is written to it. super.write loops over write(int), which does nothing.
        extOutput = new OutputStream() {
            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                super.write(b, off, len);
                byte[] b2 = new byte[len];
                System.arraycopy(b, off, b2, 0, len);
                String msg = new String(b2, "UTF-8");
                Log.e("", "msg: " + msg);
                callbacks.onCommandExtOutput(ConnectorCommand.this, msg);
            }

            @Override
            public void write(int b) throws IOException {

            }
        };
    }

    public String getCommand() {
        return command;
    }

    public OutputStream getOutput() {
        return output;
    }

    public OutputStream getExtOutput() {
        return extOutput;
    }

    public ConnectorCallbacks getCallbacks() {
        return callbacks;
    }

    public boolean isSudo() {
        return isSudo;
    }

    public boolean isDoPutSudoPassword() {
        return doPutSudoPassword;
    }

    public void setDoPutSudoPassword(boolean doPutSudoPassword) {
        this.doPutSudoPassword = doPutSudoPassword;
    }

    /**
     * Stores the text as given, without sudo wrapping, and leaves isSudo unchanged.
     */
    public void setCommand(String command) {
        this.command = command;
    }

    private String sudoCommand(String command) {
        // -S makes sudo read the password from stdin, and -p sets the prompt text it prints.
        return "sudo -S -p 'root' " + command;
    }

    /**
     * A null command keeps the previous text but still updates the flag.
     */
    public void setCommand(String command, boolean isSudo) {
        if (command != null) {
            if (isSudo) {
                this.command = sudoCommand(command);
            } else {
                this.command = command;
            }
        }
        this.isSudo = isSudo;
    }

    public void setOutput(OutputStream output) {
        this.output = output;
    }

    public void setExtOutput(OutputStream extOutput) {
        this.extOutput = extOutput;
    }

    public void setCallbacks(ConnectorCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    public void setSudo(boolean sudo) {
        isSudo = sudo;
    }

    public int getId() {
        return id;
    }

    /**
     * True when some line's key contains "name" and its value contains "raspbian", both compared
     * case-insensitively. NAME="Raspbian" matches, while ID=raspbian does not, because its key
     * lacks "name".
     */
    public boolean validateOS() {
        String[] lines = responseBuilder.toString().split("\n");
        for (String l : lines) {
            String[] pair = l.split("=");
            if (pair[0].toLowerCase().contains("name") && pair[1].toLowerCase().contains("raspbian")) {
                return true;
            }
        }
        return false;
    }

    public StringBuilder getResponseBuilder() {
        return responseBuilder;
    }

    /**
     * Equal when the command text (null allowed) and id both match. Anything that is not a
     * ConnectorCommand falls back to Object identity, which is never equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ConnectorCommand) {
            ConnectorCommand other = (ConnectorCommand) obj;
            if (Objects.equals(other.getCommand(), this.command) && other.id == this.id) {
                return true;
            } else {
                return false;
            }
        } else {
            return super.equals(obj);
        }
    }
}
