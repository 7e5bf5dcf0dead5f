/*
 * Fragment for the my tab: its view is inflated once and reused, and tapping the address row opens
 * StoreAddressEdit.
 */
package com.example.nightlamp.Store.UI;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.example.nightlamp.R;

public class StoreMy extends Fragment implements View.OnClickListener {

    private View inflate;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Reusing the cached view keeps init_ui from adding a second click listener when the view
        // is requested again.
        if (inflate == null) {
            inflate = inflater.inflate(R.layout.ui_store_my, container, false);
            init_ui();
        }
        return inflate;

    }

    private void init_ui() {
        LinearLayout layoutMyAddress = inflate.findViewById(R.id.store_my_address);
        layoutMyAddress.setOnClickListener(this);

    }


    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.store_my_address:
                // getContext gives the hosting activity's context while the fragment is attached.
                Intent intent = new Intent(getContext(), StoreAddressEdit.class);
                startActivity(intent);
                break;
        }


    }


}
