/*
 * Passes a note to an installed note app through an intent and reports the outcome to a
 * PlatformActionListener. The caller sets the platform and listener with setListeners and the note
 * content with setContent before the page is shown. onCreate then builds the intent and starts it
 * for a result, and onActivityResult closes the page and calls onComplete or onCancel. A failure
 * to launch goes to onError instead.
 */
package cn.sharesdk.evernote;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import cn.sharesdk.framework.FakeActivity;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class ShareNoteDialog extends FakeActivity {
    private Platform platform;
    private PlatformActionListener listener;
    private String notebookGuid;
    private String title;
    private ArrayList<EvernoteResource<?>> items;
    private String[] tags;

    public void setListeners(Platform platform, PlatformActionListener listener) {
    	this.platform = platform;
    	this.listener = listener;
    }

    public void setContent(String notebookGuid, String title, ArrayList<EvernoteResource<?>> items, String[] tags) {
        this.notebookGuid = notebookGuid;
        this.title = title;
        this.items = items;
        this.tags = tags;
    }

    @Override
    public void onCreate() {
        try {
            // The request code 1 is not checked when the result returns. Any failure to start,
            // such as no activity handling the action, closes the page and is reported through
            // onError.
            activity.startActivityForResult(createIntent(), 1);
        }
        catch (Throwable t) {
            finish();
            if (listener != null) {
            	listener.onError(platform, Platform.ACTION_SHARE, t);
            }
        }
    }

    /**
     * The title extra is always added, even when it is null. The notebook guid is added only when
     * it is set.
     */
    private Intent createIntent() {
        final String ACTION_CREATE_NEW_NOTE = "com.evernote.action.CREATE_NEW_NOTE";
        final String EXTRA_NOTEBOOK_GUID = "NOTEBOOK_GUID";
        final String EXTRA_TAG_NAME_LIST = "TAG_NAME_LIST";
        
        Intent intent = new Intent(ACTION_CREATE_NEW_NOTE);

        if (notebookGuid != null) {
            intent.putExtra(EXTRA_NOTEBOOK_GUID, notebookGuid);
        }
        
        intent.putExtra(Intent.EXTRA_TITLE, title);

        if (items != null) {
            // text items are joined into the note body, files are attached
            StringBuilder textBuffer = new StringBuilder();
            ArrayList<Uri> uris = new ArrayList<Uri>();
            
        	for (EvernoteResource<?> item : items) {
    			// Text pieces are appended with no separator, so "a" then "b" give "ab". Content
    			// that is neither a String nor a File is dropped, and both extras are set even
    			// when they are empty.
    			if (item.content instanceof String) {
            		textBuffer.append(String.valueOf(item.content));
            	} else if (item.content instanceof File) {
            		uris.add(Uri.fromFile((File) item.content));
            	}
			}

            intent.putExtra(Intent.EXTRA_TEXT, textBuffer.toString());
            intent.putExtra(Intent.EXTRA_STREAM, uris);
        }

        // Tags are copied into an ArrayList and added only when there is at least one.
        if (tags != null && tags.length > 0) {
            ArrayList<String> tagList = new ArrayList<String>();
            for (String tag : tags) {
                tagList.add(tag);
            }
            intent.putExtra(EXTRA_TAG_NAME_LIST, tagList);
        }

        return intent;
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// finish runs first, so the page closes whatever the result turns out to be.
    	finish();
        // Only RESULT_OK counts as success. Every other result code is reported as a cancel.
        if (resultCode == Activity.RESULT_OK) {
        	HashMap<String, Object> res = new HashMap<String, Object>();
        	if (data != null) {
	        	Bundle extras = data.getExtras();
        		if (extras != null) {
	                // The map gets a "guid" key only when the reply carries extras, and its value
	                // is null if "note_guid" is absent.
	                res.put("guid", extras.get("note_guid"));
	        	}
        	}
        	
            if (listener != null) {
            	listener.onComplete(platform, Platform.ACTION_SHARE, res);
            }
        } 
        else {
        	if (listener != null) {
            	listener.onCancel(platform, Platform.ACTION_SHARE);
            }
        }
    }
    
}
