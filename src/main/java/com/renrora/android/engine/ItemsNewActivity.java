/*
 * Form for submitting a new item. The layout id is set in the constructor, and onCreate binds the
 * form widgets. On the first onStart, share-intent extras are copied into the fields: either a
 * shared image's file path looked up through MediaStore, or a title and a URL pulled from the
 * shared text. refresh then shows the fields that the current kind flags (isMagic, isPicture,
 * isQuote, isLink) call for. The gallery picker result can also set strImageUri. Submit validates
 * the fields, posts them to the current service's /api/items.xml in a BackgroundTask, and
 * postExecuteItemsCreate restores the form and closes the activity when the response carries no
 * error.
 */
package com.renrora.android.engine;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.renrora.api.ApiHelpers;
import com.renrora.api.Http;
import com.renrora.api.RenroraResponse;
import com.renrora.api.pojo.Item;

import java.util.ArrayList;

/**
* Activity launched to let a user submit a new <code>Item</code>
*
* @see Item
*/
public class ItemsNewActivity extends RenroraActivity
{
    /**
     * Tag used for this activity's log calls.
     */
    public static final String TAG = "ItemNewActivity";
    
    /** UI Elements for different states */
    private TextView tvItemsNewMainTitle, tvItemsNewTitle, tvItemsNewImage, tvItemsNewImageInfo, tvItemsNewUrl, tvItemsNewBody, tvItemsNewCounter;
    private EditText etItemsNewTitle, etItemsNewUrl, etItemsNewBody, etItemsNewTags;
    private Button btnItemsNewImage, btnItemsNewSubmit;
    private ProgressBar pbItemsNewLoading;
    private CheckBox cbItemsNewFacebook;
    
    /** URI to be shared when a picture is posted */
    public Uri uri;
    
    /** String of the URI to be shared when a picture is posted */
    public String strImageUri = "";
    
    /** True once the share's extras are in the fields, so that a later start keeps what the user typed */
    private boolean blShareApplied = false;
    
    /** Constructor : sets the layout */
    public ItemsNewActivity()
    {
        // Set in the constructor, so the layout id is in place before onCreate runs.
        iMainLayout = R.layout.item_new;
    }
    
    /**
	 * Initialize the different elements of the layout
	 * 
	 * @see Activity#onCreate
	 */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The findViewById calls below rely on the content view already being set, because this
        // class never calls setContentView itself.
        super.onCreate(savedInstanceState);
        
        tvItemsNewMainTitle = (TextView) findViewById(R.id.tvItemsNewMainTitle);
        pbItemsNewLoading = (ProgressBar) findViewById(R.id.pbItemsNewProgress);
        tvItemsNewTitle = (TextView) findViewById(R.id.tvItemsNewTitle);
        etItemsNewTitle = (EditText) findViewById(R.id.etItemsNewTitle);
        tvItemsNewImage = (TextView) findViewById(R.id.tvItemsNewImage);
        btnItemsNewImage = (Button) findViewById(R.id.btnItemsNewImage);
        tvItemsNewImageInfo = (TextView) findViewById(R.id.tvItemsNewImageInfos);
        tvItemsNewUrl = (TextView) findViewById(R.id.tvItemsNewUrl);
        etItemsNewUrl = (EditText) findViewById(R.id.etItemsNewUrl);
        tvItemsNewBody = (TextView) findViewById(R.id.tvItemsNewBody);
        tvItemsNewCounter = (TextView) findViewById(R.id.tvItemsNewCounter);
        etItemsNewBody = (EditText) findViewById(R.id.etItemsNewBody);
        etItemsNewTags = (EditText) findViewById(R.id.etItemsNewTagNames);
        btnItemsNewSubmit = (Button) findViewById(R.id.btnItemsNewSubmit);
        cbItemsNewFacebook = (CheckBox) findViewById(R.id.cbItemsNewFacebook);
        
        // The progress bar stays hidden until a submit starts. The counter shows only for the
        // character-limited quote service in refresh.
        pbItemsNewLoading.setVisibility(View.INVISIBLE);
        tvItemsNewCounter.setVisibility(View.GONE);
        
