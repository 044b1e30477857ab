package stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the device's contacts provider (authority com.android.contacts), which Robolectric
 * does not have. It answers the app's queries (contacts list, a contact's phones, its e-mails:
 * none, phone lookup) from the rows a run adds. A run registers it with
 * {@code Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY)}.
 */
public class ContactsProvider extends ContentProvider {

    /** One phone number of a contact; contacts are told apart by name. */
    private static final class Phone {
        long contactId;
        String name;
        String number;
        int type;
    }

    private final List<Phone> mPhones = new ArrayList<>();

    /**
     * Adds a number to the contact with this name, creating the contact if needed.
     *
     * @param type a ContactsContract.CommonDataKinds.Phone TYPE_* value
     */
    public synchronized ContactsProvider add(String name, String number, int type) {
        Phone phone = new Phone();
        phone.contactId = mPhones.size() + 1;
        for (Phone other : mPhones) {
            if (other.name.equals(name)) {
                phone.contactId = other.contactId;
            }
        }
        phone.name = name;
        phone.number = number;
        phone.type = type;
        mPhones.add(phone);
        return this;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        MatrixCursor cursor = new MatrixCursor(projection);
        List<String> path = uri.getPathSegments();
        List<Long> listed = new ArrayList<>();
        List<Phone> rows = new ArrayList<>(mPhones);
        rows.sort((a, b) -> a.name.compareTo(b.name));
        for (Phone phone : rows) {
            boolean match;
            switch (path.get(0)) {
                case "contacts": // one row per contact
                    match = !listed.contains(phone.contactId);
                    listed.add(phone.contactId);
                    break;
                case "data": // a contact's phones; data/emails: none
                    match = path.size() == 1 && args != null && args[0].equals(String.valueOf(phone.contactId));
                    break;
                case "phone_lookup":
                    match = PhoneNumberUtils.compare(phone.number, path.get(1));
                    break;
                default:
                    match = false;
            }
            if (match) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    row[i] = column(phone, projection[i]);
                }
                cursor.addRow(row);
            }
        }
        return cursor;
    }

    private static Object column(Phone phone, String column) {
        switch (column) {
            case "_id":
            case "contact_id":
                return phone.contactId;
            case "display_name":
            case "display_name_alt":
            case "sort_key":
            case "sort_key_alt":
                return phone.name;
            case "lookup":
                return "lookup" + phone.contactId;
            case "data1":
            case "number":
                return phone.number;
            case "data2":
            case "type":
                return phone.type;
            default: // labels (custom type only), photos
                return null;
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("read-only stand-in");
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException("read-only stand-in");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException("read-only stand-in");
    }
}
