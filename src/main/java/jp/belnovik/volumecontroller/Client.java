/*
 * Sends a byte array over a new TCP connection on each sendData call. When the first byte is -1,
 * it also reads a NUL-terminated reply and passes it to KeyassignFragment while that fragment is
 * active. sendData returns false if an IOException is thrown and true otherwise, and the finally
 * block closes the socket and streams.
 */
package jp.belnovik.volumecontroller;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class Client {

    private String serverAddress;
    private int serverPort;

    public Client(String serverAddress, int serverPort) {
        this.serverAddress = serverAddress;
        this.serverPort = serverPort;
    }

    private static Socket socket = null;

    public boolean sendData(byte[] data) {
        socket = null;
        OutputStream o_stream = null;
        InputStream i_stream = null;
        try {
            socket = new Socket();
            // Connecting gives up after 100 ms, and later reads wait at most 66 ms.
            socket.connect(new InetSocketAddress(serverAddress, serverPort), 100);
            socket.setSoTimeout(66);

            o_stream = socket.getOutputStream();
            o_stream.write(data);

            // A leading -1 requests a key from the server; the reply is NUL-terminated
            if (data.length > 0 && data[0] == -1) {

                byte buf[] = new byte[1024];
                // A reply may take up to 6000 ms; a timeout throws an IOException, so sendData
                // returns false.
                socket.setSoTimeout(6000);
                i_stream = socket.getInputStream();
                i_stream.read(buf);

                Log.d("BUFFER:", String.format("%d", buf[0]));

                int i;
                int size = 0;
                // The buffer starts zeroed, so a reply without a NUL still ends at the first
                // unused byte; for example, bytes 65, 66, 0 give size 2.
                for (i = 0; i < buf.length; i++) {
                    if (buf[i] == '\0') {
                        size = i;
                        break;
                    }
                }
                byte key[] = new byte[size];
                for (i = 0; i < size; i++) {
                    key[i] = buf[i];
                }

                // While the fragment is inactive the reply is dropped; an empty key is reported as
                // no assignment.
                if (KeyassignFragment.active) {
                    if (key.length > 0) {
                        KeyassignFragment.assignKey(key);
                    } else {
                        KeyassignFragment.noAssignKey();
                    }
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            return false;
        }
        finally {
            try {
                if (socket != null) {
                    socket.close();
                }
                if (o_stream != null) {
                    o_stream.close();
                }
                if (i_stream != null) {
                    i_stream.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return true;
    }
}
