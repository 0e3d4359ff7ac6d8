// Stand-in for multi-image-selector: lists the device's images from MediaStore; tapping selects
// them and returns their paths under "select_result" (at once in single mode, mode 0, or when
// "max_select_count" is reached).
package me.nereo.multi_image_selector;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

public class MultiImageSelectorActivity extends Activity {

    private final ArrayList<String> selected = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final int max = getIntent().getIntExtra("max_select_count", 9);
        final boolean single = getIntent().getIntExtra("select_count_mode", 1) == 0;
        final ArrayList<String> paths = new ArrayList<String>();
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, null, null,
                MediaStore.Images.Media.DATE_ADDED + " DESC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                paths.add(cursor.getString(0));
            }
            cursor.close();
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, paths));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (!selected.remove(paths.get(position))) {
                    selected.add(paths.get(position));
                }
                // With no done button, unlike the library, a multi-mode pick below the limit
                // cannot be returned; leaving sends no result.
                if (single || selected.size() >= max) {
                    setResult(RESULT_OK, new Intent().putStringArrayListExtra("select_result", selected));
                    finish();
                }
            }
        });
        setContentView(list);
    }
}
