/* Part of the root shell stand-in (see RootTools): runs its commands one after another. */
package com.stericson.RootTools.execution;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Shell {
    private final ExecutorService thread = Executors.newSingleThreadExecutor();
    public Command add(final Command command) {
        thread.execute(() -> run(command));
        return command;
    }

    private void run(Command command) {
        try {
            // Each command runs in a new sh process, unlike RootTools, which writes commands into
            // one shell that stays open, so state does not carry over.
            Process process = new ProcessBuilder("sh", "-c", String.join("\n", command.commands))
                    .redirectErrorStream(true).start();
            try (BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (String line = output.readLine(); line != null; line = output.readLine()) {
                    command.commandOutput(command.id, line);
                }
            }
            command.commandCompleted(command.id, process.waitFor());
        } catch (IOException | InterruptedException e) {
            command.commandTerminated(command.id, e.toString());
        }
    }
}
