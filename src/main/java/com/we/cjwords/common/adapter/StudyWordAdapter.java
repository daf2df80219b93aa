/*
 * Shows a list of words with their syllables and soundmarks, and runs a timed study sequence on
 * the one row whose position equals selectedPosition. Binding that row first cancels every pending
 * step on the shared main-looper Handler. It then posts new ones: a highlight that moves along the
 * soundmark at each symbol's time point and, when reading aloud is on, a draining progress bar and
 * a repeated scale pulse of the word. Other rows are drawn grey on white. setSelectedPosition only
 * stores the index, so the caller must rebind rows; setWords and stopAnimations cancel all pending
 * steps.
 */
package com.we.cjwords.common.adapter;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.we.cjwords.R;
import com.we.cjwords.common.bean.WordGroup;

import java.util.ArrayList;
import java.util.List;

public class StudyWordAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    /**
     * Every timed step of every row goes through this one Handler, so
     * removeCallbacksAndMessages(null) cancels highlight steps, progress ticks, the pulse start
     * and waiting pulse restarts together.
     */
    private Handler handler;
    /**
     * The most recently bound holder of any row, which is not necessarily the selected one;
     * stopAnimations resets it.
     */
    private WordViewHolder lastBoundHolder;
    /**
     * The holder last bound to the selected row, the one the timed steps write into.
     */
    private RecyclerView.ViewHolder selectedHolder;
    private List<WordGroup.WordItem> words;
    /**
     * Rating code per position; setWords resets this to null, which hides every rating icon.
     */
    private List<Integer> ratings;
    private boolean readAloud = true;
    private int grayColor, darkColor;
    /**
     * Single span objects reused across binds; setting a span that is already attached moves it
     * instead of adding another, which is how the soundmark highlight advances.
     */
    private ForegroundColorSpan stressSpan, linkSpan, highlightSpan;
    /**
     * -1 means no row is selected.
     */
    private int selectedPosition = -1;

    public StudyWordAdapter(Context context, boolean readAloud) {
        this.context = context;
        this.words = new ArrayList<>();
        // Runnables posted here run on the main thread, where they may update views.
        this.handler = new Handler(context.getMainLooper());
        this.readAloud = readAloud;
        grayColor = context.getResources().getColor(R.color.color_6c6c6c);
        darkColor = context.getResources().getColor(R.color.color_323232);
        stressSpan = new ForegroundColorSpan(context.getResources().getColor(R.color.color_48b6e7));
        linkSpan = new ForegroundColorSpan(context.getResources().getColor(R.color.color_48b6e7));
        highlightSpan = new ForegroundColorSpan(context.getResources().getColor(R.color.color_fcb538));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_layout_study, parent, false);
        return new WordViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // Holders of another type and positions outside the word list are left untouched.
        if (holder instanceof WordViewHolder && words.size() > position && position >= 0) {
            lastBoundHolder = (WordViewHolder) holder;
            // A divider follows every fifth word, at positions 4, 9, 14 and so on.
            if ((position + 1) % 5 == 0 && position != words.size())
                ((WordViewHolder) holder).divider.setVisibility(View.VISIBLE);
            else ((WordViewHolder) holder).divider.setVisibility(View.GONE);
            // Brackets are removed and the trimmed text is wrapped in slashes, so "[ab ]" becomes
            // "/ab/"; later span offsets count that leading slash.
            final String soundmark = "/" + words.get(position).getSoundmark()
                    .replace("[", "").replace("]", "").trim() + "/";
            ((WordViewHolder) holder).soundmarkText.setText(soundmark);
            // The full symbol list is preferred over symbol_quick; with neither, the list stays
            // empty and no highlight steps are posted.
            List<WordGroup.SymbolPoint> symbols = new ArrayList<>();
            if (words.get(position).getSymbol() != null) {
                symbols = words.get(position).getSymbol();
            } else if (words.get(position).getSymbol_quick() != null) {
                symbols = words.get(position).getSymbol_quick();
            }
            final SpannableString spannable = new SpannableString(soundmark);
            if (selectedPosition == position) {
                ((WordViewHolder) holder).mainLayout.setBackgroundColor(context.getResources().getColor(R.color.color_f4fcff));
                ((WordViewHolder) holder).soundmarkText.setTextColor(darkColor);
                // Drops the steps of any earlier selection before new ones are posted, so only one
                // row's sequence runs.
                handler.removeCallbacksAndMessages(null);
                selectedHolder = holder;
                if (!symbols.isEmpty()) {
                    // The first highlight runs from the last occurrence of the first symbol to
                    // just before the closing slash; start must exceed 0 because index 0 is the
                    // opening slash and -1 means not found.
                    int start = soundmark.lastIndexOf(symbols.get(0).getSymbol());
                    if (start > 0)
                        spannable.setSpan(highlightSpan, start, soundmark.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ((WordViewHolder) holder).soundmarkText.setText(spannable);
                    // Move the highlight along the soundmark at each symbol's time point
                    for (int i = 0; i < symbols.size(); i++) {
                        final int index = i;
                        // symbols is reassigned above, so the anonymous Runnable needs this final
                        // alias to capture it.
                        final List<WordGroup.SymbolPoint> symbolsCopy = symbols;
                        // Step i fires at symbol i's symbol_point in seconds. With points 0.0, 0.5
                        // and 1.2, steps run at 0, 500 and 1200 ms: the first two move the
                        // highlight to symbols 1 and 2, and the last removes it.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The span is removed on the last step, or when the current symbol
                                // equals the whole soundmark without its slashes.
                                if (index + 1 < symbolsCopy.size()
                                        && !symbolsCopy.get(index).getSymbol().equals(soundmark.replace("/", ""))) {
                                    int start = soundmark.lastIndexOf(symbolsCopy.get(index + 1).getSymbol()
                                            .replace("[", "").replace("]", "").trim());
                                    if (start > 0)
                                        spannable.setSpan(highlightSpan, start, soundmark.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                } else spannable.removeSpan(highlightSpan);
                                ((WordViewHolder) holder).soundmarkText.setText(spannable);
                            }
                        }, (long) (symbols.get(i).getSymbol_point() * 1000));
                    }
                }
            } else {
                // The selected row's holder now shows another word, so its pending steps are dropped.
                if (holder == selectedHolder) handler.removeCallbacksAndMessages(null);
                ((WordViewHolder) holder).mainLayout.setBackgroundColor(context.getResources().getColor(R.color.white));
                ((WordViewHolder) holder).soundmarkText.setTextColor(grayColor);
            }
            if (readAloud) {
                if (selectedPosition == position) {
                    ((WordViewHolder) holder).readText.setVisibility(View.VISIBLE);
                    // Without symbols or audio_quick_time, the bar runs a fixed 3000 ms and the
                    // pulse starts at once. A last symbol at 1.2 s with audio_quick_time "2.0"
                    // gives lastSymbolTime 1200, duration 800 and a bar maximum of 2000.
                    long lastSymbolTime = 0, duration = 3000;
                    // The bar and pulse are timed from the audio only when there are symbol times
                    // and a non-empty audio_quick_time.
                    if (!symbols.isEmpty() && !TextUtils.isEmpty(words.get(position).getAudio_quick_time())) {
                        lastSymbolTime = (long) (symbols.get(symbols.size() - 1).getSymbol_point() * 1000);
                        duration = (long) (Double.valueOf(words.get(position).getAudio_quick_time()) * 1000) - lastSymbolTime;
                        // An audio time shorter than the last symbol time would give a negative
                        // duration; it is clamped to 0, so the pulse then has zero length.
                        duration = Math.max(duration, 0);
                    }
                    ((WordViewHolder) holder).progressBar.setVisibility(View.VISIBLE);
                    ((WordViewHolder) holder).progressBar.setMax((int) (lastSymbolTime + duration));
                    // Count the progress bar down in 10 ms steps
                    for (int i = 0; i <= (int) (lastSymbolTime + duration); i = i + 10) {
                        // The tick at i ms sets progress to the maximum minus i, so the bar drains
                        // from full to empty; a 2000 ms maximum posts 201 ticks at 0, 10, and so
                        // on up to 2000.
                        final int progress = i;
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ((WordViewHolder) holder).progressBar.setProgress(((WordViewHolder) holder).progressBar.getMax() - progress);
                            }
                        }, i);
                    }
                    ((WordViewHolder) holder).wordText.setPivotY(((WordViewHolder) holder).wordText.getMeasuredHeight() / 2.0f);
                    // duration is reassigned above, so the Runnable captures this final copy.
                    final long animDuration = duration;
                    // The pulse starts once the last symbol time, lastSymbolTime, has passed.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ((WordViewHolder) holder).readText.setText("请大声朗读单词");
                            // On each axis the scale-up plays before the scale-down, and X and Y
                            // run side by side.
                            AnimatorSet set = new AnimatorSet();
                            set.play(ObjectAnimator.ofFloat(((WordViewHolder) holder).wordText, "scaleX", 1.0f, 1.2f))
                                    .before(ObjectAnimator.ofFloat(((WordViewHolder) holder).wordText, "scaleX", 1.2f, 1.0f));
                            set.play(ObjectAnimator.ofFloat(((WordViewHolder) holder).wordText, "scaleY", 1.0f, 1.2f))
                                    .before(ObjectAnimator.ofFloat(((WordViewHolder) holder).wordText, "scaleY", 1.2f, 1.0f));
                            // setDuration applies to each child animator, so one pulse, up then
                            // down, lasts a third of animDuration: with 800 ms each half takes 133
                            // ms.
                            set.setDuration(animDuration / 6);
                            set.setInterpolator(new AccelerateInterpolator());
                            set.start();
                            // Pulse the word three times in total
                            final int[] repeatCount = {1};
                            set.addListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(final Animator animation) {
                                    super.onAnimationEnd(animation);
                                    // The restart is posted on the shared handler, so
                                    // stopAnimations or a new selection drops a restart still
                                    // waiting to run.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            ((WordViewHolder) holder).wordText.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                                            // At counts 1 and 2 the set restarts and the count
                                            // rises; at 3 the listener is removed and no further
                                            // restart follows.
                                            if (repeatCount[0] < 3) {
                                                animation.start();
                                                repeatCount[0]++;
                                            } else animation.removeAllListeners();
                                        }
                                    });
                                }
                            });
                        }
                    }, lastSymbolTime);
                } else {
                    ((WordViewHolder) holder).readText.setVisibility(View.GONE);
                    ((WordViewHolder) holder).progressBar.setVisibility(View.GONE);
                }
            }
            // A pair of * marks the stressed part and a pair of ~ marks the linked part; both
            // markers are stripped from the shown text.
            final String syllable = words.get(position).getSyllable().trim();
            ((WordViewHolder) holder).wordText.setTextColor(selectedPosition == position ? darkColor : grayColor);
            final String plainSyllable = syllable.replace("*", "").replace("~", "");
            final SpannableString syllableSpannable = new SpannableString(plainSyllable);
            if (syllable.contains("*")) {
                // The text after the first * is the stressed part: "a*bc*d" shows "abcd" with "bc"
                // coloured from 1 to 3, at its first occurrence in the plain text.
                String stress = syllable.split("\\*")[1];
                int start = plainSyllable.indexOf(stress);
                int end = plainSyllable.indexOf(stress) + stress.length();
                syllableSpannable.setSpan(stressSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            if (syllable.contains("~")) {
                // The same applies to ~: "ab~cd~e" shows "abcde" with "cd" coloured from 2 to 4.
                String link = syllable.split("~")[1];
                int start = plainSyllable.indexOf(link);
                int end = plainSyllable.indexOf(link) + link.length();
                syllableSpannable.setSpan(linkSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            ((WordViewHolder) holder).wordText.setText(syllableSpannable);
            // When the ratings list is shorter than the word list, only the positions it covers
            // show an icon.
            if (ratings != null && ratings.size() > position) {
                ((WordViewHolder) holder).iconView.setVisibility(View.VISIBLE);
                // Codes 1, 2 and 0 pick the good, medium and badly icons; any other code shows the
                // icon view with whatever drawable it already had.
                if (ratings.get(position) == 1) {
                    ((WordViewHolder) holder).iconView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_good));
                } else if (ratings.get(position) == 2) {
                    ((WordViewHolder) holder).iconView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_medium));
                } else if (ratings.get(position) == 0) {
                    ((WordViewHolder) holder).iconView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_badly));
                    // For code 0 the stress and link colours are dropped, so the whole word shows
                    // in color_fcb538.
                    syllableSpannable.removeSpan(stressSpan);
                    syllableSpannable.removeSpan(linkSpan);
                    ((WordViewHolder) holder).wordText.setText(syllableSpannable);
                    ((WordViewHolder) holder).wordText.setTextColor(context.getResources().getColor(R.color.color_fcb538));
                }
            } else ((WordViewHolder) holder).iconView.setVisibility(View.GONE);
        }

    }

    @Override
    public int getItemCount() {
        return words.size();
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    public void setWords(List<WordGroup.WordItem> words) {
        if (words != null) {
            // Steps for the old words are cancelled before the list is replaced, and ratings are
            // cleared along with the old words; a null argument changes nothing.
            stopAnimations();
            this.words.clear();
            this.words.addAll(words);
            this.ratings = null;
            notifyDataSetChanged();
        }
    }

    public void stopAnimations() {
        // Only when reading aloud is on: the last bound holder's bar maximum is reset to 100
        // before all pending steps are dropped.
        if (lastBoundHolder != null && readAloud) {
            lastBoundHolder.wordText.clearAnimation();
            lastBoundHolder.progressBar.setMax(100);
        }
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Only stores the index; a row changes on its next bind, so the caller has to notify the
     * adapter.
     */
    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    public class WordViewHolder extends RecyclerView.ViewHolder {
        private RelativeLayout mainLayout;
        private TextView wordText, soundmarkText, readText;
        private View divider;
        private ProgressBar progressBar;
        private ImageView iconView;
        public WordViewHolder(View itemView) {
            super(itemView);
            mainLayout = (RelativeLayout) itemView.findViewById(R.id.main);
            wordText = (TextView) itemView.findViewById(R.id.word1);
            soundmarkText = (TextView) itemView.findViewById(R.id.soundmark1);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progressbar);
            readText = (TextView) itemView.findViewById(R.id.read);
            iconView = (ImageView) itemView.findViewById(R.id.icon);
            divider = itemView.findViewById(R.id.line);
        }
    }
}