        // Set preference for the Facebook sharing
        boolean checkCbFb = ActivityHelper.getBooleanPreference(this, "settings", "auto_share_fb", true);
        // The Facebook preference defaults to true when unset. The checkbox stays hidden, but its
        // state is still written back to the preference on submit.
        cbItemsNewFacebook.setChecked(checkCbFb);
        cbItemsNewFacebook.setVisibility(View.GONE);
    }
    
    /**
	 * On the first start, checks if the activity has been launched through a share intent, 
	 * in order to retrive datas and refresh the UI
	 * 
	 * @see Activity#onStart
	 */
    @Override
    public void onStart()
    {
        // onStart runs each time the activity becomes visible, including after the image picker
        // returns. Extras are applied only once, but refresh runs on every start.
        super.onStart();
        
        Intent intent = this.getIntent();
        if (intent != null && !blShareApplied)
        {
            blShareApplied = true;
            Bundle bundle = intent.getExtras();
            
            if (bundle != null)
            {
                // A shared image arrives as a Uri in EXTRA_STREAM. When one is present, the title
                // and text extras are not copied into the fields.
                uri = (Uri) bundle.get(Intent.EXTRA_STREAM);
                
                // other args to handle
                CharSequence text = bundle.getCharSequence(Intent.EXTRA_TEXT);
                CharSequence title = bundle.getCharSequence(Intent.EXTRA_TITLE);
                
                Log.d(TAG, "URI (stream) ! " + uri);
                Log.d(TAG, "TEXT ! " + text);
                Log.d(TAG, "TITLE ! " + title);
                
                if (uri != null)
                {
                    System.out.println("URI ==> " + uri.toString());
                    try
                    {
                        String[] proj =
                        { MediaStore.Images.Media.DATA };
                        // Looks up the file path from MediaStore's DATA column. A null cursor, an
                        // empty cursor or a missing column throws, the exception is caught, and
                        // strImageUri keeps its earlier value.
                        Cursor cursor = managedQuery(uri, proj, null, null, null);
                        
                        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                        cursor.moveToFirst();
                        strImageUri = cursor.isNull(column_index) ? "" : cursor.getString(column_index);
                    }
                    catch (Exception except)
                    {
                        except.printStackTrace();
                    }
                    
                    // The info line reports whether a file path was found for the shared image.
                    if (strImageUri != null && !strImageUri.equals(""))
                    {
                        Log.i(TAG, "Image uri !!!: " + strImageUri);
                        tvItemsNewImageInfo.setText(this.getResources().getString(R.string.image_retrieved));
                    }
                    else
                        tvItemsNewImageInfo.setText(this.getResources().getString(R.string.ue_image_error));
                }
                else
                // Handle share only if no image has been shared
                {
                    // For quote items the shared title also fills the body, because quote
                    // submissions need a body.
                    if (title != null && title.length() > 0) // Title common to all services
                    {
                        etItemsNewTitle.setText(title);
                        
                        if (isQuote) // Body only for quote
                        {
                            etItemsNewBody.setText(title);
                        }
                    }
                    
                    if (text != null && text.length() > 0)
                    {
                        // Search for an URL
                        ArrayList<String> textAndUrl = ApiHelpers.extractUrlFromString(text.toString());
                        if (textAndUrl.get(1) != null && textAndUrl.get(1).length() > 0)
                        {
                            etItemsNewUrl.setText(textAndUrl.get(1));
                            
                            if (isLink) // Body only common to link
                            {
                                etItemsNewBody.setText(textAndUrl.get(0));
                            }
                        }
                    }
                }
            }
        }
        
        refresh();
    }
    
    /**
	 * Invoked pressing the button to retrieve an image given from your phone gallery
	 * 
	 * @param v 
	 */
    public void onBtnItemImageClicked(View v)
    {
        // Opens a picker for any image type. The result returns to onActivityResult under request
        // code 1.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, 1);
    }
    
    /*
	 * Ignored in this activity
	 */
    @Override
    public void onBtnItemsNewClicked(View v)
    {
    }
    
    /**
	 * Invoked when clicking on the submit button
	 * Retrieve all the informations from the fields and send them to the server
	 * 
	 * @param v 
	 */
    public void onBtnItemNewSubmitClicked(View v)
    {
        String strTitle = etItemsNewTitle.getText().toString();
        String strUrl = etItemsNewUrl.getText().toString();
        String strBody = etItemsNewBody.getText().toString();
        String strTagNames = etItemsNewTags.getText().toString();
        boolean isCbFbChecked = cbItemsNewFacebook.isChecked();
        
        // Update preference for the Facebook sharing
        ActivityHelper.addBooleanPreference(this, "settings", "auto_share_fb", isCbFbChecked);
        
        // Nothing is sent and no message is shown here unless both the connection check and the
        // session check pass.
        if (checkConnexion() && checkSession())
        {
            // A submit is accepted when an image path exists, or the item is a quote or a link, or
            // it is magic with both a title and a body. For example, a magic item titled "Cat"
            // with an empty body gets the required-fields toast, and so does a picture item with
            // no image.
            if (!strImageUri.equals("") || isQuote || isLink || (isMagic && (!strTitle.equals("")) && !strBody.equals("")))
            {
                // The button stays disabled until postExecuteItemsCreate re-enables it, which
                // prevents a second submit while one is in flight.
                btnItemsNewSubmit.setEnabled(false);
                btnItemsNewSubmit.setText(this.getResources().getString(R.string.sending));
                pbItemsNewLoading.setVisibility(View.VISIBLE);
                
                Bundle bParams = new Bundle();
                
                addLocale(bParams);
                
                if (!strImageUri.equals(""))
                    bParams.putString("image", strImageUri);
                
                // Empty fields are left out of the request. A non-empty title goes under
                // "link_title" for links and under "title" for every other kind.
                if (!strTitle.equals(""))
                {
                    if (isLink)
                        bParams.putString("link_title", strTitle);
                    else
                        bParams.putString("title", strTitle);
                }
                
                if (!strUrl.equals(""))
                    bParams.putString("link_url", strUrl);
                
                if (!strBody.equals(""))
                    bParams.putString("body", strBody);
                
                if (!strTagNames.equals(""))
                    bParams.putString("tag_names", strTagNames);
                
                bParams.putString("from", renrora.getFrom());
                
                // A POST over HTTPS to the current service's host, signed with the current user's
                // auth, run off the UI thread by BackgroundTask.
                Http http = new Http("POST", "https://" + renrora.getCurrentService().getHost() + "/api/items.xml", bParams, renrora.getCurrentUser().getAuth());
                new BackgroundTask().execute(3, http);
            }
            else
            {
                Toast.makeText(this, this.getResources().getString(R.string.item_fields_required), Toast.LENGTH_LONG).show();
            }
        }
    }
    
    /**
	 * Executed when an Activity has returned.
	 */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only the image-picker request is handled. A cancelled pick leaves uri and strImageUri as
        // they were.
        if (requestCode == 1)
        {
            if (resultCode == RESULT_OK)
            {
                uri = data.getData();
                
                if (uri != null)
                {
                    // Content URIs are resolved to a path through MediaStore, and file URIs give
                    // their path directly. Any other scheme leaves strImageUri unchanged.
                    String scheme = uri.getScheme();
                    
                    if (scheme.equals("content"))
                    {
                        String[] proj =
                        { MediaStore.Images.Media.DATA };
                        Cursor cursor = managedQuery(uri, proj, null, null, null);
                        
                        if (cursor != null)
                        {
                            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                            cursor.moveToFirst();
                            strImageUri = cursor.isNull(column_index) ? "" : cursor.getString(column_index); // String of image URL
                            System.out.println("Image uri : " + strImageUri);
                        }
                    }
                    else if (scheme.equals("file"))
                    {
                        strImageUri = uri.getPath();
                    }
                    
                    // Only success updates the info line here. A failed lookup leaves the previous
                    // message in place.
                    if (!strImageUri.equals(""))
                    {
                        tvItemsNewImageInfo.setText(this.getResources().getString(R.string.image_retrieved));
                    }
                }
            }
        }
    }
    
    /**
	 * Refreshes the UI: main title and visible fields depending on the item type
	 */
    @Override
    public void refresh()
    {
        Log.i(TAG, "refresh()");
        
        // Set main title
        tvItemsNewMainTitle.setText(String.format(this.getResources().getString(R.string.item_create_message), renrora.getCurrentService().getItemName()));
        
        // Set states of the views
        btnItemsNewImage.setVisibility(View.GONE);
        // Optional fields are hidden first, and the first true kind flag (checked in the order
        // magic, picture, quote, link) shows its own fields again. The body field is never hidden
        // here.
        tvItemsNewImage.setVisibility(View.GONE);
        tvItemsNewTitle.setVisibility(View.GONE);
        etItemsNewTitle.setVisibility(View.GONE);
        tvItemsNewUrl.setVisibility(View.GONE);
        etItemsNewUrl.setVisibility(View.GONE);
        
        if (isMagic)
        {
            tvItemsNewImage.setText(this.getResources().getString(R.string.item_new_image));
            // The "* " prefix marks the title and body as required for magic items, matching the
            // check in onBtnItemNewSubmitClicked.
            tvItemsNewTitle.setText("* " + this.getResources().getString(R.string.item_new_title));
            tvItemsNewBody.setText("* " + this.getResources().getString(R.string.item_new_localisation));
            
            btnItemsNewImage.setVisibility(View.VISIBLE);
            tvItemsNewImage.setVisibility(View.VISIBLE);
            tvItemsNewTitle.setVisibility(View.VISIBLE);
            etItemsNewTitle.setVisibility(View.VISIBLE);
        }
        else if (isPicture)
        {
            btnItemsNewImage.setVisibility(View.VISIBLE);
            tvItemsNewImage.setVisibility(View.VISIBLE);
            tvItemsNewTitle.setVisibility(View.VISIBLE);
            etItemsNewTitle.setVisibility(View.VISIBLE);
        }
        else if (isQuote)
        {
            // Quote items label the body field as the required label.
            String strLabel = this.getResources().getString(R.string.label);
            tvItemsNewBody.setText("* " + strLabel);
            
            if (renrora.getCurrentService().getId() == 28) // service with a character limit
            {
                // The counter becomes visible, and mTextEditorWatcher updates it as the body
                // changes.
                tvItemsNewCounter.setVisibility(View.VISIBLE);
                etItemsNewBody.addTextChangedListener(mTextEditorWatcher);
            }
        }
        else if (isLink)
        {
            tvItemsNewUrl.setVisibility(View.VISIBLE);
            etItemsNewUrl.setVisibility(View.VISIBLE);
            tvItemsNewTitle.setVisibility(View.VISIBLE);
            etItemsNewTitle.setVisibility(View.VISIBLE);
        }
        
    }
    
    /**
	 * TextWatcher which allows the user to know how many characters are remaining to reach the limit
	 * (140 characters)
	 * 
	 * @see TextWatcher
	 */
    private final TextWatcher mTextEditorWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }
        
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            // The remaining count may go below zero. For example, 150 characters gives -10 and
            // turns the counter red, while 140 gives 0 and stays grey.
            int ret = 140 - s.length();
            
            if (ret < 0)
            {
                tvItemsNewCounter.setTextColor(getResources().getColor(R.color.red));
            }
            else
            {
                tvItemsNewCounter.setTextColor(getResources().getColor(R.color.grey));
            }
            
            tvItemsNewCounter.setText(ActivityHelper.pluralize(ret, getResources().getString(R.string.character_left), getResources().getString(R.string.characters_left)));
            
        }
        
        public void afterTextChanged(Editable s)
        {
        }
    };
    
    /**
	 * Called when an <code>Item</code> has been created
	 * Refresh the UI in order to show that "sending process" has been processed
	 * 
	 * @param response the http response
	 */
    @Override
    public void postExecuteItemsCreate(RenroraResponse response)
    {
        // The progress bar is hidden and the button restored whatever the response, so a failed
        // create leaves the form filled in for another try. The activity closes only when the
        // error message string is empty.
        super.postExecuteItemsCreate(response);
        
        String msg = response.getErrorsMessagesString();
        
        pbItemsNewLoading.setVisibility(View.INVISIBLE);
        btnItemsNewSubmit.setEnabled(true);
        btnItemsNewSubmit.setText(this.getResources().getString(R.string.item_new_submit));
        
        // Log the created item
        Item item = response.getFirstItem();
        // getFirstItem can be null; the item is only logged when one came back.
        if (item != null)
        {
            String strOutput = item.toString();
            Log.d(TAG, strOutput);
        }
        
        // Close activity when item has correctly been created
        if (msg.equals(""))
            closeActivity();
    }
}
