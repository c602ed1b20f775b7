package com.quanorex.Contacts;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.quanorex.R;

/**
 * Section header row. The adapter also uses its holder for any view type it doesn't match.
 */
public class TitleCard extends Card
{
    private String title;

    public TitleCard(String title)
    {
        type = Type.TITLE;
        this.title = title;
    }

    static class ViewHolder extends Card.ViewHolder
    {
        private TextView textTitle;

        public ViewHolder(Context context, View itemView)
        {
            super(context, itemView);

            textTitle = itemView.findViewById(R.id.text_title);
        }

        @Override
        public void setItem(Card item)
        {
            super.setItem(item);

            // A card of another type leaves the header text unchanged.
            if (!(item instanceof TitleCard))
                return;

            TitleCard titleCard = (TitleCard)item;
            textTitle.setText(titleCard.title);
        }
    }
}
