package jp.obnodex.digimerce.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.AppCompatImageButton;
import android.util.AttributeSet;
import android.view.ViewGroup;

import jp.obnodex.digimerce.R;

/**
 * ポップアップ内のクローズボタンView
 * 親Viewの高さに合わせ、画像の縦横比を保った大きさになる
 */
public class PopupCloseButton extends AppCompatImageButton {

    public PopupCloseButton(Context context) {
        super(context);
    }

    public PopupCloseButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PopupCloseButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Sizes the button to the parent's last laid-out height. The width keeps the btn_close aspect
     * ratio.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        ViewGroup parent = (ViewGroup) getParent();
        if (parent == null) return;

        // 画像のアスペクト比を保持してサイズを変更する
        Drawable image = ResourcesCompat.getDrawable(getResources(), R.drawable.btn_close, null);
        setImageDrawable(image);

        // Before the parent's first layout this is 0: the button then keeps the size that
        // super.onMeasure gave it from its image until it is measured again.
        int height = parent.getHeight();
        if (height == 0) return;
        // Example: height 60 with a 40x30 image gives width 80.
        int width = (height * image.getIntrinsicWidth() / image.getIntrinsicHeight());
        setMeasuredDimension(width, height);
    }

}
