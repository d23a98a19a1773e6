/*
 * Displays the user protocol read from the asset file user_protocol.txt. onCreate inflates the
 * layout and binds views with ButterKnife, then starts LoadProtocolTask. The task reads the asset
 * on a background thread and sets the text in onPostExecute on the UI thread. Binding happens
 * before the task starts, so mProtocolContentTv is assigned by the time the text arrives.
 */
package com.meizu.wifiadmin.ui.activity;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.meizu.wifiadmin.R;
import com.meizu.wifiadmin.util.Logger2;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Show a protocol for user to read
 */

public class ProtocolActivity extends BaseActivity {
    private static final String TAG = "ProtocolActivity";
    private static final String PROTOCOL_FILENAME = "user_protocol.txt";

    /**
     * Assigned by the generated ProtocolActivity_ViewBinding during ButterKnife.bind. It has no
     * private modifier so that the generated class can write it.
     */
    @BindView(R.id.wa_protocol_content_tv)
    TextView mProtocolContentTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wa_protocol_layout);
        showBlurActionBar();
        ButterKnife.bind(this);

        new LoadProtocolTask(this).execute(PROTOCOL_FILENAME);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * A non-static inner class, so showContent can reach the activity's mProtocolContentTv.
     */
    private class LoadProtocolTask extends AsyncTask<String, Void, String> {
        /**
         * Used only to reach the asset manager.
         */
        private Context context;

        LoadProtocolTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            // Read the protocol file from assets
            return readAsset(params);
        }

        @Override
        protected void onPostExecute(String protocolText) {
            showContent(protocolText);
        }

        /**
         * Only params[0] is read. Each line gets "\n" appended, so a file with lines "a" and "b"
         * yields "a\nb\n". If an IOException occurs, the error is logged and "" is returned, and
         * the view then shows empty text.
         */
        protected String readAsset(String... params) {
            InputStreamReader isReader = null;
            BufferedReader bufReader = null;
            try {
                // InputStreamReader without a charset decodes with the platform default charset.
                isReader = new InputStreamReader(context.getAssets().open(params[0]));
                bufReader = new BufferedReader(isReader);
                StringBuilder builder = new StringBuilder("");
                String line;
                while((line = bufReader.readLine()) != null){
                    builder.append(line + "\n");
                }
                return builder.toString();
            } catch (IOException e) {
                Logger2.error(TAG, "doInBackground " + e);
            } finally {
                try {
                    // Both readers are closed in the finally block, whether the read succeeded or
                    // failed; an error while closing is only logged.
                    if (isReader != null){
                        isReader.close();
                    }
                    if (bufReader != null){
                        bufReader.close();
                    }
                } catch (Exception e) {
                    Logger2.error(TAG, "doInBackground finally " + e);
                }
            }
            return "";
        }

        protected void showContent(String text) {
            mProtocolContentTv.setText(text);
        }
    }
}
