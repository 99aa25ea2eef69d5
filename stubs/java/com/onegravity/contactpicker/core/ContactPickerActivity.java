// Stand-in for the onegravity contact picker library, which can't be had here: a small working
// picker. It lists the device's contacts by display name (only those with a phone number when
// EXTRA_ONLY_CONTACTS_WITH_PHONE is true), sorted by name, with a tick box each; "Done" returns
// RESULT_OK with an ArrayList<Contact> of the ticked ones in extra "RESULT_CONTACT_DATA", and back
// returns RESULT_CANCELED. EXTRA_THEME, when given, is applied as the activity's theme. The other
// extras the app passes (badge type, check-all, description, sort order) are not used.
package com.onegravity.contactpicker.core;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.onegravity.contactpicker.contact.Contact;

import java.text.Collator;
import java.util.ArrayList;
import java.util.List;

public class ContactPickerActivity extends Activity {

    private static final String TAG = "ContactPicker";

    private final List<Contact> contacts = new ArrayList<>();
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        int theme = getIntent().getIntExtra("EXTRA_THEME", 0);
        if (theme != 0) {
            setTheme(theme);
        }
        super.onCreate(savedInstanceState);

        boolean onlyWithPhone = getIntent().getBooleanExtra("EXTRA_ONLY_CONTACTS_WITH_PHONE", false);
        contacts.addAll(loadContacts(onlyWithPhone));
        List<String> names = new ArrayList<>();
        for (Contact contact : contacts) {
            names.add(contact.getDisplayName());
        }

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        // fixed framework ids, so the ticks survive recreation (ListView saves its check state)
        listView = new ListView(this);
        listView.setId(android.R.id.list);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setAdapter(new ArrayAdapter<>(this,
                android.R.layout.simple_list_item_multiple_choice, names));
        root.addView(listView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        TextView empty = new TextView(this);
        empty.setId(android.R.id.empty);
        empty.setText("No contacts");
        int padding = Math.round(16 * getResources().getDisplayMetrics().density);
        empty.setPadding(padding, padding, padding, padding);
        root.addView(empty, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        listView.setEmptyView(empty);

        Button done = new Button(this);
        done.setId(android.R.id.button1);
        done.setText("Done");
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnPicked();
            }
        });
        root.addView(done, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        setContentView(root);
    }

    private void returnPicked() {
        ArrayList<Contact> picked = new ArrayList<>();
        SparseBooleanArray checked = listView.getCheckedItemPositions();
        for (int position = 0; position < contacts.size(); position++) {
            if (checked != null && checked.get(position)) {
                picked.add(contacts.get(position));
            }
        }
        setResult(RESULT_OK, new Intent().putExtra("RESULT_CONTACT_DATA", picked));
        finish();
    }

    private List<Contact> loadContacts(boolean onlyWithPhone) {
        List<Contact> result = new ArrayList<>();
        String[] projection = {
                ContactsContract.Contacts._ID,
                ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.Contacts.HAS_PHONE_NUMBER,
        };
        String selection = onlyWithPhone ? ContactsContract.Contacts.HAS_PHONE_NUMBER + " = ?" : null;
        String[] selectionArgs = onlyWithPhone ? new String[]{"1"} : null;
        try (Cursor cursor = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                projection, selection, selectionArgs,
                ContactsContract.Contacts.DISPLAY_NAME + " ASC")) {
            if (cursor != null) {
                int nameColumn = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
                int phoneColumn = cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER);
                while (nameColumn >= 0 && cursor.moveToNext()) {
                    String name = cursor.getString(nameColumn);
                    if (name == null || name.isEmpty()) {
                        continue;
                    }
                    if (onlyWithPhone && phoneColumn >= 0 && cursor.getInt(phoneColumn) != 1) {
                        continue;
                    }
                    result.add(new Contact(name));
                }
            }
        } catch (SecurityException e) {
            // READ_CONTACTS not granted: show an empty list
            Log.w(TAG, "cannot read contacts: " + e);
        }
        final Collator collator = Collator.getInstance();
        result.sort((a, b) -> collator.compare(a.getDisplayName(), b.getDisplayName()));
        return result;
    }
}
