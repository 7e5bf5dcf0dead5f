/*
 * Fragment that inflates the cart layout on its first request and returns the same view on each
 * later onCreateView call.
 */
package com.example.nightlamp.Store.UI;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.example.nightlamp.R;

public class StoreShoppingCart extends Fragment {

    private View inflate;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (inflate == null) {
            // attachToRoot is false because the fragment manager attaches the returned view.
            inflate = inflater.inflate(R.layout.ui_store_shoping_cart, container, false);
        }
        return inflate;

    }
}
