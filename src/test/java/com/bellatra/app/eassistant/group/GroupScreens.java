/*
 * Base class holding the steps the group and member tests share. It follows a started intent into
 * a built activity, switches the main screen to its group tab and stores a seed group. It also
 * presses dialog buttons and opens the member list or member edit screen. After each test
 * closeDatabase shuts down the app's DataProvider through a provider client. Most helpers drain
 * the main looper after acting, so the UI has settled before the caller asserts.
 */
package com.bellatra.app.eassistant.group;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.bellatra.app.eassistant.R;
import com.bellatra.app.eassistant.db.DataProvider;
import com.bellatra.app.eassistant.db.utils.UriFactory;
import com.bellatra.app.eassistant.entity.Group;
import com.bellatra.app.eassistant.entity.GroupLabel;
import com.bellatra.app.eassistant.ui.activity.MainActivity;
import com.bellatra.app.eassistant.ui.activity.MemberEditActivity;
import com.bellatra.app.eassistant.ui.activity.MemberListActivity;
import com.bellatra.app.eassistant.ui.activity.SyncTemplateActivity;
import com.bellatra.app.eassistant.ui.fragment.GroupLabelFragment;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Steps shared by the group and member tests. */
abstract class GroupScreens {

    @After
    public void closeDatabase() {
        // try-with-resources closes the client once shutdown has run.
        try (ContentProviderClient client = RuntimeEnvironment.getApplication().getContentResolver()
                .acquireContentProviderClient(UriFactory.AUTHORITY)) {
            ((DataProvider) client.getLocalContentProvider()).shutdown();
        }
    }

    static <T extends Activity> T follow(Activity from, Class<T> cls) {
        // Takes the intent most recently started by from; the assertion fails if it targets a
        // class other than cls.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // Built from that same intent, so its extras reach the new activity.
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // the next tap is not too fast
        return activity;
    }

    static MainActivity groupTab(ActivityController<MainActivity> controller) {
        MainActivity main = controller.get();
        ((ViewPager) main.findViewById(R.id.activity_main_pager)).setCurrentItem(2);
        ShadowLooper.idleMainLooper();
        return main;
    }

    /** A stored group "Team": front Name, Company; back Topic. */
    static Group seed(Context context) {
        Group group = new Group();
        group.name = "Team";
        for (String name : new String[]{"Name", "Company", "Topic"}) {
            GroupLabel label = new GroupLabel(name);
            // Topic goes on the back side and the others on the front; each label's side matches
            // the list it joins.
            label.side = name.equals("Topic") ? GroupLabelFragment.BACK_SIDE : GroupLabelFragment.FRONT_SIDE;
            (name.equals("Topic") ? group.backLabels : group.frontLabels).add(label);
        }
        group.save(context.getContentResolver());
        // Returns the group reloaded from storage, so the ids assigned by save are filled in.
        return group.load(context);
    }

    static AlertDialog dialog() {
        // The cast fails if the latest dialog isn't an androidx AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void press(int button) {
        // button is one of the AlertDialog.BUTTON_* constants.
        dialog().getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    static MemberListActivity members() {
        // Taps the first row of the group list, so a stored group such as the one from seed must
        // exist.
        MainActivity main = groupTab(Robolectric.buildActivity(MainActivity.class).setup());
        ((ListView) main.findViewById(R.id.fragment_group_list)).performItemClick(null, 0, 0);
        SyncTemplateActivity sync = follow(main, SyncTemplateActivity.class);
        // The group info view on the sync screen opens the member list.
        sync.findViewById(R.id.activity_sync_template_group_info).performClick();
        return follow(sync, MemberListActivity.class);
    }

    static MemberEditActivity memberScreen(Group group, long memberId) {
        // The edit screen reads the group from the "group" extra and the member from "member_id".
        return Robolectric.buildActivity(MemberEditActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                MemberEditActivity.class).putExtra("group", group).putExtra("member_id", memberId)).setup().get();
    }
}
