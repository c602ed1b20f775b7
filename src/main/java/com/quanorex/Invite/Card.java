/*
 * Base for the invite list rows: each row carries a Type whose int value the adapter returns as
 * the RecyclerView view type, and each row's ViewHolder keeps the bound card and the Context used
 * to look up resources.
 */
package com.quanorex.Invite;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.quanorex.Database.InviteUser;

public class Card {
    enum Type {
        TITLE(0), EXISTING(1), INVITE(2);
        private final int value;
        public int getValue() {
            return value;
        }
        Type(int value) {
            this.value = value;
        }
    }
    Type type;
    interface OnClickListener {
        void onClick(InviteUser inviteUser);
    }
    static class ViewHolder extends RecyclerView.ViewHolder {
        Card card;
        Context context;

        ViewHolder(Context context, View view) {
            super(view);
            this.context = context;
        }

        public void setItem(Card item) {
            this.card = item;
        }
    }
}
