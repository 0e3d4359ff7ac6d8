/*
 * Lists user profiles with avatar, nickname, signature and a `FollowButton`. `currentUserId` is
 * captured once in the constructor from a valid account and used to hide the follow button on the
 * viewer's own row. `ViewHolder` fields are injected by ButterKnife once per inflated row and
 * reused through the view tag.
 */
package com.zallemex.news.jiecaonews.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.zallemex.news.jiecaonews.R;
import com.zallemex.news.jiecaonews.pojo.UserProfile;
import com.zallemex.news.jiecaonews.util.AccountManager2;
import com.zallemex.news.jiecaonews.util.ImageOptions;
import com.zallemex.news.jiecaonews.util.view.FollowButton;
import com.zallemex.news.jiecaonews.view.activity.UserProfileActivity;

import java.util.List;

public class RelationshipAdapter extends BaseAdapter{
    private Context context;
    private List<UserProfile> users;
    private String currentUserId;

    public RelationshipAdapter(Context context, List<UserProfile> users){
        this.context = context;
        this.users = users;
        AccountManager2.UserAccount account = AccountManager2.getUserAccount(context);
        // Without a valid account `currentUserId` stays null, so every row shows the follow
        // button.
        if(account.isValid()){
            currentUserId = account.getUid();
        }
    }

    @Override
    public int getCount() {
        return users.size();
    }

    @Override
    public Object getItem(int position) {
        return users.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if(convertView == null){
            convertView = View.inflate(context, R.layout.layout_relationship_list_item, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }
        final UserProfile profile = users.get(position);
        holder.nickname.setText(profile.nickname);
        holder.description.setText(profile.sign);
        // The follow target is reset on every bind, so a recycled row never keeps the previous
        // user's profile.
        holder.followButton.setTargetUserProfile(profile);
        ImageOptions.display(profile.icon, holder.avatar, ImageOptions.circleOptions());
        holder.avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener captures this row's profile, so each bind replaces the click target
                // with the current user.
                UserProfileActivity.launch(context, profile.userId);
            }
        });

        if(currentUserId != null && currentUserId.equals(profile.userId)){
            // `INVISIBLE` keeps the button's space, so the viewer's own row lines up with the
            // others.
            holder.followButton.setVisibility(View.INVISIBLE);
        } else {
            holder.followButton.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    class ViewHolder{
        @InjectView(R.id.follow) FollowButton followButton;
        @InjectView(R.id.avatar) ImageView avatar;
        @InjectView(R.id.nickname) TextView nickname;
        @InjectView(R.id.description) TextView description;

        public ViewHolder(View view){
            // Fills the `@InjectView` fields from the given row view by their ids.
            ButterKnife.inject(this, view);
        }
    }
}
