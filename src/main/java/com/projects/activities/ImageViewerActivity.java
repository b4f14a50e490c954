/*
 * The "photoList" extra must be present. Its size gives both the page count and the thumbnail
 * count.
 */
package com.projects.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.dto.PhotoDTO;
import com.libraries.slider.MGSlider;
import com.libraries.slider.MGSliderAdapter;
import com.tallevik.mobile.MainActivity;
import com.tallevik.mobile.R;

import java.util.List;

/**
 * Shows the photos of the "photoList" extra one a page, from the "index" extra (the first when
 * absent). The list holds the directory's photos (com.dto.PhotoDTO) or the planner's
 * (com.dto.planner.PhotoDTO).
 */
public class ImageViewerActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_viewer);
        setTitle(R.string.photos);

        final List<?> photos = (List<?>) getIntent().getSerializableExtra("photoList");
        MGSliderAdapter adapter = new MGSliderAdapter(R.layout.slider_item_entry, photos.size(), photos.size());
        adapter.setOnMGSliderAdapterListener(new MGSliderAdapter.OnMGSliderAdapterListener() {
            @Override
            public void onOnMGSliderAdapterCreated(MGSliderAdapter adapter, View view, int position) {
                // Pages are created lazily as the pager instantiates them, so each photo's image
                // is loaded only when its page is built.
                ImageView image = (ImageView) view.findViewById(R.id.profileImage);
                MainActivity.getImageLoaderInstance(ImageViewerActivity.this).displayImage(urlOf(photos.get(position)), image,
                        MainActivity.getDisplayImageOptionsInstance());
            }
        });
        MGSlider slider = (MGSlider) findViewById(R.id.sliderImages);
        slider.setAdapter(adapter);
        // Runs after setAdapter so the pager has pages to move to.
        slider.setCurrentItem(getIntent().getIntExtra("index", 0));
    }

    /**
     * Photos of the imported com.dto.PhotoDTO type give getPhoto_url. Any other object is cast to
     * the planner PhotoDTO and gives getUrl.
     */
    private static String urlOf(Object photo) {
        if (photo instanceof PhotoDTO) {
            return ((PhotoDTO) photo).getPhoto_url();
        }
        return ((com.dto.planner.PhotoDTO) photo).getUrl();
    }
}
