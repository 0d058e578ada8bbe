/* Part of the root shell stand-in (see RootTools): shell commands and their callbacks. */
package com.stericson.RootTools.execution;

public abstract class Command {
    final int id;
    final String[] commands;

    public Command(int id, String... commands) {
        this.id = id;
        this.commands = commands;
    }

    public abstract void commandOutput(int id, String line);

    public abstract void commandTerminated(int id, String reason);

    public abstract void commandCompleted(int id, int exitCode);
}
