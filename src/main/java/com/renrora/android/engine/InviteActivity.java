/*
 * screen1 decides what is listed. "invite" shows every phone contact that has an e-mail. "follow"
 * sends all those e-mails to the server and lists the members it matches. "invite_facebook" asks
 * for the friends through the session's Facebook client. Row toggles set a per-contact flag, and
 * the main button then posts one invitation for the ticked contacts' e-mails or starts one follow
 * per ticked member. The invitation reply comes back through postExecuteTask, and btnInviteNext
 * shows screen2 once before finishing.
 */
package com.renrora.android.engine;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.renrora.api.Http;
import com.renrora.api.RenroraResponse;
import com.renrora.api.pojo.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * Invites or follows the phone's contacts, opened with "screen1" ("invite", "follow" or "invite_facebook")
 * and an optional "screen2" that btnInviteNext goes on to.
 */
public class InviteActivity extends RenroraActivity {
	public static final String TAG = "InviteActivity";
	/**
	 * The task number that postExecuteTask below checks to show the invitation result.
	 */
	protected static final int TASK_INVITATIONS_CREATE = 80;

	/**
	 * screen is the screen being shown; screen2 is the next one, cleared once it has been shown.
	 */
	protected String screen, screen2;
	/** The phone's contacts that have an e-mail, and those that the current screen lists. */
	protected ArrayList<ContactUser> phoneContacts = new ArrayList<ContactUser>();
	/**
	 * The list the adapter shows, refilled by display() and, on the follow screen, by
	 * postExecuteUsersIndex.
	 */
	protected ArrayList<ContactUser> contacts = new ArrayList<ContactUser>();
	protected ArrayAdapter<ContactUser> contactAdapter;
	protected TextView tvInviteLabel;
	protected Button btnInviteFollowContact;

	public InviteActivity() {
		iMainLayout = R.layout.invite;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tvInviteLabel = (TextView) findViewById(R.id.tvInviteLabel);
		btnInviteFollowContact = (Button) findViewById(R.id.btnMessageBarInviteFollowContact);
		// Each toggle carries its ContactUser as its tag, which is how onTbtnContactUserRowClicked
		// finds the contact. Its checked state is restored from the flags on every bind, because
		// rows are recycled.
		contactAdapter = new ArrayAdapter<ContactUser>(this, R.layout.contact_user_row, contacts) {
			@Override
			public View getView(int position, View view, ViewGroup parent) {
				if (view == null) view = getLayoutInflater().inflate(R.layout.contact_user_row, parent, false);
				ContactUser cu = getItem(position);
				((TextView) view.findViewById(R.id.tvContactUserRowDisplayName)).setText(cu.displayName);
				((TextView) view.findViewById(R.id.tvContactUserRowInfos)).setText(cu.renroraLogin != null ? "@" + cu.renroraLogin : TextUtils.join(", ", cu.emails));
				ToggleButton tbtn = (ToggleButton) view.findViewById(R.id.tbtnContactUserRow);
				tbtn.setTag(cu);
				tbtn.setChecked(cu.toInvite || cu.toFollow);
				return view;
			}
		};
		((ListView) findViewById(R.id.lvInviteContacts)).setAdapter(contactAdapter);

		Bundle b = getIntent().getExtras();
		screen2 = b != null ? b.getString("screen2") : null;
		// With no extras the first screen defaults to "invite".
		display(b != null ? b.getString("screen1") : null);
	}

	/** Lists the contacts of a screen: all for "invite", the members among them for "follow" (once the server named them). */
	protected void display(String s) {
		screen = s != null ? s : "invite";
		contacts.clear();
		// Contacts are reloaded on every display as new objects, so ticks from a previous screen
		// don't carry over.
		phoneContacts = loadContacts();
		btnInviteFollowContact.setVisibility(View.VISIBLE);
		if (screen.equals("follow")) {
			tvInviteLabel.setText(R.string.invite_find_friends);
			btnInviteFollowContact.setText(R.string.ub_follow);
			String emails = "";
			for (ContactUser cu : phoneContacts) emails += cu.getEmailsString();
			Bundle params = new Bundle();
			addLocale(params);
			params.putString("emails", emails);
			// Sent without auth; the list stays empty until postExecuteUsersIndex fills it.
			new BackgroundTask().execute(72, new Http("GET", "http://www.social-app.example/api/users.xml", params, null));
			// the label says no_contact only once the answer came with no member
			contactAdapter.notifyDataSetChanged();
			return;
		} else if (screen.equals("invite_facebook")) {
			// This screen has no invite or follow button.
			btnInviteFollowContact.setVisibility(View.GONE);
			try {
				renrora.mFacebook.request("me/friends", new Bundle(), "GET");
			} catch (Exception e) {
				// the friends come with a Facebook session
				Log.e(TAG, "facebook friends", e);
				// The error is shown in the label instead of the list, and contacts stays empty.
				tvInviteLabel.setText(R.string.fb_friends_retrieving_error);
			}
		} else {
			tvInviteLabel.setText(R.string.invite_message);
			btnInviteFollowContact.setText(R.string.invite_message_ok);
			contacts.addAll(phoneContacts);
		}
		showContacts();
	}

