package com.quanorex.Contacts;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quanorex.Database.User;
import com.quanorex.Extensions.ImageHelper;
import com.quanorex.R;
import com.squareup.picasso.Picasso;

import io.reactivex.annotations.Nullable;

/**
 * Row for a pending request with connect and decline buttons. Each button passes the request's
 * user to the listener.
 */
public class InviteCard extends Card
{
    public interface OnClickListener {
        void onConnectClick(User user);
        void onDeclineClick(User user);
    }

    private User user;
    private OnClickListener onClickListener;

    /**
     * The listener may be null, and then neither button gets a click handler.
     */
    public InviteCard(User user, @Nullable OnClickListener onClickListener)
    {
        type = Type.INVITE;
        this.user = user;
        this.onClickListener = onClickListener;
    }

    static class ViewHolder extends Card.ViewHolder
    {
        View container;
        ImageView imageAvatar;
        TextView labelName;
        TextView labelJob;
        View buttonConnect;
        View buttonDecline;

        ViewHolder(Context context, View itemView)
        {
            super(context, itemView);

            container = itemView.findViewById(R.id.card_container);
            imageAvatar = itemView.findViewById(R.id.image_avatar);
            labelName = itemView.findViewById(R.id.label_name);
            labelJob = itemView.findViewById(R.id.label_job);
            buttonConnect = itemView.findViewById(R.id.button_connect);
            buttonDecline = itemView.findViewById(R.id.button_decline);
        }

        @Override
        public void setItem(Card item)
        {
            super.setItem(item);

            // Only INVITE rows get this holder. A card of another type leaves the views as they
            // were.
            if (!(item instanceof InviteCard))
                return;

            final InviteCard requestCard = (InviteCard)item;
            final User user = requestCard.user;

            // Both buttons are wired only when a listener exists, and each call hands back the
            // user captured at bind time.
            if (requestCard.onClickListener != null)
            {
                buttonConnect.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view)
                    {
                        requestCard.onClickListener.onConnectClick(user);
                    }
                });

                buttonDecline.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view)
                    {
                        requestCard.onClickListener.onDeclineClick(user);
                    }
                });
            }

            labelName.setText(user.getName());
            labelJob.setText(user.getJob());

            // Picasso rejects an empty path, so an empty photo URL shows the placeholder icon
            // directly.
            if (!user.getPhotoUrl().isEmpty())
            {
                Picasso.get().load(user.getPhotoUrl())
                    .placeholder(R.drawable.ic_person_white_24dp)
                    .transform(new ImageHelper.CircleTransform())
                    .into(imageAvatar);
            }
            else
            {
                // Setting the icon here also replaces an avatar left from a row this holder showed
                // before.
                imageAvatar.setImageResource(R.drawable.ic_person_white_24dp);
            }
        }
    }
}
