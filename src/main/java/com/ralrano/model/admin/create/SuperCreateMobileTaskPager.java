/*
 * Two-step task-publishing screen that hosts a content fragment and SuperCreateMobileTaskFragment2
 * in one container, swapping between them with show and hide so that each keeps its state.
 * Fragment2 reads the typed content and some flags back through this activity's public getters.
 * Results from the recipient, condition and type pickers arrive here and are sent on to Fragment2
 * according to their request code.
 */
package com.ralrano.model.admin.create;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.gikoomlp.phone.homeinns.R;
import com.ralrano.app.BaseActivity;
import com.ralrano.modules.SuperMemberEntity;
import com.ralrano.utils.ThumbnailTools;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/** 发布移动任务：第一页填写内容，第二页（Fragment2）设置标题、对象、类型、截止日期 */
public class SuperCreateMobileTaskPager extends BaseActivity {
    private ContentFragment mContentFragment;
    private SuperCreateMobileTaskFragment2 mFragment2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.super_create_task_pager);
        FragmentManager fm = getSupportFragmentManager();
        // After recreation, the FragmentManager restores both fragments, so they are looked up by
        // tag. New ones are created only when the content fragment is missing.
        mContentFragment = (ContentFragment) fm.findFragmentByTag("content");
        mFragment2 = (SuperCreateMobileTaskFragment2) fm.findFragmentByTag("frg2");
        if (mContentFragment == null) {
            mContentFragment = new ContentFragment();
            mFragment2 = new SuperCreateMobileTaskFragment2();
            // Fragment2 gets the activity's intent extras as its arguments.
            mFragment2.setArguments(getIntent().getExtras());
            fm.beginTransaction().add(R.id.super_task_container, mContentFragment, "content")
                    .add(R.id.super_task_container, mFragment2, "frg2").hide(mFragment2).commit();
        }
    }

    /** 0 内容页, 1 Fragment2；用 show/hide 保留各页状态 */
    public void switchToFragment(int index) {
        // Any index other than 0 shows Fragment2.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (index == 0) {
            ft.show(mContentFragment).hide(mFragment2);
        } else {
            ft.show(mFragment2).hide(mContentFragment);
        }
        ft.commit();
    }

    public boolean isStudentEnd() {
        return getIntent().getBooleanExtra("is_student", false);
    }

    public String getContent() {
        // Reads the content fragment's field directly, so the fragment's view must already exist;
        // the text is trimmed.
        return mContentFragment.mContentEdit.getText().toString().trim();
    }

    // 本页没有附件
    public String getAttachmentUrl() {
        return null;
    }

    public ThumbnailTools.ThumbnailType getAttachmentType() {
        return null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks and results without data are ignored, so Fragment2 keeps its current
        // values.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        if (requestCode == 16) { // 选择人员 / 按条件筛选
            // The "type" extra falls back to -1 when it is absent.
            mFragment2.setSendToType(data.getIntExtra("type", -1));
        } else if (requestCode == 1) { // 人员
            ArrayList<SuperMemberEntity> members = data.getParcelableArrayListExtra("members");
            // These extra names match the result that SuperCreateAddMemberPager sets on confirm.
            mFragment2.setSendToMembers(data.getBooleanExtra("is_select_all", false),
                    data.getIntExtra("all_count", 0), data.getStringExtra("filter_params"), members);
        } else if (requestCode == 9) { // 条件
            // These extra names match the result that SuperUserConditionsFilterPager sets on
            // confirm.
            mFragment2.setSendToConditions(data.getStringExtra("conditions_json"),
                    data.getStringExtra("description"));
        } else if (requestCode == 2) { // 类型
            try {
                // The text is what SuperCreateAddTypePager returns. If it does not parse, the
                // error is logged and the type stays unchanged.
                mFragment2.setTypeValue(new JSONObject(data.getStringExtra("type_json")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /** 第一页：任务内容 */
    public static class ContentFragment extends Fragment implements View.OnClickListener {
        /**
         * Read by the enclosing activity's getContent.
         */
        private EditText mContentEdit;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View root = inflater.inflate(R.layout.super_create_task_content, container, false);
            ((TextView) root.findViewById(R.id.plain_title)).setText(R.string.super_publish_task);
            mContentEdit = (EditText) root.findViewById(R.id.super_content_edit);
            root.findViewById(R.id.plain_title_back).setOnClickListener(this);
            root.findViewById(R.id.super_content_next_btn).setOnClickListener(this);
            return root;
        }

        @Override
        public void onClick(View v) {
            // The next button shows Fragment2; any other click, the title back button, closes the
            // whole activity with its exit animation.
            if (v.getId() == R.id.super_content_next_btn) {
                ((SuperCreateMobileTaskPager) getActivity()).switchToFragment(1);
            } else {
                getActivity().finish();
                getActivity().overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
            }
        }
    }
}
