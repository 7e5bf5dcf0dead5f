/*
 * Fragment for the store home tab with test controls: one button creates the socket client,
 * another sends a fixed string, and each message the client receives is shown in a text view
 * through an RxBus subscription on JsonData. The view and subscription are created once and kept
 * for the fragment's life, and onDestroy disposes the subscription.
 */
package com.example.nightlamp.Store.UI;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.example.nightlamp.R;
import com.example.nightlamp.Store.Data.JsonData;
import com.example.nightlamp.Store.Data.RxBus;
import com.example.nightlamp.Store.Util.NettyClient;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

public class StoreHomepage extends Fragment implements View.OnClickListener {

    /**
     * Cached root view, kept across onCreateView calls so init_ui, and with it the subscription,
     * runs only once per fragment instance.
     */
    private View inflate;

    private NettyClient client;

    private TextView tvRx;

    private Disposable disposable;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (inflate == null) {
            // Inflated without attaching, because the fragment manager adds the returned view to
            // the container.
            inflate = inflater.inflate(R.layout.ui_store_homepage, container, false);
            init_ui();
        }
        return inflate;

    }

    private void init_ui() {
        Button btTxData = inflate.findViewById(R.id.test_tx);
        btTxData.setOnClickListener(this);

        Button btSend = inflate.findViewById(R.id.test_send);
        btSend.setOnClickListener(this);

        tvRx = inflate.findViewById(R.id.test_rx);



        // ClientHandler posts a JsonData for each non-null message it reads, so each read lands
        // here and replaces the previous text.
        RxBus.getInstance().toObservable(JsonData.class).subscribe(new Observer<JsonData>() {
            @Override
            public void onSubscribe(Disposable d) {
                System.out.println("223333");
                // Kept so onDestroy can end the subscription.
                disposable = d;

            }

            @Override
            public void onNext(JsonData jsonData) {

                System.out.println("111222" );
                System.out.println(Thread.currentThread().getName());
                tvRx.setText(jsonData.GetMsg());
            }

            @Override
            public void onError(Throwable e) {
                System.out.println("onError");
            }

            @Override
            public void onComplete() {
                System.out.println("onComplete");
            }
        });




    }



    // The subscription made in init_ui lives as long as this fragment.
    @Override
    public void onDestroy() {
        if (disposable != null) disposable.dispose();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.test_tx:
                // getInstance keeps the first address and port, so later taps return the existing
                // client and start no new connection. The store server's address is a setting.
                client = NettyClient.getInstance(System.getProperty("store.host", "192.168.31.9"), Integer.getInteger("store.port", 8080));
                break;
            case R.id.test_send:
                // Does nothing until test_tx has created the client and its channel is set,
                // because sendData checks both.
                NettyClient.sendData("13900000000");
                break;
            default:
                break;
        }

    }

}
