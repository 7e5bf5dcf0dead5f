/*
 * Activity that only shows the address edit layout; StoreMy starts it when the address row is
 * tapped.
 */
package com.example.nightlamp.Store.UI;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.example.nightlamp.R;

public class StoreAddressEdit extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ui_store_address_edit);

    }
}
