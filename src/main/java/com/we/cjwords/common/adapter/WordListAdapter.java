/*
 * Lists the words of a study group one per row, with the selected row shaded, a divider after
 * every fifth word and an optional rating icon from a parallel results list. setWords copies in
 * new items, drops the old results and cancels work posted to the main-thread handler. setResults
 * and setSelectedIndex only store values, which take effect on the next bind. The last bound
 * holder is remembered so that clearPendingAnimations can stop its word animation.
 */
package com.we.cjwords.common.adapter;

import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.we.cjwords.R;
import com.we.cjwords.common.bean.WordGroup;

import java.util.ArrayList;
import java.util.List;

public class WordListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private List<WordGroup.WordItem> words;
    /**
     * Bound to the main looper; clearPendingAnimations removes everything queued on it.
     */
    private Handler handler;
    private List<Integer> results;
    /**
     * The last holder bound, and the only one whose word animation clearPendingAnimations stops.
     */
    private WordViewHolder currentHolder;
    /**
     * -1 matches no row, so nothing is shaded.
     */
    private int selectedIndex = -1;

    public WordListAdapter(Context context) {
        this.context = context;
        this.words = new ArrayList<>();
        this.handler = new Handler(context.getMainLooper());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_layout_planstudy,parent,false);
        return new WordViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder,int i) {
        // Indices outside words are skipped entirely.
        if (viewHolder instanceof WordViewHolder&&words.size()>i&&i>= 0) {
            currentHolder = (WordViewHolder) viewHolder;
            // Shows the divider below indices 4, 9, 14 and so on, closing each group of five.
            if ((i+1)%5 ==0&&i!=words.size()) {
                ((WordViewHolder) viewHolder).divider.setVisibility(View.VISIBLE);
            } else {
                ((WordViewHolder) viewHolder).divider.setVisibility(View.GONE);
            }
            if (selectedIndex==i) {
                ((WordViewHolder) viewHolder).rootLayout.setBackgroundColor(context.getResources().getColor(R.color.color_d1defa));
            } else {
                ((WordViewHolder) viewHolder).rootLayout.setBackgroundColor(context.getResources().getColor(R.color.white));
            }
            // Trims the syllable and removes every '*' and '~', so " ab*c~ " becomes "abc".
            String syllable = words.get(i).getSyllable().trim().replace("*","").replace("~","");
            ((WordViewHolder) viewHolder).wordText.setText(syllable);
            // Rows past the end of results, or all rows when results is null, hide the icon.
            if (results!=null &&results.size()>i) {
                ((WordViewHolder) viewHolder).iconView.setVisibility(View.VISIBLE);
                // A result of 1 is good, 2 is medium and 0 is badly. Any other value keeps the
                // icon visible with its previous image.
                if (results.get(i)==1) {
                    ((WordViewHolder) viewHolder).iconView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_good));
                } else if (results.get(i)==2) {
                    ((WordViewHolder) viewHolder).iconView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_medium));
                } else if (results.get(i)==0){
                    ((WordViewHolder) viewHolder).iconView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_badly));
                }
            } else {
                ((WordViewHolder) viewHolder).iconView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public int getItemCount() {
        return words.size();
    }

    @Override
    public int getItemViewType(int i) {
        return 0;
    }

    public void setWords(List<WordGroup.WordItem> wordItems) {
        if (wordItems!=null) {
            // Pending work is cancelled before the swap, so nothing queued while the old words
            // were shown runs after they are replaced.
            clearPendingAnimations();
            this.words.clear();
            this.words.addAll(wordItems);
            // Results are cleared, so no icons are drawn against the new words until setResults is
            // called again.
            this.results = null;
            notifyDataSetChanged();
        }
    }

    public void setResults(List<Integer> results) {
        this.results = results;
    }

    public void clearPendingAnimations() {
        if (currentHolder!=null) {
            currentHolder.wordText.clearAnimation();
        }
        // A null token removes every callback and message on this handler.
        handler.removeCallbacksAndMessages(null);
    }

    public void setSelectedIndex(int selectedIndex) {
        // The index is only stored; a notify call is needed before the shading moves.
        this.selectedIndex = selectedIndex;
    }

    public class WordViewHolder extends RecyclerView.ViewHolder {
        private RelativeLayout rootLayout;
        private TextView wordText;
        private ImageView iconView;
        private View divider;

        public WordViewHolder(View view) {
            super(view);
            this.rootLayout = (RelativeLayout) view.findViewById(R.id.main);
            this.wordText = (TextView) view.findViewById(R.id.word1);
            this.iconView = (ImageView) view.findViewById(R.id.icon);
            this.divider = view.findViewById(R.id.line);
        }
    }
}
