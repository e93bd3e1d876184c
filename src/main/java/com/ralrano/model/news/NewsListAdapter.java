/*
 * ListView adapter for news rows. Each row shows the name, abstract, category, time and a counts
 * line, and rows are recycled through convertView. A row whose entity has a null name is disabled,
 * so it cannot be clicked. The counts line appears only when the entity's comment flag is set.
 */
package com.ralrano.model.news;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.gikoomlp.phone.homeinns.R;
import com.ralrano.modules.NewsEntity;

import java.util.List;

/** 新闻列表；空条目（无标题）显示为不可点的空行 */
public class NewsListAdapter extends ArrayAdapter<NewsEntity> {

    public NewsListAdapter(Context context, List<NewsEntity> datas) {
        // Resource id 0 is passed because getView is overridden and inflates news_list_item
        // itself.
        super(context, 0, datas);
    }

    @Override
    public boolean isEnabled(int position) {
        // Only a null name disables a row; an empty string still counts as enabled.
        return getItem(position).getName() != null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflating with the parent and false gives the row layout params without attaching
            // it.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.news_list_item, parent, false);
        }
        NewsEntity entity = getItem(position);
        ((TextView) convertView.findViewById(R.id.news_item_name)).setText(entity.getName());
        ((TextView) convertView.findViewById(R.id.news_item_abstract)).setText(entity.getNewsAbstract());
        ((TextView) convertView.findViewById(R.id.news_item_label)).setText(entity.getCategoryName());
        ((TextView) convertView.findViewById(R.id.news_item_time)).setText(entity.getCreateTime());
        TextView counts = (TextView) convertView.findViewById(R.id.news_item_counts);
        // Fills news_item_counts with the browse, comment and praise counts in that order.
        counts.setText(getContext().getString(R.string.news_item_counts, entity.getBrowseCount(),
                entity.getCommentCount(), entity.getPraiseCount()));
        // Every field, including this visibility, is set on each call, so a recycled row never
        // keeps values from an earlier entity.
        counts.setVisibility(entity.isComment() ? View.VISIBLE : View.GONE);
        return convertView;
    }
}
