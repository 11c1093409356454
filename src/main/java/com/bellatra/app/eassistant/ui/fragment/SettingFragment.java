/*
 * Shows the stored language and the app's version name, and opens other screens from its rows. The
 * language comes from SpUtils and is mapped to one of three label resources. The language row is
 * opened with startActivityForResult and REQUEST_CODE_LANGUAGE, while the other rows use plain
 * startActivity. The running package name decides whether the terms and privacy rows are shown,
 * whether the version text is blanked, and whether the version row opens the About screen. onClick
 * drops a tap when isClickTooFast reports one.
 */
package com.bellatra.app.eassistant.ui.fragment;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.bellatra.app.eassistant.R;
import com.bellatra.app.eassistant.ui.activity.AboutActivity;
import com.bellatra.app.eassistant.ui.activity.DeviceFirmwareUpdateActivity;
import com.bellatra.app.eassistant.ui.activity.DeviceGroupListActivity;
import com.bellatra.app.eassistant.ui.activity.HtmlActivity;
import com.bellatra.app.eassistant.ui.activity.SettingLanguageActivity;
import com.bellatra.app.eassistant.utils.SpUtils;

public class SettingFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Request code passed when the language screen is opened.
     */
    private static final int REQUEST_CODE_LANGUAGE = 0;

    private TextView mLanguageView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_setting, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        View view = getView();

        mLanguageView = view.findViewById(R.id.fragment_setting_language_value);
        // getLanguageText returns a string resource id, so the setText(int) overload is used here.
        mLanguageView.setText(getLanguageText());

        TextView version = view.findViewById(R.id.fragment_setting_app_update_version);
        // getVersionName returns null if the package lookup fails, and setText then shows empty
        // text.
        version.setText(getVersionName());

        view.findViewById(R.id.fragment_setting_language).setOnClickListener(this);
        view.findViewById(R.id.fragment_setting_device).setOnClickListener(this);
        view.findViewById(R.id.fragment_setting_app_update).setOnClickListener(this);
        view.findViewById(R.id.fragment_setting_device_update).setOnClickListener(this);
        view.findViewById(R.id.fragment_setting_introductions).setOnClickListener(this);
        view.findViewById(R.id.fragment_setting_user_agreement).setOnClickListener(this);
        view.findViewById(R.id.fragment_setting_privacy_policy).setOnClickListener(this);

        // The package name is read here for row visibility and again in onClick for the version
        // row.
        String pkgName = getContext().getApplicationContext().getPackageName();
        // The checks run in order and use contains, so a package name matching several markers
        // takes the first branch. Packages matching "ots", "cnp", "shp", "yf", "acr", or exactly
        // com.bellatra.app.eassistant hide the terms and privacy rows. A "php" package keeps them but
        // blanks the version text.
        if (!TextUtils.isEmpty(pkgName) && pkgName.contains("ots")) {
            // 隐藏服务条款和隐私政策
            view.findViewById(R.id.fragment_setting_user_agreement).setVisibility(View.GONE);
            view.findViewById(R.id.fragment_setting_privacy_policy).setVisibility(View.GONE);
        } else if (!TextUtils.isEmpty(pkgName) && pkgName.equals("com.bellatra.app.eassistant")) {
            view.findViewById(R.id.fragment_setting_user_agreement).setVisibility(View.GONE);
            view.findViewById(R.id.fragment_setting_privacy_policy).setVisibility(View.GONE);
        } else if (!TextUtils.isEmpty(pkgName) && pkgName.contains("cnp")) {
            view.findViewById(R.id.fragment_setting_user_agreement).setVisibility(View.GONE);
            view.findViewById(R.id.fragment_setting_privacy_policy).setVisibility(View.GONE);
        } else if (!TextUtils.isEmpty(pkgName) && pkgName.contains("shp")) {
            view.findViewById(R.id.fragment_setting_user_agreement).setVisibility(View.GONE);
            view.findViewById(R.id.fragment_setting_privacy_policy).setVisibility(View.GONE);
        } else if (!TextUtils.isEmpty(pkgName) && pkgName.contains("yf")) {
            view.findViewById(R.id.fragment_setting_user_agreement).setVisibility(View.GONE);
            view.findViewById(R.id.fragment_setting_privacy_policy).setVisibility(View.GONE);
        } else if (!TextUtils.isEmpty(pkgName) && pkgName.contains("acr")) {
            view.findViewById(R.id.fragment_setting_user_agreement).setVisibility(View.GONE);
            view.findViewById(R.id.fragment_setting_privacy_policy).setVisibility(View.GONE);
        } else if (!TextUtils.isEmpty(pkgName) && pkgName.contains("php")) {

            version.setText("");
        }
    }

    @Override
    public void onClick(View view) {
        // This check comes before dispatch, so a rejected tap opens nothing for any row.
        if(isClickTooFast()){
            return;
        }
        int id = view.getId();
        if (R.id.fragment_setting_language == id) {
            startActivityForResult(new Intent(getActivity(), SettingLanguageActivity.class), REQUEST_CODE_LANGUAGE);
        } else if (R.id.fragment_setting_device == id) {
            startActivity(new Intent(getActivity(), DeviceGroupListActivity.class));
        } else if (R.id.fragment_setting_device_update == id) {
            startActivity(new Intent(getActivity(), DeviceFirmwareUpdateActivity.class));
        } else if (R.id.fragment_setting_app_update == id){//关于
            // Only packages whose name contains "php" open AboutActivity; for others this row does
            // nothing on tap, though it still shows the version.
            String pkgName = getContext().getApplicationContext().getPackageName();
            if (!TextUtils.isEmpty(pkgName) && pkgName.contains("php")) {
                startActivity(new Intent(getActivity(), AboutActivity.class));
            }
        }else if (R.id.fragment_setting_introductions == id) {
            Intent intent = new Intent(getActivity(), HtmlActivity.class);
            // HtmlActivity gets an asset URL and a string resource id as an int title extra; only
            // the guide also sets use_viewport.
            intent.putExtra("source", "file:///android_asset/guide.html");
            intent.putExtra("title", R.string.setting_introductions);
            intent.putExtra("use_viewport", true);
            startActivity(intent);
        } else if (R.id.fragment_setting_user_agreement == id) {
            Intent intent = new Intent(getActivity(), HtmlActivity.class);
            intent.putExtra("source", "file:///android_asset/agreement.htm");
            intent.putExtra("title", R.string.setting_terms_of_service);
            startActivity(intent);
        } else if (R.id.fragment_setting_privacy_policy == id) {
            Intent intent = new Intent(getActivity(), HtmlActivity.class);
            intent.putExtra("source", "file:///android_asset/privacy.htm");
            intent.putExtra("title", R.string.setting_privacy_policy);
            startActivity(intent);
        }
    }

    @Override
    public int getTitle() {
        return R.string.tab_settings;
    }

    private String getVersionName() {
        // The version name is looked up for the running package; on NameNotFoundException the
        // method logs and returns null.
        PackageManager packageManager = getActivity().getPackageManager();
        try {
            return packageManager.getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    private @StringRes
    int getLanguageText() {
        // Only the exact values zh_CN and zh_TW map to Chinese labels; any other value, such as
        // zh_HK or en_US, shows English. equals is called on language, so it must not be null.
        String language = SpUtils.getLanguage(getActivity());
        if (language.equals("zh_CN")) {
            return R.string.setting_language_zh_ch;
        } else if (language.equals("zh_TW")) {
            return R.string.setting_language_zh_tw;
        } else {
            return R.string.setting_language_en;
        }
    }
}
