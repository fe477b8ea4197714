/*
 * Shows a three-page swipeable introduction, then hands off to the next screen. A ViewPager backed
 * by the inner adapter inflates one image page per position, and a Dots indicator is kept in step
 * with the scroll position. The get-started button opens CheckOrientationActivity when Settings
 * reports that the user stays logged in, otherwise LoginActivity, and then finishes this activity.
 */
package it.audi.connectionbox.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvozo.android.util.L;

import it.audi.connectionbox.R;
import it.audi.connectionbox.Settings;
import it.audi.connectionbox.activities.base.AudiBaseActivity;
import it.audi.connectionbox.custom.Dots;

public class WalkthroughsActivity extends AudiBaseActivity{
	private TextView getStartedBtn;
	private Dots dashboardDots;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.walkthroughs_activity);
		
		WthsAdapter adapter = new WthsAdapter();
		ViewPager myPager = (ViewPager) findViewById(R.id.wthspanelpager);
		myPager.setAdapter(adapter);
		myPager.setCurrentItem(0);

		dashboardDots = (Dots) findViewById(R.id.wths_dots);
		// The count of 3 here must match WthsAdapter.getCount(), or the dots and the pages
		// disagree.
		dashboardDots.setTotalPages(3);
		dashboardDots.setCurrentPage(0);
		
		getStartedBtn = (TextView) findViewById(R.id.getStartedBtn);
		
		getStartedBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				L.I("  >>>> Resta collegato    "+Settings.getInstance().getRestaCollegato());
				
				// Goes to the orientation check if the user stays logged in, otherwise to the login
				startActivity(new Intent(WalkthroughsActivity.this, Settings.getInstance().getRestaCollegato() ? CheckOrientationActivity.class : LoginActivity.class));
				
				// Finishing removes the walkthrough from the back stack, so pressing Back on the
				// next screen does not return here.
				finish();
			}
		});
		
		myPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int arg0) {
			}
			
			@Override
			public void onPageScrolled(int page, float arg1, int arg2) {
				// onPageScrolled reports the leftmost visible page. Dragging forward from page 0
				// keeps dot 0 until page 1 settles with offset 0, while dragging back from page 1
				// switches to dot 0 as soon as the drag starts.
				dashboardDots.setCurrentPage(page);
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
	}
	
	private class WthsAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return 3; //SONO 3 FINESTRE DA VISUALIZZARE
		}
		
		@Override
		public Parcelable saveState() {
			// Returning null saves no pager state; restoreState is empty to match.
			return null;
		}

		@Override
		public void destroyItem(View collection, int position, Object view) {
			((ViewPager) collection).removeView((View) view);
		}

		@Override
		public void finishUpdate(View arg0) {
		}

		@Override
		public Object instantiateItem(View container, int position) {

			LayoutInflater inflater = (LayoutInflater) container.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated with no parent; the same view is added to the pager below and returned as
			// the page key.
			View view = inflater.inflate(R.layout.walkthroughs_item, null);
			ImageView iView = (ImageView)view.findViewById(R.id.wthsImage);
			
			// Positions 0 to 2 each pick one tutorial image; any other position leaves the image
			// with no background.
			switch (position) {
			case 0:
				
				iView.setBackgroundDrawable(getResources().getDrawable(R.drawable.tutorial_logo));
				
				
				break;
			case 1:

				iView.setBackgroundDrawable(getResources().getDrawable(R.drawable.tutorial_auto));
				break;
				
			case 2:

				iView.setBackgroundDrawable(getResources().getDrawable(R.drawable.tutorial_android));
				break;

			default:
				break;
			}


			((ViewPager) container).addView(view, 0);

			return view;
		}

		@Override
		public boolean isViewFromObject(View v, Object o) {
			// Each page is keyed by its own view, so an identity comparison is enough.
			return v == ((View) o);
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}

		@Override
		public void startUpdate(View arg0) {
		}
	}
}
