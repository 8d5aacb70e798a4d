/*
 * Hosts KeyassignFragment as the activity's whole content view, and runs the fragment transaction
 * only on a fresh start.
 */
package jp.belnovik.volumecontroller;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Key assignment screen: only shows KeyassignFragment.
 */
public class KeyassignActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated activity gets its fragment back from the saved state.
        if (savedInstanceState == null) {
            // Without the null check, each recreation would add another fragment on top of the
            // restored one.
            getFragmentManager().beginTransaction()
                    .add(android.R.id.content, new KeyassignFragment()).commit();
        }
    }
}
