/*
 * Lays out a review grid in which position 0 shows a single number and each later position shows
 * one group of five words. Each group row highlights the current word and shows right or wrong
 * icons from the results list. The number, the current word index and the results are set through
 * setters that do not refresh the view, while setWords replaces the words and calls
 * notifyDataSetChanged. getItemCount turns the word count into a header row plus at most ten full
 * groups. bindGroup maps each group's adapter position back to a five-word slice of words.
 */
package com.we.cjwords.common.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.we.cjwords.R;
import com.we.cjwords.common.bean.Word;

import java.util.ArrayList;
import java.util.List;

public class WordGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private List<Word> words;
    private final int TYPE_FIRST = 0;
    private final int TYPE_ITEM = 1;
    /**
     * Shown as text by the header row.
     */
    private int number = 0;
    /**
     * Index of the current word across all groups. It is unrelated to the position parameter of
     * onBindViewHolder, which bindGroup receives as its group number.
     */
    private int position = 0;
    private List<Integer> results;

    public WordGridAdapter(Context context) {
        this.context = context;
        words = new ArrayList<>();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,int viewType) {
            // Type 0 (position 0 only) gets the number header; every other position gets a
            // five-word group row.
            return viewType==TYPE_FIRST ? new ReviewNumberHolder(View.inflate(context,R.layout.item_proreview_first,null))
                    : new ReviewGroupHolder(View.inflate(context,R.layout.third_stage_item_word,null));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder,int position) {
        if (holder instanceof ReviewNumberHolder) {
            ((ReviewNumberHolder) holder).showNumber();
        } else if (holder instanceof ReviewGroupHolder) {
            ((ReviewGroupHolder) holder).bindGroup(position);
        }
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? TYPE_FIRST : TYPE_ITEM;
    }

    public void setResults(List<Integer> results) {
        this.results = results;
    }

    @Override
    public int getItemCount() {
        // Only whole groups of five count. With g = words.size() / 5, the count is 0 rows when g
        // is 0, 2 rows (header plus one group) when g is 1, g + 1 when g is below 10, and 11
        // otherwise. For example, 23 words give g = 4 and five rows, while 60 words give g = 12
        // but only the header plus ten groups.
        return words.size() / 5 > 0 ? (words.size() / 5 <= 1 ? 2 : (words.size() / 5 < 10 ? words.size() / 5 + 1 : 11)) : 0;
    }

    /**
     * A null list is ignored. Otherwise the list object itself is kept, not copied, and the grid
     * is redrawn.
     */
    public void setWords(List<Word> list) {
        if (list != null) {
            this.words = list;
            this.notifyDataSetChanged();
        }
    }

    /**
     * The value is stored without a refresh and shows on the next bind of the header.
     */
    public void setNumber(int number) {
        this.number = number;
    }

    /**
     * The value is stored without a refresh; the highlight moves on the next bind of the group
     * rows.
     */
    public void setPosition(int position) {
        this.position = position;
    }

    private class ReviewGroupHolder extends RecyclerView.ViewHolder {
        TextView indexLabel,word1View,word2View,word3View,word4View,word5View;
        RelativeLayout rowBackground1,rowBackground2,rowBackground3,rowBackground4,rowBackground5;
        private ImageView
                testIcon1, testIcon2, testIcon3, testIcon4, testIcon5;

        private ReviewGroupHolder(View itemView) {
            super(itemView);
            indexLabel = (TextView) itemView.findViewById(R.id.first);
            word1View = (TextView) itemView.findViewById(R.id.word1);
            word2View = (TextView) itemView.findViewById(R.id.word2);
            word3View = (TextView) itemView.findViewById(R.id.word3);
            word4View = (TextView) itemView.findViewById(R.id.word4);
            word5View = (TextView) itemView.findViewById(R.id.word5);
            testIcon1 = (ImageView) itemView.findViewById(R.id.test_icon1);
            testIcon2 = (ImageView) itemView.findViewById(R.id.test_icon2);
            testIcon3 = (ImageView) itemView.findViewById(R.id.test_icon3);
            testIcon4 = (ImageView) itemView.findViewById(R.id.test_icon4);
            testIcon5 = (ImageView) itemView.findViewById(R.id.test_icon5);
            rowBackground1 = (RelativeLayout) itemView.findViewById(R.id.rel_bg1);
            rowBackground2 = (RelativeLayout) itemView.findViewById(R.id.rel_bg2);
            rowBackground3 = (RelativeLayout) itemView.findViewById(R.id.rel_bg3);
            rowBackground4 = (RelativeLayout) itemView.findViewById(R.id.rel_bg4);
            rowBackground5 = (RelativeLayout) itemView.findViewById(R.id.rel_bg5);

        }

        /**
         * 绑定一组五个单词、当前高亮及答题结果图标
         */
        private void bindGroup(int group) {
            // In this method, position is the adapter's current-word field, not an adapter
            // position, and group is 1 for the first word row.
            int i = 0;
            int num = 0;
            // This is the slot of the current word within its group. For example, position 7 gives
            // num 2, the third slot, in group 7 / 5 + 1 = 2.
            num = position % 5;
            // Every slot starts white; only the group holding the current word shows the label and
            // the highlight on that word's slot.
            rowBackground1.setBackgroundColor(context.getResources().getColor(R.color.white));
            rowBackground2.setBackgroundColor(context.getResources().getColor(R.color.white));
            rowBackground3.setBackgroundColor(context.getResources().getColor(R.color.white));
            rowBackground4.setBackgroundColor(context.getResources().getColor(R.color.white));
            rowBackground5.setBackgroundColor(context.getResources().getColor(R.color.white));
            if (position / 5 + 1 == group) {
                indexLabel.setVisibility(View.VISIBLE);
                if (num == 0) {
                    rowBackground1.setBackgroundColor(context.getResources().getColor(R.color.color_f4fcff));
                } else if (num == 1) {
                    rowBackground2.setBackgroundColor(context.getResources().getColor(R.color.color_f4fcff));
                } else if (num == 2) {
                    rowBackground3.setBackgroundColor(context.getResources().getColor(R.color.color_f4fcff));
                } else if (num == 3) {
                    rowBackground4.setBackgroundColor(context.getResources().getColor(R.color.color_f4fcff));
                } else if (num == 4) {
                    rowBackground5.setBackgroundColor(context.getResources().getColor(R.color.color_f4fcff));
                }
            } else {
                indexLabel.setVisibility(View.GONE);
            }
            // Icons start hidden; only this group's results show theirs.
            testIcon1.setVisibility(View.GONE);
            testIcon2.setVisibility(View.GONE);
            testIcon3.setVisibility(View.GONE);
            testIcon4.setVisibility(View.GONE);
            testIcon5.setVisibility(View.GONE);
            // 判断是否答对还是答错了
            if (results != null && results.size() >= position && position > 0) {
                // Results are drawn only when position is above zero and results has at least
                // position entries. Each result index i belongs to group i / 5 + 1 at slot i % 5,
                // so index 7 sets the third icon of group 2.
                i = 0;
                for (Integer result : results) {
                    // 如果属于当前这一组
                    if (i / 5 + 1 == group) {
                        switch (i % 5) {
                            // 如果是第一个
                            case 0:
                                // A result of 0 picks the bad icon and 1 picks the good icon. Any
                                // other value still shows the icon, with whatever image it last
                                // had.
                                if (result == 0) {
                                    // 如果答错了，就显示第一个错的
                                    testIcon1.setImageResource(R.drawable.review_bad_icon);
                                } else if (result == 1) {
                                    // 如果答对了
                                    testIcon1.setImageResource(R.drawable.review_good_icon);
                                }
                                testIcon1.setVisibility(View.VISIBLE);
                                break;
                            case 1:
                                if (result == 0) {
                                    testIcon2.setImageResource(R.drawable.review_bad_icon);
                                } else if (result == 1) {
                                    testIcon2.setImageResource(R.drawable.review_good_icon);
                                }
                                testIcon2.setVisibility(View.VISIBLE);
                                break;
                            case 2:
                                if (result == 0) {
                                    testIcon3.setImageResource(R.drawable.review_bad_icon);
                                } else if (result == 1) {
                                    testIcon3.setImageResource(R.drawable.review_good_icon);
                                }
                                testIcon3.setVisibility(View.VISIBLE);
                                break;
                            case 3:
                                if (result == 0) {
                                    testIcon4.setImageResource(R.drawable.review_bad_icon);
                                } else if (result == 1) {
                                    testIcon4.setImageResource(R.drawable.review_good_icon);
                                }
                                testIcon4.setVisibility(View.VISIBLE);
                                break;
                            case 4:
                                if (result == 0) {
                                    testIcon5.setImageResource(R.drawable.review_bad_icon);
                                } else if (result == 1) {
                                    testIcon5.setImageResource(R.drawable.review_good_icon);
                                }
                                testIcon5.setVisibility(View.VISIBLE);
                                break;
                        }
                    }
                    i++;
                }
            }
            String word1, word2, word3, word4, word5;
            if (words.size() > 0) {
                // This is the first word index of the group; for example, group 3 starts at index
                // 10.
                i = (group - 1) * 5;
                // For any group position that getItemCount allows, group is at most words.size() /
                // 5. So the fifth index, (group - 1) * 5 + 4, stays below words.size().
                if (i + 4 <= words.size()) {
                    word1 = words.get(i).getWord();
                    word1View.setText(word1);
                    word2 = words.get(i + 1).getWord();
                    word2View.setText(word2);
                    word3 = words.get(i + 2).getWord();
                    word3View.setText(word3);
                    word4 = words.get(i + 3).getWord();
                    word4View.setText(word4);
                    word5 = words.get(i + 4).getWord();
                    word5View.setText(word5);
                }
            }
        }
    }

    private class ReviewNumberHolder extends RecyclerView.ViewHolder {
        TextView numberText;

        private ReviewNumberHolder(View itemView) {
            super(itemView);
            numberText = (TextView) itemView.findViewById(R.id.text_number);
        }

        private void showNumber() {
            // The int is turned into text by string concatenation, because an int passed straight
            // to setText would be read as a resource id.
            numberText.setText(number + "");
        }
    }
}
