/*
 * Builds a dimmed full-size overlay inside a given parent, with a row of equal-width buttons at
 * its bottom, one per Item, and reports a tapped item's id and state to a listener after hiding
 * itself. The overlay stays GONE until show is called; tapping a button or the dim background
 * hides it again. updateItem swaps the Item behind every button with a matching id and rebinds its
 * text and icon, so a button always reports the state of its current Item.
 */
package jp.obnodex.digimerce.view;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * 画面下部に項目を並べるオーバーレイのメニュー。show() までは非表示。
 */
public class CustomMenu {

    /**
     * メニュー項目
     */
    public static class Item {
        public final int id;
        public final int state;
        public final int iconResId;
        public final int textResId;

        public Item(int id, int state, int iconResId, int textResId) {
            this.id = id;
            this.state = state;
            this.iconResId = iconResId;
            this.textResId = textResId;
        }
    }

    /**
     * 項目選択リスナ
     */
    public interface OnItemSelectedListener {
        /**
         * @param item 選択された項目のID
         * @param state 選択時の項目の状態
         */
        void onItemSelected(int item, int state);
    }

    private Item[] mItems;
    private Button[] mButtons;
    private FrameLayout mOverlay;
    private OnItemSelectedListener mListener;

    public CustomMenu(Activity activity, ViewGroup parent, Item[] items) {
        // Copied so that updateItem replaces entries in this array and not in the caller's.
        mItems = items.clone();
        mButtons = new Button[items.length];

        // 背景をタップするとメニューを閉じる
        mOverlay = new FrameLayout(activity);
        // Black at alpha 100 of 255 dims whatever lies beneath the overlay.
        mOverlay.setBackgroundColor(Color.argb(100, 0, 0, 0));
        mOverlay.setVisibility(View.GONE);
        mOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });

        LinearLayout bar = new LinearLayout(activity);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        bar.setBackgroundColor(Color.WHITE);
        for (int i = 0; i < items.length; i++) {
            // A final copy of the loop index for the click listener. The listener reads mItems at
            // click time, so ids and states changed by updateItem are the ones reported.
            final int index = i;
            mButtons[i] = new Button(activity);
            mButtons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hide();
                    if (mListener != null) {
                        mListener.onItemSelected(mItems[index].id, mItems[index].state);
                    }
                }
            });
            // Width 0 with weight 1 splits the row evenly: with four items, each button gets a
            // quarter of the width.
            bar.addView(mButtons[i], new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            // Must come after the button is created, since bindItem reads mButtons[i].
            bindItem(i);
        }
        mOverlay.addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        parent.addView(mOverlay, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        mListener = listener;
    }

    /**
     * 同じIDの項目のアイコン、テキスト、状態を置き換える。
     */
    public void updateItem(Item item) {
        for (int i = 0; i < mItems.length; i++) {
            // Every item with the same id is replaced; an id that matches none changes nothing.
            if (mItems[i].id == item.id) {
                mItems[i] = item;
                bindItem(i);
            }
        }
    }

    public void show() {
        mOverlay.setVisibility(View.VISIBLE);
    }

    public void hide() {
        mOverlay.setVisibility(View.GONE);
    }

    public boolean isShowing() {
        return mOverlay.getVisibility() == View.VISIBLE;
    }

    private void bindItem(int index) {
        mButtons[index].setText(mItems[index].textResId);
        // The icon sits above the text; a resource id of 0 leaves that side without a drawable.
        mButtons[index].setCompoundDrawablesWithIntrinsicBounds(0, mItems[index].iconResId, 0, 0);
    }
}
