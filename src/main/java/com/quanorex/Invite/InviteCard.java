/*
 * Displays one device contact without an account as an invite row. The card stores the InviteUser
 * and an optional listener, and its ViewHolder fills in the contact details, avatar and an invite
 * button each time a card is bound. Only the sent flag shapes the button. Tapping it calls the
 * listener and switches the button to the sent look at once, without waiting for any result.
 */
package com.quanorex.Invite;

import android.content.Context;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quanorex.Database.InviteUser;
import com.quanorex.Database.User;
import com.quanorex.Extensions.ImageHelper;
import com.quanorex.R;
import com.squareup.picasso.Picasso;

public class InviteCard extends Card {
    private InviteUser inviteUser;
    /**
     * Null hides the invite button on the bound row.
     */
    private Card.OnClickListener onClickListener;
    public InviteCard(InviteUser inviteUser, @Nullable Card.OnClickListener onClickListener) {
        super();
        this.type = Card.Type.INVITE;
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
            super.setItem(card);
            // A card of another type is stored but not drawn.
            if (!(card instanceof InviteCard)) {
                return;
            }
            final InviteCard userCard = (InviteCard) card;
            final InviteUser inviteUser = userCard.inviteUser;
            User user = inviteUser.getUser();
            // Every button property is reset to the invite look before the sent check, because a
            // reused holder may still show a previous row's sent state.
            if (userCard.onClickListener != null) {
                buttonConnect.setVisibility(View.VISIBLE);
                buttonConnect.setEnabled(true);
                buttonConnect.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        userCard.onClickListener.onClick(inviteUser);
                        // These view changes touch only this holder; the next bind redraws the
                        // button from the InviteUser's sent flag, so the sent look lasts only if
                        // that flag is set by then.
                        buttonImageConnect.setVisibility(View.GONE);
                        buttonLabelConnect.setTextColor(context.getResources().getColor(R.color.colorHintText));
                        buttonLabelConnect.setText(context.getString(R.string.title_invite_sent));
                        buttonConnect.setEnabled(false);
                    }
                });

                buttonImageConnect.setVisibility(View.VISIBLE);
                buttonImageConnect.setImageResource(R.drawable.ic_send_accent_24dp);
                buttonLabelConnect.setTextColor(context.getResources().getColor(R.color.colorAccent));
                buttonLabelConnect.setText(context.getString(R.string.button_invite));

                // The received flag is not read for these rows.
                if (inviteUser.isInviteSent()) {
                    buttonImageConnect.setVisibility(View.GONE);
                    buttonLabelConnect.setTextColor(context.getResources().getColor(R.color.colorHintText));
                    buttonLabelConnect.setText(context.getString(R.string.title_invite_sent));
                    buttonConnect.setEnabled(false);
                }
            } else {
                buttonConnect.setVisibility(View.GONE);
            }
            labelName.setText(user.getName());
            labelPhone.setText(user.getPhone());
            labelEmail.setText(user.getEmail());

            // getPhotoUrl must not be null, or isEmpty throws. A URL is preferred over a stored
            // photo, and both are cropped round with the person icon as placeholder.
            if (!user.getPhotoUrl().isEmpty()) {
                Picasso.get()
                        .load(user.getPhotoUrl())
                        .transform(new ImageHelper.CircleTransform())
                        .placeholder(R.drawable.ic_person_white_24dp).into(imageAvatar);
            } else if (user.getPhoto() != null) {
                Picasso.get()
                        .load(ImageHelper.getImageFile(context, user.getPhoto()))
                        .placeholder(R.drawable.ic_person_white_24dp)
                        .transform(new ImageHelper.CircleTransform())
                        .into(imageAvatar);
            } else {
                // Shows the placeholder when the contact has no photo of either kind.
                imageAvatar.setImageResource(R.drawable.ic_person_white_24dp);
            }
        }
    }
}
