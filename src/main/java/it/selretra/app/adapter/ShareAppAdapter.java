package it.selretra.app.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import it.selretra.app.R;
import it.selretra.app.widgets.SelretraTextView;

import java.util.List;

@SuppressLint("InflateParams")
public final class ShareAppAdapter extends BaseAdapter {
    List<ResolveInfo> apps = null;
    private Context context;
    private PackageManager packageManager;

    public ShareAppAdapter(Context context) {
        this.context = context;
        packageManager = this.context.getPackageManager();

        // create the intent with default data just to create the filter
        Intent filter = new Intent(Intent.ACTION_SEND, null);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.setType("image/*");

        // Flags 0 adds no extra matching rules. Each ResolveInfo describes one activity, so an app
        // with two share targets appears twice.
        apps = packageManager.queryIntentActivities(filter, 0);
        this.apps = apps;

    }

    @Override
    public int getCount() {
        return apps.size();
    }

    @Override
    public Object getItem(int i) {
        // Same as getApp; positions must be below getCount.
        return getApp(i);
    }

    public ResolveInfo getApp(int i) {
        return apps.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Ids are the positions themselves.
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        AppViewHolder holder = null;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.item_share_app, null);
            holder = new AppViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.iv_app_icon);
            holder.label = (SelretraTextView) convertView.findViewById(R.id.tv_app_label);
            convertView.setTag(holder);
        } else {
            // Recycled rows reuse the holder stored when they were inflated.
            holder = (AppViewHolder) convertView.getTag();
        }

        ResolveInfo info = apps.get(i);
        // Icon and label are loaded from PackageManager on every bind rather than cached.
        holder.icon.setImageDrawable(info.loadIcon(packageManager));
        holder.label.setText(info.loadLabel(packageManager));

        return convertView;
    }

    final class AppViewHolder {
        public SelretraTextView label;
        public ImageView icon;

    }

}
