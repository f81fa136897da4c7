/*
 * Renders each contact as a list row, reusing recycled rows through a ViewHolder kept in the row's
 * tag. For each row, the active set's meta manager picks a mode. If the password mismatches and
 * the protocol's user is unverified, restricted contacts show only their name and a hidden
 * placeholder. Otherwise, stripped contacts show only their name and an account-only label. All
 * other rows show address, phone numbers, URL, company, and a summary that joins the contact's own
 * notes with any extra note stored under the contact's name.
 */
package com.draritia.pppbase;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.draritia.pppbase.models.Contact;

import java.util.List;
import java.util.Map;
import java.util.Objects;

public class ContactListAdapter extends ArrayAdapter<Contact> {
    /**
     * Extra notes keyed by contact name, so two contacts with the same name share one entry.
     */
    private final Map<String, String> notes;
    private final List<Contact> contacts;

    /**
     * The same list is handed to the superclass and kept here, so getItem and the base adapter's
     * count read one shared list.
     */
    ContactListAdapter(Context context, int textViewResourceId, Map<String, String> notes, List<Contact> contacts) {
        super(context, textViewResourceId, contacts);
        this.notes = notes;
        this.contacts = contacts;
    }

    @Override
    public Contact getItem(int position) {
        // Reads straight from the kept list; a position outside it throws
        // IndexOutOfBoundsException.
        return this.contacts.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        if (convertView == null) {
            viewHolder = new ViewHolder();

            // Takes the inflater from the application context, not from the adapter's or the
            // parent's context.
            LayoutInflater inflater = (LayoutInflater) Util.getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Passing false for attachToRoot lets the list attach the row itself while still using
            // the parent's layout params.
            convertView = inflater.inflate(R.layout.listview_contact, parent, false);

            viewHolder.nameView = convertView.findViewById(R.id.text_name);
            viewHolder.streetView = convertView.findViewById(R.id.text_street);
            viewHolder.cityView = convertView.findViewById(R.id.text_city);
            viewHolder.emailView = convertView.findViewById(R.id.text_email);
            viewHolder.numbersView = convertView.findViewById(R.id.text_numbers);
            viewHolder.noteView = convertView.findViewById(R.id.text_note);
            viewHolder.summaryView = convertView.findViewById(R.id.text_summary);
            viewHolder.organizationView = convertView.findViewById(R.id.text_organization);

            // Storing the holder in the tag lets later rebinds of this recycled row skip every
            // findViewById lookup.
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        final Contact contact = getItem(position);

        viewHolder.nameView.setText(contact.getName());

        SetManager activeSet = DataManager.getActiveSet();
        // Throws NullPointerException when no set is active, before any field is shown.
        Objects.requireNonNull(activeSet);

        SetMetaManager metaManager = activeSet.getSetMetaManager();
        if (Util.isPasswordMismatch(metaManager) &&
                !UserAccount.isUserVerified(metaManager.getProtocolId())) {
            // Contacts that are not restricted fall through here and get the full rendering below.
            if (contact.getRestricted()) {
                viewHolder.streetView.setVisibility(View.GONE);
                viewHolder.cityView.setVisibility(View.GONE);
                viewHolder.emailView.setVisibility(View.GONE);
                viewHolder.numbersView.setVisibility(View.GONE);
                viewHolder.noteView.setVisibility(View.GONE);
                viewHolder.organizationView.setVisibility(View.GONE);
                viewHolder.summaryView.setText(R.string.text_placeholder_hidden);
                viewHolder.summaryView.setVisibility(View.VISIBLE);

                // Returns early with only the name and summary visible; every other detail view is
                // hidden, so no old contact's data remains visible on the recycled row.
                return convertView;
            }
        } else {
            if (contact.getStripped()) {
                viewHolder.streetView.setVisibility(View.GONE);
                viewHolder.cityView.setVisibility(View.GONE);
                viewHolder.emailView.setVisibility(View.GONE);
                viewHolder.numbersView.setVisibility(View.GONE);
                viewHolder.noteView.setVisibility(View.GONE);
                viewHolder.organizationView.setVisibility(View.GONE);
                viewHolder.summaryView.setText(R.string.text_account_only);
                viewHolder.summaryView.setVisibility(View.VISIBLE);

                return convertView;
            }
        }

        // City and email show only when a street is present; each optional view is set visible or
        // gone on every pass because recycled rows keep their last state.
        if (contact.getStreet() != null && !contact.getStreet().isEmpty()) {
            viewHolder.streetView.setText(contact.getStreet());
            // Yields a line like "Springfield, IL 62701"; a null part is printed as the text
            // "null".
            viewHolder.cityView.setText(String.format("%s, %s %s", contact.getCity(), contact.getState(), contact.getZip()));
            viewHolder.emailView.setText(contact.getEmail());

            viewHolder.streetView.setVisibility(View.VISIBLE);
            viewHolder.cityView.setVisibility(View.VISIBLE);
            viewHolder.emailView.setVisibility(View.VISIBLE);
        } else {
            viewHolder.streetView.setVisibility(View.GONE);
            viewHolder.cityView.setVisibility(View.GONE);
            viewHolder.emailView.setVisibility(View.GONE);
        }

        StringBuilder numbers = new StringBuilder();
        for (Contact.ContactNumber number : contact.getNumbers()) {
            numbers.append(String.format("%s: %s\n", number.getLabel(), number.getNumber()));
        }

        // Each number line ends with a newline, so the last one is cut: "Home: 1\nWork: 2\n" is
        // shown as "Home: 1\nWork: 2".
        int stringLength = numbers.length();
        if (stringLength > 0) {
            viewHolder.numbersView.setText(numbers.substring(0, stringLength - 1));
            viewHolder.numbersView.setVisibility(View.VISIBLE);
        } else {
            viewHolder.numbersView.setVisibility(View.GONE);
        }

        if (contact.getUrl() != null && !contact.getUrl().isEmpty()) {
            // The noteView slot shows the contact's URL, not its notes.
            viewHolder.noteView.setText(contact.getUrl());
            viewHolder.noteView.setVisibility(View.VISIBLE);
        } else {
            viewHolder.noteView.setVisibility(View.GONE);
        }

        if (contact.getCompany() != null && !contact.getCompany().isEmpty()) {
            viewHolder.organizationView.setText(contact.getCompany());
            viewHolder.organizationView.setVisibility(View.VISIBLE);
        } else {
            viewHolder.organizationView.setVisibility(View.GONE);
        }

        String summaryNotesText = "";
        if (contact.getNotes() != null && !contact.getNotes().isEmpty()) {
            // Unicode line and paragraph separators become plain newlines
            summaryNotesText = (contact.getNotes() + "\n")
                    .replace('\u2028', '\n')
                    .replace('\u2029', '\n');
        }
        // Both sources end in a newline: notes "a" plus map note "b" give "a\nb\n", which the trim
        // below turns into "a\nb".
        if (this.notes.get(contact.getName()) != null) {
            summaryNotesText += this.notes.get(contact.getName()) + "\n";
        }

        if (!summaryNotesText.isEmpty()) {
            summaryNotesText = summaryNotesText.substring(0, summaryNotesText.length() - 1);
            viewHolder.summaryView.setText(summaryNotesText);
            viewHolder.summaryView.setVisibility(View.VISIBLE);
        } else {
            viewHolder.summaryView.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Caches a row's text views so a recycled row can be rebound without looking them up again.
     */
    static class ViewHolder {
        TextView nameView;
        TextView streetView;
        TextView cityView;
        TextView emailView;
        TextView numbersView;
        TextView noteView;
        TextView summaryView;
        TextView organizationView;
    }
}
