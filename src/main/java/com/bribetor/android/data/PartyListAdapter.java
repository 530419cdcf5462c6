/*
 * Backs the party list with an ArrayAdapter that skips duplicate Firebase ids and draws each row's
 * title itself.
 */
package com.bribetor.android.data;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.bribetor.android.R;
import com.bribetor.android.core.models.music.Party;

/**
 * Lists nearby parties by title; a party already listed under the same Firebase id is not added
 * again.
 */
public class PartyListAdapter extends ArrayAdapter<Party> {

    public PartyListAdapter(Context context) {
        // ArrayAdapter inflates party_list_item and would fill party_name with toString(); getView
        // overwrites that text with the title.
        super(context, R.layout.party_list_item, R.id.party_name);
    }

    public void addParty(Party party) {
        for (int i = 0; i < getCount(); i++) {
            // A linear scan, one comparison per listed party. Every party already listed must have
            // a non-null Firebase id, or this throws.
            if (getItem(i).getFirebaseId().equals(party.getFirebaseId())) {
                return;
            }
        }
        add(party);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        ((TextView) view.findViewById(R.id.party_name)).setText(getItem(position).getTitle());
        return view;
    }
}
