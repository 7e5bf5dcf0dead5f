/*
 * Collects items through chained setters. build then makes one icon-and-title view per item, gives
 * each an equal share of the width, and selects the first item. switchTo hides the current
 * fragment, adds the chosen one to the container the first time and only shows it afterwards, then
 * repaints every item in its after or before icon and colour. setContainer, the colours and every
 * addItem call must come before build. The hosting context must be a FragmentActivity.
 */
package com.example.nightlamp.Store.Util;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

/**
 * 底部导航栏：每项一个图标加标题，点击后在容器中显示对应的Fragment（只创建一次）
 */
public class BottomBar extends LinearLayout {
    private int containerId;
    /**
     * Both colours stay 0, which is fully transparent, if setTitleBeforeAndAfterColor is never
     * called.
     */
    private int titleBeforeColor, titleAfterColor;
    /**
     * fragmentClasses, titles, iconsBefore and iconsAfter are parallel lists: index i in each
     * belongs to the same item.
     */
    private final List<Class<? extends Fragment>> fragmentClasses = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();
    private final List<Integer> iconsBefore = new ArrayList<>();
    private final List<Integer> iconsAfter = new ArrayList<>();
    private final List<ImageView> iconViews = new ArrayList<>();
    private final List<TextView> titleViews = new ArrayList<>();
    /**
     * One slot per item. A slot stays null until that item is first shown, and the instance is
     * reused after that.
     */
    private Fragment[] fragments;
    /**
     * -1 means nothing is shown yet, so the first switchTo has nothing to hide.
     */
    private int currentIndex = -1;

    public BottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public BottomBar setContainer(int containerId) {
        this.containerId = containerId;
        return this;
    }

    public BottomBar setTitleBeforeAndAfterColor(String beforeColor, String afterColor) {
        // parseColor throws IllegalArgumentException for a string it cannot read.
        this.titleBeforeColor = Color.parseColor(beforeColor);
        this.titleAfterColor = Color.parseColor(afterColor);
        return this;
    }

    public BottomBar addItem(Class<? extends Fragment> fragmentClass, String title, int iconBefore, int iconAfter) {
        fragmentClasses.add(fragmentClass);
        titles.add(title);
        iconsBefore.add(iconBefore);
        iconsAfter.add(iconAfter);
        return this;
    }

    public void build() {
        fragments = new Fragment[fragmentClasses.size()];
        for (int i = 0; i < fragmentClasses.size(); i++) {
            final int index = i;
            LinearLayout item = new LinearLayout(getContext());
            item.setOrientation(VERTICAL);
            item.setGravity(Gravity.CENTER);
            ImageView icon = new ImageView(getContext());
            TextView title = new TextView(getContext());
            title.setText(titles.get(i));
            title.setGravity(Gravity.CENTER);
            item.addView(icon);
            item.addView(title);
            item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    switchTo(index);
                }
            });
            iconViews.add(icon);
            titleViews.add(title);
            // Width 0 with weight 1 splits the bar evenly. For example, four items each take a
            // quarter.
            addView(item, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        if (!fragmentClasses.isEmpty()) {
            switchTo(0);
        }
    }

    private void switchTo(int index) {
        // Tapping the item already selected does nothing.
        if (index == currentIndex) return;
        FragmentTransaction transaction = ((FragmentActivity) getContext()).getSupportFragmentManager().beginTransaction();
        if (currentIndex >= 0) {
            transaction.hide(fragments[currentIndex]);
        }
        if (fragments[index] == null) {
            try {
                // The fragment class needs a public no-argument constructor. Failure is rethrown
                // as IllegalStateException.
                fragments[index] = fragmentClasses.get(index).newInstance();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            transaction.add(containerId, fragments[index]);
        } else {
            transaction.show(fragments[index]);
        }
        // commit schedules the transaction. currentIndex is updated at once, so the next switch
        // hides the right fragment.
        transaction.commit();
        currentIndex = index;
        for (int i = 0; i < iconViews.size(); i++) {
            boolean selected = i == index;
            iconViews.get(i).setImageResource(selected ? iconsAfter.get(i) : iconsBefore.get(i));
            titleViews.get(i).setTextColor(selected ? titleAfterColor : titleBeforeColor);
        }
    }
}
