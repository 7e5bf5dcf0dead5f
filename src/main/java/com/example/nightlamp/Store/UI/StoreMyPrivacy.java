/*
 * Shows the privacy layout. Its back button and the hardware back key both start UserActivity and
 * then finish this screen, so the privacy page does not stay on the back stack.
 */
package com.example.nightlamp.Store.UI;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

import com.example.nightlamp.R;
import com.example.nightlamp.UserActivity;

/**
 * Privacy page: what the app stores and sends. Back opens UserActivity, as StoreMain does.
 */
public class StoreMyPrivacy extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ui_store_my_privacy);
        ImageButton imgBTBack = findViewById(R.id.store_privacy_back);
        imgBTBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            back();
        }
        // back() has already run on key up. super still handles the key as usual.
        return super.onKeyUp(keyCode, event);
    }

    private void back() {
        startActivity(new Intent(StoreMyPrivacy.this, UserActivity.class));
        this.finish();
    }
}
