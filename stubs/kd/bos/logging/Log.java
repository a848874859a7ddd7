// Stand-in of the host platform, not part of the library: a logger that writes to java.util.logging.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Log {
    private final Logger logger;

    Log(String name) {
        this.logger = Logger.getLogger(name);
    }

    /**
     * Each "{}" takes the next argument; a Throwable left over as the last argument is logged with
     * its stack trace.
     */
    public void debug(String message, Object... args) {
        if (!logger.isLoggable(Level.FINE)) {
            return;
        }
        StringBuilder text = new StringBuilder(message);
        int used = 0;
        for (int at = text.indexOf("{}"); at >= 0 && used < args.length; at = text.indexOf("{}", at)) {
            String arg = String.valueOf(args[used++]);
            text.replace(at, at + 2, arg);
            at += arg.length();
        }
        Object last = args.length > used ? args[args.length - 1] : null;
        logger.log(Level.FINE, text.toString(), last instanceof Throwable ? (Throwable) last : null);
    }

    public void warn(Throwable e) {
        logger.log(Level.WARNING, e.getMessage(), e);
    }
}
