package com.normevo.store805.activities;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.normevo.store805.R;

import org.json.JSONArray;
import org.json.JSONObject;

import plobalapps.android.baselib.utils.ExceptionReporter;

/**
 * The store's frequently asked questions (request 22), each question with its answer.
 */
public class FAQActivity extends HostActivity {

    private TextView messageText;
    private LinearLayout questionsLayout;
    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            showQuestions(msg.getData());
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq);
        setTitle(R.string.title_faq);
        messageText = (TextView) findViewById(R.id.faq_message);
        questionsLayout = (LinearLayout) findViewById(R.id.faq_list);
        messageText.setText(R.string.loading_text);
        sendServiceRequest(22, null, messenger);
    }

    private void showQuestions(Bundle reply) {
        try {
            if (!reply.getBoolean("REQUEST_STATUS")) {
                messageText.setText(R.string.load_error);
                return;
            }
            JSONArray questions = new JSONArray(reply.getString("TAG"));
            messageText.setVisibility(View.GONE);
            for (int i = 0; i < questions.length(); i++) {
                JSONObject question = questions.getJSONObject(i);
                View row = LayoutInflater.from(this).inflate(R.layout.info_row, questionsLayout, false);
                ((TextView) row.findViewById(R.id.info_row_title)).setText(question.optString("question"));
                ((TextView) row.findViewById(R.id.info_row_text)).setText(question.optString("answer"));
                questionsLayout.addView(row);
            }
        } catch (Exception e) {
            new ExceptionReporter(this, e, getString(R.string.app_id), getString(R.string.api_key), getClass().getSimpleName()).execute();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // neither the cart nor the grid/list switch belongs here
        return false;
    }
}
