/*
 * Runs a product search screen. While the search field is empty it shows an expandable list of
 * categories; as the user types, it sends delayed keyword searches and shows paged results in a
 * two-column RecyclerView. Every request goes through sendRequest with an integer code and the
 * activity's Messenger, and ResponseHandler routes each reply by msg.what to a method. That method
 * updates shared fields such as mProducts, pageTag, productsEnd, hasMorePages and the loading
 * flags before refreshing views. onServiceConnected starts the flow, scroll listeners on both
 * lists ask for further pages near their ends, and rows open product, category or web screens or
 * trigger wishlist and share actions.
 */
package com.normevo.store805.activities;

import android.annotation.SuppressLint;
import android.app.ActivityOptions;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.normevo.store805.R;
import com.normevo.store805.adapters.CategoryAdapter;
import com.normevo.store805.utils.PriceFormatter;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONObject;

import plobalapps.android.baselib.utils.AppConfig;
import plobalapps.android.baselib.utils.ExceptionReporter;
import plobalapps.android.baselib.utils.DataManager;
import plobalapps.android.baselib.models.Category;
import plobalapps.android.baselib.models.Product;
import plobalapps.android.baselib.models.ProductImage;
import plobalapps.android.baselib.models.Variant;
import ru.truba.touchgallery.ResizeTransformation;

/**
 * Holds all screen state in fields shared by the adapters, listeners and reply handlers; these all
 * run on the main thread, so the fields are read and written without locking.
 */
public class SearchProductActivity extends HostActivity {

    /**
     * Repopulates the category list when a category_broadcast arrives; it is registered in
     * onResume and unregistered in onPause, so broadcasts are handled only while the screen is in
     * the foreground.
     */
    public class CategoryReceiver extends BroadcastReceiver {
        public CategoryReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
            // The type extra is compared case-insensitively with string resources; a missing type
            // is null, so the first equalsIgnoreCase call throws, the catch below reports it and
            // nothing is repopulated.
            String type = intent.getStringExtra("type");
            try {
                if (type.equalsIgnoreCase(SearchProductActivity.this.getString(R.string.category))) {
                    SearchProductActivity.this.populateCategoryList();
                } else if (type.equalsIgnoreCase(SearchProductActivity.this.getString(R.string.custom_collection))) {
                    // Custom-collection broadcasts repopulate only when the size extra is exactly
                    // 50; a missing size reads as 0 and is ignored.
                    if (intent.getIntExtra("size", 0) == 50) {
                        SearchProductActivity.this.populateCategoryList();
                    }
                } else if (type.equalsIgnoreCase(SearchProductActivity.this.getString(R.string.smart_collection))) {
                    SearchProductActivity.this.populateCategoryList();
                }
            } catch (Exception exception) {
                new ExceptionReporter(SearchProductActivity.this, exception, SearchProductActivity.this.getResources().getString(R.string.app_id), SearchProductActivity.this.getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
            }
        }
    }

	/**
	 * Binds the activity's mProducts into product rows plus one trailing footer row holding
	 * popularFooter, which carries the paging spinner and end-of-list text. It reads gridMode to
	 * pick list or grid layouts, and tags each wish and share icon with its adapter position so
	 * the two shared click listeners can look the product up.
	 */
	public class ProductAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		/**
		 * View type for product rows; the footer uses type 2.
		 */
		private final int viewTypeItem = 1;
		private final Context context;
		private final View footerView;
		/**
		 * The two heart bitmaps are decoded once per adapter and reused by every bind rather than
		 * decoded per row.
		 */
		private Bitmap unwishedBitmap = null;
		private Bitmap wishedBitmap = null;
		private WishlistClickListener wishClickListener = null;
		private ShareClickListener shareClickListener = null;
        private Picasso picasso;

