/*
 * Builds one list row per Item and recycles each inflated row through a ViewHolder kept in the
 * row's tag. getView fills the title, teaser, counts, age text, user badges, avatar and picture,
 * and wires the row's click back to this adapter. onClick reads the same ViewHolder to open
 * ItemsShowActivity for that row's position. setInflater must be called before getView has to
 * inflate a new row, because mInflater is only set there.
 */
package com.renrora.android.engine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renrora.api.ApiHelpers;
import com.renrora.api.Renrora;
import com.renrora.api.pojo.Item;
import com.renrora.api.pojo.Service;
import com.renrora.api.pojo.User;

import java.util.ArrayList;

class ItemAdapter extends ArrayAdapter<Item> implements View.OnClickListener
{
    private ArrayList<Item> items;
    private LayoutInflater mInflater;
    
    /**
     * Default avatar, loaded once in the constructor, used as the placeholder while an avatar
     * loads and as the fallback when an item has no URL.
     */
    protected Drawable iconUser;
    
    /**
     * When true, getView shows the updated-since age instead of the created-since age; set through
     * setUseUpdatedAt.
     */
    boolean useUpdatedAt = false;
    
    private Renrora renrora;
    
    public ItemAdapter(Context context, int textViewResourceId, ArrayList<Item> items)
    {
        super(context, textViewResourceId, items);
        this.items = items;
        iconUser = context.getResources().getDrawable(R.drawable.default_avatar_128);
    }
    
    /**
     * Delegates to the first constructor for the list and the default avatar, then keeps the
     * Renrora instance.
     */
    public ItemAdapter(Context context, int textViewResourceId, ArrayList<Item> items, ImageLoader imageloader, Renrora renrora)
    {
        this(context, textViewResourceId, items);
        this.renrora = renrora;
    }
    
    public void setUseUpdatedAt(boolean useUpdatedAt)
    {
        this.useUpdatedAt = useUpdatedAt;
    }
    
    /**
     * Only works on rows built by getView, since the ViewHolder comes from the tag set there and
     * its position is refreshed on every bind. The cast to Activity requires the row's context to
     * be an Activity, and the result comes back with request code 100.
     */
    public void onClick(View v)
    {
        ViewHolder vh = (ViewHolder) v.getTag();
        
        Intent intent = new Intent(v.getContext(), ItemsShowActivity.class);
        Bundle bundle = new Bundle();
        // Class.toString yields "class " followed by the fully qualified name of the adapter's
        // context class.
        bundle.putString("context_class_name", getContext().getClass().toString());
        bundle.putInt("item_position", vh.position);
        intent.putExtras(bundle);
        ((Activity) v.getContext()).startActivityForResult(intent, 100);
    }
    
    /**
     * Sets a header from a string resource and adds two entries, both using the pressed view's id
     * as their item id and order 0.
     */
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        System.out.println("CREATE CONTEXT MENU !!!!!!!!!!!!!!!!!");
        // optionally add a header
        menu.setHeaderTitle(getContext().getResources().getString(R.string.item_context_menu));
        
        // add an item
        menu.add(Menu.NONE, // group
                v.getId(), // id
                0, // order
                "Action 1");
        
