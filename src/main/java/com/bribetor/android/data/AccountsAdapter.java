package com.bribetor.android.data;

import android.accounts.Account;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bribetor.android.R;

import java.util.ArrayList;

public class AccountsAdapter extends BaseAdapter {
    private Context context;

    /**
     * Holds accounts in the order they were added; duplicates are not filtered.
     */
    private ArrayList<Account> accounts = new ArrayList<Account>();

    public AccountsAdapter(Context context) {
        this.context = context;
    }

    public void add(Account acct) {
        accounts.add(acct);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return accounts.size();
    }

    @Override
    public Object getItem(int position) {
        Account acct = null;
        // An empty list gives null instead of throwing, but a position past the end of a
        // non-empty list still throws.
        if (!isEmpty()) {
            acct = accounts.get(position);
        }
        return acct;
    }

    @Override
    public long getItemId(int position) {
        // Every row shares ID 0, so callers must go by position.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Account account = accounts.get(position);
        // A new row is inflated on every call; convertView is not reused.
        View view = View.inflate(context, R.layout.account_list_item, null);

        TextView nameView = (TextView) view.findViewById(R.id.account_name);
        nameView.setText(account.name);
        return view;
    }

    /**
     * Linear search by exact, case-sensitive name. The first match wins, and null means no
     * account has that name.
     */
    public Account getByName(String accountName) {
        Account validAccount = null;

        for (Account acct : accounts) {
            if (acct.name.equals(accountName)) {
                validAccount = acct;
                break;
            }
        }

        return validAccount;
    }
}
