/*
 * List adapter that shows notices in pages. getCount reports only the first mMaxCount items, which
 * starts at up to 30, and fetchNextList grows that window by 30 at a time until every item from
 * the constructor's list is visible. getView reuses row views through a ViewHolder and fills each
 * row with the notice's type, its date plus message, and its link URL.
 */
package jp.obnodex.digimerce.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import jp.obnodex.digimerce.R;
import jp.obnodex.digimerce.data.RaceInfo;

/**
 * お知らせ画面アダプタクラス。
 */
public class NotificationAdapter extends ArrayAdapter<RaceInfo> {

	/** 1回に表示するお知らせの数 */
	public static final int COUNT_AT_ONCE = 30;

	private LayoutInflater mInflater;
	private int mLayoutId;

	/** リストの件数 */
	private int mMaxCount;

	/** 取得した件数 */
	private int mItemCount;

	/**
	 * コンストラクタ
	 *
	 * @param context
	 *            呼び出し元のコンテキスト
	 * @param layoutId
	 *            1行分のデータを表示するレイアウトID
	 * @param list
	 *            お知らせのリストデータ
	 */
	public NotificationAdapter(Context context, int layoutId,
			List<RaceInfo> list) {
		super(context, layoutId, list);

		mLayoutId = layoutId;
		// Counted once here, so getCount never goes beyond the list's size at construction.
		mItemCount = list.size();
		// For example, 75 items start with 30 shown, and an empty list starts with 0.
		mMaxCount = (mItemCount < COUNT_AT_ONCE) ?
				mItemCount : COUNT_AT_ONCE;

		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(mLayoutId, null);

			holder = new ViewHolder();
			holder.dataType = convertView
					.findViewById(R.id.dataType);
			holder.message = convertView
					.findViewById(R.id.message);

			// リンクの色分け
			holder.message.setTextColor(Color.BLUE);
			// Colour and underline are set only when a row is first inflated; recycled rows keep
			// that styling.
			holder.message.getPaint().setUnderlineText(true);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// 表示するお知らせ
		RaceInfo item = getItem(position);

		// データ種別
		holder.dataType.setText(item.dataType);
		// メッセージ
		holder.message.setText(item.date + "  " + item.message);

		// リンク先のURL
		holder.url = item.linkUrl;

		return convertView;
	}

	@Override
	public int getCount() {
		// Limits the list view to the current window rather than the whole list.
		return mMaxCount;
	}

	/**
	 * 表示リストの件数を増やす。
	 *
	 * @return 全件表示済の場合はtrue、そうでない場合はfalse
	 */
	public boolean fetchNextList() {
		// With 75 items the window goes from 30 to 60 and returns false with 15 remaining. The
		// next call gives 90, which is capped to 75, and returns true. An empty list returns true
		// at once.
		mMaxCount += COUNT_AT_ONCE;
		if (mMaxCount > mItemCount) {
			mMaxCount = mItemCount;
		}

		notifyDataSetChanged();
		return mMaxCount == mItemCount;
	}

	/**
	 * 未表示件数を取得する。
	 *
	 * @return 未表示件数
	 */
	public int getRemainingCount() {
		// Zero once fetchNextList has returned true.
		return mItemCount - mMaxCount;
	}

	/**
	 * ViewHolderクラス
	 *
	 */
	public static class ViewHolder {
		public TextView dataType;
		public TextView message;
		public String url;
	}
}
