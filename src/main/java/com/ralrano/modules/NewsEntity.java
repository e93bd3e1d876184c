/*
 * Plain mutable holder for one news item. The news list and the headline carousel read its name,
 * abstract, category name, time, cover and counters. Its id and comment count travel to the detail
 * screen as intent extras. Nothing is validated: unset strings stay null and numbers stay 0.
 */
package com.ralrano.modules;

/** 新闻条目 */
public class NewsEntity {
    /**
     * Sent as the news_id extra and used in the detail request path.
     */
    private int mId;
    private int mCategory;
    private String mCategoryName;
    private String mNewsAbstract;
    /**
     * null marks a placeholder row that NewsListAdapter disables.
     */
    private String mName;
    /**
     * Passed to MPSImageLoader.showHttpImage for the carousel page.
     */
    private String mBigCover;
    /**
     * Kept as text and shown as is; no date parsing happens.
     */
    private String mCreateTime;
    private String mLastUpdateTime;
    /**
     * Decides whether NewsListAdapter shows the counts line.
     */
    private boolean mComment;
    /**
     * Passed to the detail screen and shown in the counts line.
     */
    private int mCommentCount;
    private int mBrowseCount;
    private int mPraiseCount;
    private boolean mShareAble;

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public void setCategory(int category) {
        mCategory = category;
    }

    public String getCategoryName() {
        return mCategoryName;
    }

    public void setCategoryName(String categoryName) {
        mCategoryName = categoryName;
    }

    public String getNewsAbstract() {
        return mNewsAbstract;
    }

    public void setNewsAbstract(String newsAbstract) {
        mNewsAbstract = newsAbstract;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getBigCover() {
        return mBigCover;
    }

    public void setBigCover(String bigCover) {
        mBigCover = bigCover;
    }

    public String getCreateTime() {
        return mCreateTime;
    }

    public void setCreateTime(String createTime) {
        mCreateTime = createTime;
    }

    public void setLastUpdateTime(String lastUpdateTime) {
        mLastUpdateTime = lastUpdateTime;
    }

    public boolean isComment() {
        return mComment;
    }

    public void setComment(boolean comment) {
        mComment = comment;
    }

    public int getCommentCount() {
        return mCommentCount;
    }

    public void setCommentCount(int commentCount) {
        mCommentCount = commentCount;
    }

    public int getBrowseCount() {
        return mBrowseCount;
    }

    public void setBrowseCount(int browseCount) {
        mBrowseCount = browseCount;
    }

    public int getPraiseCount() {
        return mPraiseCount;
    }

    public void setPraiseCount(int praiseCount) {
        mPraiseCount = praiseCount;
    }

    public void setShareAble(boolean shareAble) {
        mShareAble = shareAble;
    }
}
