/*
 * Shows page 1 of the word list in a three-column grid and opens EvaluateScoreActivity when the
 * start button is pressed. onCreate sets the layout, then initView wires the views and builds the
 * WordAdapter around the activity's own wordList. initView then enqueues getWordPage. Its callback
 * flattens each returned word group's five sub-groups into that same list and notifies the
 * adapter, so the grid fills in after the response arrives. The activity and the adapter share the
 * list instance, and only the callback fills it.
 */
package com.we.cjwords.recitewords;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.google.gson.Gson;
import com.we.cjwords.ApiClient;
import com.we.cjwords.R;
import com.we.cjwords.base.BaseActivity;
import com.we.cjwords.common.bean.Word;
import com.we.cjwords.common.bean.WordListResponse;
import com.we.cjwords.common.bean.WordSet;

import java.util.ArrayList;
import java.util.List;

/**
 * 词汇评价界面
 */
public class EvaluateActivity extends BaseActivity implements View.OnClickListener {
    private RelativeLayout returnButton;
    private TextView titleView;
    private RecyclerView recyclerView;
    private ImageButton startButton;
    private List<Word> wordList;
    private WordAdapter adapter;
    private Context mContext;
    private Gson parser;

    private ApiClient.ApiService api;
    /**
     * Stays at 1 in the shown code, so only the first page is ever requested.
     */
    private int pageIndex = 1;


    private int scoreCount = 0;
    /**
     * Set from the response's allwordnum on a successful load.
     */
    private int totalWordNum = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_evaluate);
        mContext = this;
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void initView() {
        returnButton = (RelativeLayout) findViewById(R.id.relyout_return);
        titleView = (TextView) findViewById(R.id.title_name);
        recyclerView = (RecyclerView) findViewById(R.id.content_recycler_view);
        startButton = (ImageButton) findViewById(R.id.start_button);
        startButton.setOnClickListener(this);
        returnButton.setOnClickListener(this);
        titleView.setText("评测");
        titleView.setVisibility(View.VISIBLE);
        // This list instance is handed to the adapter on the next line; the callback must add to
        // it in place rather than replace it, or the adapter would keep showing the old, empty
        // list.
        wordList = new ArrayList<>();
        adapter = new WordAdapter(mContext,wordList);
        // Three cells per row; words fill left to right, then wrap.
        recyclerView.setLayoutManager(new GridLayoutManager(mContext, 3));
        recyclerView.setAdapter(adapter);
        parser = new Gson();
        api = new ApiClient().createService();

        //通过接口获取单词
        try {
            // Only exceptions thrown synchronously by getWordPage or call.enqueue reach the catch below;
            // anything thrown inside the callback does not.
            Call<WordListResponse> call = api.getWordPage(pageIndex);
            call.enqueue(new Callback<WordListResponse>() {
                @Override
                public void onResponse(Call<WordListResponse> call, Response<WordListResponse> response) {
                    // With no body (an HTTP error) or getSuccess false nothing is added and the grid
                    // stays empty.
                    if (response.body() != null && response.body().getSuccess()) {
                        totalWordNum = response.body().getResult().getAllwordnum();
                        List<WordSet.WordGroups> groups = response.body().getResult().getWords();
                        // Each WordGroups adds its group1 to group5 in that order before the next
                        // WordGroups starts. For example, two WordGroups with two words in every
                        // sub-group give 2 × 5 × 2 = 20 cells.
                        for (WordSet.WordGroups g : groups) {
                            wordList.addAll(g.getGroup1());
                            wordList.addAll(g.getGroup2());
                            wordList.addAll(g.getGroup3());
                            wordList.addAll(g.getGroup4());
                            wordList.addAll(g.getGroup5());
                        }
                        // Needed because the list was changed in place; without it the
                        // RecyclerView keeps its old item count of zero.
                        adapter.notifyDataSetChanged();// 通知数据更新
                    }
                }

                @Override
                public void onFailure(Call<WordListResponse> call, Throwable t) {

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onClick(View v) {
        // Start opens the score screen without passing any data; return closes this screen.
        switch (v.getId()) {
            case R.id.start_button:
                startActivity(new Intent(mContext, EvaluateScoreActivity.class));
                break;
            case R.id.relyout_return:
                finish();
                break;
        }
    }

    public class WordAdapter extends RecyclerView.Adapter {

        private Context context;
        private List<Word> wordList;

        /**
         * Keeps the caller's list reference instead of copying it, which is what lets later
         * additions by the activity show up here.
         */
        public WordAdapter(Context context, List<Word> dataList) {
            this.context = context;
            this.wordList = dataList;
        }


        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateItem(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The cast holds because inflateItem is the only place holders are created, and it
            // always returns a WordViewHolder.
            bindItem((WordViewHolder) holder, position);
        }

        public WordViewHolder inflateItem(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.item_layout, parent, false);
            return new WordViewHolder(v);
        }


        public void bindItem(WordViewHolder holder, int position) {
            // Each cell shows only the word text of the entry at the same index in the shared
            // list.
            holder.textView.setText(wordList.get(position).getWord());
        }

        @Override
        public int getItemCount() {
            // Reports zero items for a null list.
            return wordList != null ? wordList.size() : 0;
        }

        public class WordViewHolder extends RecyclerView.ViewHolder {
            public TextView textView;

            public WordViewHolder(View itemView) {
                super(itemView);
                textView = (TextView) itemView.findViewById(R.id.text_view);
            }
        }
    }

}
