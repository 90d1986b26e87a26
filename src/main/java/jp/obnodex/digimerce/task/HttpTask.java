/*
 * Fetches one URL with GET on a background thread and hands the body, decoded as UTF-8, to an
 * optional listener on the UI thread, or null when the request throws an IOException. The caller
 * builds it with a Context and URL, sets the dialog flag and listener, then executes it.
 * onPreExecute may show a blocking spinner, doInBackground reads the response, and onPostExecute
 * closes the spinner before calling the listener.
 */
package jp.obnodex.digimerce.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import jp.obnodex.digimerce.R;
import jp.obnodex.digimerce.util.LogUtils;

/**
 * URLにGETで通信し、レスポンスのボディを結果として返すタスク。
 * 通信に失敗した場合の結果はnull。
 */
public class HttpTask extends AsyncTask<Integer, Void, String> {

    /**
     * 通信完了リスナ
     */
    public interface OnCompletedListener {
        /**
         * @param result レスポンスのボディ（通信に失敗した場合はnull）
         */
        void onCompleted(String result);
    }

    private Context mContext;
    private String mUrl;
    /**
     * Read in onPreExecute, so it must be set before execute to take effect.
     */
    private boolean mProgressDialogEnabled = false;
    private ProgressDialog mProgressDialog;
    private OnCompletedListener mListener;

    public HttpTask(Context context, String url) {
        mContext = context;
        mUrl = url;
    }

    /**
     * 通信中にプログレスダイアログを表示するかどうかを設定する。
     * 有効にする場合、コンテキストはActivityであること。
     */
    public void setProgressDialogEnabled(boolean enabled) {
        mProgressDialogEnabled = enabled;
    }

    public void setOnCompletedListener(OnCompletedListener listener) {
        mListener = listener;
    }

    @Override
    protected void onPreExecute() {
        if (mProgressDialogEnabled) {
            mProgressDialog = new ProgressDialog(mContext);
            mProgressDialog.setMessage(mContext.getString(R.string.connecting));
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // Not cancelable, so the back key cannot close the spinner; only onPostExecute
            // dismisses it.
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }
    }

    @Override
    protected String doInBackground(Integer... params) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(mUrl).openConnection();
            connection.setRequestMethod("GET");
            // HttpURLConnection throws here for error statuses such as 404, so those also end as a
            // null result.
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // The body is copied in chunks of up to 4096 bytes until read returns -1 at the
                // end of the stream.
                byte[] buffer = new byte[4096];
                int length;
                while ((length = in.read(buffer)) != -1) {
                    out.write(buffer, 0, length);
                }
                return out.toString("UTF-8");
            } finally {
                in.close();
            }
        } catch (IOException e) {
            LogUtils.d("HttpTask " + mUrl + " : " + e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(String result) {
        if (mProgressDialog != null) {
            // Dismissed before the listener runs, so the listener can show its own dialog without
            // the spinner still on screen.
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
        if (mListener != null) {
            mListener.onCompleted(result);
        }
    }
}
