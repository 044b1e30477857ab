package com.evleto.svphone;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.PhoneNumberUtils;

import com.lanvalio.appkit.Log;
import com.lanvalio.appkit.permissions.PermissionUtils;
import com.evleto.svphone.telephony.VBPhoneUtils;
import com.evleto.svphone.util.text.names.HumanNameParser;
import com.evleto.svphone.util.text.names.Name;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Class responsible for parsing and managing the contacts stored on the device.
 * Loads the visible contacts that have a phone number and provides some simple functions to access the
 * entries themselves.
 *
 */
@SuppressLint( "StaticFieldLeak" )
public final class ContactsManager
{
    private final static String DTAG = "ContactsManager";

    // List of Contacts loaded at initialization
    private final static List<CTEntry> mContactsList = new ArrayList<>();

    // List of Contact listeners for loading callbacks
    private static final List<ContactsListener> mContactsListeners = new ArrayList<>();

    // Contacts event handler
    private static ContactLoadHandler mContactLoadHandler;

    // Handler events
    private static final int MSG_CONTACTS_LOADED = 0;
    private static final int MSG_CONTACT_MATCHED = 1;
    private static final int MSG_CONTACT_NOT_MATCHED = 2;

    // Application Context
    private static Context mContext;

    // Singleton Instance
    private static ContactsManager instance;

    // PhoneUtils
    private static VBPhoneUtils mVBPhoneUtils;

    private PermissionUtils mPermissionUtils;

    /**
     * Static handler to process loading and update contacts list
     */
    private static class ContactLoadHandler extends Handler
    {
        /* (non-Javadoc)
         * @see android.os.Handler#handleMessage(android.os.Message)
         */
        @Override
        public void handleMessage( Message msg )
        {
            switch ( msg.what )
            {
                // The shared list is cleared and refilled in place rather than replaced. Any
                // reference already handed out by getContactsList therefore sees the new contents
                // once this message is handled on the handler's thread.
                case MSG_CONTACTS_LOADED: // Contacts entries loaded
                    // We retrieve the list from message object
                    List<CTEntry> entries = ( List<CTEntry> ) msg.obj;

                    // Clear old list if necessary
                    if ( !mContactsList.isEmpty() )
                    {
                        mContactsList.clear();
                    }
                    // Add entries loaded
                    mContactsList.addAll( entries );
                    // Notify update in Contacts
                    notifyContactsLoaded();
                    break;

                case MSG_CONTACT_MATCHED: // Contact Number Matched
                    // We retrieve the number matched
                    CTNumber contactNumber = ( CTNumber ) msg.obj;
                    notifyContactNumberMatched( contactNumber );
                    break;


                case MSG_CONTACT_NOT_MATCHED: // Contact Number Not Matched
                    // We retrieve the number on which we couldn't find a match
                    String number = ( String ) msg.obj;
                    notifyContactNumberNotMatched( number );
            }
        }

        private void postContactsLoaded( final List<CTEntry> entries )
        {
            // Post contacts loaded message
            sendMessage( obtainMessage( MSG_CONTACTS_LOADED, entries ) );
        }
    }

    /**
     * Contact entry model
     */
    public static class CTEntry
    {
        private String displayName;
        private String avatar;
        private Uri uri; // Contact's uri
        private long contactID;
        private String thumbnailUri; // Uri for contact thumbnail
        private String photoUri; // Uri for contact photo

        /**
         * Setter for avatar
         *
         * @param avatar the avatar
         */
        private void setAvatar( final String avatar )
        {
            this.avatar = avatar;
        }

        /**
         * Getter for avatar
         *
         * @return avatar
         */
        public String getAvatar()
        {
            return avatar;
        }

        /**
         * Setter for displayName
         *
         * @param displayName the displayName
         */
        private void setDisplayName( final String displayName )
        {
            this.displayName = displayName;
        }

        /**
         * Getter for displayName
         *
         * @return displayName
         */
        public String getDisplayName()
        {
            return displayName;
        }

        /**
         * Getter for contactID
         *
         * @return contactID
         */
        public long getContactID()
        {
            return contactID;
        }
    }

    /**
     * Contact number model
     */
    public static class CTNumber
    {
        private final String name;
        private final long contactID;
        private String number;
        private String formattedNumber;
        private String label;
        private String type;
        private String country;

        /**
         * The formatted number starts out equal to the raw number, and label, type and country
         * start out as "". An unenriched number therefore gets an empty label and prints
         * unchanged.
         */
        public CTNumber( long cId, String name, String number )
        {
            this.number = number;
            this.formattedNumber = number;
            this.label = "";
            this.type = "";
            this.country = "";
            this.contactID = cId;
            this.name = name;
        }

