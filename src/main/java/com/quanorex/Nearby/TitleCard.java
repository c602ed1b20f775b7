/*
 * A section heading card: it holds one title string, and its ViewHolder writes that string into
 * text_title when bound.
 */
package com.quanorex.Nearby;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.quanorex.R;

public class TitleCard extends Card {
    private String title;

    public TitleCard(String title) {
        super();
        type = Type.TITLE;
        this.title = title;
    }

    static class ViewHolder extends Card.ViewHolder
    {
        private TextView textTitle;

        public ViewHolder(Context context, View itemView) {
            super(context, itemView);

            textTitle = itemView.findViewById(R.id.text_title);
        }

        @Override
        public void setItem(Card card) {
            super.setItem(card);
            // A card of another kind leaves the title text unchanged.
            if (!(card instanceof TitleCard)) return;
            TitleCard titleCard = (TitleCard) card;

            textTitle.setText(titleCard.title);
        }
    }
}
