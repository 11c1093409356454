package com.bellatra.app.eassistant.ui.fragment;

import android.widget.Toast;

import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;

import com.bellatra.app.eassistant.ui.activity.BaseActivity;

/**
 * Base of every fragment; a tab shows {@link #getTitle()} as its title. A fragment that is not a
 * tab (GroupLabelFragment) keeps the default 0.
 */
public class BaseFragment extends Fragment {

    public int getTitle() {
        return 0;
    }

    public boolean isClickTooFast() {
        return ((BaseActivity) getActivity()).isClickTooFast();
    }

    public void showToast(@StringRes int resId) {
        Toast.makeText(getContext(), resId, Toast.LENGTH_SHORT).show();
    }

    public void showToast(String text) {
        Toast.makeText(getContext(), text, Toast.LENGTH_SHORT).show();
    }
}
