/*
 * Section header row: holds the heading text and, through its ViewHolder, writes it into the
 * header layout's title view when bound; the import screen adds one before each non-empty group.
 */
package com.quanorex.Invite;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.quanorex.R;

public class TitleCard extends Card {
    private String title;
    public TitleCard(String title) {
        super();
        this.type = Card.Type.TITLE;
        this.title = title;
    }
    static class ViewHolder extends Card.ViewHolder {
        private TextView textTitle;
        public ViewHolder(Context context, View view) {
            super(context, view);
            textTitle = view.findViewById(R.id.text_title);
        }

        @Override
        public void setItem(Card item) {
            super.setItem(item);
            // Cards of other types are stored but leave the header text unchanged.
            if (!(item instanceof TitleCard)){
                return;
            }
            TitleCard titleCard = (TitleCard) item;
            textTitle.setText(titleCard.title);
        }
    }
}