        /**
         * Setter for country
         *
         * @param country
         */
        private void setNumberCountry( final String country )
        {
            this.country = country;
        }

        /**
         * Getter for number
         *
         * @return number
         */
        public String getNumber()
        {
            return number;
        }

        /**
         * Setter for number
         *
         * @param number
         */
        private void setNumber( final String number )
        {
            this.number = number;
        }

        /**
         * Getter for the Contact Name
         *
         * @return name
         */
        public String getName()
        {
            return name;
        }

        /**
         * Getter for contactID
         *
         * @return contactID
         */
        public long getContactID()
        {
            return contactID;
        }

        /**
         * Setter for formatted number
         *
         * @param formattedNumber
         */
        private void setFormattedNumber( final String formattedNumber )
        {
            this.formattedNumber = formattedNumber;
        }

        /**
         * Getter for Formatted Number
         *
         * @return formattedNumber
         */
        public String getFormattedNumber()
        {
            return formattedNumber;
        }

        /**
         * Setter for label
         *
         * @param label
         */
        private void setLabel( final String label )
        {
            this.label = label;
        }

        /**
         * Getter for label
         *
         * @return label
         */
        public String getLabel()
        {
            return label;
        }

        /**
         * Setter for type
         * @param type
         */
        private void setType( final String type )
        {
            this.type = type;
        }

        /**
         * Getter for Number Type
         *
         * @return type
         */
        public String getType()
        {
            return type;
        }

        /**
         * Getter for Formatted Number with its label
         *
         * @return formattedNumberLabel
         */
        public String getFormattedNumberLabel()
        {
            String label = "";

            // Country comes first, then the label, with the type used only when the label is
            // empty. For example, country "CH" with label "Work" gives "CH Work". Country "CH"
            // with an empty label and type "Mobile" gives "CH Mobile". All three empty gives "".
            if ( country != null && country.length() != 0 )
            {
                // Adding country info
                label = country;
            }

            if ( this.label == null || this.label.length() == 0 )
            {
                // Label may be empty, so adding type
                if ( this.type == null || this.type.length() == 0 )
                {
                    // Type may be empty, so let number alone
                    return label;
                }

                if ( label.length() == 0 )
                {
                    label = type;
                }
                else
                {
                    label = String.format( "%s %s", label, type );
                }
                return label;
            }

            if ( label.length() == 0 )
            {
                // Adding label
                label = this.label;
            }
            else
            {
                // Country and label for the number
                label = String.format( "%s %s", label, this.label );
            }
            return label;
        }

        /**
         * Getter for Formatted Number with its List of labels
         *
         * @return labeledFormattedNumber
         */
        public String getLabeledNumber()
        {
            String label = getFormattedNumberLabel();
            // The label is prefixed with one space to the formatted number: label "CH Work" and
            // number "012 345" give "CH Work 012 345". An empty label returns just the formatted
            // number.
            if ( label == null || label.length() <= 0 )
            {
                return formattedNumber;
            }

            return String.format( "%s %s", label, formattedNumber );
        }


    }

    /**
     * Contact email model
     */
    public static class CTEmail
    {
        private final String address;
        private final String label;
        private final long contactID;

        CTEmail( long cId, String address, String label )
        {
            this.address = address;
            this.label = label;
            this.contactID = cId;
        }

        /**
         * Getter for address
         *
         * @return address
         */
        public String getAddress()
        {
            return address;
        }

        /**
         * Getter for label
         *
         * @return label
         */
        public String getLabel()
        {
            return label;
        }

        /**
         * Getter for contactID
         *
         * @return contactID
         */
        public long getContactID()
        {
            return contactID;
        }
    }

    /**
     * Contact Query attributes
     */
    private static final String[] CONTACT_ID_EMAILS_PROJECTION = new String[]{
            ContactsContract.CommonDataKinds.Email.DATA, ContactsContract.CommonDataKinds.Email.TYPE,
            ContactsContract.CommonDataKinds.Email.LABEL
    };

    private static final String[] CONTACT_ID_DETAILS_PROJECTION = new String[]{
            ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.TYPE,
            ContactsContract.CommonDataKinds.Phone.LABEL, ContactsContract.CommonDataKinds.Phone.PHOTO_URI,
            ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI, ContactsContract.PhoneLookup._ID,
            ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.CommonDataKinds.Phone.CONTACT_ID
    };

