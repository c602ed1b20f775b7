/*
 * Card for a nearby contact, with a view holder that fills the row with the user's name, job,
 * round avatar and a distance bucket label. The holder looks up its views once at construction and
 * rebinds them on every setItem. Each bind resets the click handler, image and distance text, so a
 * recycled row keeps nothing from the card it showed before.
 */
package com.quanorex.Nearby;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quanorex.Database.NearbyContact;
import com.quanorex.Database.User;
import com.quanorex.Extensions.ImageHelper;
import com.quanorex.R;
import com.squareup.picasso.Picasso;

import io.reactivex.annotations.Nullable;

public class NearbyContactCard extends Card {
    private NearbyContact contact;
    private OnClickListener onClickListener;

    public NearbyContactCard(NearbyContact contact, @Nullable OnClickListener onClickListener) {
        // Type.CONTACT makes the adapter inflate card_nearby_contact and create this card's
        // ViewHolder.
        this.type = Type.CONTACT;

        this.contact = contact;
        this.onClickListener = onClickListener;
    }

    static class ViewHolder extends Card.ViewHolder {
        private View container;
        private ImageView imageAvatar;
        private TextView labelName;
        private TextView labelJob;
        private TextView labelDistance;

        ViewHolder(Context context, View itemView) {
            super(context, itemView);
            container = itemView.findViewById(R.id.card_container);
            imageAvatar = itemView.findViewById(R.id.image_avatar);
            labelName = itemView.findViewById(R.id.label_name);
            labelJob = itemView.findViewById(R.id.label_job);
            labelDistance = itemView.findViewById(R.id.label_distance);
        }

        public void setItem(final Card card) {
            super.setItem(card);
            // A card of any other class is still stored by the base class, but these views are
            // left untouched.
            if (!(card instanceof NearbyContactCard)) return;

            final NearbyContactCard contactCard = (NearbyContactCard) card;

            // A click handler is only attached when a listener was given. Otherwise one that a
            // recycled view still holds from an earlier card is removed.
            if (contactCard.onClickListener != null) {
                container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        contactCard.onClickListener.onClick();
                    }
                });
            } else {
                container.setOnClickListener(null);
            }

            NearbyContact contact = contactCard.contact;
            User user = contact.getUser();
            labelName.setText(user.getName());
            labelJob.setText(user.getJob());

            // A null photo URL would throw here. An empty one shows the placeholder icon instead.
            if (!user.getPhotoUrl().isEmpty()) {
                Picasso.get().load(user.getPhotoUrl()).placeholder(R.drawable.ic_person_white_24dp).transform(new ImageHelper.CircleTransform()).into(imageAvatar);
            } else {
                // A load still pending for this recycled view is cancelled first
                Picasso.get().cancelRequest(imageAvatar);
                imageAvatar.setImageResource(R.drawable.ic_person_white_24dp);
            }

            // Cleared first so that a negative distance, or one beyond every range, shows nothing
            // rather than a stale label.
            labelDistance.setText("");
            int distance = contact.getDistance();
            if (distance >= 0) {
                // The first limit the distance does not exceed picks the label. With limits of,
                // say, 100, 500 and 1000, a distance of 300 gets the second text and 1500 gets
                // none.
                if (distance <= context.getResources().getInteger(R.integer.preference_scan_radius_range_1_value)) {
                    labelDistance.setText(context.getString(R.string.preference_scan_radius_range_1_text));
                } else if (distance <= context.getResources().getInteger(R.integer.preference_scan_radius_range_2_value)) {
                    labelDistance.setText(context.getString(R.string.preference_scan_radius_range_2_text));
                } else if (distance <= context.getResources().getInteger(R.integer.preference_scan_radius_range_3_value)) {
                    labelDistance.setText(context.getString(R.string.preference_scan_radius_range_3_text));
                }
            }
        }
    }
}