        public ProductAdapter(final View footerView, Context context) {
			this.context = context;
			this.footerView = footerView;
            this.picasso = Picasso.with(context);
            unwishedBitmap = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.like_icon);
			wishedBitmap = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.like_icon_hover);
			wishClickListener = new WishlistClickListener();
			shareClickListener = new ShareClickListener();
		}

		/**
		 * Returns 2 for the footer position and viewTypeItem for all others; onCreateViewHolder
		 * and onBindViewHolder branch on this value.
		 */
		@Override
        public int getItemViewType(int position) {
			int viewType = viewTypeItem;
			if (isFooterPosition(position)) {
				viewType = 2;
			} else {
				viewType = viewTypeItem;
			}
			return viewType;
		}

		/**
		 * The footer sits right after the last product: with 4 products it is position 4, and with
		 * no products it is position 0, the only row. getItemCount and the grid's span lookup rely
		 * on this same rule.
		 */
		public boolean isFooterPosition(int position) {
			boolean isFooter = true;
			if (mProducts != null && !mProducts.isEmpty()) {
				if (position != mProducts.size()) {
					isFooter = false;
				}
			} else {
				if (position != 0) {
					isFooter = false;
				}
			}
			return isFooter;
		}

		@Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
			RecyclerView.ViewHolder vh = null;
			// Product rows inflate the list or grid layout according to gridMode at creation time;
			// the footer holder wraps the single footerView given to the constructor.
			switch (viewType) {
				case viewTypeItem:
					View v = null;
					if (!gridMode) {
						v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.product_list_item, null);
						vh = new ListItemViewHolder(v);
					} else {
						v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.product_grid_item, null);
						vh = new GridItemViewHolder(v);
					}
					break;
				case 2:
					vh = new FooterViewHolder(footerView);
					break;
			}
			return vh;
		}

		@Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			// Footer rows have nothing to bind. For product rows every view is set on both sides
			// of each check, because holders are recycled and would otherwise keep values from the
			// previous product.
			switch (holder.getItemViewType()) {
            case viewTypeItem:
              // The position is always inside mProducts here, since the footer position never has
              // viewTypeItem.
              final Product product = mProducts.get(position);
                  float discount_value;
                 if (!gridMode) {
                     final ListItemViewHolder h = (ListItemViewHolder) holder;
                    if (product.isOutOfStock()) {
                    h.outOfStock.setVisibility(View.VISIBLE);
                    } else {
                     h.outOfStock.setVisibility(View.GONE);
                        }
                    if (!TextUtils.isEmpty(product.getTitle())) {
                   h.nameText.setText(product.getTitle());
                    } else {
                  h.nameText.setText("");
                   }
                   h.wishIcon.bringToFront();
                   ArrayList<ProductImage> pictures = product.getImages();
                  // The placeholder is set before loading so a recycled row never shows the
                  // previous product's picture while the new one downloads.
                  h.productImage.setImageResource(R.drawable.icon_product_no_image);
                 if (pictures != null && pictures.size() > 0) {
                h.imageProgress.setVisibility(ProgressBar.VISIBLE);
                final ProductImage picture = pictures.get(0);
            final int listitem_width = (int)getResources().getDimension(R.dimen.product_listitem_width);
            final int listitem_height = (int)getResources().getDimension(R.dimen.product_listitem_height);
      // The first attempt resizes to the list item dimensions and center-crops. If it fails, the
      // error callback retries the same URL with only the ResizeTransformation, and a second
      // failure hides the spinner and restores the placeholder.
      picasso.load(picture.getUrl()).resize(listitem_width,listitem_height).transform(new ResizeTransformation(context,listitem_width,listitem_height)).centerCrop().into(h.productImage, new Callback() {

            @Override
            public void onSuccess() {
         h.imageProgress.setVisibility(ProgressBar.GONE);
            }

             @Override
             public void onError() {
          picasso.load(picture.getUrl()).transform(new ResizeTransformation(context,listitem_width,listitem_height)).into(h.productImage, new Callback() {

                  @Override
                    public void onSuccess() {
                      h.imageProgress.setVisibility(ProgressBar.GONE);
                   }

                   @Override
                public void onError() {
                   h.imageProgress.setVisibility(ProgressBar.GONE);
                      h.productImage.setImageResource(R.drawable.icon_product_no_image);
                       }
                   });
                }

            });
            } else {
            h.imageProgress.setVisibility(ProgressBar.GONE);
            }
            // A wishlist index of -1 means the product is not on the wishlist, which selects the
            // plain heart bitmap.
            int wishindex = dataManager.getWishlistIndex(product);
            Bitmap imageToDisplay = ((wishindex != -1) ? wishedBitmap : unwishedBitmap);
            h.wishIcon.setImageBitmap(imageToDisplay);
            // This position tag is what WishlistClickListener and ShareClickListener read to find
            // the product in mProducts.
            h.wishIcon.setTag(position);
            h.wishIcon.setOnClickListener(wishClickListener);
            h.shareIcon.setVisibility(View.VISIBLE);
            h.shareIcon.setTag(position);
            h.shareIcon.setOnClickListener(shareClickListener);
            // The MRP text is drawn struck through so it reads as the original price beside the
            // discounted one.
            h.mrpText.setPaintFlags(h.mrpText.getPaintFlags()
            | Paint.STRIKE_THRU_TEXT_FLAG);
            try {
            // Prices come from the first variant only. The discount label shows only when its
            // percent is above zero, and the MRP additionally needs a positive value; with no
            // variants the price is blanked and both labels hidden.
            if (product.getVariants() != null && product.getVariants().size() > 0) {
          Variant variant = product.getVariants().get(0);
                float discounted_price = variant.getPrice();
          h.priceText.setText(priceFormatter.format(String.valueOf(discounted_price)));
                 discount_value = variant.getDiscountPercent();
                 if (discount_value > 0.0f) {
         // Formats with at most two decimals and no trailing zeros: 12.5 becomes "12.5", 33.333
         // becomes "33.33" and 20.0 becomes "20".
         String formattedDiscount = new DecimalFormat("#.##").format(discount_value);
        h.discountText.setVisibility(View.VISIBLE);
        h.discountText.setText(String.format(getString(R.string.msg_percentage_off), formattedDiscount));
        float mrp_value = variant.getMrp();
        if (mrp_value > 0.0f) {
        h.mrpText.setVisibility(View.VISIBLE);
        h.mrpText.setText(priceFormatter.format(String.valueOf(mrp_value)));
        } else {
        h.mrpText.setVisibility(View.GONE);
         }
        } else {
     h.mrpText.setVisibility(View.GONE);
        h.discountText.setVisibility(View.GONE);
            }
         } else {
          h.priceText.setText("");
          h.mrpText.setVisibility(View.GONE);
          h.discountText.setVisibility(View.GONE);
         }
        } catch (Exception exception) {
        // If reading a variant throws, the price views keep whatever they showed before, but the
        // row still gets its click handler below.
        new ExceptionReporter(SearchProductActivity.this,exception, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
        }
        h.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            Intent intent = new Intent(context, ProductDetailsActivity.class);
            intent.putExtra("TAG", product);
            intent.putExtra("ID", 0);
            // The detail screen scales up from the tapped row, starting at its top-left corner and
            // growing to its full width and height.
            Bundle bundle = ActivityOptions.makeScaleUpAnimation(v, 0, 0,
                    v.getWidth(), v.getHeight()).toBundle();
                     context.startActivity(intent, bundle);
                    }
                });
                    h.position = position;
            h.itemView.setTag(h);
                  } else {
              // Grid cells follow the same steps as list rows, except that the title is rendered
              // through Html.fromHtml and hidden labels use INVISIBLE, which keeps their space in
              // the cell.
              final GridItemViewHolder h = (GridItemViewHolder) holder;
               if (product.isOutOfStock()) {
               h.outOfStock.setVisibility(View.VISIBLE);
                 } else {
              h.outOfStock.setVisibility(View.INVISIBLE);
               }
              if (!TextUtils.isEmpty(product.getTitle())) {
              h.titleText.setText(Html.fromHtml(product.getTitle()));
                   } else {
                  h.titleText.setText("");
                  }
                 h.wishIcon.bringToFront();
             ArrayList<ProductImage> pictures = product.getImages();
              h.productImage.setImageResource(R.drawable.icon_product_no_image);
           if (pictures != null && pictures.size() > 0) {
           h.imageProgress.setVisibility(ProgressBar.VISIBLE);
           final ProductImage picture = pictures.get(0);
           // Grid images are square: both sides use the home_page_item_height dimension.
           final int image_width = (int)getResources().getDimension(R.dimen.home_page_item_height);
                 final int image_height = (int)getResources().getDimension(R.dimen.home_page_item_height);
               picasso.load(picture.getUrl()).resize(image_width,image_height).transform(new ResizeTransformation(context,image_width,image_height)).centerCrop().into(h.productImage, new Callback() {

             @Override
            public void onSuccess() {
                h.imageProgress.setVisibility(ProgressBar.GONE);
                  }
                 @Override
              public void onError() {
           picasso.load(picture.getUrl()).transform(new ResizeTransformation(context,image_width,image_height)).into(h.productImage, new Callback() {

                @Override
                 public void onSuccess() {
               h.imageProgress.setVisibility(ProgressBar.GONE);
                    }

                 @Override
                 public void onError() {
                 h.imageProgress.setVisibility(ProgressBar.GONE);
                 h.productImage.setImageResource(R.drawable.icon_product_no_image);
            }});
            }

            });
            } else {
            h.imageProgress.setVisibility(ProgressBar.GONE);
            }
            int wishindex = dataManager.getWishlistIndex(product);

            Bitmap imageToDisplay = (wishindex != -1) ? wishedBitmap
                    : unwishedBitmap;
            h.wishIcon.setImageBitmap(imageToDisplay);
            h.wishIcon.setTag(position);
            h.wishIcon.setOnClickListener(wishClickListener);
               // Unlike the list branch, the share icon's visibility is left as the grid layout
               // defines it.
               h.shareIcon.setTag(position);
            h.shareIcon.setOnClickListener(shareClickListener);
            h.mrpText.setPaintFlags(h.mrpText.getPaintFlags()
            | Paint.STRIKE_THRU_TEXT_FLAG);
            try {
              if (product.getVariants() != null && product.getVariants().size() > 0) {
              Variant variant = product.getVariants().get(0);
             float discounted_price = variant.getPrice();

          h.priceText.setText(priceFormatter.format(String.valueOf(discounted_price)));
                  discount_value = variant.getDiscountPercent();

              if (discount_value > 0.0f) {
        String formattedDiscount = new DecimalFormat("#.##").format(discount_value);
      h.discountText.setVisibility(View.VISIBLE);
      h.discountText.setText(String.format(getString(R.string.msg_percentage_off), formattedDiscount));
     float mrp_value = variant.getMrp();
    if (mrp_value > 0.0f) {
         h.mrpText.setVisibility(View.VISIBLE);
         h.mrpText.setText(priceFormatter.format(String.valueOf(mrp_value)));
             } else {
             h.mrpText.setVisibility(View.GONE);
            }
          } else {
        h.mrpText.setVisibility(View.GONE);
         h.discountText.setVisibility(View.INVISIBLE);
        }
         } else {
          h.priceText.setText("");
          h.mrpText.setVisibility(View.GONE);
          h.discountText.setVisibility(View.INVISIBLE);
         }
         } catch (Exception exception) {
         new ExceptionReporter(SearchProductActivity.this,
            exception, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
          }

     h.itemView.setOnClickListener(new View.OnClickListener() {
    @Override
       public void onClick(View v) {
    Intent intent = new Intent(context, ProductDetailsActivity.class);
    intent.putExtra("TAG", product);
    intent.putExtra("ID", 0);
    Bundle bundle = ActivityOptions.makeScaleUpAnimation(v, 0, 0,
    v.getWidth(), v.getHeight()).toBundle();
    context.startActivity(intent, bundle);
    }
    });
    h.position = position;
    h.itemView.setTag(h);
       }
       break;
        }
        }

        /**
         * One more than the product count for the footer, or 1 when the list is null or empty so
         * the footer still shows; for example, 6 products give 7 items.
         */
        @Override
       public int getItemCount() {
       return (mProducts != null && !mProducts.isEmpty()) ? mProducts.size() + 1
        : 1;
       }


        /**
         * Builds a plain-text share message for the tapped product and opens the system chooser.
         */
        private class ShareClickListener implements View.OnClickListener {

            @Override
            public void onClick(View v) {
             try {
                int position = (Integer) v.getTag();
               Product product = mProducts.get(position);
                    Spanned productName;
                   if (!TextUtils.isEmpty(product.getTitle())) {
                       // Html.fromHtml turns the title into styled text, so tags in the title are
                       // dropped when it is joined into the message; an empty title becomes a
                       // single space.
                       productName = Html.fromHtml(
                             product.getTitle());
                } else {
                 productName = Html.fromHtml(" ");
                   }
                String shareText;
                // With deep links enabled, the link is built as host, then product sub-path, then
                // product id. Otherwise the product's own URL is shared, which also happens when
                // AppConfig.current is null.
                if (AppConfig.current != null && AppConfig.current.isDeepLinkEnabled()) {
                shareText = "Check out what I have found on the "
            + getString(R.string.app_name) + ". \nI think you will like the "
               + productName + ".\n\n"
               + getString(R.string.deep_link_host)
                   + getString(R.string.deep_link_product_suburl)
                 + product.getId();

         } else {
               shareText = "Check out what I have found on the "
              + getString(R.string.app_name) + ". \nI think you will like the "
                 + productName + ".\n\n" + product.getUrl();
                 }
               // ACTION_SEND with text/plain offers the message to any app that accepts text;
               // createChooser shows the picker even when a default app is set.
               Intent send = new Intent(Intent.ACTION_SEND);
               send.setType("text/plain");
              send.putExtra(Intent.EXTRA_TEXT, shareText);
              startActivity(Intent.createChooser(send, "Sharing " + productName
             + " via " + getString(R.string.app_name)));
          } catch (Exception exception) {
             new ExceptionReporter(SearchProductActivity.this,
                exception, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
            }
         }
      }

      /**
       * Adds or removes the tapped product on the wishlist through request 10.
       */
      class WishlistClickListener implements View.OnClickListener {

        @Override
         public void onClick(View v) {
            try {
         // selectedPosition is kept so onWishlistResponse can rebind just this row once the reply
         // arrives.
         selectedPosition = (Integer) v.getTag();
        Product product = mProducts.get(selectedPosition);
            int wishindex = dataManager.getWishlistIndex(product);
            String message = "";
            // The toast is chosen from the state before the request: an existing index means the
            // product is being removed.
            if (wishindex != -1) {
             message = getResources().getString(R.string.remove_from_wishlist);
          } else {
             message = getResources().getString(R.string.adding_to_wishlist);
            }
           showMessage(message);
           Bundle bundle = new Bundle();
          bundle.putString("TAG", getString(R.string.add));
          bundle.putSerializable(getString(R.string.wish_list), product);
          sendRequest(10, bundle);
        } catch (Exception exception) {
          new ExceptionReporter(SearchProductActivity.this, exception, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
            }
        }
    }

    /**
     * Looks up the list-row views once per inflated row; the add-to-cart button in this layout is
     * hidden here, once, when the holder is made.
     */
    public class ListItemViewHolder extends RecyclerView.ViewHolder {
        ImageView wishIcon;
        TextView priceText;
        TextView mrpText;
        TextView nameText;
        TextView discountText;
        ProgressBar imageProgress;
        ImageView productImage;
        LinearLayout outOfStock;
        ImageView shareIcon;
        int position;
        View itemView;
        public ListItemViewHolder(View view) {
            super(view);
            this.itemView = view;
            this.imageProgress = (ProgressBar) view.findViewById(R.id.product_grid_item_image_progressBar);
            this.nameText = (TextView) view.findViewById(R.id.txtView_product_name);
            this.productImage = (ImageView) view.findViewById(R.id.imgView_product_image);
            this.wishIcon = (ImageView) view.findViewById(R.id.imgView_remove_product);
            this.priceText = (TextView) view.findViewById(R.id.txt_price_discounted);
            this.mrpText = (TextView) view.findViewById(R.id.txt_price_mrp);
            this.discountText = (TextView) view.findViewById(R.id.txt_discount_percent);
            view.findViewById(R.id.btn_add_to_cart).setVisibility(View.GONE);
            this.outOfStock = (LinearLayout) view.findViewById(R.id.linear_layout_out_of_stock);
            this.shareIcon = (ImageView) view.findViewById(R.id.imageview_share_icon);
        }
    }

    /**
     * Looks up the grid-cell views once so binding does not repeat findViewById on each recycle.
     */
    public class GridItemViewHolder extends RecyclerView.ViewHolder {
        ImageView wishIcon;
        TextView priceText;
        TextView mrpText;
        TextView titleText;
        TextView discountText;
        ProgressBar imageProgress;
        ImageView productImage;
        LinearLayout outOfStock;
        ImageView shareIcon;
        int position;
        View itemView;
        public GridItemViewHolder(View view) {
            super(view);
            this.itemView = view;
            this.imageProgress = (ProgressBar) view.findViewById(R.id.product_grid_item_image_progressBar);
            this.titleText = (TextView) view.findViewById(R.id.txt_product_title);
            this.productImage = (ImageView) view.findViewById(R.id.imageview_product);
            this.wishIcon = (ImageView) view.findViewById(R.id.imageview_wish_icon);
            this.outOfStock = (LinearLayout) view.findViewById(R.id.linear_layout_out_of_stock);
            this.shareIcon = (ImageView) view.findViewById(R.id.imageview_share_icon);
            this.priceText = (TextView) view.findViewById(R.id.txt_price_discounted);
            this.mrpText = (TextView) view.findViewById(R.id.txt_price_mrp);
            this.discountText = (TextView) view.findViewById(R.id.txt_discount_percent);
        }
    }

	/**
	 * Wraps the shared footer view; its contents are changed directly by the activity, not by
	 * binding.
	 */
	public class FooterViewHolder extends RecyclerView.ViewHolder {

		public FooterViewHolder(View v) {
			super(v);
		}
	}

}

	/**
	 * Handles replies to the request codes sent through sendRequest. It is created in onCreate on
	 * the main thread, so each branch may touch views directly; unknown codes fall through to the
	 * default Handler behaviour.
	 */
	@SuppressLint("HandlerLeak")
	private class ResponseHandler extends Handler {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 7:
					onSearchResponse(msg);
					break;
				case 10:
					onWishlistResponse(msg);
					break;
				case 34:
					onPaginationStatus(msg);
					break;
				case 4:
					try {

						Bundle data = msg.getData();
						// Reply to request 4. Success reloads categories from dataManager; on
						// failure the next category page is requested with code 39 when more pages
						// exist, otherwise the spinner is hidden.
						boolean requestStatus = data
								.getBoolean("REQUEST_STATUS");
						if (requestStatus) {
							refreshCategories();
						} else if (hasMorePages) {
							progressBar.setVisibility(ProgressBar.VISIBLE);
							sendRequest(39, null);
						} else {
							progressBar.setVisibility(ProgressBar.GONE);
						}
					} catch (Exception e) {
						new ExceptionReporter(SearchProductActivity.this,
								e, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), SearchProductActivity.this.getClass().getSimpleName()).execute();
					}
					break;
				case 39:
					onCategoryPageResponse(msg);
					break;
				case 40:
					onLoadMoreResponse(msg);
					break;

					default:
						super.handleMessage(msg);
				}

			}

		}

	/**
	 * Reads the categories cached in dataManager. With none cached, it asks for the next page with
	 * code 39 while more pages exist and keeps the spinner up, or else hides it; with categories
	 * present it fills the list.
	 */
	private void refreshCategories() {
		collection = dataManager.getCategories();
        progressBar.setVisibility(ProgressBar.GONE);
		if (collection == null || collection.size() == 0) {
			progressBar.setVisibility(ProgressBar.VISIBLE);
            if(hasMorePages) {
				sendRequest(39, null);
			}
            else {
				progressBar.setVisibility(ProgressBar.GONE);
            }
        }
                else{
                progressBar.setVisibility(ProgressBar.GONE);
            populateCategoryList();
                }
	}

	/**
	 * Does nothing offline. isLoading is set so the category scroll listener does not send a
	 * second request while this one is pending.
	 */
	private void requestCategories() {
		if (connectionDetector.isConnected()) {
			progressBar.setVisibility(ProgressBar.VISIBLE);
			sendRequest(4, null);
			isLoading = true;
		}
	}

	/**
	 * Passes this activity's messenger with each request; ResponseHandler, behind that messenger,
	 * handles whatever messages it receives.
	 */
	public void sendRequest(int requestType, Bundle bundle) {
		sendServiceRequest(requestType, bundle, messenger);
	}

	/**
	 * Updates hasMorePages from the reply to code 34 only when the request succeeded; a failed
	 * reply leaves the previous value, which starts as false.
	 */
	private void onPaginationStatus(Message msg) {

		try {
			Bundle data = msg.getData();
			boolean request_status = data.getBoolean("REQUEST_STATUS");
			if (request_status) {
				hasMorePages = data
						.getBoolean(getString(R.string.is_pagination));
			}
		} catch (Exception exception) {
			new ExceptionReporter(SearchProductActivity.this,
					exception, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
		}
	}

	/**
	 * Reply to code 39. Success clears the loading flag and both spinners and refreshes the list.
	 * Failure leaves isLoading true, which blocks the scroll listener, and moves on to code 40
	 * when more pages exist.
	 */
	private void onCategoryPageResponse(Message msg) {
		Bundle data = msg.getData();
		boolean request_status = data.getBoolean("REQUEST_STATUS");
		if (request_status) {
		isLoading = false;
		progressBar.setVisibility(ProgressBar.GONE);
		loadMoreProgress.setVisibility(ProgressBar.GONE);
          populateCategoryList();
		} else {
			isLoading = true;
			if (hasMorePages) {
				sendRequest(40, null);
			}
		}
	}

	/**
	 * Reply to code 40: the list is refreshed whether or not the request succeeded, and isLoading
	 * is cleared so scrolling can ask for more.
	 */
	private void onLoadMoreResponse(Message msg) {

		progressBar.setVisibility(ProgressBar.GONE);
		loadMoreProgress.setVisibility(ProgressBar.GONE);

		isLoading = false;
		populateCategoryList();
	}

	/**
	 * On success only the row at selectedPosition is rebound, which rereads the wishlist and swaps
	 * its heart; -1 means no wish tap has happened yet.
	 */
	private void onWishlistResponse(Message msg) {
		try {
			Bundle data = msg.getData();
			boolean request_status = data.getBoolean("REQUEST_STATUS");
			if (request_status) {
				if (mProductAdapter != null && selectedPosition != -1) {
					mProductAdapter.notifyItemChanged(selectedPosition);
				}
			}
		} catch (Exception exception) {
			new ExceptionReporter(SearchProductActivity.this,
					exception, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
		}

	}

	private RecyclerView productList;

	/**
	 * Products shown by ProductAdapter; search pages are appended here, and the list is cleared
	 * when the search text changes or when page "1" arrives.
	 */
	private ArrayList<Product> mProducts;

	private ImageView backArrowView, searchIconView, closeIconView;
	/**
	 * isLoading guards category paging; hasMorePages comes from the code 34 reply and gates
	 * requests 39 and 40.
	 */
	private boolean isLoading;
	private boolean hasMorePages = false;
	protected SharedPreferences preferences;
	private EditText searchEditText;
	private ExpandableListView categoryList;
	/**
	 * Categories last read from dataManager; the category click and scroll listeners index into
	 * this field.
	 */
	private ArrayList<Category> collection;
	private CategoryAdapter mCategoryAdapter = null;
	private CategoryReceiver categoryReceiver;
	private DataManager dataManager;
	private PriceFormatter priceFormatter;
	/**
	 * Adapter position of the last wish tap, or -1 before any.
	 */
	private int selectedPosition = -1;
	private RelativeLayout noRecentSearchLayout;
	private boolean pendingFlag = false;

	private View loadMoreFooter;
	private ProgressBar loadMoreProgress;

    private View popularFooter;
	private GridLayoutManager gridLayoutManager;
	private ProgressBar popularProgress;
	private ProductAdapter mProductAdapter;
	private ProgressBar progressBar;
	/**
	 * Set from each matching search reply; once true, the grid's scroll listener stops asking for
	 * more products.
	 */
	private boolean productsEnd;
	private boolean loadingMore;
	/**
	 * Page marker sent with each search request and replaced by the one in each matching reply;
	 * "0" starts a new search.
	 */
	private String pageTag = "0";
	private TextView popularEndsText;
	/**
	 * Chooses grid cells over list rows in ProductAdapter; it starts as true.
	 */
	private boolean gridMode = true;
	private Messenger messenger;
	private Handler handler = null;
	/**
	 * Posted and removed on handler by the text watcher; when it runs it only calls
	 * loadSearchResults.
	 */
	private Runnable searchRunnable = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_product);
		categoryReceiver = new CategoryReceiver();
		preferences = getSharedPreferences(getPackageName(),
				MODE_PRIVATE);
		mProducts = new ArrayList<Product>();

		categoryList = (ExpandableListView) findViewById(R.id.search_categories_ExpandableListView);

		final LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		loadMoreFooter = inflater.inflate(R.layout.load_more_footer, null);
		// The footer is added before any adapter is set on the list, which older ListView versions
		// require for footers.
		categoryList.addFooterView(loadMoreFooter);
		loadMoreProgress = (ProgressBar) loadMoreFooter
				.findViewById(R.id.load_more_progressBar);
		dataManager = DataManager.getInstance(this);
		messenger = new Messenger(new ResponseHandler());
		backArrowView = (ImageView) findViewById(R.id.search_product_backarrow_imageview);
		backArrowView.setColorFilter(getResources().getColor(R.color.button_search_back));
        priceFormatter = PriceFormatter.getInstance(this);
		searchRunnable = new Runnable() {

			@Override
			public void run() {
				loadSearchResults();
			}
		};
		backArrowView.setOnClickListener(new View.OnClickListener() {

			// Closing uses the same pair of exit animations as onBackPressed.
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.shopify_left_in,
						R.anim.shopify_right_out);
			}
		});
		searchIconView = (ImageView) findViewById(R.id.search_product_searchicon_imageview);
		searchIconView.setColorFilter(getResources().getColor(R.color.button_search_back));
		closeIconView = (ImageView) findViewById(R.id.search_product_closeicon_imageview);
		closeIconView.setColorFilter(getResources().getColor(R.color.button_search_back));
		closeIconView.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Clearing the text fires the TextWatcher's empty branch, which restores the
				// category view; the icons are swapped here as well.
				searchEditText.setText("");
				closeIconView.setVisibility(View.GONE);
				searchIconView.setVisibility(View.VISIBLE);
			}
		});
		searchEditText = (EditText) findViewById(R.id.search_product_search_edittext);
		
		// The keyboard starts hidden; tapping the field turns the cursor on.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		noRecentSearchLayout = (RelativeLayout) findViewById(R.id.search_product_no_recent_search_relativelayout);
		handler = new Handler();
		searchEditText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchEditText.setCursorVisible(true);
			}
		});
		searchEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Dropping the adapter makes the next showProductGrid build a new one and set it
				// on the RecyclerView, so results for the new text start from scratch.
				mProductAdapter = null;
				if (categoryList.getVisibility() == View.VISIBLE) {
					categoryList.setVisibility(View.GONE);
				}
				// count is the number of characters just inserted; the length check keeps
				// deletions that still leave text on the search path.
				if (count > 0 || s.length() > 0) {
					mProducts.clear();
					closeIconView.setVisibility(View.VISIBLE);
					searchIconView.setVisibility(View.GONE);
					TextView topTitle = (TextView) findViewById(R.id.search_top_title_TextView);
					topTitle.setText(String.format(
							getString(R.string.search_product_searching_product_message),
							searchEditText.getText().toString().trim()));
					// Cancelling the queued runnable first means a burst of keystrokes produces a
					// single request, and pageTag is reset so that request starts at the first
					// page.
					handler.removeCallbacks(searchRunnable);
					progressBar.setVisibility(View.VISIBLE);
                    pageTag = "0";
					// Debounce: search only after typing pauses
					handler.postDelayed(searchRunnable, 600);
					productList.setVisibility(View.GONE);
					categoryList.setVisibility(View.GONE);
				} else {

					// Clearing the field leaves search: the pending search is dropped, the spinner is
					// hidden and categories come back, fetched with request 4 if none are cached and
					// the device is online.
					handler.removeCallbacks(searchRunnable);
					if (progressBar.getVisibility() == View.VISIBLE) {
						progressBar.setVisibility(View.GONE);
					}
					closeIconView.setVisibility(View.GONE);
					searchIconView.setVisibility(View.VISIBLE);
					TextView topTitle = (TextView) findViewById(R.id.search_top_title_TextView);
					topTitle.setText(getResources().getString(
							R.string.select_from_category));
					showCategoriesIfAvailable();
					productList.setVisibility(View.GONE);
					categoryList.setVisibility(View.VISIBLE);
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean handled = false;
				// The keyboard's search key does not start a search; it only shows products
				// already loaded and hides the keyboard, returning true so the event stops here.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					if (mProducts != null && mProducts.size() > 0) {
						showProductGrid(mProducts, gridMode);
					}
					 InputMethodManager inputManager = (InputMethodManager)
							 SearchProductActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
				        inputManager.hideSoftInputFromWindow(searchEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);


					handled = true;
				}
				return handled;
			}

		});

		// This footer holds the grid's paging spinner and end-of-list text and is given to every
		// ProductAdapter this screen creates.
		popularFooter = inflater.inflate(R.layout.home_page_footer,
                productList, false);
		popularProgress = (ProgressBar) popularFooter
				.findViewById(R.id.home_screen_collections_popular_product_progress);
		popularEndsText = (TextView) popularFooter
				.findViewById(R.id.home_screen_collections_popular_product_ends_textview);

		productList = (RecyclerView) findViewById(R.id.search_product_productlist_listview);
		// Two columns; each product takes one span.
		gridLayoutManager = new GridLayoutManager(this, 2);
		gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
			@Override
			public int getSpanSize(int position) {
				int spanCount = 1;
				// The footer spans the whole row
				if (mProductAdapter != null && mProductAdapter.isFooterPosition(position)) {
					spanCount = gridLayoutManager.getSpanCount();
				}
				return spanCount;
			}
		});
		productList.setLayoutManager(gridLayoutManager);
		productList.setHasFixedSize(true);
		progressBar = (ProgressBar) findViewById(R.id.search_product_progressbar);
		productList.addOnScrollListener(new RecyclerView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int scrollState) {
				super.onScrollStateChanged(recyclerView, scrollState);
			}

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				// Paging starts three items before the end: with 20 products it fires once the
				// last visible position reaches 17, since 17 + 3 >= 20.
				if (gridLayoutManager.findLastVisibleItemPosition() + 3 >=  mProducts.size()) {
					try {
						// productsEnd stops paging after the last page, and loadingProducts blocks
						// a second request while one is pending.
						if (!productsEnd && !loadingProducts) {
							if (popularEndsText.getVisibility() == View.VISIBLE) {
								popularEndsText.setVisibility(View.GONE);
							}


							if (connectionDetector.isConnected()) {
								popularProgress.setVisibility(View.VISIBLE);
								if (popularEndsText.getVisibility() == View.VISIBLE) {
									popularEndsText.setVisibility(View.GONE);
								}
								
								loadSearchResults();
							} else {
								if (popularEndsText.getVisibility() == View.GONE) {
									popularEndsText
											.setText(R.string.popular_product_end_error);
									popularEndsText.setVisibility(View.VISIBLE);
								}
								// errorShown limits the offline message to once per approach to
								// the end; scrolling back up resets it in the else branch.
								if (!errorShown) {
									showMessage(getString(R.string.check_internet));
									

									popularProgress.setVisibility(View.GONE);
									errorShown = true;
								}
							}
					   }
					} catch (Exception exception) {
					 
						new ExceptionReporter(SearchProductActivity.this,
								exception, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
					}
				}  else {
					errorShown = false;
					popularProgress.setVisibility(View.GONE);
				}
			}

		});

	}

	/**
	 * loadingProducts is true from sending a search request until its reply or an offline attempt
	 * clears it.
	 */
	boolean errorShown = false;
	private boolean loadingProducts = false;


	/**
	 *  The Activity onStart.
	 */
	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rebinding every row rereads wishlist state from dataManager, so the hearts match any
		// change made while the screen was paused.
		if (mProductAdapter != null) {
			mProductAdapter.notifyDataSetChanged();
		}
		analytics.trackScreen(getString(R.string.search_product_screen));
		// Paired with the unregister call in onPause so the receiver is never registered twice.
		registerReceiver(categoryReceiver, new IntentFilter(
				"category_broadcast"));
	}

	/**
	 *  The Activity onPause.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(categoryReceiver);
	}

	/**
	 *  Show categories if available.
	 */
	private void showCategoriesIfAvailable() {
		// Cached categories are shown at once; with none cached, request 4 is sent when online,
		// and its reply path fills the list later.
		collection = dataManager.getCategories();
		if (collection == null || collection.size() == 0) {
			if(connectionDetector.isConnected())
				sendRequest(4, null);
		} else {
			categoryList.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Populate category list.
	 */
	private void populateCategoryList() {
		// Clears the paging lock and the main spinner before showing what collection now holds.
		isLoading = false;
		progressBar.setVisibility(ProgressBar.GONE);
		// The adapter is built once with the collection list of that moment; later calls only
		// notify it and do not hand it a newer collection.
		if (mCategoryAdapter == null) {
			mCategoryAdapter = new CategoryAdapter(this,
					collection);
			categoryList.setAdapter(mCategoryAdapter);
		} else {
			mCategoryAdapter.notifyDataSetChanged();
		}

		// Each call sets these listeners anew, replacing the old ones; they read the collection
		// field at click or scroll time.
		categoryList.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Near the list's end, with pagination on and more pages left, it asks for the
				// next category page with 39 until dataManager reports categories loaded, then for
				// collections with 40. For example, 30 categories with 10 visible from position 18
				// give 18 + 10 + 3 = 31 >= 30, so a request goes out.
				if (dataManager.isPaginationEnabled() && hasMorePages
						&& (firstVisibleItem + visibleItemCount + 3) >= collection.size()) {
					try {
						// isLoading is set before sending, so further scroll events do nothing
						// until a reply clears it.
						if (!isLoading && !dataManager.areCategoriesLoaded()) {
							isLoading = true;
							loadMoreProgress.setVisibility(ProgressBar.VISIBLE);
							sendRequest(39, null);
						} else if (!isLoading && !dataManager.areCollectionsLoaded()) {
							isLoading = true;
							loadMoreProgress.setVisibility(ProgressBar.VISIBLE);
							sendRequest(40, null);

						}
					} catch (Exception exception) {
					 
						new ExceptionReporter(SearchProductActivity.this,
								exception, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
					}
				}

			}
		});

		categoryList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

			// A group with children toggles open or closed and returns true so the list does not
			// also act on the click. A group without children is routed by type: category opens
			// ProductActivity, product opens ProductDetailsActivity, and webview opens
			// MainActivityContainer; other types do nothing.
			public boolean onGroupClick(
					ExpandableListView parent, View v, int groupPosition,
					long id) {
				try {
					Category collection_category = collection
							.get(groupPosition);
					if (collection_category != null) {
						if (collection_category.getChildren() != null
								&& collection_category.getChildren().size() > 0) {
							if (parent.isGroupExpanded(groupPosition)) {
								parent.collapseGroup(groupPosition);
							} else {
								parent.expandGroup(groupPosition);

								try{
                                    analytics.trackEvent(getString(R.string.category_productlist), getString(R.string.action_category_click), collection_category.getId(), 1L);
								}catch(Exception e){
									e.printStackTrace();
								}
							}

							return true;
						} else if (collection_category.getType()
								.equalsIgnoreCase(
										getString(R.string.category))) {

							try{
                                analytics.trackEvent(getString(R.string.category_productlist),
										getString(R.string.action_category_click),
										collection_category.getId(), 1L);
							}catch(Exception e){
								e.printStackTrace();
							}

                            Intent intent = new Intent(SearchProductActivity.this,
									ProductActivity.class);
							intent.putExtra("ID", collection_category.getId());
							intent.putExtra(getString(R.string.title),
									collection_category.getTitle());
							// The url is blanked on the model before it is passed on; the id and
							// title travel as separate extras.
							collection_category.setUrl("");
							intent.putExtra(getString(R.string.categorymodel),
									collection_category);
							startActivity(intent);
							overridePendingTransition(R.anim.shopify_right_in,
									R.anim.shopify_left_out);
						} else if (collection_category.getType()
								.equalsIgnoreCase(
										getString(R.string.product))) {

							try {
								Intent intent = new Intent(SearchProductActivity.this,
										ProductDetailsActivity.class);
								intent.putExtra("TAG",
                                        priceFormatter.getProduct(collection_category));
								intent.putExtra("ID", 0);
								startActivity(intent);
							} catch (Exception exception) {
								new ExceptionReporter(SearchProductActivity.this, exception, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
							}

						} else if (collection_category.getType()
								.equalsIgnoreCase(
										getString(R.string.webview))) {
							try {
								// A web link opens only when the url is non-empty and not the
								// literal text "null"; other values are skipped without a message.
								if (!TextUtils.isEmpty(collection_category.getUrl()) && !collection_category.getUrl().equalsIgnoreCase("null")) {
									// The container gets its settings as one JSON string: a
									// feature name (a space when the title is empty), container id
									// "4", app details, and the url nested under elements_json.
									JSONObject data_object = new JSONObject();
									if(!TextUtils.isEmpty(collection_category.getTitle())){
										data_object.put("feature_name", collection_category.getTitle());
									}else{
										data_object.put("feature_name", " ");
									}
									data_object.put("container_id", "4");
                                    data_object.put("app_details", priceFormatter.getAppDetails());
									JSONObject elements_jsons = new JSONObject();
									elements_jsons.put("webview_url", collection_category.getUrl());
									data_object.put("elements_json", elements_jsons);
									Intent intent = new Intent(SearchProductActivity.this,
											MainActivityContainer.class);
									intent.putExtra("feature_details",
											data_object.toString());
									startActivity(intent);
								}
							} catch (Exception exception) {
								new ExceptionReporter(SearchProductActivity.this, exception, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
							}
						}
					}
				} catch (Exception exception) {
					new ExceptionReporter(SearchProductActivity.this,
							exception, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), SearchProductActivity.this.getClass().getSimpleName()).execute();
				}

				// Returning false lets the ExpandableListView apply its default handling to groups
				// that were not toggled above.
				return false;
			}
		});
		categoryList
				.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

					// Child rows are routed by type like groups, but only when the group has
					// children; a null child shows a message instead.
					@Override
					public boolean onChildClick(
							ExpandableListView parent, View v,
							int groupPosition, int childPosition, long id) {
						try {
							if (collection.get(groupPosition)
									.getChildren() != null
									&& collection.get(groupPosition)
											.getChildren().size() > 0) {
								Category category = collection
										.get(groupPosition).getChildren()
										.get(childPosition);
								if (category != null) {
									if (category
											.getType()
											.equalsIgnoreCase(
													getString(R.string.category))) {
                                        try {
                                            // The event label joins both ids, so parent 12 and
                                            // child 34 give "cId_12_sId_34"; tracking failures are
                                            // ignored.
                                            analytics.trackEvent(getString(R.string.category_productlist),
                                                    getString(R.string.action_subcategory_click),
                                                    "cId_" + category.getParentId() + "_sId_" + category.getId(), 1L);
                                        } catch (Exception e) {
                                        }
                                    	Intent intent = new Intent(SearchProductActivity.this,
												ProductActivity.class);
										intent.putExtra("ID", category.getId());
										intent.putExtra(getString(R.string.title), category.getTitle());
										category.setUrl("");
										intent.putExtra(getString(R.string.categorymodel), category);
										startActivity(intent);
										overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
									} else if (category.getType().equalsIgnoreCase(
											getString(R.string.product))) {
										try {
											Intent intent = new Intent(SearchProductActivity.this, ProductDetailsActivity.class);
											intent.putExtra("TAG", priceFormatter.getProduct(category));
											intent.putExtra("ID", 0);
                                            startActivity(intent);
										} catch (Exception exception) {

											new ExceptionReporter(SearchProductActivity.this, exception, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
										}

									} else if (category.getType().equalsIgnoreCase(getString(R.string.webview))) {
										try {
											if (!TextUtils.isEmpty(category.getUrl()) && !category.getUrl().equalsIgnoreCase("null")) {
												JSONObject data_object = new JSONObject();
												if (!TextUtils.isEmpty(category.getTitle())) {
													data_object.put("feature_name", category.getTitle());
												} else {
													data_object.put("feature_name", " ");
												}
												data_object.put("container_id", "4");
                                                data_object.put("app_details", priceFormatter.getAppDetails());
												JSONObject elements_jsons = new JSONObject();
												elements_jsons.put("webview_url", category.getUrl());
												data_object.put("elements_json", elements_jsons);
												Intent intent = new Intent(SearchProductActivity.this,
														MainActivityContainer.class);
												intent.putExtra("feature_details", data_object.toString());
												startActivity(intent);
											}
										} catch (Exception exception) {
											new ExceptionReporter(SearchProductActivity.this, exception, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
										}
									}
								} else {
									showMessage("No Products Avail For this Category");
								}
							}
						} catch (Exception exception) {
							new ExceptionReporter(SearchProductActivity.this, exception, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), SearchProductActivity.this.getClass().getSimpleName()).execute();
						}
						return false;
					}
				});
	}

	/**
	 * Load search results.
	 */
	private void loadSearchResults() {
		// Sends the current text with pageTag as request 7. The main spinner shows only when
		// nothing is listed yet, so later pages rely on the footer spinner. Offline, it shows a
		// message and clears the paging flag and every spinner so scrolling can try again.
		try {
			if (connectionDetector.isConnected()) {
				if (mProducts != null && mProducts.size() > 0) {
					progressBar.setVisibility(ProgressBar.GONE);
				} else {
					progressBar.setVisibility(ProgressBar.VISIBLE);
				}
				Bundle data = new Bundle();
				data.putSerializable(
						getResources().getString(R.string.keywords),
						searchEditText.getText().toString());
                data.putString("TAG", pageTag);
                sendRequest(7, data);
				// Set only after the request is sent; onSearchResponse clears it when the reply is
				// handled.
				loadingProducts = true;
			} else {
				showMessage(getString(R.string.check_internet));
				loadingProducts = false;
				popularProgress.setVisibility(View.GONE);

				
				popularEndsText.setVisibility(View.GONE);
				progressBar.setVisibility(ProgressBar.GONE);
			}
		} catch (Exception exception) {
			new ExceptionReporter(SearchProductActivity.this,
					exception, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
		}
	}

	@Override
	protected void onServiceConnected(ComponentName className, IBinder binder) {
		// Runs when the bound service connects: code 34 asks for the pagination setting tagged as
		// a search, then categories come from the cache or from request 4.
		Bundle sourceBundle = new Bundle();
		sourceBundle.putString("TAG", getString(R.string.search));
		this.sendRequest(34, sourceBundle);

		collection = dataManager.getCategories();
		if (collection == null || collection.size() == 0) {
			requestCategories();
		} else {
			refreshCategories();
		}

	}
	
@Override
public void onBackPressed() {
    super.onBackPressed();
    overridePendingTransition(R.anim.shopify_left_in,
            R.anim.shopify_right_out);
}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Returns true without adding items, so the menu has no entries.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toolbar home button closes the screen without the custom exit animation.
		switch (item.getItemId()) {
		case android.R.id.home:

			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Reply to request 7. It is applied only when its keywords equal the current text, ignoring
	 * case; a reply without keywords is compared as an empty string.
	 */
	private void onSearchResponse(Message msg) {
		try {
			Bundle data = msg.getData();
			boolean request_status = data.getBoolean("REQUEST_STATUS");
			String keywords = "";

				if (data.containsKey(getString(R.string.keywords))) {
					keywords = data
							.getString(getString(R.string.keywords));

				}

			popularProgress.setVisibility(View.GONE);

			if (request_status) {
                ArrayList<Product> currentProducts = (ArrayList<Product>) data
						.getSerializable(getResources().getString(
								R.string.product_list));
                // Ignore responses for a search text that has since changed
                if (keywords.equalsIgnoreCase(searchEditText.getText()
                        .toString())) {
					// productsEnd and pageTag come from the reply, and that pageTag is what the
					// next request sends.
					productsEnd = data.getBoolean("products_end");
                    pageTag = data.getString("TAG");
					
					try {

                        // Tracking errors are caught so they never stop the results from showing;
                        // the label joins the app id and the search text.
                        analytics.trackEvent(getString(R.string.platform_engagement), getString(R.string.action_search_products), AppConfig.current.getAppId() + "_" + searchEditText.getText().toString(), 1L, "in_app_searches" );
                    } catch (Exception e) {
						e.printStackTrace();
					}

					popularProgress.setVisibility(View.GONE);
					loadingProducts = false;
					progressBar.setVisibility(ProgressBar.GONE);
					if (currentProducts != null && currentProducts.size() > 0) {
                        pageTag = data.getString("TAG");
                        // A returned tag of "1" marks the first page of a search, so older
                        // products are dropped before the page is appended; other tags append.
                        if (pageTag.equalsIgnoreCase("1")) {
                            mProducts.clear();
                        }
						TextView topTitle = (TextView) findViewById(R.id.search_top_title_TextView);
						topTitle.setText(String.format("%s \"%s\"",
								getString(R.string.search_result), keywords
										.trim()));
						mProducts.addAll(currentProducts);

                        showProductGrid(mProducts, gridMode);
                    } else {
                        // An empty page with nothing listed either ends in a no-results title or,
                        // when more pages exist, asks for the next one at once. An empty page
                        // after earlier results shows the end text on the last page, or else
                        // requests the next page with the footer spinner visible.
                        if (mProducts.size() < 1) {
                            if (productsEnd) {
                                productList.setVisibility(View.GONE);
                                popularEndsText.setVisibility(View.GONE);
                                TextView topTitle = (TextView) findViewById(R.id.search_top_title_TextView);
                                topTitle.setText(String.format("%s %s \"%s\"",
                                        getString(R.string.no_search_result),
                                        getString(R.string.msg_for),
                                        keywords));
                                topTitle.setVisibility(View.VISIBLE);
                            }
                            else {
                                productList.setVisibility(View.VISIBLE);
                                popularEndsText.setVisibility(View.GONE);
								loadSearchResults();
                            }
						} else if (productsEnd) {

						productList.setVisibility(View.VISIBLE);
							popularEndsText.setVisibility(View.VISIBLE);
					popularEndsText.setText(getString(R.string.product_list_end));
							showProductGrid(mProducts, gridMode);
						} else {

							popularProgress.setVisibility(View.VISIBLE);
							loadSearchResults();
						}
					}

				}
			} else {
				// A failed reply for the current text ends the loading state and shows the error
				// text in the footer. The title falls back to the category prompt or a no-results
				// line, depending on what is on screen.
				if (keywords.equalsIgnoreCase(searchEditText.getText()
						.toString())) {
					if (progressBar.getVisibility() == View.VISIBLE) {
						progressBar.setVisibility(View.GONE);
					}

					popularProgress.setVisibility(View.GONE);
					popularEndsText.setVisibility(View.VISIBLE);
					popularEndsText.setText(getString(R.string.popular_product_end_error));
					loadingProducts = false;

					try {
						analytics.trackEvent(getString(R.string.platform_engagement), getString(R.string.action_search_products), AppConfig.current.getAppId() + "_" + searchEditText.getText().toString(), 1L, "in_app_searches");
					} catch (Exception exception) {
						new ExceptionReporter(SearchProductActivity.this, exception, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
					}
					TextView topTitle = (TextView) findViewById(R.id.search_top_title_TextView);

					if (categoryList.getVisibility() == View.VISIBLE) {
						topTitle.setText(getString(R.string.select_from_category));
					} else {
						if (mProducts.size() < 1) {

						topTitle.setText(String.format("%s %s \"%s\"",
                                getString(R.string.no_search_result),
                                getString(R.string.msg_for),
                                searchEditText.getText().toString().trim()));
                        }

					}
				}
			}
		} catch (Exception exception) {
			new ExceptionReporter(SearchProductActivity.this,
					exception, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
		}

	}

	/**
	 * The adapter reads the mProducts and gridMode fields directly. It is created on first use and
	 * after onTextChanged drops it; otherwise the existing rows are refreshed. Showing the grid
	 * hides the category list.
	 */
	private void showProductGrid(ArrayList<Product> products,
			boolean gridMode) {
     productList.setBackgroundColor(Color.WHITE);
		if (mProductAdapter == null) {
			mProductAdapter = new  ProductAdapter(popularFooter,this);
         productList.setAdapter(mProductAdapter);
		} else {
			mProductAdapter.notifyDataSetChanged();
		}
         productList.setVisibility(View.VISIBLE);
  categoryList.setVisibility(View.GONE);

	}
}
