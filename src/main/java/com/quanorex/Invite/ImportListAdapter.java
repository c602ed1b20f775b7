/*
 * Feeds the invite screen's RecyclerView from the row list it is given, choosing a holder class by
 * each card's Type value and letting that holder draw the card.
 */
package com.quanorex.Invite;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.quanorex.R;

import java.util.ArrayList;

public class ImportListAdapter extends RecyclerView.Adapter<Card.ViewHolder> {
    private ArrayList<Card> items;
    /**
     * Keeps the caller's list rather than a copy, so the activity's in-place edits show after
     * notifyDataSetChanged.
     */
    public ImportListAdapter(ArrayList<Card> items) {
        super();
        this.items = items;
    }
    @NonNull
    @Override
    public Card.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Existing and invite rows share the card_invite layout and differ only in holder class;
        // any other view type, TITLE included, gets a section header.
        if (viewType == Card.Type.EXISTING.getValue()) {
            return new ExistingCard.ViewHolder(parent.getContext(), LayoutInflater.from(parent.getContext()).inflate(R.layout.card_invite, parent, false));
        } else if (viewType == Card.Type.INVITE.getValue()) {
            return new InviteCard.ViewHolder(parent.getContext(), LayoutInflater.from(parent.getContext()).inflate(R.layout.card_invite, parent, false));
        } else {
            return new TitleCard.ViewHolder(parent.getContext(), LayoutInflater.from(parent.getContext()).inflate(R.layout.section_header, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(@NonNull Card.ViewHolder holder, int position) {
        holder.setItem(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).type.getValue();
    }
}