    /**
     * The MIMETYPE clause limits Data rows for the contact to phone-number rows. The contact id is
     * bound through "?" rather than concatenated into the clause.
     */
    private static final String CONTACT_ID_DETAILS_SELECTION = ContactsContract.CommonDataKinds.Phone.CONTACT_ID
            + "=? AND " + ContactsContract.Data.MIMETYPE + "='"
            + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'";

    /**
     * Same pattern as the phone selection, restricted to email rows of the contact.
     */
    private static final String CONTACT_ID_EMAILS_SELECTION = ContactsContract.CommonDataKinds.Phone.CONTACT_ID
            + "=? AND " + ContactsContract.Data.MIMETYPE + "='"
            + ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE + "'";

    // Content Resolver
    private static ContentResolver mContentResolver;

    /**
     * Initialization
     */
    private void init( Context context, String caller )
    {
        Log.i( DTAG, "Initializing from " + caller + " ..." );
        mContext = context.getApplicationContext();

        mContentResolver = mContext.getContentResolver();
        // The handler is bound to the looper of the thread that first calls getInstance. All list
        // updates and broadcast notifications run on that thread.
        mContactLoadHandler = new ContactLoadHandler();

        mVBPhoneUtils = VBPhoneUtils.getInstance( mContext );
        mPermissionUtils = PermissionUtils.getInstance( mContext );
    }

    /**
     * Only the first caller's context is used, reduced to its application context. Later calls
     * return the same instance and ignore their context argument.
     */
    public synchronized static ContactsManager getInstance( final Context context )
    {
        if ( instance == null )
        {
            // The caller name is only used in the initialization log line.
            instance = new ContactsManager( context, com.lanvalio.appkit.Log.getCaller() );
        }

        return instance;
    }

    private ContactsManager( final Context context, final String caller )
    {
        this.init( context, caller );
    }

    /**
     * Contact Load Task
     */
    private static class ContactsLoadTask extends AsyncTask<Void, Void, Void>
    {
        /**
         * Only contacts with a non-null display name that are in a visible group and have at least
         * one phone number are loaded. The two "?" are bound to "1" by mSelectionArgs below.
         */
        private final static String mSelection = "((" + ContactsContract.Contacts.DISPLAY_NAME + " NOTNULL) and ("
                + ContactsContract.Contacts.IN_VISIBLE_GROUP + " = ?) and ("
                + ContactsContract.Contacts.HAS_PHONE_NUMBER + " = ?))";

        private final static String[] mSelectionArgs = { "1", "1" };

        static final String[] PROJECTION = { ContactsContract.Contacts._ID,
                ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.DISPLAY_NAME_ALTERNATIVE,
                ContactsContract.Contacts.PHOTO_FILE_ID, ContactsContract.Contacts.PHOTO_URI,
                ContactsContract.Contacts.PHOTO_THUMBNAIL_URI, ContactsContract.Contacts.LOOKUP_KEY,
                ContactsContract.Contacts.SORT_KEY_PRIMARY, ContactsContract.Contacts.SORT_KEY_ALTERNATIVE };

        // The column index for the _ID column
        private static final int ID_INDEX = 0;

        // The column index for the DISPLAY_NAME column
        private static final int DISPLAY_NAME_PRIMARY_INDEX = 1;

        // The column index for the DISPLAY_NAME_ALTERNATIVE column
        private static final int DISPLAY_NAME_ALTERNATIVE_INDEX = 2;

        private static final int PHOTO_URI_INDEX = 4;

        private static final int LOOKUP_KEY_INDEX = 6;

        private static final int PHOTO_THUMBNAIL_URI_INDEX = 5;

        private static final int SORT_KEY_PRIMARY_INDEX = 7;

        private static final int SORT_KEY_ALTERNATIVE_INDEX = 8;

        private static final HumanNameParser mHumanNameParser = new HumanNameParser();

        // Sort order for query
        private final static String mSortOrder =
                ContactsContract.Contacts.SORT_KEY_PRIMARY + " COLLATE LOCALIZED ASC";

        /**
         * Initials from the parsed name: "Ada Lovelace" gives "AL", a lone first name gives one
         * letter. If parsing fails with any Throwable, both parts stay empty and the avatar is "".
         */
        private  void computeAvatar( CTEntry entry )
        {
            String avatar = "";
            String firstName = "";
            String lastName = "";
            try
            {
                Name name = mHumanNameParser.parse( entry.getDisplayName() );
                firstName = name.getFirstName();
                lastName = name.getLastName();
            }
            catch ( Throwable e )
            {
                // Unable to parse name
            }

            if ( firstName != null && !firstName.isEmpty() )
            {
                // We add first char of firstname
                avatar = firstName.substring( 0, 1 ).toUpperCase();
            }

            if ( lastName != null && !lastName.isEmpty() )
            {
                avatar += lastName.substring( 0, 1 ).toUpperCase();
            }

            entry.setAvatar( avatar );
        }

