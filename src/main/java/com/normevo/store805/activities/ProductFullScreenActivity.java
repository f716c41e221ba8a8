/*
 * Pages through a list of image URLs full screen, starting at a given index. onCreate reads the
 * extras and hands the list to ImagePagerAdapter. The adapter inflates a page per position, loads
 * the page's image with Picasso and hides the page's spinner once the load ends, whether it
 * succeeds or fails.
 */
package com.normevo.store805.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.normevo.store805.R;

import java.util.ArrayList;

/**
 * A product's images full screen, one a page: the extra "imageUrls" from the page at the extra
 * "position". The product page opens it when an image is tapped.
 */
public class ProductFullScreenActivity extends HostActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_full_screen);
        ArrayList<String> imageUrls = getIntent().getStringArrayListExtra("imageUrls");
        ViewPager pager = (ViewPager) findViewById(R.id.full_screen_viewpager);
        // A missing list becomes an empty one, so getCount never meets null; the pager then shows
        // no pages.
        pager.setAdapter(new ImagePagerAdapter(this, imageUrls != null ? imageUrls : new ArrayList<String>()));
        // Called after setAdapter because the pager needs the page count to move to a page.
        // Without the extra, the first image is shown.
        pager.setCurrentItem(getIntent().getIntExtra("position", 0));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // neither the cart nor the grid/list switch belongs here
        return false;
    }

    /**
     * Each page is a freshly inflated view that the adapter adds to and removes from the container
     * itself. isViewFromObject works because instantiateItem returns the view itself as the page's
     * key.
     */
    private static class ImagePagerAdapter extends PagerAdapter {
        private final Context context;
        private final ArrayList<String> imageUrls;
        private final Picasso imageLoader;

        ImagePagerAdapter(Context context, ArrayList<String> imageUrls) {
            this.context = context;
            this.imageUrls = imageUrls;
            // One Picasso instance is used for every page.
            imageLoader = Picasso.with(context);
        }

        @Override
        public int getCount() {
            return imageUrls.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View itemView = LayoutInflater.from(context).inflate(R.layout.pager_item, container, false);
            final ImageView imageView = (ImageView) itemView.findViewById(R.id.pager_item_imageView);
            final ProgressBar progressBar = (ProgressBar) itemView.findViewById(R.id.pager_item_progressBar);
            // The callback holds this page's own views, so a load that finishes late updates the
            // page it was started for.
            imageLoader.load(imageUrls.get(position)).into(imageView, new Callback() {
                @Override
                public void onSuccess() {
                    progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onError() {
                    // On error the spinner still goes away, and a placeholder image is shown
                    // instead of a blank page.
                    progressBar.setVisibility(View.GONE);
                    imageView.setImageResource(R.drawable.icon_product_no_image);
                }
            });
            container.addView(itemView);
            return itemView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the view that instantiateItem added; without this, pages the pager drops
            // would pile up in the container.
            container.removeView((View) object);
        }
    }
}