	protected void showContacts() {
		contactAdapter.notifyDataSetChanged();
		// The no-contact text is skipped on the Facebook screen.
		if (contacts.isEmpty() && !screen.equals("invite_facebook")) tvInviteLabel.setText(R.string.no_contact);
	}

	/** The phone's contacts that have an e-mail, one per contact with its e-mails (lower case), by name. */
	protected ArrayList<ContactUser> loadContacts() {
		ArrayList<ContactUser> result = new ArrayList<ContactUser>();
		HashMap<String, ContactUser> byId = new HashMap<String, ContactUser>();
		// The cursor gives one row per e-mail address, so a contact with several addresses comes
		// back several times.
		Cursor c = getContentResolver().query(Email.CONTENT_URI, new String[] { Email.CONTACT_ID, Email.DISPLAY_NAME, Email.DATA }, null, null, null);
		while (c != null && c.moveToNext()) {
			String email = c.getString(2);
			if (email == null) continue;
			// Rows are grouped by contact id: a contact with two addresses becomes one ContactUser
			// holding both, lower-cased.
			ContactUser cu = byId.get(c.getString(0));
			if (cu == null) {
				// A contact with no display name is shown by its first e-mail.
				cu = new ContactUser(c.getString(1) != null ? c.getString(1) : email, new ArrayList<String>());
				byId.put(c.getString(0), cu);
				result.add(cu);
			}
			cu.emails.add(email.toLowerCase());
		}
		if (c != null) c.close();
		// Sorted by ContactUser's natural order.
		Collections.sort(result);
		return result;
	}

	/*
	 * Events
	 */

	public void onTbtnContactUserRowClicked(View v) {
		ContactUser cu = (ContactUser) v.getTag();
		boolean checked = ((ToggleButton) v).isChecked();
		// The same toggle sets toFollow on the follow screen and toInvite on the others.
		if (screen.equals("follow")) cu.toFollow = checked;
		else cu.toInvite = checked;
	}

	/** Invites the ticked contacts, or follows the ticked members. */
	public void onBtnInviteFollowContactClicked(View v) {
		if (!checkSession()) return;
		if (screen.equals("follow")) {
			for (ContactUser cu : contacts) {
				// Starts one follow request per ticked member.
				if (cu.toFollow) taskFollowsCreate(cu.id);
			}
		} else {
			String emails = "";
			for (ContactUser cu : contacts) {
				// All ticked contacts' addresses are joined into a single invitation request.
				if (cu.toInvite) emails += cu.getEmailsString();
			}
			Bundle params = new Bundle();
			addLocale(params);
			params.putString("emails", emails);
			new BackgroundTask().execute(TASK_INVITATIONS_CREATE, new Http("POST", "http://www.social-app.example/api/invitations.xml", params, renrora.getCurrentUser().getAuth()));
			Toast.makeText(this, getString(R.string.sending), Toast.LENGTH_SHORT).show();
		}
	}

	public void onBtnInviteNextClicked(View v) {
		// screen2 is shown only once and only if it differs from the current screen; the next
		// press finishes the activity.
		if (screen2 != null && !screen2.equals(screen)) {
			String next = screen2;
			screen2 = null;
			display(next);
		} else {
			finish();
		}
	}

	/*
	 * Results
	 */

	/** The members among the contacts (the server's users of their e-mails), but oneself. */
	@Override
	public boolean postExecuteUsersIndex(RenroraResponse response) {
		for (User user : response.getUsers()) {
			for (ContactUser cu : phoneContacts) {
				// Matched by lower-cased e-mail, since the contacts' addresses were lower-cased
				// when loaded. The current user is skipped. The contains check keeps a contact
				// from being added twice when two of its addresses match two users.
				if (cu.emails.contains(user.get("email").toLowerCase()) && !user.getId().equals(renrora.getCurrentUser().getId()) && !contacts.contains(cu)) {
					cu.id = user.getId();
					cu.renroraLogin = user.getLogin();
					cu.renroraEmail = user.get("email");
					contacts.add(cu);
				}
			}
		}
		showContacts();
		// Returns whether any member was found.
		return !contacts.isEmpty();
	}

	@Override
	public void postExecuteTask(int task, RenroraResponse response) {
		// A null response, or any other task, is handed to the base activity.
		if (task == TASK_INVITATIONS_CREATE && response != null) {
			String errors = response.getErrorsMessagesString();
			Toast.makeText(this, errors.equals("") ? getString(R.string.invite_contact_ok) : errors, Toast.LENGTH_LONG).show();
		} else {
			super.postExecuteTask(task, response);
		}
	}
}
