package com.quanorex.Contacts;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.quanorex.R;

import java.util.ArrayList;

/**
 * Keeps the caller's list itself, not a copy, so rows follow whatever that list holds when they
 * are bound.
 */
public class ContactListAdapter extends RecyclerView.Adapter<Card.ViewHolder>
{
    private ArrayList<Card> items;

    public ContactListAdapter(ArrayList<Card> items)
    {
        this.items = items;
    }

    // Picks the layout and view holder for each card type; anything unknown is shown as a title
    @NonNull
    @Override
    public Card.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        if (viewType == Card.Type.CONTACT.getValue())
        {
            return new ContactCard.ViewHolder(parent.getContext(), LayoutInflater.from(parent.getContext()).inflate(R.layout.card_contact, parent, false));
        }
        else if (viewType == Card.Type.INVITE.getValue())
        {
            return new InviteCard.ViewHolder(parent.getContext(), LayoutInflater.from(parent.getContext()).inflate(R.layout.card_contact_request, parent, false));
        }
        else if (viewType == Card.Type.VIEW_MORE.getValue())
        {
            return new ViewMoreCard.ViewHolder(parent.getContext(), LayoutInflater.from(parent.getContext()).inflate(R.layout.card_view_more, parent, false));
        }

        return new TitleCard.ViewHolder(parent.getContext(), LayoutInflater.from(parent.getContext()).inflate(R.layout.section_header, parent, false));
    }

    // Binds the card at the given position to its view holder
    @Override
    public void onBindViewHolder(@NonNull Card.ViewHolder holder, int position)
    {
        holder.setItem(items.get(position));
    }

    @Override
    public int getItemCount()
    {
        return items.size();
    }

    @Override
    public int getItemViewType(int position)
    {
        // The card's Type value is the view type. onCreateViewHolder maps it back to a layout, and
        // TITLE (0) uses the header fallback there.
        return items.get(position).type.getValue();
    }
}
