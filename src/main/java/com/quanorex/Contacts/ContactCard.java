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
 * Row for one existing contact showing avatar, name and job. Tapping the row passes that user to
 * the listener.
 */
public class ContactCard extends Card
{
    public interface OnClickListener {
        void onClick(User user);
    }

    private User contactUser;
    private OnClickListener onClickListener;

    public ContactCard(User user, @Nullable OnClickListener onClickListener)
    {
        type = Type.CONTACT;
        contactUser = user;
        this.onClickListener = onClickListener;
    }

    static class ViewHolder extends Card.ViewHolder
    {
        View container;
        ImageView imageAvatar;
        TextView labelName;
        TextView labelJob;

        ViewHolder(Context context, View itemView)
        {
            super(context, itemView);

            container = itemView.findViewById(R.id.card_container);
            imageAvatar = itemView.findViewById(R.id.image_avatar);
            labelName = itemView.findViewById(R.id.label_name);
            labelJob = itemView.findViewById(R.id.label_job);
        }

        @Override
        public void setItem(Card item)
        {
            super.setItem(item);

            // Only CONTACT rows get this holder. A card of another type leaves the views as they
            // were instead of failing the cast.
            if (!(item instanceof ContactCard))
                return;

            final ContactCard contactCard = (ContactCard)item;
            final User user = contactCard.contactUser;

            // With a null listener no click handler is attached to the row.
            if (contactCard.onClickListener != null)
            {
                container.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        contactCard.onClickListener.onClick(user);
                    }
                });
            }

            labelName.setText(user.getName());
            labelJob.setText(user.getJob());

            // Picasso rejects an empty path, so an empty photo URL goes straight to the
            // placeholder.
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
