/*
 * ViewPager adapter for the headline carousel. Each position gets a freshly built ImageView that
 * loads the entity's big cover. Tapping a page starts the news detail screen with that entity's id
 * and comment count as extras. Pages are added to and removed from the container directly, and
 * each page view is also its key.
 */
package com.ralrano.model.news;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.gikoomlp.phone.homeinns.R;
import com.ralrano.modules.NewsEntity;
import com.ralrano.utils.MPSImageLoader;

import java.util.List;

/** 头条封面轮播，点击打开详情 */
public class NewsHeaderAdapter extends PagerAdapter {
    private Context mContext;
    /**
     * The caller's list itself is kept, so changes to it followed by notifyDataSetChanged show up
     * in the pager.
     */
    private List<NewsEntity> mDatas;

    public NewsHeaderAdapter(Context context, List<NewsEntity> datas) {
        mContext = context;
        mDatas = datas;
    }

    @Override
    public int getCount() {
        return mDatas.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the view itself as the key, so an identity check is enough.
        return view == object;
    }

    // 刷新数据时重建所有页
    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager destroy and re-create every page on notifyDataSetChanged,
        // because pages are not matched back to entities.
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // final so the click listener keeps this page's entity.
        final NewsEntity entity = mDatas.get(position);
        ImageView view = new ImageView(mContext);
        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The same default cover drawable is passed for each of the three drawable arguments.
        MPSImageLoader.showHttpImage(entity.getBigCover(), view, R.drawable.news_cover_default,
                R.drawable.news_cover_default, R.drawable.news_cover_default);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mContext has to be able to start an activity, since no FLAG_ACTIVITY_NEW_TASK is
                // added.
                Intent intent = new Intent(mContext, MPSNewsDetailPager.class);
                // These extra keys must match the ones MPSNewsDetailPager reads.
                intent.putExtra("news_id", entity.getId());
                intent.putExtra("news_comment_count", entity.getCommentCount());
                mContext.startActivity(intent);
            }
        });
        // The adapter adds the view itself, because the pager only tracks the returned key.
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the same view that instantiateItem added, since that view is the key.
        container.removeView((View) object);
    }
}
