/*
 * Displays one contact who already has an account. The card holds the InviteUser and an optional
 * click listener, and its ViewHolder, created by the list adapter, fills in name, phone, email,
 * avatar and a connect button each time a card is bound. The button's look comes from the invite
 * flags, and tapping it hands the InviteUser back to the listener, which decides what request to
 * send.
 */
package com.quanorex.Invite;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quanorex.Database.InviteUser;
import com.quanorex.Database.User;
import com.quanorex.Extensions.ImageHelper;
import com.quanorex.R;
import com.squareup.picasso.Picasso;

import io.reactivex.annotations.Nullable;

public class ExistingCard extends Card {
    private InviteUser inviteUser;
    /**
     * When null, the bound row hides its connect button entirely.
     */
    private Card.OnClickListener onClickListener;
    public ExistingCard(InviteUser inviteUser, @Nullable Card.OnClickListener onClickListener) {
        super();
        this.type = Type.EXISTING;
        this.inviteUser = inviteUser;
        this.onClickListener = onClickListener;
    }
    static class ViewHolder extends Card.ViewHolder {
        private ImageView imageAvatar;
        private TextView labelName;
        private TextView labelPhone;
        private TextView labelEmail;
        private View buttonConnect;
        private ImageView buttonImageConnect;
        private TextView buttonLabelConnect;

        ViewHolder (Context context, View view) {
            super(context, view);
            imageAvatar = view.findViewById(R.id.image_avatar);
            labelName = view.findViewById(R.id.label_name);
            labelPhone = view.findViewById(R.id.label_phone);
            labelEmail = view.findViewById(R.id.label_email);
            buttonConnect = view.findViewById(R.id.button_connect);
            buttonImageConnect = view.findViewById(R.id.image_connect);
            buttonLabelConnect = view.findViewById(R.id.label_connect);
        }

        @Override
        public void setItem(final Card card) {
            // Stores the card first, so the base holder tracks the bound row even when the type
            // check below rejects it and nothing else is drawn.
            super.setItem(card);
            if (!(card instanceof ExistingCard)) {
                return;
            }
            final ExistingCard userCard = (ExistingCard) card;
            final InviteUser inviteUser = userCard.inviteUser;
            User user = inviteUser.getUser();
            // Holders are reused for other rows, so visibility, enabled state, icon, colour and
            // label are all reset to the "add" look here before the flags below adjust them.
            if (userCard.onClickListener != null) {
                buttonConnect.setVisibility(View.VISIBLE);
                buttonConnect.setEnabled(true);
                buttonConnect.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        userCard.onClickListener.onClick(inviteUser);
                    }
                });

                buttonImageConnect.setVisibility(View.VISIBLE);
                buttonImageConnect.setImageResource(R.drawable.ic_add_accent_24dp);
                buttonLabelConnect.setTextColor(context.getResources().getColor(R.color.colorAccent));
                buttonLabelConnect.setText(context.getString(R.string.button_add));

                // Sent takes priority: a sent invite disables the button and shows "connected" if
                // it was also received, otherwise "sent". Only a received, unsent invite switches
                // to the accept icon and label, and with neither flag the add state stays.
                if (inviteUser.isInviteSent()) {
                    buttonImageConnect.setVisibility(View.GONE);
                    buttonLabelConnect.setTextColor(context.getResources().getColor(R.color.colorHintText));
                    if (inviteUser.isInviteReceived()) {
                        buttonLabelConnect.setText(context.getString(R.string.title_invite_connected));
                    } else {
                        buttonLabelConnect.setText(context.getString(R.string.title_invite_sent));
                    }
                    buttonConnect.setEnabled(false);
                } else if (inviteUser.isInviteReceived()) {
                    buttonImageConnect.setImageResource(R.drawable.ic_check_accent_24dp);
                    buttonLabelConnect.setText(context.getString(R.string.button_accept));
                }
            } else {
                buttonConnect.setVisibility(View.GONE);
            }
            labelName.setText(user.getName());
            labelPhone.setText(user.getPhone());
            labelEmail.setText(user.getEmail());

            // getPhotoUrl must not return null here, or isEmpty throws. A remote URL wins over a
            // stored photo, and both loads are cropped by CircleTransform and show the person
            // placeholder until they finish.
            if (!user.getPhotoUrl().isEmpty()) {
                Picasso.get()
                        .load(user.getPhotoUrl())
                        .placeholder(R.drawable.ic_person_white_24dp)
                        .transform(new ImageHelper.CircleTransform())
                        .into(imageAvatar);
            } else if (user.getPhoto() != null) {
                Picasso.get()
                        .load(ImageHelper.getImageFile(context, user.getPhoto()))
                        .placeholder(R.drawable.ic_person_white_24dp)
                        .transform(new ImageHelper.CircleTransform())
                        .into(imageAvatar);
            } else {
                // Cancels any load still pending for this view and sets the placeholder, so a
                // reused row does not keep or later get the previous contact's avatar.
                Picasso.get().cancelRequest(imageAvatar);
                imageAvatar.setImageResource(R.drawable.ic_person_white_24dp);
            }
        }
    }
}