        /* (non-Javadoc)
         * @see android.os.AsyncTask#doInBackground(Params[])
         */
        @Override
        protected Void doInBackground( Void... args )
        {
            Log.i( DTAG, "Start loading contacts" );

            final List<CTEntry> tmpContactsList = new ArrayList<>();

            // The Contacts table gives one row per aggregated contact, not per raw account
            // contact.
            final Uri uri = ContactsContract.Contacts.CONTENT_URI;

            Cursor contactsCursor = mContentResolver.query( uri, PROJECTION, mSelection, mSelectionArgs, mSortOrder );

            // A null cursor still posts an empty list, so listeners are notified and any
            // previously loaded contacts are cleared.
            if ( contactsCursor == null )
            {
                Log.i( DTAG, "Contacts query returned no values" );
                // Post handler message
                Message msg = Message.obtain( null, MSG_CONTACTS_LOADED,
                        tmpContactsList );
                mContactLoadHandler.sendMessage( msg );
                return null;
            }

            long contactID;
            String displayName;
            String lookupKey;
            String thumbnailUri;
            String photoUri;

            // Loop through the cursor rows and add entries
            while ( contactsCursor.moveToNext() )
            {
                // Create a new entry
                CTEntry entry = new CTEntry();

                // Get the contactID
                contactID = contactsCursor.getLong( ID_INDEX );

                // Get contact name
                displayName = contactsCursor.getString( DISPLAY_NAME_PRIMARY_INDEX );

                // Get the lookup key
                lookupKey = contactsCursor.getString( LOOKUP_KEY_INDEX );

                // Get contact thumbnail
                thumbnailUri = contactsCursor.getString( PHOTO_THUMBNAIL_URI_INDEX );

                // Get contact photo
                photoUri = contactsCursor.getString( PHOTO_URI_INDEX );

                // Setting name and contact id of entry
                entry.setDisplayName( displayName );

                // Compute Avatar
                computeAvatar( entry );

                entry.contactID = contactID;
                // The entry's uri is a lookup URI built from the id and lookup key, which the
                // provider can resolve for this contact.
                entry.thumbnailUri = thumbnailUri;
                entry.uri = ContactsContract.Contacts.getLookupUri( contactID, lookupKey );
                // Adding entry to the list
                tmpContactsList.add( entry );
            }

            contactsCursor.close();

            // The finished list is handed to the handler instead of being written into the shared
            // list here, so the shared list is only modified on the handler's thread.
            mContactLoadHandler.postContactsLoaded( tmpContactsList );

            // Debugging
            Log.i( DTAG, "End loading contacts - SZ " + tmpContactsList.size() );

            return null;
        }

    }

    public List<CTEntry> getContactsList()
    {

        final List<CTEntry> tmpContactsList = new ArrayList<>();

        // Loading is asynchronous: the returned list still holds whatever the last load produced,
        // possibly nothing, until the posted message refills it. Without permission an empty list
        // is posted, so listeners still get onContactsLoaded and the cached list is emptied.
        if ( mPermissionUtils.hasReadContactsGranted() )
        {
            ContactsLoadTask contactsLoadTask = new ContactsLoadTask();
            contactsLoadTask.execute();
        }
        else
        {
            Log.w( DTAG, "Contacts permission not granted" );
            // Posting rather than writing the list directly keeps all changes to the shared list
            // on the handler's thread.
            mContactLoadHandler.postContactsLoaded( tmpContactsList );
        }
        return mContactsList;
    }

