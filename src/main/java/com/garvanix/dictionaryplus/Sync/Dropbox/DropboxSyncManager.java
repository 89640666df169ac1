/*
 * Dropbox-backed SyncManager kept as a singleton. When an account is linked, the constructor opens
 * the default datastore, registers itself for sync status changes, takes the "words" table and
 * reads the device id. A DbxException there shows a toast and sets hasError. Incoming datastore
 * data starts a normal sync through DictionaryUtils, and sync releases the mapping helper,
 * datastore and manager and clears the singleton.
 */
package com.garvanix.dictionaryplus.Sync.Dropbox;

import android.content.Context;
import android.widget.Toast;

import com.dropbox.sync.android.DbxAccountManager;
import com.dropbox.sync.android.DbxDatastore;
import com.dropbox.sync.android.DbxDatastoreManager;
import com.dropbox.sync.android.DbxException;
import com.dropbox.sync.android.DbxTable;
import com.garvanix.dictionaryplus.DictionaryUtils;
import com.garvanix.dictionaryplus.R;
import com.garvanix.dictionaryplus.Sync.SyncManager;

public class DropboxSyncManager extends SyncManager implements DbxDatastore.SyncStatusListener {
	
	private static  DropboxSyncManager instance;
	private Context context;
	private DbxTable wordsTable;
	private DbxDatastore datastore;
	private DbxDatastoreManager datastoreManager;
	private DropboxMappingHelper mappingHelper;
	/**
	 * linked records only whether an account was linked when this instance was built; hasError is
	 * set when opening the datastore failed.
	 */
	private  boolean hasError = false, cancelled = false, linked;
	private static String androidId;
	
	public static synchronized DropboxSyncManager getInstance(Context context) {
		if (instance== null)
			instance = new DropboxSyncManager(context);
		return instance;
	}
	
	private DropboxSyncManager (Context context) {
		super();
		this.context = context;
		mappingHelper = DropboxMappingHelper.getInstance(context);

		DbxAccountManager dbxAccountManager =  DbxAccountManager.getInstance(context, "YOUR_DROPBOX_APP_KEY", "YOUR_DROPBOX_APP_SECRET");
    	linked = dbxAccountManager.hasLinkedAccount(); 
    	// With no linked account the datastore fields stay null, which is why sync checks them
    	// before closing.
    	if (linked) {
        	try {
            	datastoreManager = DbxDatastoreManager.forAccount(dbxAccountManager.getLinkedAccount());
	         	datastore =  datastoreManager.openOrCreateDatastore(DbxDatastoreManager.DEFAULT_DATASTORE_ID);
	         	datastore.addSyncStatusListener(this);
	            wordsTable =  datastore.getTable("words");
	            androidId = DictionaryUtils.getAndroidId(context);
			} catch (DbxException.Unauthorized e) {
				Toast.makeText(context, context.getString(R.string.dropboxLinkingRevoked), Toast.LENGTH_LONG).show();
	    		hasError= true;
			} catch (DbxException e) {
				e.printStackTrace();
				hasError = true;
				Toast.makeText(context, context.getString(R.string.dropboxErrorConnection) +". "+context.getString(R.string.reopenApp), Toast.LENGTH_LONG).show();
			}
    	}
	}
    
	/**
	 * Closes the datastore the constructor opened, if it could, before shutting the manager down,
	 * and clears the singleton, so the next getInstance reconnects.
	 */
	@Override
	public void sync() {
		mappingHelper.close();
		if (datastore != null)
			datastore.close();
		if (datastoreManager != null)
			datastoreManager.shutDown();
		instance = null;
	}


	@Override
	public void onDatastoreStatusChange(DbxDatastore ds) {
		if (datastore.getSyncStatus().hasIncoming)//Solo in caso di arrivo di dati, faccio partire il sync
			DictionaryUtils.startSync(context, "typeSyncNormalIntent");
	}


	@Override
	public boolean isAvailable() {
		// Returns the cancelled flag, which starts as false.
		return cancelled;
	}
}
