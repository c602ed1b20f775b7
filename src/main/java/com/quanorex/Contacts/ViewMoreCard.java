package com.quanorex.Contacts;

import android.content.Context;
import android.view.View;

import com.quanorex.R;

/**
 * Row leading to the full request list. The listener must not be null, since a tap calls it
 * without a check.
 */
public class ViewMoreCard extends Card
{
    private OnClickListener onClickListener;

    public ViewMoreCard(OnClickListener onClickListener)
    {
        type = Type.VIEW_MORE;
        this.onClickListener = onClickListener;
    }

    static class ViewHolder extends Card.ViewHolder
    {
        private View container;

        public ViewHolder(Context context, View itemView)
        {
            super(context, itemView);

            container = itemView.findViewById(R.id.card_container);
        }

        @Override
        public void setItem(Card item)
        {
            super.setItem(item);

            if (!(item instanceof ViewMoreCard))
                return;

            final ViewMoreCard viewMoreCard = (ViewMoreCard)item;
            // The handler is set on every bind, so a reused holder always calls the listener of
            // the card bound now.
            container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    viewMoreCard.onClickListener.onClick();
                }
            });
        }
    }
}
