/*
 * Runs one Client connect-and-send on a background thread with the address, port and bytes from
 * the first AsyncParam.
 */
package jp.belnovik.volumecontroller;

import android.os.AsyncTask;

public class Async extends AsyncTask<AsyncParam, Void, Void> {
    Client client;

    @Override
    protected Void doInBackground(AsyncParam... params) {
        AsyncParam param = params[0];
        client = new Client(param.address, param.port);
        client.sendData(param.data);
        return null;
    }
}
