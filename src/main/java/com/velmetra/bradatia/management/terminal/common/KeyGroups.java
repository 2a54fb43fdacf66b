/*
 * Lists the four helper keys with their labels, and values() returns them in declared order: cd,
 * ls, less, sudo.
 */
package com.velmetra.bradatia.management.terminal.common;

/**
 * The helper keys of the terminal, each opening a group of preset commands. The title is the
 * key's label, shown as typed (lower case).
 */
public enum KeyGroups {
    CD("cd"),
    LS("ls"),
    LESS("less"),
    SUDO("sudo");

    private final String title;

    KeyGroups(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
