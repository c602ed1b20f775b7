package com.quanorex.Contacts;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Base for every row in the contact lists. The type alone decides which layout and view holder the
 * adapter creates for a row.
 */
public class Card
{
    Type type;

    enum Type
    {
        TITLE(0),
        CONTACT(1),
        INVITE(2),
        VIEW_MORE(3);

        /**
         * Used as the RecyclerView view type, so each constant's value must stay distinct.
         */
        private final int value;

        public int getValue() { return value; }

        Type(int value)
        {
            this.value = value;
        }
    }

    interface OnClickListener
    {
        void onClick();
    }

    static class ViewHolder extends RecyclerView.ViewHolder
    {
        Context context;
        Card card;

        ViewHolder(Context context, View itemView)
        {
            super(itemView);
            this.context = context;
        }

        public void setItem(Card card)
        {
            this.card = card;
        }
    }
}
