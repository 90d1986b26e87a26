/*
 * Lists the stored push-notification history from RaceInfoStore in a ListView, with a
 * non-selectable header and a text shown when the list is empty. With more than thirty entries, a
 * footer button asks NotificationAdapter for the next page. Tapping an entry follows its link:
 * URLs on allowed domains go back to MainActivity with a push parameter appended, other URLs go to
 * an external viewer, and an entry without a URL just closes the screen. Every tap path finishes
 * this activity.
 */
package jp.obnodex.digimerce.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import jp.obnodex.digimerce.R;
import jp.obnodex.digimerce.adapter.NotificationAdapter;
import jp.obnodex.digimerce.adapter.NotificationAdapter.ViewHolder;
import jp.obnodex.digimerce.base.Consts;
import jp.obnodex.digimerce.data.RaceInfo;
import jp.obnodex.digimerce.data.RaceInfoStore;
import jp.obnodex.digimerce.util.UrlUtils;

/**
 * プッシュ通知履歴画面
 *
 */
public class NotificationHistoryActivity extends Activity {

    private NotificationAdapter mAdapter;
    private ListView mListView;

    private View mFooterView;

    /** レース情報オブジェクト用のキー */
    public static final String INTENT_KEY_RACE_INFO = "INTENT_KEY_RACE_INFO";

    /** 1ページに付き表示する履歴の件数 */
    private static final int NUM_DISPLAY_HISTORY = 30;

    /** {@inheritDoc} */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nitification_history);

        // 履歴をストアから読み出す。
        ArrayList<RaceInfo> list = RaceInfoStore.load(this);
        mListView = findViewById(R.id.listView);

        // タップ時のイベント（リンク先へ遷移する）
        mListView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The URL comes from the row's ViewHolder, taken from the view tag; the header and
                // footer are added as non-selectable, so taps on them do not reach here.
                final ViewHolder holder = (ViewHolder) view.getTag();

                if (holder.url.isEmpty()) {
                    NotificationHistoryActivity.this.finish();
                    return;
                }

                Intent intent;
                if (Consts.isWebViewUrlDomain(getApplicationContext(), holder.url)) {
                    // appendParamForPush receives 2 here, where the push dialog passes 0.
                    final String url = UrlUtils.appendParamForPush(holder.url, 2);
                    intent = new Intent(getApplicationContext(), MainActivity.class);
                    intent.putExtra(MainActivity.INTENT_KEY_URL, url);
                }
                else {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(holder.url));
                }

                startActivity(intent);
                finish();
            }
        });

        // The header and footer are added before setAdapter, which older platform versions
        // require.
        mListView.addHeaderView(createHeaderView(), null, false);

        // 履歴が無い時の表示
        final boolean hasHistory = list.size() > 0;
        final TextView emptyView = findViewById(R.id.emptyView);
        emptyView.setVisibility(hasHistory ? View.GONE : View.VISIBLE);

        // 表示する件数が最大件数を超える場合は、次へボタンを表示する
        if (list.size() > NUM_DISPLAY_HISTORY) {
            mFooterView = createFooterView(list.size());
            mListView.addFooterView(mFooterView, null, false);
        }

        // アダプター
        mAdapter = new NotificationAdapter(this, R.layout.race_info_list, list);
        mListView.setAdapter(mAdapter);
    }

    /**
     * リストにつけるヘッダ Viewを作成する
     *
     * @return View
     */
    private View createHeaderView() {
        return getLayoutInflater().inflate(R.layout.race_info_header, null);
    }

    /**
     * リストにつけるフッター Viewを作成する
     *
     * @param rest 履歴の件数
     * @return View
     */
    private View createFooterView(final int rest) {
        final View view = getLayoutInflater().inflate(R.layout.race_info_footer, null);
        final Button button = view.findViewById(R.id.buttonNext);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // When fetchNextList returns true the footer is removed; otherwise, once fewer
                // than thirty entries remain, the label changes to show that remaining count.
                if (mAdapter.fetchNextList()) {
                    mListView.removeFooterView(mFooterView);
                } else {
                    int remain = mAdapter.getRemainingCount();
                    if (remain < NUM_DISPLAY_HISTORY) {
                        final String footerText = getString(R.string.notification_list_footer, remain);
                        ((Button) v).setText(footerText);
                    }
                }
            }
        });

        // 表示する件数を残り件数で設定する
        int num = NUM_DISPLAY_HISTORY;
        // The first label shows how many entries the next page adds: a full thirty when at least
        // sixty exist, otherwise the rest beyond the first page. For example, rest = 45 gives 45 -
        // 30 = 15, while rest = 100 keeps 30.
        if (rest < NUM_DISPLAY_HISTORY * 2) {
            num = rest - NUM_DISPLAY_HISTORY;
        }

        final String footerText = getString(R.string.notification_list_footer, num);
        button.setText(footerText);

        return view;
    }
}
