/*
 * Shows the solve time and, only when new_record is set, the record badge, both from the launching
 * intent's extras. Pressing OK returns RESULT_OK with next_level copied from has_next_level.
 */
package com.dravador.rippleeffect;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class WinDialogActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_win_dialog);

        // Read once and captured by the listener, so a later change to the intent does not alter
        // the returned flag.
        final Bundle b = getIntent().getExtras();
        ((TextView) findViewById(R.id.win_time)).setText(getString(R.string.win_time, b.getString("extra_msg")));
        // GONE rather than INVISIBLE, so the badge takes no room when there is no record.
        findViewById(R.id.win_record).setVisibility(b.getBoolean("new_record") ? View.VISIBLE : View.GONE);
        findViewById(R.id.win_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent result = new Intent();
                result.putExtra("next_level", b.getBoolean("has_next_level"));
                setResult(RESULT_OK, result);
                finish();
            }
        });
    }
}