    private static CTNumber getNextContactNumber( Cursor contactPhonesCursor )
    {
        int nameIndex = contactPhonesCursor.getColumnIndex( ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME );
        int idIndex = contactPhonesCursor.getColumnIndex( ContactsContract.CommonDataKinds.Phone.CONTACT_ID );
        int phoneColumn = contactPhonesCursor.getColumnIndex( ContactsContract.CommonDataKinds.Phone.NUMBER );
        int typeColumn = contactPhonesCursor.getColumnIndex( ContactsContract.CommonDataKinds.Phone.TYPE );
        int labelColumn = contactPhonesCursor.getColumnIndex( ContactsContract.CommonDataKinds.Phone.LABEL );

        // The column indexes are looked up before this check so that the null return for an
        // exhausted cursor is the only early exit.
        if ( contactPhonesCursor.isAfterLast() )
        {
            return null;
        }
        final long cId;
        final String name;
        final String phone;
        final String formattedPhone;
        final String label;
        final int type;

        cId = contactPhonesCursor.getLong( idIndex );
        name = contactPhonesCursor.getString( nameIndex );
        phone = contactPhonesCursor.getString( phoneColumn );

        type = contactPhonesCursor.getInt( typeColumn );
        // TYPE_CUSTOM rows carry their own text in LABEL; every other type is turned into the
        // platform's localized label for that type code.
        if ( type == ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM )
        {
            label = contactPhonesCursor.getString( labelColumn );
        }
        else
        {
            label = mContext.getResources().getString(
                    ContactsContract.CommonDataKinds.Phone.getTypeLabelResource( type ) );
        }

        CTNumber ctNumber = new CTNumber( cId, name, phone );
        ctNumber.setLabel( label );
        ctNumber.setType( mVBPhoneUtils.getNumberType( mContext, phone) );
        formattedPhone = mVBPhoneUtils.formatNumberForDisplay( phone );
        ctNumber.setFormattedNumber( formattedPhone );
        ctNumber.setNumberCountry( mVBPhoneUtils.getNumberCountry( phone ) );

        // Each call advances the cursor one row, and callers' isAfterLast loops depend on this to
        // terminate. The method returns null only once the cursor is past the last row.
        contactPhonesCursor.moveToNext();
        return ctNumber;
    }

    /**
     * Returns null, not an empty list, when the query yields no cursor or the contact has no phone
     * rows, so callers must check for null.
     */
    public List<CTNumber> getContactNumbers( long contactId )
    {

        // Fetching contact phone's numbers
        String[] queryArgs = { String.valueOf( contactId ) };

        Cursor contactPhonesCursor = mContentResolver.query( ContactsContract.Data.CONTENT_URI,
                CONTACT_ID_DETAILS_PROJECTION, CONTACT_ID_DETAILS_SELECTION, queryArgs, null );

        if ( contactPhonesCursor == null )
        {
            Log.i( DTAG, "Request retrieve phone number list of wrong contact" );
            return null;
        }

        // moveToFirst positions the cursor for the loop below and at the same time detects a
        // contact without phone rows.
        if ( !contactPhonesCursor.moveToFirst() )
        {
            Log.w( DTAG, "Request to retrieve phone number list of contact without number" );

            // Closing Cursor
            contactPhonesCursor.close();
            return null;
        }

        final List<CTNumber> contactNumberList = new ArrayList<>();
        CTNumber nextContactNumber = null;
        while ( !contactPhonesCursor.isAfterLast() )
        {
            nextContactNumber = getNextContactNumber( contactPhonesCursor );
            if ( nextContactNumber != null )
            {
                contactNumberList.add( nextContactNumber );
            }
        }

        contactPhonesCursor.close();
        return contactNumberList;
    }

    /**
     * Only the PHOTO_URI of the contact's first phone row is used. A contact without phone rows,
     * or without a photo URI, gives null.
     */
    public Bitmap getContactPhoto( long contactId )
    {

        Bitmap retBitmap = null;

        // Fetching contact phone's numbers
        String[] queryArgs = { String.valueOf( contactId ) };

        Cursor contactPhonesCursor = mContentResolver.query( ContactsContract.Data.CONTENT_URI,
                CONTACT_ID_DETAILS_PROJECTION, CONTACT_ID_DETAILS_SELECTION, queryArgs, null );

        if ( contactPhonesCursor == null )
        {
            Log.i( DTAG, "Request retrieve Photo of wrong contact" );
            return null;
        }

        if ( !contactPhonesCursor.moveToFirst() )
        {
            Log.w( DTAG, "Request to retrieve Photo of contact without number" );

            // Closing Cursor
            contactPhonesCursor.close();
            return null;
        }

        if ( contactPhonesCursor.isAfterLast() )
        {
            contactPhonesCursor.close();
            return null;
        }

        int photoUriColumn = contactPhonesCursor.getColumnIndex( ContactsContract.CommonDataKinds.Phone.PHOTO_URI );

        final String photoUri = contactPhonesCursor.getString( photoUriColumn );

        // Closing Cursor
        contactPhonesCursor.close();

        // A contact without a photo has a null PHOTO_URI, and no file is opened in that case.
        if ( photoUri == null )
        {
            return null;
        }
        Uri photoURI = Uri.parse( photoUri );

        AssetFileDescriptor photo = null;
        // The descriptor is closed in finally whether or not decoding succeeds. A missing file is
        // only logged and yields a null bitmap.
        try
        {
            photo = mContentResolver.openAssetFileDescriptor( photoURI, "r" );
            FileDescriptor photoFD = photo.getFileDescriptor();
            if ( photoFD != null )
            {
                retBitmap = BitmapFactory.decodeFileDescriptor( photoFD, null, null );
            }
        }
        catch ( FileNotFoundException e )
        {
            Log.i( DTAG, "File not found for contact Photo" );
        }
        finally
        {
            if ( photo != null )
            {
                try
                {
                    photo.close();
                }
                catch ( IOException e )
                {
                    Log.w( DTAG, "Unable to close Photo file descriptor" );
                }
            }
        }

        return retBitmap;
    }

