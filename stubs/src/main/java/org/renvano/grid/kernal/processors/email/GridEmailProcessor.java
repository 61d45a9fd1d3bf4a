/*
 * Stand-in for the grid kernel's e-mail processor: sends a mail to the configured admin addresses over plain SMTP
 * (port 25 of the configured SMTP host) in a background thread, and logs when no SMTP host or admin is set.
 */
package org.renvano.grid.kernal.processors.email;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import org.renvano.grid.GridConfiguration;
import org.renvano.grid.kernal.GridKernalContext;
import org.renvano.grid.logger.GridLogger;
import org.renvano.grid.util.future.GridFutureAdapter;

public class GridEmailProcessor {
    private final GridKernalContext ctx;

    private final GridLogger log;

    public GridEmailProcessor(GridKernalContext ctx) {
        this.ctx = ctx;

        log = ctx.log(getClass());
    }

    /** Sends the mail in the background; the future tells whether it was sent. */
    public GridFutureAdapter<Boolean> schedule(final String subj, final String body, final boolean html) {
        final GridFutureAdapter<Boolean> fut = new GridFutureAdapter<>();

        final GridConfiguration cfg = ctx.config();

        if (cfg.getSmtpHost() == null || cfg.getAdminEmails() == null || cfg.getAdminEmails().length == 0) {
            log.warning("E-mail not sent (no SMTP host or admin e-mails configured): " + subj);

            fut.onDone(false);

            return fut;
        }

        ctx.executor().execute(new Runnable() {
            @Override public void run() {
                try {
                    send(cfg.getSmtpHost(), cfg.getAdminEmails(), subj, body, html);

                    fut.onDone(true);
                }
                catch (IOException e) {
                    log.error("Failed to send e-mail: " + subj, e);

                    fut.onDone(e);
                }
            }
        });

        return fut;
    }

    private static void send(String host, String[] to, String subj, String body, boolean html) throws IOException {
        try (Socket s = new Socket(host, 25)) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            Writer out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);

            reply(in, "220");
            cmd(out, in, "HELO localhost", "250");
            // The sender is fixed here, and no login or TLS is attempted; the kernel's e-mail
            // processor takes the sender address, credentials and SSL settings from the
            // configuration.
            cmd(out, in, "MAIL FROM:<grid@localhost>", "250");

            for (String addr : to)
                cmd(out, in, "RCPT TO:<" + addr + ">", "250");

            cmd(out, in, "DATA", "354");

            out.write("Subject: " + subj + "\r\nContent-Type: text/" + (html ? "html" : "plain") +
                "; charset=UTF-8\r\n\r\n" + body.replace("\n.", "\n..") + "\r\n");

            cmd(out, in, ".", "250");
            cmd(out, in, "QUIT", "221");
        }
    }

    private static void cmd(Writer out, BufferedReader in, String cmd, String code) throws IOException {
        out.write(cmd + "\r\n");
        out.flush();

        reply(in, code);
    }

    private static void reply(BufferedReader in, String code) throws IOException {
        String line;

        do {
            line = in.readLine();

            if (line == null || !line.startsWith(code))
                throw new IOException("Unexpected SMTP reply (expected " + code + "): " + line);
        }
        while (line.length() > 3 && line.charAt(3) == '-');
    }
}
