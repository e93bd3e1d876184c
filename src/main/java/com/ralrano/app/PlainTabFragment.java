/*
 * Base for tabs that show only a title over the plain page layout. Subclasses supply the title
 * through getTitleRes, which onCreateView calls.
 */
package com.ralrano.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gikoomlp.phone.homeinns.R;

/**
 * 只有标题和空白提示的标签页
 */
public abstract class PlainTabFragment extends Fragment {

    protected abstract int getTitleRes();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.plain_pager, container, false);
        // The back button is hidden because a tab is not a pushed page with anything to go back
        // to.
        view.findViewById(R.id.plain_title_back).setVisibility(View.GONE);
        ((TextView) view.findViewById(R.id.plain_title)).setText(getTitleRes());
        return view;
    }
}
