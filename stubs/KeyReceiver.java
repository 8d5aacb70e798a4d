/*
 * Stand-in for the receiver program on the PC, which presses the keys that the app sends; that
 * program is not rebuilt here. This one only prints each command that arrives on port 8808, and
 * answers KeySet on port 8809 with "the key pressed on the PC": a line typed on its standard input
 * (an empty line answers that no key was pressed). The app waits 6 seconds for that answer.
 *
 * Start it with: java stubs/KeyReceiver.java
 */

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class KeyReceiver {

    public static void main(String[] args) throws IOException {
        BufferedReader keyboard = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        ServerSocket keySet = new ServerSocket(8809);
        ServerSocket commands = new ServerSocket(8808);
        new Thread(() -> serve(keySet, keyboard)).start();
        System.out.println("Listening on 8808 (commands) and 8809 (KeySet)");
        serve(commands, keyboard);
    }

    private static void serve(ServerSocket server, BufferedReader keyboard) {
        while (true) {
            try (Socket socket = server.accept()) {
                InputStream in = socket.getInputStream();
                int first = in.read();
                if (first == 0xFF) {
                    System.out.println("KeySet: type the key pressed on the PC (empty line: none)");
                    String key = keyboard.readLine();
                    OutputStream out = socket.getOutputStream();
                    out.write((key == null ? "" : key).getBytes(StandardCharsets.UTF_8));
                    out.write(0);
                    out.flush();
                    continue;
                }
                ByteArrayOutputStream command = new ByteArrayOutputStream();
                for (int b = first; b >= 0; b = in.read()) {
                    command.write(b);
                }
                System.out.println("command: " + command.toString("UTF-8"));
            } catch (IOException e) {
                System.out.println("connection failed: " + e.getMessage());
            }
        }
    }
}
