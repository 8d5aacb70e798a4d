/*
 * A daemon thread loops accept, read, close on the bound socket and pushes each decoded command
 * onto commands, which tests drain with next and all. Tests fill replies before the app sends
 * KeySet. Connections are served one at a time, so an unanswered KeySet holds back every later
 * connection until the app gives up.
 */
package jp.belnovik.volumecontroller;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.rules.ExternalResource;

/**
 * The PC's side for the tests, on 127.0.0.1: each connection's bytes are one command. A leading
 * 0xFF byte (KeySet) is answered with the next queued reply; with none queued the connection is
 * left unanswered until the app gives up. As a test's rule it closes after the test.
 */
class PcServer extends ExternalResource implements Closeable {
    /**
     * The server thread adds and the test thread reads; the blocking queues hand items safely
     * across the two threads.
     */
    final BlockingQueue<String> commands = new LinkedBlockingQueue<>();
    final BlockingQueue<String> replies = new LinkedBlockingQueue<>();
    private final ServerSocket server;

    PcServer(int port) {
        try {
            server = new ServerSocket();
            // Lets the same port be bound again right after the previous test's server closed.
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Thread t = new Thread(this::serve);
        // Daemon, so a thread still blocked in accept never keeps the JVM running.
        t.setDaemon(true);
        t.start();
    }

    private void serve() {
        while (!server.isClosed()) {
            // try-with-resources closes each connection once its command has been handled,
            // including after a reply is written.
            try (Socket s = server.accept()) {
                InputStream in = s.getInputStream();
                int c = in.read();
                if (c == 0xFF) {
                    commands.add("KeySet");
                    String reply = replies.poll();
                    if (reply == null) {
                        // Blocks until the app closes its end, so no bytes are ever sent back.
                        in.read();
                    } else {
                        s.getOutputStream().write(reply.getBytes(StandardCharsets.UTF_8));
                    }
                    // The KeySet byte is the whole command; nothing after it is read.
                    continue;
                }
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                // Reads to end of stream, so a command ends only when the app closes or shuts its
                // output.
                for (; c >= 0; c = in.read()) {
                    b.write(c);
                }
                commands.add(b.toString("UTF-8"));
            } catch (IOException e) {
                // closed, or the app gave up waiting
            }
        }
    }

    /** The next command that arrives within two seconds, or null. */
    String next() throws InterruptedException {
        return commands.poll(2, TimeUnit.SECONDS);
    }

    /** The commands that arrive until none has come for 300 ms. */
    List<String> all() throws InterruptedException {
        List<String> all = new ArrayList<>();
        // The first wait is two seconds and later ones 300 ms, so an empty list means two silent
        // seconds.
        for (String c = next(); c != null; c = commands.poll(300, TimeUnit.MILLISECONDS)) {
            all.add(c);
        }
        return all;
    }

    @Override
    public void close() throws IOException {
        // Closing makes a blocked accept throw; the loop catches that and ends because isClosed is
        // now true.
        server.close();
    }

    @Override
    protected void after() {
        try {
            close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