        // add another item
        menu.add(Menu.NONE, v.getId(), 0, "Action 2");
    }
    
    /**
     * Must be called before the first getView call that gets a null convertView, since inflation
     * uses this inflater.
     */
    public void setInflater(LayoutInflater layoutInflater)
    {
        mInflater = layoutInflater;
    }
    
    /**
     * Recycled rows still carry the previous item's state, so every branch below sets each
     * visibility, colour and image explicitly rather than relying on layout defaults.
     */
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view = convertView;
        ViewHolder vh;
        Item item = items.get(position);
        
        boolean quote = item.isQuote();
        
        if (view == null)
        {
            view = mInflater.inflate(R.layout.item_row, null);
            // The row itself is the click target, and the click is routed to this adapter's
            // onClick.
            view.setClickable(true);
            view.setOnClickListener(this);
            
            vh = new ViewHolder();
            vh.title = (TextView) view.findViewById(R.id.itemTitle);
            vh.login = (TextView) view.findViewById(R.id.itemLogin);
            vh.teaser = (TextView) view.findViewById(R.id.itemTeaser);
            vh.commentsCount = (TextView) view.findViewById(R.id.itemCommentsCount);
            vh.createdSince = (TextView) view.findViewById(R.id.itemCreatedSince);
            vh.image = (ImageView) view.findViewById(R.id.itemImage);
            vh.imageMedium = (ImageView) view.findViewById(R.id.itemImageMedium);
            vh.userConnected = (ImageView) view.findViewById(R.id.itemUserConnected);
            vh.siteIcon = (ImageView) view.findViewById(R.id.itemSiteIcon);
            vh.userPremium = (ImageView) view.findViewById(R.id.itemUserPremium);
            vh.btnVotesCreate = (Button) view.findViewById(R.id.btnVotesCreate);
            vh.llItemRow = (LinearLayout) view.findViewById(R.id.llItemRow);
            vh.llBannerAd = (LinearLayout) view.findViewById(R.id.llItemRowBannerAd);
            
            view.setTag(vh);
        }
        else
        {
            vh = (ViewHolder) view.getTag();
            
        }
        // Resets the avatar first, so a recycled row does not show the previous item's picture
        // while a new one loads.
        vh.image.setImageDrawable(iconUser);
        if (item != null)
        {
            String strSiteId = item.getSiteId();
            // The Renrora icon is the default; it is replaced only when the site id parses to a
            // service found in Renrora.SERVICES. A non-numeric id makes Integer.parseInt throw
            // NumberFormatException.
            vh.siteIcon.setImageResource(R.drawable.icon_renrora);
            if (strSiteId != null && strSiteId.length() > 0)
            {
                Service s = Renrora.SERVICES.get(Integer.parseInt(item.getSiteId()));
                if (s != null)
                    vh.siteIcon.setImageDrawable(getContext().getResources().getDrawable(s.getPicto()));
            }
            
            vh.position = position;
            String title = item.getTitle();
            String body = item.getBody();
            
            // An item with only a body shows it as the title: title "" with body "Hello" becomes
            // title "Hello" and an empty teaser. Both are then cut to 250 characters.
            if ((title.length() == 0) && (body.length() > 0))
            {
                title = body;
                body = "";
            }
            vh.title.setText(ApiHelpers.truncate(title, 250));
            vh.teaser.setText(ApiHelpers.truncate(body, 250));
            
            vh.commentsCount.setText(item.getCommentsCount());
            // The number is joined to the localized unit from getValue, so a number "3" with unit
            // "h" shows "3" followed by the hour string.
            if (useUpdatedAt)
            {
                String value = getValue(item.getUpdatedSinceValue());
                vh.createdSince.setText(item.getUpdatedSinceNumber() + value);
            }
            else
            {
                String value = getValue(item.getCreatedSinceValue());
                vh.createdSince.setText(item.getCreatedSinceNumber() + value);
            }
            
            User user = item.getUser();
            if (user != null)
            {
                vh.login.setText(user.getLogin());
                if (user.isConnected2RenroraAPI())
                {
                    // The connected badge appears only for a connected user on a quote item.
                    vh.userConnected.setVisibility(quote ? View.VISIBLE : View.GONE);
                }
                else
                {
                    vh.userConnected.setVisibility(View.GONE);
                }
                
                if (user.isPremium())
                {
                    vh.userPremium.setVisibility(View.VISIBLE);
                    vh.image.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.cadre_yellow_38));
                }
                else
                {
                    // INVISIBLE rather than GONE keeps the badge's space, so the layout does not
                    // shift between premium and non-premium rows.
                    vh.userPremium.setVisibility(View.INVISIBLE);
                    vh.image.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.cadre_38));
                }
                
                // A padding of 10 dp is converted to pixels for the current screen density.
                int iPaddingPx = ActivityHelper.getDp2Pixels(this.getContext(), 10);
                vh.image.setPadding(iPaddingPx, iPaddingPx, iPaddingPx, iPaddingPx);
                
                // check is admin
                if (user.isAdmin())
                {
                    vh.llItemRow.setBackgroundColor(this.getContext().getResources().getColor(R.color.jadore));
                    vh.btnVotesCreate.setTextColor(this.getContext().getResources().getColor(R.color.jadoreBtn));
                }
                else
                {
                    // A row is highlighted if the user is an admin or the item has at least one
                    // jadore. Every other row gets the default background and button colour back.
                    if (item.getJadoresInt() > 0)
                    {
                        vh.llItemRow.setBackgroundColor(this.getContext().getResources().getColor(R.color.jadore));
                        vh.btnVotesCreate.setTextColor(this.getContext().getResources().getColor(R.color.jadoreBtn));
                    }
                    else
                    {
                        vh.btnVotesCreate.setTextColor(this.getContext().getResources().getColor(R.color.c1));
                        vh.llItemRow.setBackgroundResource(R.drawable.item_row_background);
                    }
                }
            }
            
            // With no user the URL is "", so the default avatar is kept. The URL is stored in the
            // image's tag before DisplayImage is called with it.
            String strAvatarURL = user != null ? user.getAvatarMediumUrl() : "";
            if (!strAvatarURL.equals(""))
            {
                vh.image.setTag(strAvatarURL);
                RenroraTabActivity.getImageLoader(getContext()).DisplayImage(strAvatarURL, vh.image);
            }
            else
                vh.image.setImageDrawable(iconUser);
            
            // Quote rows show the text teaser and hide the medium image; every other row does the
            // opposite and loads the item's image URL.
            if (quote)
            {
                vh.imageMedium.setVisibility(View.GONE);
                vh.teaser.setVisibility(View.VISIBLE);
            }
            else
            {
                vh.teaser.setVisibility(View.GONE);
                vh.imageMedium.setVisibility(View.VISIBLE);
                String strImageURL = item.getImageUrl();
                if (!strImageURL.equals(""))
                {
                    vh.image.setTag(strImageURL);
                    vh.imageMedium.setTag(strImageURL);
                    RenroraTabActivity.getImageLoader(getContext()).DisplayImage(strImageURL, vh.imageMedium);
                }
                else
                    vh.imageMedium.setImageDrawable(iconUser);
            }
            
            // Jadores button
            vh.btnVotesCreate.setTag(item);
            // The vote button carries its Item in its tag, so a click handler can find the item
            // without the row position.
            vh.btnVotesCreate.setText(item.getVoteForCount());
        }
        
        // Makes the row long-clickable so it can raise a context menu.
        view.setLongClickable(true);
        return view;
    }
    
    /**
     * Maps the unit codes "j", "h", "mn" and "s" to localized strings. Any other code yields "",
     * so the age shows only its number.
     */
    public String getValue(String unit)
    {
        String value = "";
        if (unit.equals("j"))
            value = getContext().getResources().getString(R.string.day);
        else if (unit.equals("h"))
            value = getContext().getResources().getString(R.string.hour);
        else if (unit.equals("mn"))
            value = getContext().getResources().getString(R.string.minute);
        else if (unit.equals("s"))
            value = getContext().getResources().getString(R.string.seconde);
        
        return value;
    }
}
