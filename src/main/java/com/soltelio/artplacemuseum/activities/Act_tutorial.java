package com.soltelio.artplacemuseum.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.soltelio.artplacemuseum.R;
import com.soltelio.artplacemuseum.cc.AppUtils;

import java.util.ArrayList;

/**
 * Tutorial screen with 4 view pages showing the steps to use the app.
 */
public class Act_tutorial extends AppCompatActivity implements View.OnClickListener {

	/** the main layout */
	private RelativeLayout  rootLayout;
	/** the pager view */
	private ViewPager       pager;
	/** first view layout colored */
	private View            coloredView1;
	/** second view layout colored */
	private View            coloredView2;
	/** third view layout colored */
	private View            coloredView3;
	/** fourth view layout colored */
	private View            coloredView4;
	/** skip button on first layout */
	private Button          skipButton1;
	/** skip button on second layout */
	private Button          skipButton2;
	/** skip button on third layout */
	private Button          skipButton3;
	/** skip button on fourth layout */
	private Button          skipButton4;

	/** first time user is using the app */
	private boolean         firstTime = false;


	/**
	 * Called when the layout should be resized to match the coloredView height for tutorial
	 *
	 * @param top the top of the description text, the colored views fill the space below it
	 */
	public void resizeColoredViews(final int top) {

		// One LayoutParams object is shared by all four colored views, so they always get the same
		// height. Example: a root height of 1800 and a top of 600 give each view 1200 pixels.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, rootLayout.getHeight() - top);
		// The views are anchored to the bottom so that they fill the space below the description
		// text.
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		coloredView1.setLayoutParams(params);
		coloredView2.setLayoutParams(params);
		coloredView3.setLayoutParams(params);
		coloredView4.setLayoutParams(params);
		coloredView1.invalidate();
		coloredView2.invalidate();
		coloredView3.invalidate();
		coloredView4.invalidate();
	}


	/**
	 * Called when a view has been clicked.
	 *
	 * @param view The view that was clicked.
	 */
	@Override
	public void onClick(final View view) {

		// Only the fourth skip button acts, even though all four buttons have this listener. The
		// other three do nothing when clicked.
		if (view.getId() == skipButton4.getId()) {
			// The tutorial is marked done before leaving, so it is recorded even on the exit path.
			AppUtils.setBaseTutorialDone(getApplicationContext());

			// On the first run there is no previous screen to return to, so home is started before
			// this activity finishes.
			if (firstTime) {
				startActivity(new Intent(getApplicationContext(), Act_home.class));
				finish();

			} else {
				finish();
			}

		}

	}


	/**
	 * Called when the activity is starting.
	 *
	 * @param savedInstanceState If the activity is being re-initialized after
	 *     previously being shut down then this Bundle contains the data it most
	 *     recently supplied in onSaveInstanceState(Bundle).
	 *     <b>Note: Otherwise it is null.</b>
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_tutorial);

		// Without extras the activity returns before any views are bound or listeners set, and the
		// screen shows the bare layout.
		if (getIntent().getExtras() == null) return;
		firstTime = getIntent().getBooleanExtra("firstTime", false);

		rootLayout = (RelativeLayout)findViewById(R.id.tutorial_layout);
		pager = (ViewPager)findViewById(R.id.tutorial_pager);
		coloredView1 = findViewById(R.id.tutorial_colored_view_1);
		coloredView2 = findViewById(R.id.tutorial_colored_view_2);
		coloredView3 = findViewById(R.id.tutorial_colored_view_3);
		coloredView4 = findViewById(R.id.tutorial_colored_view_4);
		skipButton1 = (Button)findViewById(R.id.tutorial_btn_skip_1);
		skipButton2 = (Button)findViewById(R.id.tutorial_btn_skip_2);
		skipButton3 = (Button)findViewById(R.id.tutorial_btn_skip_3);
		skipButton4 = (Button)findViewById(R.id.tutorial_btn_skip_4);

		ArrayList<View> pages = new ArrayList<>();
		// The four pages are inflated up front with no parent, and the adapter reuses the same
		// view objects rather than creating new ones.
		pages.add(getLayoutInflater().inflate(R.layout.layout_item_tutorial, null));
		pages.add(getLayoutInflater().inflate(R.layout.layout_item_tutorial, null));
		pages.add(getLayoutInflater().inflate(R.layout.layout_item_tutorial, null));
		pages.add(getLayoutInflater().inflate(R.layout.layout_item_tutorial, null));
		pager.setAdapter(new TutorialPagerAdapter(getApplicationContext(), pages));

		skipButton1.setOnClickListener(this);
		skipButton2.setOnClickListener(this);
		skipButton3.setOnClickListener(this);
		skipButton4.setOnClickListener(this);
		// A null transformation method shows the button text exactly as written, without forcing
		// it to capitals.
		skipButton1.setTransformationMethod(null);
		skipButton2.setTransformationMethod(null);
		skipButton3.setTransformationMethod(null);
		skipButton4.setTransformationMethod(null);

		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
				// fade in the colored view and button of the next page while scrolling
				switch (position) {
					// positionOffset runs from 0 to 1 while dragging from page position to page
					// position+1. Each next page's colored view and button fade in with it; for
					// example, halfway through the drag the alpha is 0.5.
					case 0:
						coloredView2.setAlpha(positionOffset);
						skipButton2.setAlpha(positionOffset);
						break;
					case 1:
						coloredView3.setAlpha(positionOffset);
						skipButton3.setAlpha(positionOffset);
						break;
					case 2:
						coloredView4.setAlpha(positionOffset);
						skipButton4.setAlpha(positionOffset);
						break;
				}

			}

			@Override
			public void onPageSelected(final int i) {
			}

			@Override
			public void onPageScrollStateChanged(final int i) {
			}
		});

		// When this is not the first run, every button says exit, because finishing returns to the
		// previous screen.
		if (!firstTime) {
			skipButton1.setText(R.string.exit);
			skipButton2.setText(R.string.exit);
			skipButton3.setText(R.string.exit);
			skipButton4.setText(R.string.exit);
		}

	}


	/**
	 * Called after {@link #onRestoreInstanceState},
	 * {@link #onRestart}, or {@link #onPause}.
	 */
	@Override
	protected void onResume() {

		super.onResume();
	}