    /**
     * Return first contact number matching a given contact
     *
     * @param contactEntry  - The contact entry
     * @return phone number or null if not found
     */
    public CTNumber getContactFirstNumber( CTEntry contactEntry )
    {

        // Fetching contact phone's numbers
        String[] queryArgs = { String.valueOf( contactEntry.contactID ) };

        Cursor contactPhonesCursor = mContentResolver.query( ContactsContract.Data.CONTENT_URI,
                CONTACT_ID_DETAILS_PROJECTION, CONTACT_ID_DETAILS_SELECTION, queryArgs, null );

        CTNumber contactNumber = null;

        if ( contactPhonesCursor == null )
        {
            Log.i( DTAG, "Request retrieve phone number of wrong contact" );
            return null;
        }

        if ( !contactPhonesCursor.moveToFirst() )
        {
            Log.w( DTAG, "Request to retrieve phone number of contact without number" );

            // Closing Cursor
            contactPhonesCursor.close();
            return null;
        }

        // Getting the first contact number
        while ( !contactPhonesCursor.isAfterLast() )
        {
            contactNumber = getNextContactNumber( contactPhonesCursor );
            if ( contactNumber != null )
            {
                break;
            }
        }

        // Closing Cursor
        contactPhonesCursor.close();
        return contactNumber;
    }


    /**
     * Return a contact matching a number
     * we notify the listeners with the contact or null if none found
     *
     * @param number the number to match
     */
    public void startContactMatch( final String number )
    {
        // A null number is ignored. Without contacts permission no task runs and no callback of
        // any kind is delivered.
        if ( number == null )
        {
            return;
        }

        if ( mPermissionUtils.hasReadContactsGranted() )
        {
            ContactMatchTask mContactMatchTask = new ContactMatchTask();
            mContactMatchTask.execute( number );
        }
    }


    /**
     * Return a contact corresponding to a number
     *
     * @param number the number to match
     * @param listener the listener to notify
     */
    public void startContactMatch( final String number, ContactsListener listener )
    {
        // Same rules as the single-argument variant, except that the result goes only to the given
        // listener.
        if ( number == null )
        {
            return;
        }

        if ( mPermissionUtils.hasReadContactsGranted() )
        {
            ContactMatchTask mContactMatchTask = new ContactMatchTask( listener );
            mContactMatchTask.execute( number );
        }
    }

    /**
     * Contact Match task
     */
    private static class ContactMatchTask extends AsyncTask<String, Void, Void>
    {
        private final static String[] PROJECTION = new String[]{
                PhoneLookup.DISPLAY_NAME,
                PhoneLookup.LABEL,
                PhoneLookup.TYPE,
                PhoneLookup._ID
        };

        // The column index for the primary NAME column
        private static final int NAME_INDEX = 0;

        // The column indexes for the LABEL and TYPE columns
        private static final int LABEL_INDEX = 1;
        private static final int TYPE_INDEX = 2;

        // The column index for the _ID column
        private static final int ID_INDEX = 3;

        private ContactsListener mListener = null;

        private ContactMatchTask() {}

        private ContactMatchTask(  ContactsListener listener )
        {
            mListener = listener;
        }

