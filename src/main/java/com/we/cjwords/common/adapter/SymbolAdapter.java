/*
 * Shows a word's soundmark once per symbol, each row colouring it from that symbol's last
 * occurrence to just before its final character, so successive rows mark each symbol in turn.
 * setSoundmarkSymbols stores the soundmark, copies the symbols into the adapter's own list and
 * redraws every row. While the soundmark is null or empty, binding writes nothing.
 */
package com.we.cjwords.common.adapter;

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
import android.widget.TextView;

import com.we.cjwords.R;
import com.we.cjwords.common.bean.WordGroup;
import com.we.cjwords.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class SymbolAdapter extends RecyclerView.Adapter<SymbolAdapter.SoundmarkViewHolder> {
    private Context context;
    private Handler handler;
    private String soundmark;
    private ForegroundColorSpan colorSpan;
    /**
     * Starts empty, so there are no rows until symbols are set.
     */
    private List<WordGroup.SymbolPoint> symbol = new ArrayList<>();

    public SymbolAdapter(Context context) {
        handler = new Handler(context.getMainLooper());
        this.context = context;
        colorSpan = new ForegroundColorSpan(context.getResources().getColor(R.color.color_333333));
    }

    @Override
    public SoundmarkViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.item_layout_symbol, viewGroup, false);
        return new SoundmarkViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SoundmarkViewHolder holder, final int position) {
        if (symbol != null && !TextUtils.isEmpty(soundmark)) {
            Logger.log(symbol.get(position).getSymbol() + "       " + position);
            SpannableString spannable = new SpannableString(soundmark);
            // Brackets, U+FEFF characters and surrounding spaces are stripped from the symbol
            // before it is searched for.
            int start = soundmark.lastIndexOf(symbol.get(position).getSymbol().replace("[", "").replace("]", "").replace("\uFEFF", "").trim());
            // For "/abc/" and symbol "b", start is 2 and the span covers "bc", stopping before the
            // final slash; a symbol that is not found leaves the row uncoloured.
            if (start >= 0)
                spannable.setSpan(colorSpan, start, soundmark.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.soundmarkText.setText(spannable);
        }
    }

    @Override
    public int getItemCount() {
        return symbol != null ? symbol.size() : 0;
    }

    public void setSoundmarkSymbols(String soundmark, List<WordGroup.SymbolPoint> symbols) {
        this.soundmark = soundmark;
        // With null symbols the new soundmark is still stored, but rows are not redrawn and keep
        // the old symbols.
        if (symbols != null) {
            this.symbol.clear();
            this.symbol.addAll(symbols);
            notifyDataSetChanged();
        }
    }

    public class SoundmarkViewHolder extends RecyclerView.ViewHolder {
        public TextView soundmarkText;
        public SoundmarkViewHolder(View itemView) {
            super(itemView);
            soundmarkText = (TextView) itemView.findViewById(R.id.soundmark);
        }
    }
}