	/**
	 * The adapter holds the prebuilt page views. Their count decides how many pages exist, and a
	 * position beyond the list throws in get.
	 */
	public class TutorialPagerAdapter extends PagerAdapter {

		private Context           context;
		private ArrayList<View>   pages;
		private boolean           initialized = false;


		/**
		 * Constructor.
		 *
		 * @param context the context
		 * @param pages   the pages to show in this adapter
		 */
		public TutorialPagerAdapter(final Context context, final ArrayList<View> pages) {

			this.context = context;
			this.pages = pages;
		}


		/**
		 * Remove a page for the given position.  The adapter is responsible
		 * for removing the view from its container, although it only must ensure
		 * this is done by the time it returns from {@link #finishUpdate(ViewGroup)}.
		 *
		 * @param container The containing View from which the page will be removed.
		 * @param position  The page position to be removed.
		 * @param object    The same object that was returned by
		 *                  {@link #instantiateItem(ViewGroup, int)}.
		 */
		@Override
		public void destroyItem(final ViewGroup container, final int position, final Object object) {

			// The object is the page view itself, as instantiateItem returns it, so it can be
			// removed directly.
			container.removeView((View)object);
		}


		/**
		 * Return the number of views available.
		 */
		@Override
		public int getCount() {

			return pages.size();
		}


		/**
		 * Create the page for the given position.  The adapter is responsible
		 * for adding the view to the container given here, although it only
		 * must ensure this is done by the time it returns from
		 * {@link #finishUpdate(ViewGroup)}.
		 *
		 * @param container The containing View in which the page will be shown.
		 * @param position  The page position to be instantiated.
		 * @return Returns an Object representing the new page.  This does not
		 *         need to be a View, but can be some other container of the page.
		 */
		@Override
		public Object instantiateItem(final ViewGroup container, final int position) {

			final View        view;
			final TextView    title;
			final TextView    desc;
			final ImageView   image;

			view = pages.get(position);
			title = (TextView)view.findViewById(R.id.item_tutorial_txt_title);
			desc = (TextView)view.findViewById(R.id.item_tutorial_txt_desc);
			image = (ImageView)view.findViewById(R.id.item_tutorial_img);

			// The page texts and images are chosen by position. A position above 3 keeps the
			// inflated layout's defaults.
			switch (position) {
				case 0:
					title.setText(R.string.discover);
					desc.setText(getString(R.string.tutorial_1));
					title.setTextColor(context.getResources().getColor(R.color.tutorial_blue));
					image.setImageResource(R.drawable.tutorial_man_1);
					break;
				case 1:
					title.setText(R.string.explore);
					desc.setText(getString(R.string.tutorial_2));
					title.setTextColor(context.getResources().getColor(R.color.tutorial_green));
					image.setImageResource(R.drawable.tutorial_man_2);
					break;
				case 2:
					title.setText(R.string.come_in);
					desc.setText(getString(R.string.tutorial_3));
					title.setTextColor(context.getResources().getColor(R.color.tutorial_red));
					image.setImageResource(R.drawable.tutorial_man_3);
					break;
				case 3:
					title.setText(R.string.buy_tour);
					desc.setText(getString(R.string.tutorial_4));
					title.setTextColor(context.getResources().getColor(R.color.tutorial_blue));
					image.setImageResource(R.drawable.tutorial_man_4);
					break;
			}

			((ViewPager)container).addView(view, 0);

			// The resize runs only from the first page that gets laid out. All pages share one
			// layout, so one measurement of desc's top is enough.
			if (!initialized) {
				view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					@SuppressLint("NewApi")
					public void onGlobalLayout() {

						// The flag is set inside the callback, not when it is registered, so pages
						// instantiated before the first layout pass may also register listeners.
						initialized = true;
						resizeColoredViews(desc.getTop());

						// The listener removes itself after one call. The old method name is used
						// below API level 16, where the newer name does not exist.
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
							view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						else
							view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					}
				});
			}
			return view;
		}


		/**
		 * Determines whether a page View is associated with a specific key object
		 * as returned by {@link #instantiateItem(ViewGroup, int)}.  This method is
		 * required for a PagerAdapter to function properly.
		 *
		 * @param view   Page View to check for association with object
		 * @param object Object to check for association with view
		 * @return Returns true if view is associated with the key object object.
		 */
		@Override
		public boolean isViewFromObject(final View view, final Object object) {

			// Views serve as their own keys, so identity comparison is enough.
			return (view == (View)object);
		}

	}

}
