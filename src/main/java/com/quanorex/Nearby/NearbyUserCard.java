/*
 * Binds one nearby user to a row: name, job, a round avatar, a distance band and a connect button.
 * The button's state comes from the invite flags: a sent invite gives a disabled label, a received
 * invite gives accept, and otherwise it shows connect. Without a listener the button is hidden.
 * Type.USER is set in the constructor to mark the kind of card.
 */
package com.quanorex.Nearby;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quanorex.Database.NearbyUser;
import com.quanorex.Database.User;
import com.quanorex.Extensions.ImageHelper;
import com.quanorex.R;
import com.squareup.picasso.Picasso;

import io.reactivex.annotations.Nullable;

public class NearbyUserCard extends Card {
    private NearbyUser user;
    private NearbyUserCard.OnClickListener onClickListener;

    /**
     * A null listener hides the connect button entirely when the row is bound.
     */
    public NearbyUserCard(NearbyUser user, @Nullable NearbyUserCard.OnClickListener onClickListener) {
        super();
        type = Type.USER;
        this.user = user;
        this.onClickListener = onClickListener;
    }

    /**
     * Receives the card's own NearbyUser when its connect button is tapped.
     */
    interface OnClickListener {
        void onConnectClick(NearbyUser user);
    }

    static class ViewHolder extends Card.ViewHolder
    {
        private View container, buttonConnect;
        private ImageView imageAvatar, buttonImageConnect;
        private TextView labelName, labelJob, labelDistance, buttonLabelConnect;

        ViewHolder(Context context, View itemView) {
            super(context, itemView);

            container = itemView.findViewById(R.id.card_container);
            imageAvatar = itemView.findViewById(R.id.image_avatar);
            labelName = itemView.findViewById(R.id.label_name);
            labelJob = itemView.findViewById(R.id.label_job);
            labelDistance = itemView.findViewById(R.id.label_distance);
            buttonConnect = itemView.findViewById(R.id.button_connect);
            buttonImageConnect = itemView.findViewById(R.id.image_connect);
            buttonLabelConnect = itemView.findViewById(R.id.label_connect);
        }

        @Override
        public void setItem(Card card) {
            super.setItem(card);
            // A card of another kind gets only the base binding.
            if (!(card instanceof NearbyUserCard)) return;
            final NearbyUserCard userCard = (NearbyUserCard) card;
            final NearbyUser nearbyUser = userCard.user;
            User user = nearbyUser.getUser();

            if (userCard.onClickListener != null) {
                buttonConnect.setVisibility(View.VISIBLE);

                // A sent invite is checked first, so if both flags are set the row shows the
                // disabled sent state.
                if (nearbyUser.isInviteSent()) {
                    buttonImageConnect.setVisibility(View.GONE);
                    buttonLabelConnect.setText(context.getString(R.string.title_invite_sent));
                    buttonLabelConnect.setTextColor(context.getResources().getColor(R.color.colorHintText));
                    // Clearing the listener matters because recycled holders keep whatever
                    // listener the previous row set.
                    buttonConnect.setOnClickListener(null);
                    buttonConnect.setEnabled(false);
                } else {
                    buttonImageConnect.setVisibility(View.VISIBLE);
                    buttonLabelConnect.setTextColor(context.getResources().getColor(R.color.colorAccent));

                    if (nearbyUser.isInviteReceived()) {
                        buttonImageConnect.setImageResource(R.drawable.ic_check_accent_24dp);
                        buttonLabelConnect.setText(context.getString(R.string.button_accept));
                    } else {
                        buttonImageConnect.setImageResource(R.drawable.ic_send_accent_24dp);
                        buttonLabelConnect.setText(context.getString(R.string.button_connect));
                    }

                    // Re-enabled explicitly because this holder may have last shown a row in the
                    // disabled sent state.
                    buttonConnect.setEnabled(true);
                    buttonConnect.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            userCard.onClickListener.onConnectClick(nearbyUser);
                        }
                    });
                }
            }
            else {
                buttonConnect.setVisibility(View.GONE);
            }

            labelName.setText(user.getName());
            labelJob.setText(user.getJob());
            // A non-empty URL is loaded with the person icon as placeholder and cropped to a
            // circle.
            if (!user.getPhotoUrl().isEmpty()) {
                Picasso.get()
                        .load(user.getPhotoUrl())
                        .placeholder(R.drawable.ic_person_white_24dp)
                        .transform(new ImageHelper.CircleTransform())
                        .into(imageAvatar);
            } else {
                // A load still pending for this recycled row is cancelled first
                Picasso.get().cancelRequest(imageAvatar);
                imageAvatar.setImageResource(R.drawable.ic_person_white_24dp);
            }

            // Cleared first so a recycled row keeps no old text. A negative distance, or one
            // beyond the third bound, leaves it blank.
            labelDistance.setText("");
            int distance = nearbyUser.getDistance();
            if (distance >= 0) {
                // The first band whose upper bound is at least the distance wins, so with bounds
                // of 100, 500 and 1000 a distance of 300 gets the second band's text.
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
