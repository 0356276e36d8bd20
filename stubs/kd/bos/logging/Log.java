// Stand-in for the host platform's log: writes to stderr.
package kd.bos.logging;

public class Log {

    private final String name;

    Log(String name) {
        this.name = name;
    }

    private void write(String level, Object message) {
        System.err.println(level + " " + name + " - " + message);
    }

    public void info(String message) {
        write("INFO", message);
    }

    public void warn(Object message) {
        write("WARN", message);
    }

    public void error(Object message) {
        write("ERROR", message);
    }
}
