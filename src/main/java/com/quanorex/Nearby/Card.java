/*
 * Base model for rows of the nearby list. Each card carries a Type whose int value serves as the
 * RecyclerView view type, and a matching ViewHolder subclass binds the card to its row.
 */
package com.quanorex.Nearby;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class Card {
    interface OnClickListener {
        void onClick();
    }

    enum Type {
        /**
         * These values come back from getItemViewType and are compared in onCreateViewHolder, so
         * each must stay unique.
         */
        TITLE(0), CONTACT(1), USER(2);

        private final int value;
        Type(int value) { this.value = value; }
        public int getValue() { return value; }
    }
    Type type;

    static class ViewHolder extends RecyclerView.ViewHolder {
        Card card;
        Context context;

        ViewHolder(Context context, View itemView) {
            super(itemView);
            this.context = context;
        }

        public void setItem(final Card card) {
            this.card = card;
        }
    }
}
