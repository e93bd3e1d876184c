package com.ralrano.model.history;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gikoomlp.phone.homeinns.R;

/** 历史任务标签页 */
public class MPSHistoryFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.plain_pager, container, false);
        view.findViewById(R.id.plain_title_back).setVisibility(View.GONE);
        ((TextView) view.findViewById(R.id.plain_title)).setText(R.string.plain_history);
        return view;
    }
}
