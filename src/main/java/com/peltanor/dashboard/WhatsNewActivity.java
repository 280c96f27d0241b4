/*
 * Hosts the release-notes screen: it loads the tile holder layout and puts a new WhatsNewFragment
 * into its setup container.
 */
package com.peltanor.dashboard;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class WhatsNewActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tile_holder);

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.setup_fragment_container, new WhatsNewFragment())
                .commit();
    }
}
