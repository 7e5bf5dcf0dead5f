/*
 * Store host activity: a BottomBar switches three fragments, StoreHomepage, StoreShoppingCart and
 * StoreMy, inside store_container. Both the on-screen back button and the hardware back key leave
 * the store by opening UserActivity and finishing this activity.
 */
package com.example.nightlamp.Store.UI;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

import com.example.nightlamp.R;
import com.example.nightlamp.Store.Util.BottomBar;
import com.example.nightlamp.UserActivity;

public class StoreMain extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ui_store_main);
        //底部导航栏设置
        BottomBar bottomBar = findViewById(R.id.store_main_bottombar);
        // The two colors are the before and after values for the tab titles, and each addItem
        // gives a fragment class, a title and two icons; build is called after all items are
        // added.
        bottomBar.setContainer(R.id.store_container)
                .setTitleBeforeAndAfterColor("#999999", "#ff5d5e")
                .addItem(StoreHomepage.class, "首页", R.drawable.icon_1_1, R.drawable.icon_1_2)
                .addItem(StoreShoppingCart.class, "订单", R.drawable.icon_2_1, R.drawable.icon_2_2)
                .addItem(StoreMy.class, "我的", R.drawable.icon_3_1, R.drawable.icon_3_2)
                .build();
        //返回按钮
        ImageButton imgBTBack = findViewById(R.id.store_main_back);
        imgBTBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Handled on key release, and super.onKeyUp still runs after back().
        if (keyCode == KeyEvent.KEYCODE_BACK){

            back();
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Starts UserActivity, then finishes this activity so the store is removed from the back
     * stack.
     */
    private void back(){
        Intent intent = new Intent(StoreMain.this,UserActivity.class);
        startActivity(intent);
        this.finish();
    }


}
