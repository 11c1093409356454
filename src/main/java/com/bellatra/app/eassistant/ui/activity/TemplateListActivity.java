/*
 * Lists every template from the template provider, each loaded in full through
 * Template.loadTemplate. When the caller passes group labels, each template gets a match count
 * before the list is sorted with the highest count first. The adapter draws each thumbnail lazily
 * and keeps it on the Template object. A tap looks the entry up by position and returns a freshly
 * loaded copy.
 */
package com.bellatra.app.eassistant.ui.activity;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bellatra.app.eassistant.R;
import com.bellatra.app.eassistant.db.utils.UriFactory;
import com.bellatra.app.eassistant.entity.GroupLabel;
import com.bellatra.app.eassistant.entity.Template;
import com.bellatra.app.eassistant.entity.TemplateLabel;
import com.bellatra.app.eassistant.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Picks a template (Action.PICK) from a grid of every template. Given "group_label_list", the
 * templates with the most labels named like the group's labels come first. A tap returns
 * "template".
 */
public class TemplateListActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    /**
     * Filled and sorted once in initData; adapter positions and click positions both index into
     * this list.
     */
    private final List<Template> mTemplateList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_template_list);
        setToolbar(R.id.activity_template_list_title, true);

        // The extra may be absent, giving null, in which case every matchCount stays as loaded and
        // the order is the query's.
        initData(getIntent().getParcelableArrayListExtra("group_label_list"));

        GridView gridView = findViewById(R.id.activity_template_list_grid);
        gridView.setAdapter(new TemplateAdapter());
        gridView.setOnItemClickListener(this);
    }

    private void initData(List<GroupLabel> groupLabels) {
        Cursor cursor = getContentResolver().query(UriFactory.buildUri("template"), null, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // Column 0 is passed to loadTemplate as the template id.
                Template template = Template.loadTemplate(this, cursor.getLong(0));
                if (groupLabels != null) {
                    // matchCount counts template labels, each at most once because of the break.
                    // For example, labels "Name", "Price", "Code" against aliases "Name", "Price"
                    // give 2, and two labels both named "Name" would count twice.
                    for (TemplateLabel label : template.labels) {
                        for (GroupLabel groupLabel : groupLabels) {
                            if (label.name.equals(groupLabel.alias)) {
                                template.matchCount++;
                                break;
                            }
                        }
                    }
                }
                mTemplateList.add(template);
            }
            cursor.close();
        }
        // The sort is stable, so templates with the same count keep their id order.
        Collections.sort(mTemplateList, (a, b) -> b.matchCount - a.matchCount);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Taps that isClickTooFast reports as too soon are dropped, so one double tap cannot
        // return twice.
        if (isClickTooFast()) {
            return;
        }
        // Loads the template again by the tapped entry's id and returns that object, not the list
        // entry with its thumbnail and match count.
        Template template = Template.loadTemplate(this, mTemplateList.get(position).id);
        setResult(RESULT_OK, new Intent().putExtra("template", template));
        finish();
    }

    private class TemplateAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mTemplateList.size();
        }

        @Override
        public Object getItem(int position) {
            return mTemplateList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return mTemplateList.get(position).id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled cell when the grid offers one; otherwise it inflates a new one.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_template_list, parent, false);
            }
            Template item = mTemplateList.get(position);
            // Drawn once per template, like the Templates tab's thumbnails.
            if (item.thumbnail == null) {
                // An 800×480 RGB_565 bitmap takes 2 bytes per pixel, 768,000 bytes, and stays on
                // the template for as long as this list holds it.
                item.thumbnail = Bitmap.createBitmap(800, 480, Bitmap.Config.RGB_565);
                Utils.drawTemplate(TemplateListActivity.this, item, new Canvas(item.thumbnail), 800, 480, -1, false);
            }
            ((ImageView) convertView.findViewById(R.id.item_template_list_thumbnail)).setImageBitmap(item.thumbnail);
            TextView name = convertView.findViewById(R.id.item_template_list_name);
            // A built-in template with no name shows the tab title plus its id, for example
            // "<tab_template text> 3" for id 3.
            if (TextUtils.isEmpty(item.name) && item.isBuildIn()) {
                name.setText(getString(R.string.tab_template) + " " + item.id);
            } else {
                name.setText(item.name);
            }
            return convertView;
        }
    }
}
