/*
 * Carries the server address, port and bytes for one Async send.
 */
package jp.belnovik.volumecontroller;

public class AsyncParam {
    String address;
    int port;
    byte[] data;
}
