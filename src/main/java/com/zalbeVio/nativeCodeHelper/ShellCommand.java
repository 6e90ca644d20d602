/*
 * Starts an external process through Runtime.exec and closes its stdin at once. It reads stdout on
 * the calling thread while a second thread drains stderr, then waits for the exit code and packs
 * all three into a CommandResult. If the process cannot start, or the wait is interrupted, the
 * result has a null exit code, empty stdout and the exception text as stderr.
 */
package com.zalbeVio.nativeCodeHelper;

import com.zalbeVio.utils.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Runs one command line, its words split at whitespace, and waits for it to end.
 */
public class ShellCommand {

    public CommandResult runWaitFor(String commandLine) {
        try {
            Process process = Runtime.getRuntime().exec(commandLine);
            // With stdin closed, a command that reads input gets end-of-file instead of waiting
            // forever.
            process.getOutputStream().close();
            // Stderr is drained on its own thread because a process blocks once any one pipe
            // buffer is full, so reading the two streams one after the other could hang both
            // sides.
            StreamReader stderr = new StreamReader(process.getErrorStream());
            stderr.start();
            String stdout = read(process.getInputStream());
            int exitValue = process.waitFor();
            // The join makes the stderr text complete, and visible to this thread, before it goes
            // into the result.
            stderr.join();
            return new CommandResult(exitValue, stdout, stderr.text);
        } catch (IOException | InterruptedException e) {
            Log.d("Command failed to run: " + commandLine, e);
            // A null exit value marks a command that never ran or was interrupted, so success()
            // returns false for it.
            return new CommandResult(null, "", e.toString());
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toString();
    }

    private static class StreamReader extends Thread {
        private final InputStream in;
        private String text = "";

        StreamReader(InputStream in) {
            this.in = in;
        }

        @Override
        public void run() {
            try {
                text = read(in);
            } catch (IOException e) {
                text = e.toString();
            }
        }
    }

    public static class CommandResult {
        public final Integer exitValue;
        public final String stdout;
        public final String stderr;

        CommandResult(Integer exitValue, String stdout, String stderr) {
            this.exitValue = exitValue;
            this.stdout = stdout;
            this.stderr = stderr;
        }

        public boolean success() {
            // exitValue is an Integer, so it is checked for null before it is unboxed for the
            // comparison with 0.
            return exitValue != null && exitValue == 0;
        }
    }
}
