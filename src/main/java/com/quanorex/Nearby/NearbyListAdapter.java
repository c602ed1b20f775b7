/*
 * Feeds a list of cards to a RecyclerView. Each card's Type value becomes the view type, which
 * picks the layout and holder, and binding passes the card to that holder's setItem. The list is
 * stored as given, so later changes to it appear only after the adapter is notified.
 */
package com.quanorex.Nearby;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.quanorex.R;

import java.util.ArrayList;

public class NearbyListAdapter extends RecyclerView.Adapter<Card.ViewHolder> {
    private ArrayList<Card> items;

    public NearbyListAdapter(ArrayList<Card> items) {
        this.items = items;
    }

    @NonNull
    @Override
    public Card.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The viewType here is a value that getItemViewType returned.
        if (viewType == Card.Type.CONTACT.getValue()) {
            return new NearbyContactCard.ViewHolder(parent.getContext(), LayoutInflater.from(parent.getContext()).inflate(R.layout.card_nearby_contact, parent, false));

        } else if (viewType == Card.Type.USER.getValue()) {
            return new NearbyUserCard.ViewHolder(parent.getContext(), LayoutInflater.from(parent.getContext()).inflate(R.layout.card_nearby, parent, false));

        }

        // Any other view type, TITLE included, falls back to the section header layout.
        return new TitleCard.ViewHolder(parent.getContext(), LayoutInflater.from(parent.getContext()).inflate(R.layout.section_header, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Card.ViewHolder holder, int position) {
        // Holder and card match because both come from the type of the card at this position.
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