        /* (non-Javadoc)
         * @see android.os.AsyncTask#doInBackground(Params[])
         */
        @Override
        protected Void doInBackground( final String... args )
        {
            // The public entry points never pass null, so this only guards direct execute calls.
            if ( args[0] == null )
            {
                return null;
            }

            String number = args[0];
            final String displayName;
            final long contactID;
            final int type;
            final String label;

            // Define the URI to Query using the PhoneLookup Filter URI
            final Uri uri = Uri.withAppendedPath( PhoneLookup.CONTENT_FILTER_URI, Uri.encode( number ) );

            Cursor cursor = mContentResolver.query( uri, PROJECTION, null, null, null );

            // Fallback chain: the raw number first, then the number from formatNumber, then that
            // result with separators stripped. Each later query runs only when the one before
            // returned a null cursor, so `number` may hold a rewritten form from here on.
            if ( cursor == null )
            {
                Log.i( DTAG, "Null cursor - Unable to match contact with Number: " + number );

                // Trying with formatted number
                number = mVBPhoneUtils.formatNumber( number );
                Log.i( DTAG, "Trying with number " + number );

                final Uri uri2 = Uri.withAppendedPath( PhoneLookup.CONTENT_FILTER_URI,
                            Uri.encode( number ) );


                cursor = mContentResolver.query( uri2, PROJECTION, null, null, null );
            }

            if ( cursor == null )
            {
                Log.i( DTAG, "Null cursor on formatted Number: " + number );

                // Trying with stripped number
                number = PhoneNumberUtils.stripSeparators( number );

                final Uri uri3 = Uri.withAppendedPath( PhoneLookup.CONTENT_FILTER_URI, Uri.encode( number ) );

                cursor = mContentResolver.query( uri3, PROJECTION, null, null, null );
            }

            if ( cursor == null )
            {
                Log.i( DTAG, "Unable to match number " + args[0] );

                // With a listener, the not-matched callback runs on the worker thread.
                Message msg;
                if ( mListener == null )
                {
                    msg = Message.obtain( null, MSG_CONTACT_NOT_MATCHED, args[0] );
                    mContactLoadHandler.sendMessage( msg );
                }
                else
                {
                    mListener.onContactNumberNotMatched( args[0] );
                }

                return null;
            }

            // An empty cursor is not retried with the other number forms; only a null cursor falls
            // through to the next attempt. Not-matched is always reported with the caller's
            // original number, never the reformatted one.
            if ( !cursor.moveToFirst() )
            {   // The list was empty
                Log.i( DTAG, "Empty Cursor - Unable to match contact with number: " + number );

                // Closing cursor
                cursor.close();

                // Reporting follows the same listener-or-handler rule as a match.
                Message msg;
                if ( mListener == null )
                {
                    msg = Message.obtain( null, MSG_CONTACT_NOT_MATCHED, args[0] );
                    mContactLoadHandler.sendMessage( msg );
                }
                else
                {
                    mListener.onContactNumberNotMatched( args[0] );
                }

                return null;
            }

            // Get the ID, name and type
            contactID = cursor.getLong( ID_INDEX );
            displayName = cursor.getString( NAME_INDEX );
            type = cursor.getInt( TYPE_INDEX );

            // The label comes from the LABEL column only for a custom type; any other type uses
            // the platform's localized string for that type code. The cursor is still open here
            // and is closed just below.
            if ( type == ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM )
            {
                label = cursor.getString( LABEL_INDEX );
            }
            else
            {
                label = mContext.getResources().getString(
                        ContactsContract.CommonDataKinds.Phone.getTypeLabelResource( type ) );
            }

            // Closing cursor
            cursor.close();

            // The stored number is the caller's original, but type, display formatting and country
            // below are computed from `number`, which may be the formatted or stripped variant
            // used for the successful lookup.
            CTNumber ctNumber = new CTNumber( contactID, displayName, args[0] );
            ctNumber.setLabel( label );
            ctNumber.setType( mVBPhoneUtils.getNumberType( mContext, number ) );
            ctNumber.setFormattedNumber( mVBPhoneUtils.formatNumberForDisplay( number ) );
            ctNumber.setNumberCountry( mVBPhoneUtils.getNumberCountry( number ) );


            Log.i( DTAG, "Number " + args[0] + " Matched " + ctNumber.getName() );

            Message msg;
            // With a per-call listener, the callback runs directly on the AsyncTask worker thread
            // and no registered listener hears of it. Without one, the result goes through the
            // handler, so every registered listener is notified on the handler's thread.
            if ( mListener == null )
            {
                msg = Message.obtain( null, MSG_CONTACT_MATCHED, ctNumber );
                mContactLoadHandler.sendMessage( msg );
            }
            else
            {
                mListener.onContactNumberMatched( ctNumber );
            }

            return null;
        }
    }

    /**
     * Like getContactNumbers, this returns null for a null cursor or a contact without emails, and
     * a list otherwise.
     */
    public List<CTEmail> getContactEmails( long contactId )
    {

        // Fetching contact emails
        String[] queryArgs = { String.valueOf( contactId ) };

        Cursor contactEmailsCursor = mContentResolver.query( ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                CONTACT_ID_EMAILS_PROJECTION, CONTACT_ID_EMAILS_SELECTION, queryArgs, null );

        if ( contactEmailsCursor == null )
        {
            Log.i( DTAG, "Request retrieve emails of wrong contact" );
            return null;
        }

        // moveToFirst both positions the cursor and detects a contact without email rows.
        if ( !contactEmailsCursor.moveToFirst() )
        {
            // Closing Cursor
            contactEmailsCursor.close();
            return null;
        }

        List<CTEmail> contactEmails = new ArrayList<>();
        CTEmail nextContactEmail;
        while ( !contactEmailsCursor.isAfterLast() )
        {
            nextContactEmail = getNextContactEmail( contactId, contactEmailsCursor );
            if ( nextContactEmail != null )
            {
                contactEmails.add( nextContactEmail );
            }
        }

        contactEmailsCursor.close();
        return contactEmails;
    }

    private static CTEmail getNextContactEmail( long contactId, Cursor contactEmailCursor )
    {
        final int addressIndex = contactEmailCursor.getColumnIndex( ContactsContract.CommonDataKinds.Email.DATA );
        final int typeIndex = contactEmailCursor.getColumnIndex( ContactsContract.CommonDataKinds.Email.TYPE );
        final int labelIndex = contactEmailCursor.getColumnIndex( ContactsContract.CommonDataKinds.Email.LABEL );

        if ( contactEmailCursor.isAfterLast() )
        {
            return null;
        }
        String address;
        // The label starts as "" but is always reassigned by one of the branches below.
        String label = "";
        int type;

        address = contactEmailCursor.getString( addressIndex );

        type = contactEmailCursor.getInt( typeIndex );
        // Only TYPE_CUSTOM takes the stored LABEL column; all other types use the
        // localized type label.
        if ( type == ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM )
        {
            label = contactEmailCursor.getString( labelIndex );
        }
        else
        {
            label = mContext.getResources().getString(
                    ContactsContract.CommonDataKinds.Email.getTypeLabelResource( type ) );
        }

        CTEmail ctEmail = new CTEmail( contactId, address, label );

        // The cursor advances one row per call, which is what lets the loop in getContactEmails
        // end.
        contactEmailCursor.moveToNext();
        return ctEmail;
    }

    /**
     * Method used to notify listeners that contacts were loaded
     */
    private static void notifyContactsLoaded()
    {
        // Iterates the shared listener list directly, so a listener that registers or unregisters
        // from inside this callback changes the list while it is being traversed.
        for ( ContactsListener listener : mContactsListeners )
        {
            listener.onContactsLoaded();
        }
    }

    /**
     * Method used to notify listeners that contact number was matched
     *
     * @param contactNumber the @CTNumber matched
     */
    private static void notifyContactNumberMatched( CTNumber contactNumber )
    {
        for ( ContactsListener listener : mContactsListeners )
        {
            listener.onContactNumberMatched( contactNumber );
        }
    }

    /**
     * Method used to notify number that was not matched
     *
     * @param number the number not matched
     */
    private static void notifyContactNumberNotMatched( String number )
    {
        for ( ContactsListener listener : mContactsListeners )
        {
            listener.onContactNumberNotMatched( number );
        }
    }

    /**
     * Register a new contact listener to the list of already registered listeners
     *
     * @param contactsListener the listener to be added
     */
    public static void registerContactsListener( ContactsListener contactsListener )
    {
        Log.i( DTAG, "Request to register contacts listener " + contactsListener );

        // Registering the same listener twice has no effect.
        if ( mContactsListeners.contains( contactsListener ) )
        {
            // Already added
            return;
        }

        // Listeners are notified in registration order.
        mContactsListeners.add( contactsListener );

        // Informing immediately if contacts are already there
        if ( !mContactsList.isEmpty() )
        {
            notifyContactsLoaded();
        }
    }

    /**
     * Unregister a listener from the list of already registered listeners
     *
     * @param contactsListener the listener to be removed
     */
    public static void unRegisterContactsListener( ContactsListener contactsListener )
    {
        Log.i( DTAG, "Request to unregister contacts listener " + contactsListener );
        // Removing a listener that was never registered has no effect.
        mContactsListeners.remove( contactsListener );
    }

    /**
     * Interface used when the contacts are loaded to notify any interested fragment.
     */
    public interface ContactsListener
    {
        /**
         * Callback used to notify when loading of contact complete.
         */
        public void onContactsLoaded();

        /**
         * Callback used to notify when loading of contact failed
         */
        public void onContactsLoadError();

        /**
         * Callback used to notify when contact number matched.
         */
        public void onContactNumberMatched( CTNumber contactNumber );

        /**
         * Callback used to notify when contact number not matched.
         */
        public void onContactNumberNotMatched( String number );

        /**
         * Callback used to notify when contact entry changed.
         */
        public void onContactEntryChanged( CTEntry contactEntry );
    }
}
